/*
 * Unchecked exception raised while building an object from a malformed message; its constructors
 * only pass message and cause through to RuntimeException.
 */
package cn.gardedex.api.ydto.exception;

/**
 * 对象构造时,消息体不规范造成的异常
 * 
 *
 */
public class ReqMessageException extends RuntimeException {

	private static final long serialVersionUID = 4876677504966660235L;

	public ReqMessageException() {
	}

	public ReqMessageException(String message, Throwable cause) {
		super(message, cause);
	}

	public ReqMessageException(String message) {
		super(message);
	}

	public ReqMessageException(Throwable cause) {
		super(cause);
	}

}
