/*
 * Runs the Connector's single JVM-wide client against a stub server through its whole life, in a
 * fixed @Order sequence. The sequence covers rejected configs, login, heartbeat, synchronous and
 * asynchronous sends, answering server requests, address probing, then disconnect and refresh onto
 * a second server. Later tests rely on the connection and received messages left by earlier ones,
 * so they only pass in this order. Async replies reach the test through the queue filled by the
 * handler given to init.
 */
package cn.gardedex.api.ydto.core;

import static cn.gardedex.api.ydto.TestSupport.freePort;
import static cn.gardedex.api.ydto.TestSupport.select;
import static cn.gardedex.api.ydto.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.gardedex.api.ydto.dto.ResponseBody;
import cn.gardedex.api.ydto.dto.ThirdParkingMessage;
import cn.gardedex.api.ydto.exception.ClientInitException;
import cn.gardedex.api.ydto.exception.ConnectException;
import cn.gardedex.api.ydto.exception.ServiceException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stub.PlatformStubServer;

/**
 * Connector holds one client per JVM, so every Connector job runs here on one init, in order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConnectorTest {

	/**
	 * One server for the whole class, started on a free port before the first test and stopped
	 * after the last.
	 */
	private static final PlatformStubServer server = new PlatformStubServer("demo", "demo123");

	/**
	 * Each async reply is stored as {msgId, bizType, body} so test 5 can check all three.
	 */
	private static final BlockingQueue<Object[]> asyncReplies = new LinkedBlockingQueue<>();

	private static int port;

	/**
	 * echo returns the body as data, refuse throws a ServiceException with code 42, and every
	 * other cmd throws an ordinary exception. Test 6 expects reply statuses 1, 2 and 3 for these.
	 */
	private static final ClientServiceRequestHandler requestHandler = (cmd, body) -> {
		if ("echo".equals(cmd)) {
			return ResponseBody.createSuccessResult("OK", JSON.parse(body));
		}
		if ("refuse".equals(cmd)) {
			throw new ServiceException("不受理", 42);
		}
		throw new IllegalStateException("处理出错");
	};

	@BeforeAll
	static void startServer() throws Exception {
		port = freePort();
		server.start(port);
	}

	@AfterAll
	static void stopServer() {
		// Connector is static, so it is disconnected here before the server that any remaining
		// connection points at is stopped.
		Connector.disconnect();
		server.stop();
	}

	/**
	 * Credentials and park codes P001 and P002 are fixed. Only the address, version and name vary,
	 * so test 1 can leave each one out.
	 */
	private static ConnectorConfig config(ConnectorAddress mainAddress, String parkSystemVersion, String parkSystemName) {
		ConnectorConfig config = new ConnectorConfig();
		config.setMainAddress(mainAddress);
		config.setUsername("demo");
		config.setPassword("demo123");
		config.setParkSystemVersion(parkSystemVersion);
		config.setParkSystemName(parkSystemName);
		config.setParkCodeArray(new String[] { "P001", "P002" });
		return config;
	}

	@Test
	@Order(1)
	void initRefusesIncompleteConfig() {
		ConnectorAddress address = new ConnectorAddress(0, "localhost", port);
		// Each init leaves one required value null or empty, and the message names that value.
		// After all four refusals Connector is still not configured, so test 2 can init afresh.
		assertEquals("mainAddress不能为空", assertThrows(ClientInitException.class,
				() -> Connector.init(config(null, "1.0", "Park"), requestHandler, null)).getMessage());
		assertEquals("parkSystemVersion不能为空", assertThrows(ClientInitException.class,
				() -> Connector.init(config(address, "", "Park"), requestHandler, null)).getMessage());
		assertEquals("parkSystemName不能为空", assertThrows(ClientInitException.class,
				() -> Connector.init(config(address, "1.0", null), requestHandler, null)).getMessage());
		assertEquals("requestHandler不能为空", assertThrows(ClientInitException.class,
				() -> Connector.init(config(address, "1.0", "Park"), null, null)).getMessage());
		assertFalse(Connector.isConfigured());
	}

	@Test
	@Order(2)
	void connectsAndLogsIn() throws Exception {
		Connector.init(config(new ConnectorAddress(0, "localhost", port), "1.0", "Park"), requestHandler,
				(msgId, bizType, body) -> asyncReplies.add(new Object[] { msgId, bizType, body }));
		// Login happens in the background, so the test polls the status for up to 10 s.
		waitFor("login", 10000, () -> Connector.getConnectorStatus().isActive());

		// Exactly one login request (msgType 0) must have reached the server. A second would mean
		// an extra connect.
		List<ThirdParkingMessage> logins = select(server.getReceived(), "login", 0);
		assertEquals(1, logins.size());
		JSONObject login = JSONObject.parseObject(logins.get(0).getBody());
		assertEquals("demo", login.getString("username"));
		assertEquals("demo123", login.getString("password"));
		assertEquals("Park", login.getString("parkSystemName"));
		assertEquals("1.0", login.getString("parkSystemVersion"));
		assertArrayEquals(new String[] { "P001", "P002" }, login.getJSONArray("parkCodes").toArray());
		// The login carries the address in use. isMain is true although the address was built
		// without setIsMain, so init marks the main address itself.
		JSONObject address = login.getJSONObject("connectorAddress");
		assertEquals("localhost", address.getString("host"));
		assertEquals(port, address.getIntValue("port"));
		assertTrue(address.getBooleanValue("isMain"));
	}

	@Test
	@Order(3)
	void sendsHeartbeatAfterLogin() throws Exception {
		// Passes once any heartbeat request reaches the server within 5 s of this test starting.
		waitFor("heartbeat", 5000, () -> !select(server.getReceived(), "heartbeat", 0).isEmpty());
	}

	@Test
	@Order(4)
	void sendReturnsServerReply() {
		// The server answers any other request with its body as data, so the plate comes back
		// unchanged.
		ResponseBody reply = Connector.send("carIn", "{\"plate\":\"粤B12345\"}");
		assertTrue(reply.ok());
		assertEquals("粤B12345", JSONObject.parseObject(reply.getData()).getString("plate"));
	}

	@Test
	@Order(5)
	void sendAsynReplyReachesHandlerWithMsgIdAndBizType() throws Exception {
		Connector.sendAsyn("async-msg-1", "carOut", "{\"plate\":\"粤B12345\"}");
		// Waits up to 5 s for the async reply handler to be called; the msgId is the one given to
		// sendAsyn.
		Object[] reply = asyncReplies.poll(5, TimeUnit.SECONDS);
		assertEquals("async-msg-1", reply[0]);
		assertEquals("carOut", reply[1]);
		assertTrue(((ResponseBody) reply[2]).ok());
	}

	/**
	 * Pushes cmd to each logged-in client and takes the first request sent, which is the
	 * Connector's since it is the only client. The helper then waits for a reply (msgType 1) with
	 * that cmd and checks it carries the request's msgId before parsing its body.
	 */
	private static ResponseBody answerTo(String cmd, String body) throws Exception {
		ThirdParkingMessage request = server.push(cmd, body).get(0);
		String msgId = request.getHeader().getMsgId();
		waitFor("reply to " + cmd, 5000, () -> !select(server.getReceived(), cmd, 1).isEmpty());
		ThirdParkingMessage reply = select(server.getReceived(), cmd, 1).get(0);
		assertEquals(msgId, reply.getHeader().getMsgId());
		return JSONObject.parseObject(reply.getBody(), ResponseBody.class);
	}

	@Test
	@Order(6)
	void serverRequestsAreAnsweredByRequestHandler() throws Exception {
		ResponseBody echo = answerTo("echo", "{\"gate\":3}");
		// Status 1 is success; the echoed gate shows the handler's data reached the server.
		assertEquals(1, echo.getStatus());
		assertEquals(3, JSONObject.parseObject(echo.getData()).getIntValue("gate"));

		ResponseBody refused = answerTo("refuse", "{}");
		// A ServiceException becomes status 2, with its resultCode and message passed through.
		assertEquals(2, refused.getStatus());
		assertEquals(42, refused.getResultCode());
		assertEquals("不受理", refused.getMessage());

		ResponseBody failed = answerTo("crash", "{}");
		// Any other exception from the handler becomes status 3.
		assertEquals(3, failed.getStatus());
	}

	@Test
	@Order(7)
	void probesAddresses() throws Exception {
		// isCanConnect is true only where a server listens; a freshly found free port has none.
		assertTrue(Connector.isCanConnect("localhost", port));
		assertFalse(Connector.isCanConnect("localhost", freePort()));
	}

	@Test
	@Order(8)
	void disconnectStaysDownUntilRefresh() throws Exception {
		// Logins are counted now so the test can show that no reconnect login follows disconnect.
		int logins = select(server.getReceived(), "login", 0).size();
		Connector.disconnect();
		waitFor("disconnect", 5000, () -> !Connector.getConnectorStatus().isActive());
		// longer than the 10 s reconnect wait
		Thread.sleep(11000);
		// Still down after the reconnect wait, and the server saw no new login.
		assertFalse(Connector.getConnectorStatus().isActive());
		assertEquals(logins, select(server.getReceived(), "login", 0).size());
		// send on a disconnected Connector throws ConnectException instead of returning a reply.
		assertEquals("连接已断开",
				assertThrows(ConnectException.class, () -> Connector.send("carIn", "{}", 1, TimeUnit.SECONDS)).getMessage());

		// A second server with other credentials, so login only succeeds if refresh replaces host,
		// port, username and password together.
		PlatformStubServer other = new PlatformStubServer("other", "secret2");
		int otherPort = freePort();
		other.start(otherPort);
		try {
			Connector.refresh("localhost", otherPort, "other", "secret2");
			waitFor("login after refresh", 10000, () -> Connector.getConnectorStatus().isActive());
			// The current address now has the new port, showing refresh moved the connection and
			// did not reuse the old one.
			assertEquals(otherPort, Connector.getCurrentAdrress().getPort());
			assertTrue(Connector.send("carIn", "{}").ok());
		} finally {
			// Disconnected here before this server stops; @AfterAll disconnects again and stops
			// the first server.
			Connector.disconnect();
			other.stop();
		}
	}
}
