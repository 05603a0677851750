package app.game;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

public class ServerConfig {
	/**
	 * Fixed server endpoint; changing it needs a rebuild of the client.
	 */
	public static final SocketAddress serverAddress = new InetSocketAddress("203.0.113.10", 9330);
	
}
