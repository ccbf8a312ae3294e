/*
 * Splits the inbound byte stream into frames and turns each frame's JSON into a
 * ThirdParkingMessage for the next handler. A frame is an int type, an int byte length, then that
 * many UTF-8 bytes of JSON. The type int is read and dropped.
 */
package cn.gardedex.api.ydto.codec;

import cn.gardedex.api.ydto.dto.ThirdParkingMessage;

import com.alibaba.fastjson.JSONObject;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 *接收json字符串转成消息对象
 *              消息类型(int)| 消息长度(int) ｜  json消息(string)
 *
 */
public class ThirdParkingMessageDecoder extends ByteToMessageDecoder {

	@Override
	protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
		// 消息类型和消息长度未收全,等待更多数据
		if (in.readableBytes() < 8) {
			return;
		}
		// The mark is taken before the two header reads. If the body turns out to be incomplete,
		// the reader rewinds to the frame start, so the next call rereads type and length once
		// more bytes arrive.
		in.markReaderIndex();
		in.readInt();//消息类型
		int length = in.readInt();//消息长度
		// 消息体未收全,回到帧头等待更多数据
		if (in.readableBytes() < length) {
			in.resetReaderIndex();
			return;
		}
		// length counts UTF-8 bytes, not characters. A body of one Chinese character (3 bytes)
		// plus 10 ASCII characters has length 13.
		String msg = in.readCharSequence(length, StandardCharsets.UTF_8).toString();
		out.add(JSONObject.parseObject(msg, ThirdParkingMessage.class));
	}

}
