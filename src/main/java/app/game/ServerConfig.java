package app.game;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

public class ServerConfig {
	/**
	 * Server endpoint; the host can be set with the system property game.server.host.
	 */
	public static final SocketAddress serverAddress = new InetSocketAddress(
			System.getProperty("game.server.host", "203.0.113.10"), 9330);
	
}
