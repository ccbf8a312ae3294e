/*
 * The library's one short example: a parking system that connects through Connector, answers the
 * server's requests, makes one synchronous and one asynchronous request, and stays connected until
 * its standard input ends. Arguments: host (localhost), port (9443), username (demo), password
 * (demo123). The README shows how to run it against the stub server in stubs/.
 */
import cn.gardedex.api.ydto.core.Connector;
import cn.gardedex.api.ydto.dto.ResponseBody;
import cn.gardedex.api.ydto.exception.ServiceException;

import com.alibaba.fastjson.JSON;

import java.util.UUID;

public class ParkingSystemExample {

	public static void main(String[] args) throws Exception {
		String host = args.length > 0 ? args[0] : "localhost";
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 9443;
		String username = args.length > 2 ? args[2] : "demo";
		String password = args.length > 3 ? args[3] : "demo123";

		Connector.init(host, port, username, password, "ExampleParkSystem", "1.0",
				(cmd, requestBody) -> {
					if ("echo".equals(cmd)) {
						return ResponseBody.createSuccessResult("OK", JSON.parse(requestBody));
					}
					throw new ServiceException("不支持的请求:" + cmd, 404);
				},
				(msgId, bizType, body) -> System.out.println(
						"async reply: msgId=" + msgId + " bizType=" + bizType + " body=" + body.toJSONString()));

		for (int i = 0; i < 50 && !Connector.getConnectorStatus().isActive(); i++) {
			Thread.sleep(200);
		}
		System.out.println(Connector.getConnectorStatus());
		if (Connector.getConnectorStatus().isActive()) {
			ResponseBody reply = Connector.send("carIn", "{\"plate\":\"粤B12345\",\"gate\":1}");
			System.out.println("sync reply: " + reply.toJSONString());
			String msgId = UUID.randomUUID().toString();
			Connector.sendAsyn(msgId, "carOut", "{\"plate\":\"粤B12345\",\"gate\":2}");
			System.out.println("async request sent: msgId=" + msgId);
			System.out.println("answering server requests until standard input ends");
			while (System.in.read() != -1) {
				// keeps the connection open
			}
		}
		Connector.disconnect();
		// the connector's threads are not daemons
		System.exit(0);
	}
}
