/*
 * Keeps one TLS connection to a third-party parking server alive, failing over between a main
 * address and a list of standby addresses. connect() builds the pipeline (TLS, message codec,
 * 300-second read timeout, login, heartbeat, business handler), then blocks until the link closes;
 * its finally block queues the next connect() on a one-thread executor unless disconnect() has
 * cleared isNeedReconnect. reconnect() starts this loop, refresh() makes it restart at once on the
 * main address, and disconnect() ends it. A separate timer probes the main address every 30
 * seconds while a standby is in use and forces a refresh when a login probe gets a reply.
 */
package cn.gardedex.api.ydto.core;

import cn.gardedex.api.ydto.codec.ThirdParkingMessageDecoder;
import cn.gardedex.api.ydto.codec.ThirdParkingMessageEncoder;
import cn.gardedex.api.ydto.common.Constants;
import cn.gardedex.api.ydto.common.SyncFuture;
import cn.gardedex.api.ydto.dto.ThirdParkingMessage;
import cn.gardedex.api.ydto.handler.HeartBeatHandler;
import cn.gardedex.api.ydto.handler.LoginAuthReqHandler;
import cn.gardedex.api.ydto.handler.ServiceHandler;
import cn.gardedex.api.ydto.ssl.SslContextFactory;

import com.alibaba.fastjson.JSONObject;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.timeout.ReadTimeoutException;
import io.netty.handler.timeout.ReadTimeoutHandler;

