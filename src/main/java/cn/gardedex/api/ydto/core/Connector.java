/*
 * Static front end over one shared NettyClient. init checks the settings, creates the client and
 * starts connecting on a new thread, so it returns before any connection exists. The synchronous
 * send overloads all end in one method. That method registers a SyncFuture under the message id in
 * NettyClient.syncFutureMap, writes the message, and waits for a reply, turning its body into a
 * ResponseBody. sendAsyn only writes. Most other methods pass straight through to the client, so
 * they need init to have run first.
 */
package cn.gardedex.api.ydto.core;

import cn.gardedex.api.ydto.common.SyncFuture;
import cn.gardedex.api.ydto.dto.ResponseBody;
import cn.gardedex.api.ydto.dto.ThirdParkingMessage;
import cn.gardedex.api.ydto.exception.ClientInitException;
import cn.gardedex.api.ydto.exception.ConnectException;

import com.alibaba.fastjson.JSONObject;

import io.netty.channel.Channel;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class Connector {

	private static NettyClient nettyClient;

	/**
	 * Convenience form that builds a config with only the main address, credentials, system name
	 * and version, with no standby addresses or park codes, and then runs the full checks below.
	 */
	public static void init(String host, int port, String username, String password, String parkSystemName,
			String parkSystemVersion, ClientServiceRequestHandler requestHandler,
			ClientAsynResponseHandler responseHandler) {
		ConnectorConfig config = new ConnectorConfig();
		ConnectorAddress mainAddress = new ConnectorAddress(0, host, port);
		mainAddress.setIsMain(true);
		config.setMainAddress(mainAddress);
		config.setUsername(username);
		config.setPassword(password);
		config.setParkSystemVersion(parkSystemVersion);
		config.setParkSystemName(parkSystemName);
		init(config, requestHandler, responseHandler);
	}

	/**
	 * 初始化
	 * 
	 * @param config          连接配置
	 * @param requestHandler  服务请求处理器
	 * @param responseHandler 异步响应处理器
	 */
	public static void init(ConnectorConfig config, ClientServiceRequestHandler requestHandler,
			ClientAsynResponseHandler responseHandler) {		
		if (config.getMainAddress() == null) {
			throw new ClientInitException("mainAddress不能为空");
		}
		// The main flag is forced on even when the caller built the config.
		config.getMainAddress().setIsMain(true);
		String parkSystemVersion =config.getParkSystemVersion();
		if(parkSystemVersion==null || "".equals(parkSystemVersion)) {
			throw new ClientInitException("parkSystemVersion不能为空");
		}
		String parkSystemName =config.getParkSystemName();
		if(parkSystemName==null || "".equals(parkSystemName)) {
			throw new ClientInitException("parkSystemName不能为空");
		}
		// Only requestHandler is required, and responseHandler may be null. The check for an
		// earlier client comes after validation, so a second init with bad settings reports the
		// bad setting, not the repeat.
		if (requestHandler == null) {
			throw new ClientInitException("requestHandler不能为空");
		}
		if (nettyClient != null) {
			throw new ClientInitException("示例平台数据连接客户端已经在你的项目中被初始化，请不要重复初始化");
		}
		nettyClient = new NettyClient(config, requestHandler, responseHandler);
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				nettyClient.connect();
			}
		};
		// Connecting runs off the caller's thread, so a send right after init can still find no
		// channel and throw ConnectException.
		new Thread(runnable).start();
	}

	/**
	 * 发送消息到服务端
	 * 
	 * @param bizType
	 * @param requestBody
	 * @param timeout     超时时间
	 * @param timeUnit    超时时间单位
	 * @return
	 */
	public static ResponseBody send(String bizType, String requestBody, int timeout, TimeUnit timeUnit) {
		// Read once: the connect thread may clear the channel at any time.
		Channel channel = nettyClient.getChannel();
		if (channel == null) {
			throw new ConnectException("连接已断开");
		}

		ThirdParkingMessage message = ThirdParkingMessage.buildReq(bizType, requestBody);
		SyncFuture<ThirdParkingMessage, ThirdParkingMessage> future = new SyncFuture<>();
		// The future is registered before the write, so a reply that arrives at once already has
		// an entry to match.
		NettyClient.syncFutureMap.put(message.getHeader().getMsgId(), future);
		channel.writeAndFlush(message);
		try {
			ThirdParkingMessage resMessage = future.get(timeout, timeUnit);
			// A null result from the future is reported as a synchronous timeout, not returned.
			if (resMessage == null) {
				throw new ConnectException("同步请求超时");
			}
			return JSONObject.parseObject(resMessage.getBody(), ResponseBody.class);
		} catch (InterruptedException e) {
			// If the thread is interrupted, the flag is set again and the method returns null.
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}finally {
			NettyClient.syncFutureMap.remove(message.getHeader().getMsgId());//方法执行完毕后,必须移除对象
		} 
		return null;
	}

	/**
	 * 发送消息到服务，默认超时时间为10s
	 * 
	 * @param bizType
	 * @param requestBody
	 * @return
	 */
	public static ResponseBody send(String bizType, String requestBody) {
		// The default wait is 10 seconds.
		return send(bizType, requestBody, 10, TimeUnit.SECONDS);
	}
	
	/**
	 * 发送消息到服务，默认超时时间为10s,requestBody会转化成json
	 * 
	 * @param bizType
	 * @param requestBody
	 * @return
	 */
	public static ResponseBody send(String bizType, Object requestBody) {
		// The Object forms turn the body into JSON with fastjson first. A String argument binds to
		// the String overload at compile time, so it is not quoted again.
		return send(bizType, JSONObject.toJSONString(requestBody));
	}
	
	/**
	 * 发送消息到服务端,requestBody会转化成json
	 * 
	 * @param bizType
	 * @param requestBody
	 * @param timeout     超时时间
	 * @param timeUnit    超时时间单位
	 * @return
	 */
	public static ResponseBody send(String bizType, Object requestBody, int timeout, TimeUnit timeUnit) {
		return send(bizType, JSONObject.toJSONString(requestBody), timeout, timeUnit);
	}
	
	/**
	 * 
	 * @param msgId       消息唯一标识
	 * @param cmd
	 * @param requestBody
	 */
	public static void sendAsyn(String msgId, String cmd, String requestBody) {
		// The caller supplies the message id, and no future is registered, so this call never
		// waits for a reply.
		Channel channel = nettyClient.getChannel();
		if (channel == null) {
			throw new ConnectException("连接已断开");
		}
		ThirdParkingMessage message = ThirdParkingMessage.buildAsycReq(msgId, cmd, requestBody);
		channel.writeAndFlush(message);
	}

	/**
	 * This is true once init has got past validation, even before the connection succeeds or after
	 * it drops.
	 */
	public static boolean isConfigured() {
		return nettyClient != null;
	}

	public static ConnectorAddress getCurrentAdrress() {
		return nettyClient.getCurrentAddress();
	}

	public static ConnectorStatus getConnectorStatus() {
		return nettyClient.getConnectorStatus();
	}

	public static boolean isCanConnect(String host, int port) {
		return nettyClient.isCanConnect(host, port);
	}

	public static void disconnect() {
		nettyClient.disconnect();
	}

	private static Channel getChannel() {
		return nettyClient.getChannel();
	}

	/**
	 * 该方法检查channel是否为可写状态，如果不可写会阻止写数据
	 * 
	 * @return
	 */
	public static boolean isWritable() {
		// This returns false with no channel. Otherwise it reflects Netty's writability, which
		// turns false while too much outbound data is queued.
		Channel channel = getChannel();
		if (channel == null) {
			return false;
		}
		return channel.isWritable();
	}

	public static Long lastReceiveMilliseconds() {
		if (NettyClient.getLastReceiveTime() == null) {
			return null;
		}
		// The result is the milliseconds elapsed since the last receive. For example, a receive at
		// 1000 with the clock now at 4500 gives 3500. If nothing has been received yet, the result
		// is null, not 0.
		return new Date().getTime() - NettyClient.getLastReceiveTime().getTime();
	}
	
	public static void refresh(String host, int port,String account,String password) {
		// The client method takes port before host, the reverse of this method's parameters.
		nettyClient.refresh(port,host,account,password);
	}
	
	public static void refresh(ConnectorConfig config) {
		nettyClient.refresh(config);
	}
	
	public static void refresh() {
		nettyClient.refresh();
	}
}
