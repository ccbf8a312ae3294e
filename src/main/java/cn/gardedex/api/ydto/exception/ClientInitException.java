/*
 * Unchecked exception for a client that fails to initialize; the no-argument form supplies a fixed
 * default message instead of null.
 */
package cn.gardedex.api.ydto.exception;

/**
 * 客户端初始化异常
 * 
 *
 */
public class ClientInitException extends RuntimeException {

	private static final long serialVersionUID = 4302566524490282598L;

	public ClientInitException() {
		super("客户端初始化错误");
	}

	public ClientInitException(String message, Throwable cause) {
		super(message, cause);
	}

	public ClientInitException(String message) {
		super(message);
	}

	public ClientInitException(Throwable cause) {
		super(cause);
	}

}
