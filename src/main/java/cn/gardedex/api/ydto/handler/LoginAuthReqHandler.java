/*
 * Performs the login handshake as soon as the connection opens and reports its outcome to the
 * shared ConnectorStatus. channelActive sends a login request built from the connector
 * configuration and address. channelRead0 stamps NettyClient's last-receive time for each frame,
 * records success or closes the channel with the server's reason on a login response, and forwards
 * everything else unchanged. Exceptions clear the last-receive time, record a failure and are
 * forwarded.
 */
package cn.gardedex.api.ydto.handler;

import cn.gardedex.api.ydto.common.Constants;
import cn.gardedex.api.ydto.core.ConnectorAddress;
import cn.gardedex.api.ydto.core.ConnectorConfig;
import cn.gardedex.api.ydto.core.ConnectorStatus;
import cn.gardedex.api.ydto.core.NettyClient;
import cn.gardedex.api.ydto.dto.ResponseBody;
import cn.gardedex.api.ydto.dto.ThirdParkingMessage;

import com.alibaba.fastjson.JSONObject;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.io.IOException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 登录认证请求
 * 
 *
 */
public class LoginAuthReqHandler extends SimpleChannelInboundHandler {

	private static Logger logger = LoggerFactory.getLogger(LoginAuthReqHandler.class);

	private ConnectorConfig config;
	private ConnectorStatus connectorStatus;
	private ConnectorAddress connectorAddress;

	 
	public LoginAuthReqHandler(ConnectorConfig config,ConnectorStatus connectorStatus, ConnectorAddress connectorAddress) {  
		this.config = config;  
		this.connectorStatus = connectorStatus;
		this.connectorAddress = connectorAddress;
	}

	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		logger.info("车场客户端:连接服务器成功..");
		JSONObject requestBody = new JSONObject();
		requestBody.put("username", config.getUsername());
		requestBody.put("parkCodes", config.getParkCodeArray());
		requestBody.put("password", config.getPassword());
		requestBody.put("parkSystemName", config.getParkSystemName());
		requestBody.put("parkSystemVersion", config.getParkSystemVersion());
		requestBody.put("connectorAddress", connectorAddress);
		// The body is a JSON string with credentials, park codes, system name and version and the
		// client's address, sent under a random message id as a synchronous request.
		ThirdParkingMessage message = ThirdParkingMessage.buildReq(Constants.LOGIN_CMD, requestBody.toJSONString());
		logger.info("车场客户端:正在登录服务器..");
		ctx.writeAndFlush(message);
	}

	@Override
	public void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
		// Set before any check, so every frame reaching this handler counts as activity, whatever
		// its type.
		NettyClient.setLastReceiveTime(new Date());
		ThirdParkingMessage message = (ThirdParkingMessage) msg;
		byte msgType = message.getHeader().getMsgType();
		String cmd = message.getHeader().getCmd();
		// 握手成功，把接收到的相应消息给下一个handler处理
		if ((Constants.MSG_TYPE_RESP == msgType && Constants.LOGIN_CMD.equals(cmd))) {
			ResponseBody responseBody = JSONObject.parseObject(message.getBody(), ResponseBody.class);
			if(!responseBody.ok()){
				logger.info("第三方车场客户端:登录服务器失败，失败原因是：" + responseBody.getMessage());
				this.connectorStatus.connectFail("第三方车场客户端:登录服务器失败，" + responseBody.getMessage());
				// A rejected login closes the connection and is not forwarded, so no later handler
				// reacts to it.
				ctx.close();
				return;
			}
			this.connectorStatus.connectSuccess();
		}
		// Accepted login responses are forwarded as well, so later handlers can act on a
		// successful login.
		ctx.fireChannelRead(msg);
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		NettyClient.setLastReceiveTime(null);
		// An IOException gets a network-specific failure reason; any other cause gets a generic
		// one.
		if (cause instanceof IOException) {
			this.connectorStatus.connectFail("第三方车场客户端:连接服务器失败,网络异常");
		}else{
			this.connectorStatus.connectFail("第三方车场客户端:连接服务器失败");
		}
		// 断开连接交给相应的handler处理
		ctx.fireExceptionCaught(cause);
	}

}
