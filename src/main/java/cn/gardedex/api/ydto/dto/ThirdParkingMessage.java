/*
 * Wraps one frame of the client-server protocol: a header carrying command, message id, request or
 * response type and an async flag, plus a body holding a JSON string. Requests come from the
 * static buildReq and buildAsycReq factories, each with a fresh header. buildResp turns a received
 * request into its reply in place, reusing the same header so the message id and command are
 * echoed back to the sender.
 */
package cn.gardedex.api.ydto.dto;

import cn.gardedex.api.ydto.common.Constants;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.UUID;

/**
 *  网络传输消息对象
 * 
 *
 */
public class ThirdParkingMessage implements Serializable {

	private static final long serialVersionUID = -3623703520888883621L;

	/**
	 * 消息头
	 */
	private ThirdParkingMessageHeader header;
	/**
	 * 消息体,json字符串
	 */
	private String body;

	public ThirdParkingMessageHeader getHeader() {
		return header;
	}

	public void setHeader(ThirdParkingMessageHeader header) {
		this.header = header;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	/**
	 * Mutates and returns this same object; the header must already be set, as it is on any
	 * received message, or this throws NullPointerException.
	 */
	public ThirdParkingMessage buildResp() {
		this.header.setMsgType(Constants.MSG_TYPE_RESP);
		return this;
	}

	public ThirdParkingMessage buildResp(String responseBody) {
		this.body = responseBody;
		this.header.setMsgType(Constants.MSG_TYPE_RESP);
		return this;
	}

	public ThirdParkingMessage buildResp(ResponseBody responseBody) {
		this.body = responseBody.toJSONString();
		this.header.setMsgType(Constants.MSG_TYPE_RESP);
		return this;
	}

	public static ThirdParkingMessage buildReq(String cmd, String requestBody) {
		// A random UUID gives each request its own message id, and asyc 0 marks it synchronous, so
		// ServiceHandler matches its response to a SyncFuture by id instead of routing it to the
		// async handler.
		return buildReq(UUID.randomUUID().toString(), (byte) 0, cmd, requestBody);
	}

	public static ThirdParkingMessage buildReq(String msgId, byte asyc, String cmd, String requestBody) {
		ThirdParkingMessageHeader header = new ThirdParkingMessageHeader();
		header.setCmd(cmd);
		header.setMsgId(msgId);
		header.setMsgType(Constants.MSG_TYPE_REQ);
		header.setAsyc(asyc);

		ThirdParkingMessage message = new ThirdParkingMessage();
		message.setHeader(header);
		message.setBody(requestBody);
		return message;

	}

	/**
	 * Same as buildReq but with asyc fixed at 1, so the response goes to the async response
	 * handler together with this msgId and cmd.
	 */
	public static ThirdParkingMessage buildAsycReq(String msgId, String cmd, String requestBody) {
		ThirdParkingMessageHeader header = new ThirdParkingMessageHeader();
		header.setCmd(cmd);
		header.setMsgId(msgId);
		header.setMsgType(Constants.MSG_TYPE_REQ);
		header.setAsyc((byte) 1);
		ThirdParkingMessage message = new ThirdParkingMessage();
		message.setHeader(header);
		message.setBody(requestBody);
		return message;

	}

	public String toJSONString() {
		return JSONObject.toJSONString(this);
	}
}
