/*
 * Encodes each ThirdParkingMessage as a frame: a fixed 4-byte type value of 202, a 4-byte length,
 * then the message's JSON in UTF-8. A null message fails with an exception, so nothing is written.
 */
package cn.gardedex.api.ydto.codec;

import cn.gardedex.api.ydto.dto.ThirdParkingMessage;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;

import java.util.List;

/**
 *发送数据成json字符串
 *              消息类型(int)| 消息长度(int) ｜  json消息(string)
 *
 */
public class ThirdParkingMessageEncoder extends MessageToMessageEncoder<ThirdParkingMessage> {
	
	@Override
	protected void encode(ChannelHandlerContext ctx, ThirdParkingMessage message, List<Object> out) throws Exception {
		if (message==null) {
			throw new Exception("msg is null");
		}
		String msg = message.toJSONString();
		
		ByteBuf sendBuff = Unpooled.buffer();
		byte[] b = msg.getBytes("utf-8");
		sendBuff.writeInt(202);
		// The length counts UTF-8 bytes, not characters, so the body "停车" gives 6 here, not 2.
		sendBuff.writeInt(b.length);//写入消息长度
		sendBuff.writeBytes(b);	
		out.add(sendBuff);	
	}
	
}
