/*
 * Helpers for the tests: polling a condition until a deadline, finding a free local port, and
 * filtering a stub server's received messages by command and by request or reply.
 */
package cn.gardedex.api.ydto;

import static org.junit.jupiter.api.Assertions.fail;

import cn.gardedex.api.ydto.dto.ThirdParkingMessage;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

public class TestSupport {

	public static void waitFor(String what, long millis, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				// fail throws, so the loop ends here. The condition is only rechecked after each
				// 50 ms sleep, so a wait can overrun millis by about one sleep.
				fail("timed out waiting for: " + what);
			}
			Thread.sleep(50);
		}
	}

	public static int freePort() throws IOException {
		// Binding port 0 makes the system pick a free port, which is released again when the
		// socket closes.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * The messages among those a stub received with this cmd and msgType (0 request, 1 reply).
	 */
	public static List<ThirdParkingMessage> select(List<ThirdParkingMessage> received, String cmd, int msgType) {
		// A message whose header cmd is null is never selected, because cmd.equals is called on
		// the argument.
		return received.stream()
				.filter(m -> cmd.equals(m.getHeader().getCmd()) && m.getHeader().getMsgType() == msgType)
				.collect(Collectors.toList());
	}
}
