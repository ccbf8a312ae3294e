/*
 * Stand-in for the platform server, which can't be had here. It is not part of the library: the
 * README, the example and the tests run against it. It speaks the library's own frames over TLS
 * with the key in stubs/stub-server.p12, answers login, heartbeat and any other request, and sends
 * each line typed on its standard input, "<cmd> <json body>", as a request to the logged-in clients.
 */
package stub;

import cn.gardedex.api.ydto.codec.ThirdParkingMessageDecoder;
import cn.gardedex.api.ydto.codec.ThirdParkingMessageEncoder;
import cn.gardedex.api.ydto.common.Constants;
import cn.gardedex.api.ydto.dto.ResponseBody;
import cn.gardedex.api.ydto.dto.ThirdParkingMessage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.ssl.SslHandler;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

public class PlatformStubServer {

	public static final String KEYSTORE = "stubs/stub-server.p12";

	public static final String KEYSTORE_PASSWORD = "stubpass";

	private final String username;

	private final String password;

	private final List<ThirdParkingMessage> received = new CopyOnWriteArrayList<>();

	private final ChannelGroup clients = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);

	private EventLoopGroup group;

	public PlatformStubServer(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public void start(int port) throws Exception {
		char[] keyPassword = KEYSTORE_PASSWORD.toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEYSTORE)) {
			keyStore.load(in, keyPassword);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, keyPassword);
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(kmf.getKeyManagers(), null, null);

		group = new NioEventLoopGroup();
		new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
				.childHandler(new ChannelInitializer<SocketChannel>() {
					@Override
					protected void initChannel(SocketChannel ch) {
						SSLEngine sslEngine = sslContext.createSSLEngine();
						sslEngine.setUseClientMode(false);
						ch.pipeline().addLast(new SslHandler(sslEngine), new ThirdParkingMessageDecoder(),
								new ThirdParkingMessageEncoder(), new RequestHandler());
					}
				}).bind(port).sync();
	}

	public void stop() {
		if (group != null) {
			group.shutdownGracefully().syncUninterruptibly();
		}
	}

	/**
	 * Every message received so far, requests and the clients' replies alike.
	 */
	public List<ThirdParkingMessage> getReceived() {
		return received;
	}

	/**
	 * Sends a server request to each logged-in client and returns what was sent.
	 */
	public List<ThirdParkingMessage> push(String cmd, String body) {
		List<ThirdParkingMessage> sent = new ArrayList<>();
		for (Channel client : clients) {
			ThirdParkingMessage request = ThirdParkingMessage.buildReq(cmd, body);
			print("send", client, request);
			client.writeAndFlush(request);
			sent.add(request);
		}
		return sent;
	}

	private static void print(String direction, Channel channel, ThirdParkingMessage message) {
		System.out.println("[stub] " + direction + " " + channel.remoteAddress() + " " + message.toJSONString());
	}

	private class RequestHandler extends SimpleChannelInboundHandler<ThirdParkingMessage> {

		@Override
		protected void channelRead0(ChannelHandlerContext ctx, ThirdParkingMessage message) {
			received.add(message);
			print("recv", ctx.channel(), message);
			// a client's reply to a pushed request is only printed
			if (message.getHeader().getMsgType() == Constants.MSG_TYPE_RESP) {
				return;
			}
			String cmd = message.getHeader().getCmd();
			ResponseBody reply;
			try {
				if (Constants.LOGIN_CMD.equals(cmd)) {
					JSONObject login = JSONObject.parseObject(message.getBody());
					if (username.equals(login.getString("username")) && password.equals(login.getString("password"))) {
						clients.add(ctx.channel());
						reply = ResponseBody.createSuccessResult("登录成功");
					} else {
						reply = ResponseBody.createFailureResult("用户名或密码错误");
					}
				} else if (Constants.HEARTBEAT_CMD.equals(cmd)) {
					reply = ResponseBody.createSuccessResult();
				} else {
					reply = ResponseBody.createSuccessResult("OK", JSON.parse(message.getBody()));
				}
			} catch (RuntimeException e) {
				reply = ResponseBody.createFailureResult("请求无法处理:" + e.getMessage());
			}
			// buildResp turns a message into its own reply, so the reply is built on a copy and the
			// received request stays as it came
			ThirdParkingMessage response = JSON.parseObject(message.toJSONString(), ThirdParkingMessage.class)
					.buildResp(reply);
			print("send", ctx.channel(), response);
			ctx.writeAndFlush(response);
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
			System.out.println("[stub] error " + ctx.channel().remoteAddress() + " " + cause);
			ctx.close();
		}
	}

	/**
	 * Arguments: port (9443), username (demo), password (demo123).
	 */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9443;
		PlatformStubServer server = new PlatformStubServer(args.length > 1 ? args[1] : "demo",
				args.length > 2 ? args[2] : "demo123");
		server.start(port);
		System.out.println("[stub] listening on port " + port + "; type \"<cmd> <json body>\" to send a request");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty()) {
				continue;
			}
			int space = line.indexOf(' ');
			String cmd = space < 0 ? line : line.substring(0, space);
			String body = space < 0 ? null : line.substring(space + 1).trim();
			if (server.push(cmd, body).isEmpty()) {
				System.out.println("[stub] no logged-in client");
			}
		}
	}
}
