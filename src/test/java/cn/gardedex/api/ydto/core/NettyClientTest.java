/*
 * Drives NettyClient directly, without Connector, against stub servers. One test checks that a
 * refused login leaves the client inactive with the server's reason as its status message. The
 * other walks the failover from a dead main address through a dead standby to a live one, then
 * back to main once the main server starts listening. connect runs on a new thread, and the tests
 * poll the client's status and current address.
 */
package cn.gardedex.api.ydto.core;

import static cn.gardedex.api.ydto.TestSupport.freePort;
import static cn.gardedex.api.ydto.TestSupport.select;
import static cn.gardedex.api.ydto.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import cn.gardedex.api.ydto.dto.ResponseBody;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import stub.PlatformStubServer;

class NettyClientTest {

	private static NettyClient connect(ConnectorAddress mainAddress, List<ConnectorAddress> standbyAddressList,
			String password) {
		ConnectorConfig config = new ConnectorConfig();
		// NettyClient is built straight from the config, so the main flag is set here.
		mainAddress.setIsMain(true);
		config.setMainAddress(mainAddress);
		config.setStandbyAddressList(standbyAddressList);
		config.setUsername("demo");
		config.setPassword(password);
		config.setParkSystemName("Park");
		config.setParkSystemVersion("1.0");
		// Every server request gets a plain success reply; null gives no async reply handler.
		NettyClient client = new NettyClient(config, (cmd, body) -> ResponseBody.createSuccessResult(), null);
		new Thread(client::connect).start();
		return client;
	}

	@Test
	void rejectedLoginStaysInactiveWithServerReason() throws Exception {
		PlatformStubServer server = new PlatformStubServer("demo", "demo123");
		int port = freePort();
		server.start(port);
		NettyClient client = connect(new ConnectorAddress(0, "localhost", port), null, "wrong");
		try {
			// The status message is the server's failure text behind a client prefix.
			waitFor("login refusal", 10000, () -> "第三方车场客户端:登录服务器失败，用户名或密码错误"
					.equals(client.getConnectorStatus().getMessage()));
			assertFalse(client.getConnectorStatus().isActive());
		} finally {
			client.disconnect();
			server.stop();
		}
	}

	@Test
	void movesToStandbyAndReturnsToMain() throws Exception {
		// All three ports are picked before anything binds; only the standby server starts now.
		int mainPort = freePort();
		int deadStandbyPort = freePort();
		int standbyPort = freePort();
		PlatformStubServer main = new PlatformStubServer("demo", "demo123");
		PlatformStubServer standby = new PlatformStubServer("demo", "demo123");
		standby.start(standbyPort);
		ConnectorAddress mainAddress = new ConnectorAddress(0, "localhost", mainPort);
		ConnectorAddress deadStandbyAddress = new ConnectorAddress(1, "localhost", deadStandbyPort);
		ConnectorAddress standbyAddress = new ConnectorAddress(2, "localhost", standbyPort);
		NettyClient client = connect(mainAddress, Arrays.asList(deadStandbyAddress, standbyAddress), "demo123");
		try {
			// nothing listens on the main port or the first standby: after two 10 s waits the client
			// logs in on the second standby
			waitFor("login on standby", 25000,
					() -> client.getCurrentAddress() == standbyAddress && client.getConnectorStatus().isActive());

			// the main-line check runs every 30 s
			main.start(mainPort);
			// besides the probe's short login, the client's own login on the main line
			waitFor("login on main", 40000, () -> select(main.getReceived(), "login", 0).stream().anyMatch(m -> {
				// Only a login whose connectorAddress has the main port counts; a login without
				// connectorAddress is skipped.
				JSONObject address = JSONObject.parseObject(m.getBody()).getJSONObject("connectorAddress");
				return address != null && address.getIntValue("port") == mainPort;
			}));
			waitFor("active on main", 5000, () -> client.getConnectorStatus().isActive());
			// assertSame requires the very mainAddress object passed in, not an equal copy.
			assertSame(mainAddress, client.getCurrentAddress());
		} finally {
			client.disconnect();
			main.stop();
			standby.stop();
		}
	}
}
