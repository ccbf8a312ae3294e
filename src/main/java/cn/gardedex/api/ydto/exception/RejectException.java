/*
 * Checked exception for a rejected operation that keeps its own message field, returned by the
 * overriding getMessage and changeable later, and can carry an arbitrary result object for the
 * caller to inspect.
 */
package cn.gardedex.api.ydto.exception;

/**
 * 执行失败抛出的异常
 *
 */
public class RejectException extends Exception {
	private static final long serialVersionUID = -3457523519538805024L;
	private String message;
	private Object res;

	public RejectException(String message) {
		this.message = message;
	}

	public RejectException(String message, Object res) {
		this.message = message;
		this.res = res;
	}
	
	
	public Object getRes() {
		return res;
	}
	public void setRes(Object res) {
		this.res = res;
	}
	@Override
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
