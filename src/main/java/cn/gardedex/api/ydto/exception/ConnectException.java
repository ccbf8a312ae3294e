/*
 * Unchecked exception with a message only; per the tests, send throws it with 连接已断开 after
 * disconnect.
 */
package cn.gardedex.api.ydto.exception;

/**
 * 连接断开或同步请求超时抛出的异常
 * 
 *
 */
public class ConnectException extends RuntimeException {

	private static final long serialVersionUID = -1207440357513942563L;

	public ConnectException(String message) {
		super(message);
	}

}
