/*
 * Handles business traffic by handing every inbound frame to a cached thread pool, so the work
 * runs off the Netty event loop. Requests from the server go to the ClientServiceRequestHandler,
 * and its reply, or a failure envelope, is written back on the same channel with the request's
 * header. Responses are routed by header: login responses are ignored, async ones go to
 * ClientAsynResponseHandler as a parsed ResponseBody, and synchronous ones complete the SyncFuture
 * registered in NettyClient.syncFutureMap under their message id.
 */
package cn.gardedex.api.ydto.handler;

import cn.gardedex.api.ydto.common.Constants;
import cn.gardedex.api.ydto.common.SyncFuture;
import cn.gardedex.api.ydto.core.ClientAsynResponseHandler;
import cn.gardedex.api.ydto.core.ClientServiceRequestHandler;
import cn.gardedex.api.ydto.core.NettyClient;
import cn.gardedex.api.ydto.dto.ResponseBody;
import cn.gardedex.api.ydto.dto.ThirdParkingMessage;
import cn.gardedex.api.ydto.exception.ServiceException;

import com.alibaba.fastjson.JSONObject;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 自定义处理
 * 
 *
 */
public class ServiceHandler extends SimpleChannelInboundHandler {

	private static Logger logger = LoggerFactory.getLogger(ServiceHandler.class);
	private ClientServiceRequestHandler requestHandler;
	private ClientAsynResponseHandler responseHandler;

	public ServiceHandler(ClientServiceRequestHandler requestHandler, ClientAsynResponseHandler responseHandler) {
		super();
		this.requestHandler = requestHandler;
		this.responseHandler = responseHandler;

	}

	/**
	 * A cached pool starts a new thread whenever none is idle, so frames can be processed
	 * concurrently and finish out of arrival order.
	 */
	private ExecutorService serviceThreadPool = Executors.newCachedThreadPool();

	@Override
	public void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
		ThirdParkingMessage message = (ThirdParkingMessage) msg;

		serviceThreadPool.execute(new Runnable() {

			public void run() {
				try {
					// Exceptions escaping dispatcher are only logged, because this runs on a pool
					// thread where the pipeline never sees them.
					dispatcher(message, ctx);
				} catch (Exception e) {
					logger.error("第三方车场客户端:处理发生错误", e);
				}
			}
		});

	}

	private void dispatcher(ThirdParkingMessage message, ChannelHandlerContext ctx) throws Exception {
		byte msgType = message.getHeader().getMsgType();
		if (Constants.MSG_TYPE_REQ == msgType) {
			if (logger.isDebugEnabled()) {
				logger.debug("服务端请求:msgId:{},cmd:{},body:{}", message.getHeader().getMsgId(), message.getHeader().getCmd(),
						message.getBody());
			}
			try {
				// buildResp reuses the request's header, so the reply carries the same msgId and
				// cmd with its type switched to response.
				ctx.writeAndFlush(message.buildResp(requestHandler.onMessage(message.getHeader().getCmd(), message.getBody())));
				return;
			} catch (Exception e) {
				// A ServiceException becomes a status-2 failure carrying its message and result
				// code; any other exception becomes a status-3 busy reply.
				if(e instanceof ServiceException){
					ServiceException serviceException = (ServiceException)e;
					logger.warn("第三方车场业务异常:{}",serviceException.getMessage());
					ctx.writeAndFlush(message.buildResp(
							ResponseBody.createFailureResult(serviceException.getMessage(), serviceException.getResultCode())));
				}else{
					logger.error("第三方车场处理系统繁忙", e);
					ctx.writeAndFlush(message
							.buildResp(ResponseBody.createExceptionResult("第三方车场系统繁忙", e)));
				}
			}
		}
		// msgType was read before buildResp changed the header, so a request whose handler threw
		// does not fall into this branch.
		if (Constants.MSG_TYPE_RESP == msgType) {
			if (logger.isDebugEnabled()) {
				logger.debug("服务端响应:msgId:{},cmd:{},body:{}", message.getHeader().getMsgId(), message.getHeader().getCmd(),
						message.getBody());
			}
			// 握手响应不作处理
			if (Constants.LOGIN_CMD.equals(message.getHeader().getCmd())) {
				return;
			}
			// asyc 1 marks replies to requests built by buildAsycReq.
			if (message.getHeader().getAsyc() == 1) {
				responseHandler.onMessage(message.getHeader().getMsgId(),message.getHeader().getCmd(),JSONObject.parseObject(message.getBody(), ResponseBody.class));
				return;
			} else {
				SyncFuture<ThirdParkingMessage, ThirdParkingMessage> future = NettyClient.syncFutureMap
						.get(message.getHeader().getMsgId());
				// With no future registered under this msgId, the response is dropped.
				if (future != null) {
					future.setResponse(message);
				}
			}

		}
	}

}