import java.net.ConnectException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NettyClient {
	/**
	 * Static, so every instance shares it; a concurrent map from string keys to futures that pair
	 * a request message with its response message.
	 */
	public static  Map<String, SyncFuture<ThirdParkingMessage, ThirdParkingMessage>> syncFutureMap = new ConcurrentHashMap<String, SyncFuture<ThirdParkingMessage, ThirdParkingMessage>>();
	private static Logger logger = LoggerFactory.getLogger(NettyClient.class);
	/**
	 * Single thread that runs the connect loop, so each queued connect() starts only after the
	 * previous task has returned.
	 */
	private ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
	private EventLoopGroup group = new NioEventLoopGroup();
	private Channel channel;
	private ConnectorConfig config;
	private ConnectorAddress currentAddress;
	private ClientServiceRequestHandler requestHandler;
	private ClientAsynResponseHandler responseHandler;
	/**
	 * Set by refresh(); the next reconnect then skips the 10-second wait and does not rotate to
	 * the next address.
	 */
	private boolean refresh = false;
	private ConnectorStatus connectorStatus;
	/**
	 * Cleared by disconnect() and set again by reconnect(); read in connect()'s finally block to
	 * decide whether the loop continues.
	 */
	private boolean isNeedReconnect = true;
	/**
	 * Static and never written in this class; other code records the time through
	 * setLastReceiveTime.
	 */
	private static Date lastReceiveTime = null;
	/**
	 * Does not open a connection; reconnect() must be called. It starts with the main address and
	 * an inactive status, and schedules the main-address check every 30 seconds after a 30-second
	 * delay.
	 */
	public NettyClient(ConnectorConfig config, ClientServiceRequestHandler requestHandler,
			ClientAsynResponseHandler responseHandler) {
		this.config = config;
		this.currentAddress = config.getMainAddress();
		this.requestHandler = requestHandler;
		this.responseHandler = responseHandler;
		this.connectorStatus = new ConnectorStatus(false, "第三方车场客户端:正在连接...");
		ScheduledExecutorService checkMainAddressService = Executors.newSingleThreadScheduledExecutor();
		checkMainAddressService.scheduleWithFixedDelay(new CheckMainAddressTimer(), 30, 30, TimeUnit.SECONDS);
	}
	
	public void refresh(){
		ConnectorAddress mainAddress = config.getMainAddress();
		List<ConnectorAddress> standbyAddressList = config.getStandbyAddressList();
		String username = config.getUsername();
		logger.info("第三方车场客户端:正在为你断开后重连,当前配置:{}/{}/{}/{}", mainAddress.toString(),
				standbyAddressList == null ? null:standbyAddressList.toString(), username, "******");
		currentAddress = mainAddress;
		refresh = true;
		
		// No channel and reconnect turned off means the loop was stopped by disconnect(), so it is
		// restarted here; a live channel is instead disconnected, which lets connect() return and
		// its finally block reconnect at once because refresh is true.
		if( (this.channel == null) && !isNeedReconnect){
			reconnect();
		} else if(this.channel != null){
			this.channel.disconnect();
		}
	}
	
	public void refresh(ConnectorConfig config){
		this.config = config;
		refresh();
	}
	
	/**
	 * Changes the existing main address object in place rather than replacing it, so anything
	 * holding that object sees the new host and port.
	 */
	public void refresh(int port, String host, String username, String password){
		config.getMainAddress().setHost(host);
		config.getMainAddress().setPort(port);
		config.setUsername(username);
		config.setPassword(password);
		refresh();
	}

	public Channel getChannel() {
		return channel;
	}

	public void setChannel(Channel channel) {
		this.channel = channel;
	}
	
	/**
	 * Blocks the calling thread until the channel closes or the attempt fails.
	 */
	public void connect() {
		try {
			
			// 辅助启动类
			Bootstrap b = new Bootstrap();

			// 设置线程池
			b.group(group)

					// 设置socket工厂
					.channel(NioSocketChannel.class)

					// 设置TCP选项
					.option(ChannelOption.TCP_NODELAY, true);

			// 绑定handler处理读写事件
			b.handler(new ChannelInitializer<SocketChannel>() {
				// Runs for each new channel; handler order matters: TLS is first, so the codec
				// sees decrypted bytes, and login comes before heartbeat and business handling.
				@Override
				public void initChannel(SocketChannel ch) throws Exception {
					
					SSLContext sslCtx = SslContextFactory.getClientContext();
		            SSLEngine sslEngine = sslCtx.createSSLEngine();
		            sslEngine.setUseClientMode(true);
					ch.pipeline().addLast(new SslHandler(sslEngine));
					// 入站handler,进行解码
					ch.pipeline().addLast(new ThirdParkingMessageDecoder());

					// 出站handler,进行编码
					ch.pipeline().addLast(new ThirdParkingMessageEncoder());

					// 超时handler,5分钟内未收到服务器的消息就自动断开
					ch.pipeline().addLast(new ReadTimeoutHandler(5 * 60));

					// 登陆认证handler
					ch.pipeline().addLast(new LoginAuthReqHandler(config, connectorStatus, currentAddress));

					// 心跳handler
					ch.pipeline().addLast(new HeartBeatHandler());

					// 业务handler
					ch.pipeline().addLast(new ServiceHandler(requestHandler, responseHandler));

				}
			});
			// 发起异步连接操作
			ChannelFuture future = b
					.connect(currentAddress.getHost(), currentAddress.getPort())
					.sync();
			channel = future.channel();
			
			// 等待客户端链路关闭
			channel.closeFuture().sync();
		} catch(Exception e){
			// Maps the failure type to a status message: refused or unreachable connection, no
			// data read for 300 seconds, or anything else.
			if(e instanceof ConnectException){
				connectorStatus.connectFail("第三方车场客户端:登录服务器失败,网络异常");
			} else if(e instanceof ReadTimeoutException){
				connectorStatus.connectFail("第三方车场客户端:连接服务器失败,心跳超时");
			} else {
				connectorStatus.connectFail("第三方车场客户端:连接服务器失败");
			}
			
			logger.warn(connectorStatus.getMessage(), e);
		}
		finally {
			// The status may still be active if the link closed without an exception.
			if (connectorStatus.isActive()) {
				connectorStatus.connectFail("第三方车场客户端:连接已断开");
			}
			// Nulling the channel lets reconnect() and refresh() tell that no link is live.
			if (channel != null) {
				channel.close();
				channel = null;
			}
			if (isNeedReconnect) {
				executor.execute(new Runnable() {
					@Override
					public void run() {
						try {
							// Read before the sleep and again after it, so a refresh() during the
							// 10 seconds still stops the address rotation.
							if (refresh == false) {
								logger.info("第三方车场客户端:连接已断开，10秒后尝试重连..");
								TimeUnit.SECONDS.sleep(10);
							} else {
								logger.info("第三方车场客户端:连接已断开，马上尝试重连..");
							}
							try {
								if (refresh == false) {
									changeAddress();
								}
								refresh = false;
								logger.info("第三方车场客户端:正在尝试连接服务器...,地址：{}", currentAddress.toString());
								// The new connect() runs on the same executor thread and, when it
								// ends, queues the next attempt itself.
								connect();
							} catch (Exception e) {
								e.printStackTrace();
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

					}
				});
			} else {
				logger.info("第三方车场客户端:连接已断开，将不会重连。");
			}
		}

	}

	/**
	 * Does nothing while a channel exists, so there is never a second connect loop on top of a
	 * live link.
	 */
	public void reconnect() {
		if(channel != null){
			logger.warn("第三方车场客户端:已有实例在运行，请不要重复连接！");
			return;
		}
		isNeedReconnect = true;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					logger.info("第三方车场客户端:正在尝试连接服务器...");
					connect();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
	}
	
	
	/**
	 * Rotates main, then each standby in order, then back to main. Example: main M, standbys [S1,
	 * S2]: M becomes S1, S1 becomes S2, S2 becomes M. With no standbys, or a current address found
	 * in neither place, the address stays the same.
	 */
	private void changeAddress(){
		List<ConnectorAddress> standbyAddressList = config.getStandbyAddressList();
		ConnectorAddress mainAddress = config.getMainAddress();
		if(standbyAddressList == null || standbyAddressList.size() == 0){
			return;
		}
		if(currentAddress.equals(mainAddress)){
			currentAddress = standbyAddressList.get(0);
		} else {
			for(int i=0; i<standbyAddressList.size(); i++){
				ConnectorAddress address = standbyAddressList.get(i);
				if(address.equals(currentAddress)){
					if(i == (standbyAddressList.size() - 1)){
						currentAddress = mainAddress;
					} else{
						currentAddress = standbyAddressList.get(i + 1);
					}
					break;
				}
			}
		}
	}

	public ConnectorAddress getCurrentAddress() {
		return currentAddress;
	}

	public ConnectorStatus getConnectorStatus() {
		return connectorStatus;
	}
	
	/**
	 * Stops future reconnects before closing the link, so connect()'s finally block logs that it
	 * will not reconnect.
	 */
	public void disconnect(){
		this.isNeedReconnect = false;
		if(channel != null){
			channel.disconnect();
		}
	}

	public static Date getLastReceiveTime() {
		return lastReceiveTime;
	}

	public static void setLastReceiveTime(Date lastReceiveTime) {
		NettyClient.lastReceiveTime = lastReceiveTime;
	}
	
	private boolean isMainCanConnected(){
		ConnectorAddress mainAddress = config.getMainAddress();
		return isCanConnect(mainAddress.getHost(), mainAddress.getPort());
	}
	
	/**
	 * Probes an address with its own event loop group, which is shut down afterwards, so the main
	 * connection's group is untouched.
	 */
	public  boolean isCanConnect(String host, int port){
		boolean result = true;
		EventLoopGroup group = new NioEventLoopGroup();
		CheckAddressCanConnectedHandler canConnectedHandler = new CheckAddressCanConnectedHandler();
		try {
			
			// 辅助启动类
			Bootstrap b = new Bootstrap();

			// 设置线程池
			b.group(group)

					// 设置socket工厂
					.channel(NioSocketChannel.class)

					// 设置TCP选项
					.option(ChannelOption.TCP_NODELAY, true);

			// 绑定handler处理读写事件
			b.handler(new ChannelInitializer<SocketChannel>() {
				@Override
				public void initChannel(SocketChannel ch) throws Exception {
					SSLContext sslCtx = SslContextFactory.getClientContext();
					SSLEngine sslEngine = sslCtx.createSSLEngine();
					sslEngine.setUseClientMode(true);
					ch.pipeline().addLast(new SslHandler(sslEngine));
					// 入站handler,进行解码
					ch.pipeline().addLast(new ThirdParkingMessageDecoder());

					// 出站handler,进行编码
					ch.pipeline().addLast(new ThirdParkingMessageEncoder());

					// 登陆认证handler
					ch.pipeline().addLast(canConnectedHandler);

				}
			});
			// 发起异步连接操作
			 b.connect(host, port).channel().closeFuture().await(3, TimeUnit.SECONDS);
			// The wait above returns after at most 3 seconds; the probe counts as reachable only
			// if the server replied to the login request within that time.
			if(canConnectedHandler.getMessage() == null){
				result = false;
			}
			
		} catch (Exception e) {
			// Any failure while building the channel, connecting or waiting makes the address
			// count as unreachable.
			result = false;
		}finally {
			group.shutdownGracefully();
		}
		
		return result;
	}
	
	/**
	 * On activation it sends a login request with the configured username and password, keeps the
	 * first reply and closes the channel, which ends the wait in isCanConnect.
	 */
	private class CheckAddressCanConnectedHandler extends SimpleChannelInboundHandler{
		private ThirdParkingMessage message;

		@Override
		public void channelActive(ChannelHandlerContext ctx) throws Exception {
			JSONObject requestBody = new JSONObject();
			requestBody.put("username", config.getUsername());
			requestBody.put("password", config.getPassword());
			ctx.writeAndFlush(ThirdParkingMessage.buildReq(Constants.LOGIN_CMD, requestBody.toJSONString()));
		}

		@Override
		public void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
			message = (ThirdParkingMessage) msg;
			ctx.close();
		}

		public ThirdParkingMessage getMessage() {
			return message;
		}

		public void setMessage(ThirdParkingMessage message) {
			this.message = message;
		}
		
		
	}
	
	/**
	 * Probes only while a standby is in use and reconnect is enabled; on success refresh() closes
	 * the standby link so the loop reconnects at once on the main address.
	 */
	private class CheckMainAddressTimer implements Runnable{

		@Override
		public void run() {
			try {
				ConnectorAddress mainAddress = config.getMainAddress();
				// 如果正在使用的不是主线路
				if (!currentAddress.equals(mainAddress)) {
					// 未主动断开时才检测
					if (isNeedReconnect) {
						boolean isMainCanConnected = isMainCanConnected();
						logger.info("检测主线路是否通畅，主线路地址:{},状态:{}", mainAddress, isMainCanConnected);
						// 检测主线路是否通畅，如果检测的时候通的则切回主线路
						if (isMainCanConnected) {
							currentAddress = mainAddress;
							refresh();
						}
					}

				}
			} catch (Exception e) {
				// Logs without the exception and lets the scheduler keep running; an exception
				// escaping run() would stop later runs.
				logger.error("执行检测主线路出错");
			}
		}
		
	}

}
