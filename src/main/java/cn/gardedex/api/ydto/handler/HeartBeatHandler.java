/*
 * Netty inbound handler that starts a periodic heartbeat once the server accepts the login, and
 * swallows the server's heartbeat replies. A successful login response schedules HeartBeatTask on
 * the channel's event loop every 30 seconds, replacing any earlier schedule. Failed login
 * responses and all other messages are passed down the pipeline. The schedule is cancelled when
 * the channel goes inactive or an exception is caught, so heartbeats stop with the connection.
 */
package cn.gardedex.api.ydto.handler;

import cn.gardedex.api.ydto.common.Constants;
import cn.gardedex.api.ydto.dto.ResponseBody;
import cn.gardedex.api.ydto.dto.ThirdParkingMessage;

import com.alibaba.fastjson.JSONObject;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 验证请求处理,登录成功后生成心跳任务
 * 
 *
 */
public class HeartBeatHandler extends SimpleChannelInboundHandler {

	private static Logger logger = LoggerFactory.getLogger(HeartBeatHandler.class);

	/**
	 * The one active heartbeat schedule, or null before login and after cancellation.
	 */
	private volatile ScheduledFuture<?> heartBeat;

	@Override
	public void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
		ThirdParkingMessage message = (ThirdParkingMessage) msg;
		byte msgType = message.getHeader().getMsgType();
		String cmd = message.getHeader().getCmd();
		// 登录成功后启动心跳任务,心跳响应在此消费
		if ((Constants.MSG_TYPE_RESP == msgType && Constants.LOGIN_CMD.equals(cmd))) {
			ResponseBody responseBody = JSONObject.parseObject(message.getBody(), ResponseBody.class);
			if (responseBody.ok()) {
				logger.info("车场客户端:登录服务器成功!");
				if (heartBeat != null) {
					heartBeat.cancel(true);
				}
				// Initial delay 0 sends the first heartbeat at once, then one every 30000 ms;
				// cancelling the old schedule first keeps a repeated login success from running
				// two tasks.
				heartBeat = ctx.executor().scheduleAtFixedRate(new HeartBeatTask(ctx), 0, 30000, TimeUnit.MILLISECONDS);
				return;
			}
		}else if(Constants.MSG_TYPE_RESP == msgType && Constants.HEARTBEAT_CMD.equals(cmd)){
			logger.debug("车场客户端:receive heartBeat response.");
			return;
		}
		// Reached by every message that is neither a heartbeat reply nor an accepted login
		// response, so later handlers still see rejected logins and business traffic.
		ctx.fireChannelRead(msg);
	}

	private class HeartBeatTask implements Runnable {
		private final ChannelHandlerContext ctx;

		public HeartBeatTask(ChannelHandlerContext ctx) {
			this.ctx = ctx;
		}

		public void run() {
			// Heartbeats carry a null body and a fresh random id as synchronous requests; their
			// replies are consumed in channelRead0 above.
			ThirdParkingMessage heartBeatMessage = ThirdParkingMessage.buildReq(Constants.HEARTBEAT_CMD, null);
			logger.debug("车场客户端:send heartBeat request.");
			ctx.writeAndFlush(heartBeatMessage);
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		logger.debug("客户端发生错误:", cause);
		cancelHeartBeatTask();
		ctx.fireExceptionCaught(cause);
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		super.channelInactive(ctx);
		cancelHeartBeatTask();
	}

	private void cancelHeartBeatTask() {
		if (heartBeat != null) {
			heartBeat.cancel(true);
			heartBeat = null;
		}
	}

}
