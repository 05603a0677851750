/*
 * Declares a single callback through which an implementer receives a Packet.
 */
package app.game;

import net.renvatec.Packet;

public interface PacketListener {
	void onPacket(Packet packet);
}
