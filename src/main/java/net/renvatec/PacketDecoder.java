/*
 * Cuts the accumulated input into frames made of a 4-byte length, a 4-byte command id and a body,
 * turning each frame into a Packet; the length counts the command id, so len 12 carries 8 body
 * bytes.
 */
package net.renvatec;

import com.elvator.common.DeviceInfo2;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public class PacketDecoder extends CumulativeProtocolDecoder {
 
	@Override
	protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) 
			throws Exception {

		// Returning false keeps the bytes buffered until the whole frame has arrived.
		if (in.prefixedDataAvailable(4, 5 * 1024 * 1024)) {
			int len = in.getInt();
			int cmdId = in.getInt(); // length含cmdId
			System.out.println("length = " + len);
			System.out.println("cmdId = " + cmdId);
			
			byte[] body = new byte[len - 4];// 除去cmdId
			in.get(body);
			
			// create packet and output
			Packet packet = new Packet(cmdId, len - 4, body);
			out.write(packet);
			
			if (packet.cmdId != 21)
				DeviceInfo2.log("UtilDebugA", "Receive:" + packet.toString());
			
			return true;
		}
		return false;
	}
}
