/*
 * Checks that the encoder writes an 8-byte header followed by the JSON. It also checks that the
 * decoder emits nothing until a frame split over three writes is complete, then rebuilds the same
 * message.
 */
package cn.gardedex.api.ydto.codec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import cn.gardedex.api.ydto.dto.ThirdParkingMessage;

import io.netty.buffer.ByteBuf;
import io.netty.channel.embedded.EmbeddedChannel;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ThirdParkingMessageCodecTest {

	@Test
	void frameCarriesUtf8ByteLengthAndDecodesWhenSplitAcrossReads() {
		ThirdParkingMessage message = ThirdParkingMessage.buildReq("carIn", "{\"plate\":\"粤B12345\"}");
		// Byte length, not string length: 粤 takes three UTF-8 bytes.
		byte[] json = message.toJSONString().getBytes(StandardCharsets.UTF_8);

		EmbeddedChannel encoder = new EmbeddedChannel(new ThirdParkingMessageEncoder());
		encoder.writeOutbound(message);
		ByteBuf frame = encoder.readOutbound();
		assertEquals(202, frame.getInt(0));
		assertEquals(json.length, frame.getInt(4));
		assertEquals(8 + json.length, frame.readableBytes());

		EmbeddedChannel decoder = new EmbeddedChannel(new ThirdParkingMessageDecoder());
		// 6 bytes is less than the 8-byte header, so decode returns without reading.
		decoder.writeInbound(frame.readRetainedSlice(6));
		assertNull(decoder.readInbound());
		// After 26 bytes the header is readable, but the body alone is well over 18 bytes. The
		// decoder resets to the frame start and emits nothing.
		decoder.writeInbound(frame.readRetainedSlice(20));
		assertNull(decoder.readInbound());
		// The remaining bytes of frame complete the body, so exactly one message comes out.
		decoder.writeInbound(frame);
		ThirdParkingMessage decoded = decoder.readInbound();
		assertEquals(message.toJSONString(), decoded.toJSONString());
	}
}
