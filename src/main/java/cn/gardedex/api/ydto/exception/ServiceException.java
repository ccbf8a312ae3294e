/*
 * Unchecked exception a request handler throws to refuse a request. The tests see its message and
 * resultCode come back in a status-2 reply.
 */
package cn.gardedex.api.ydto.exception;

/**
 * 业务处理失败抛出的异常, resultCode随失败响应返回给服务端
 * 
 *
 */
public class ServiceException extends RuntimeException {

	private static final long serialVersionUID = 6620370271531218838L;

	private int resultCode;

	public ServiceException(String message, int resultCode) {
		super(message);
		this.resultCode = resultCode;
	}

	public int getResultCode() {
		return resultCode;
	}

}
