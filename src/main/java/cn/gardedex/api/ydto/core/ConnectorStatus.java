/*
 * Mutable connection state made of an active flag and a message. connectSuccess sets the flag and
 * a fixed success text. connectFail clears the flag and stores the caller's reason, which may be
 * null.
 */
package cn.gardedex.api.ydto.core;

public class ConnectorStatus {

	private boolean isActive;

	private String message;

	public boolean isActive() {
		return isActive;
	}

	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public ConnectorStatus(boolean isActive, String message) {
		this.isActive = isActive;
		this.message = message;
	}

	public void connectSuccess() {
		this.isActive = true;
		this.message = "示例平台数据连接器客户端:登录服务器成功";
	}

	public void connectFail(String message) {
		this.isActive = false;
		this.message = message;
	}

	@Override
	public String toString() {
		return "ConnectorStatus [isActive=" + isActive + ", message=" + message + "]";
	}

}
