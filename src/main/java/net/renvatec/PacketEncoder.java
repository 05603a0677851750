/*
 * Writes a Packet as the frame PacketDecoder reads: a length covering the command id and body,
 * then the command id, then the body bytes, logging each send except command 21.
 */
package net.renvatec;

import com.elvator.common.DeviceInfo2;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class PacketEncoder implements ProtocolEncoder {
	 
    @Override
    public void dispose(IoSession session) throws Exception { }
 
    @Override
    public void encode(IoSession session, Object msg, ProtocolEncoderOutput output) throws Exception {
        Packet packet = (Packet) msg;
        DeviceInfo2.log("cmdId", "cmdId:" + packet.cmdId);
        // len + cmdId + body
        int length = 4;
        length += packet.body != null ? packet.body.length : 0;
        
        // Four more bytes hold the length field itself, so a 4-byte body gives length 8 and a
        // 12-byte buffer; flip then exposes those bytes from position 0.
        IoBuffer buffer = IoBuffer.allocate(length + 4, false);
        buffer.putInt(length); // 写入length
        buffer.putInt(packet.cmdId); // 写入命令
        
        if (packet.body != null) // 如果body非空，写入body
        	buffer.put(packet.body, 0, packet.body.length);//写入缓冲区
        
        if (packet.cmdId != 21)
        	DeviceInfo2.log("UtilDebugA", "Send:" + packet.toString());
        
        buffer.flip();//准备就绪
        output.write(buffer);
    }
}
