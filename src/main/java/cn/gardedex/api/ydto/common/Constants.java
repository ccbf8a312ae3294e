/*
 * Command names for login and heartbeat requests, and the byte values 0 and 1 for request and
 * response types.
 */
package cn.gardedex.api.ydto.common;

public class Constants {
	/**
	 * 登录请求
	 */
	public static final String LOGIN_CMD = "login";
	
	/**
	 * 心跳请求
	 */
	public static final String HEARTBEAT_CMD = "heartbeat";
	
	public static final byte MSG_TYPE_REQ = 0x00;
	
	public static final byte MSG_TYPE_RESP = 0x01;
}
