/*
 * Carries the routing fields of one message: its id, business command, request-or-response type
 * and asynchronous flag. The tests pair a reply with its request by an equal msgId, matching cmd
 * and msgType 1.
 */
package cn.gardedex.api.ydto.dto;

import java.io.Serializable;

/**
 * 网络传输消息头
 * 
 *
 */
public class ThirdParkingMessageHeader implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 消息唯一标识
	 */
	private String msgId;
	/**
	 * 业务命令
	 */
	private String cmd;
	/**
	 * 消息类型: 0 请求, 1 响应
	 */
	private byte msgType;
	/**
	 * 是否异步: 1 异步
	 */
	private byte asyc;

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public String getCmd() {
		return cmd;
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	public byte getMsgType() {
		return msgType;
	}

	public void setMsgType(byte msgType) {
		this.msgType = msgType;
	}

	public byte getAsyc() {
		return asyc;
	}

	public void setAsyc(byte asyc) {
		this.asyc = asyc;
	}
}
