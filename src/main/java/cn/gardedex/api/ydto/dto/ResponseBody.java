/*
 * Builds the result envelope exchanged with the server: a status, an optional result code and
 * message, and a data payload kept already serialized as a JSON string. The static factories fix
 * the status so callers never pass it: 1 for success, 2 for failure, 3 for the busy or exception
 * case and 5 for unauthorized. ok() tests for status 1, toJSONString serializes the whole object
 * through fastjson, and the handlers parse incoming response bodies back into this type.
 */
package cn.gardedex.api.ydto.dto;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

/**
 * 响应消息体对象定义
 * 
 *
 */
public class ResponseBody implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * True only for status 1; a parsed body with no status field leaves it at 0, which counts as
	 * not OK.
	 */
	public boolean ok() {
		return status == 1;
	}

	// 正常 1
	// 异常 2
	// 系统繁忙 3
	// 无权限操作 5
	private int status;
	private int resultCode;
	private String message;
	private String data;

	public int getResultCode() {
		return resultCode;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	private ResponseBody() {

	}

	private ResponseBody(int status, String message, Object data) {

		this.status = status;
		this.message = message;
		// A JSONObject is stored through its own toString and anything else is serialized with
		// fastjson; a null payload leaves data null, which getData reports as an empty string.
		if (data != null) {
			if (data instanceof JSONObject) {
				this.data = data.toString();
			} else {
				this.data = JSONObject.toJSONString(data);
			}
		}
	}

	public ResponseBody(int status, int resultCode, String message, Object data) {
		this.status = status;
		this.resultCode = resultCode;
		this.message = message;
		if (data != null) {
			if (data instanceof JSONObject) {
				this.data = data.toString();
			} else {
				this.data = JSONObject.toJSONString(data);
			}
		}
	}

	// 失败响应
	public static ResponseBody createFailureResult() {
		return new ResponseBody(2, null, null);
	}

	public static ResponseBody createFailureResult(String message) {
		return new ResponseBody(2, message, null);
	}

	public static ResponseBody createFailureResult(String message, Object data) {
		return new ResponseBody(2, message, data);
	}

	// 成功响应
	public static ResponseBody createSuccessResult() {
		return new ResponseBody(1, null, null);
	}

	public static ResponseBody createSuccessResult(Object data) {
		return new ResponseBody(1, "OK", data);
	}

	public static ResponseBody createSuccessResult(String message) {
		return new ResponseBody(1, message, null);
	}

	public static ResponseBody createSuccessResult(String message, Object data) {
		return new ResponseBody(1, message, data);
	}

	// 失败响应
	public static ResponseBody createFailureResult(int resultCode) {
		return new ResponseBody(2, resultCode, null, null);
	}

	public static ResponseBody createFailureResult(String message, int resultCode) {
		return new ResponseBody(2, resultCode, message, null);
	}

	public static ResponseBody createFailureResult(String message, int resultCode, Object data) {
		return new ResponseBody(2, resultCode, message, data);
	}

	// 异常响应
	public static ResponseBody createExceptionResult(String message, Exception e) {
		return new ResponseBody(3, message, "");
	}

	// 无权限响应
	public static ResponseBody createUnauthorizedResult() {
		return new ResponseBody(5, "无权限操作", "");
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Maps a null payload to an empty string, so callers never receive null from here.
	 */
	public String getData() {
		if (data == null) {
			return "";
		}
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	/**
	 * Only getters are serialized, so ok() adds no field to the JSON.
	 */
	public String toJSONString() {
		return JSONObject.toJSONString(this);
	}
}
