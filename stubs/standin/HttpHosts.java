/* Stand-in for the web servers behind the host names of stubs/hosts: one HTTP server for each address and port, on
 * which every stand-in started in this JVM serves its own paths at its host's address. So the stand-ins that share a
 * host and port run side by side, as on the live servers: api.example:8080 holds the cloud's /cloud, /api and /sync,
 * the book-source API's /live/legado and the live music API's /live; life.example:8080 the news API and the live
 * music API's /live. */
package standin;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class HttpHosts {
    private static final Map<InetSocketAddress, HttpServer> servers = new HashMap<>();
    private static final List<HttpContext> contexts = new ArrayList<>();

    /** Serves path on port at the address host resolves to; the server there starts with its first path. */
    public static synchronized HttpContext serve(String host, int port, String path, HttpHandler handler) throws IOException {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(host), port);
        HttpServer server = servers.get(address);
        if (server == null) {
            server = HttpServer.create(address, 0);
            server.start();
            servers.put(address, server);
        }
        HttpContext context = server.createContext(path, handler);
        contexts.add(context);
        return context;
    }

    /** Stops serving these paths; a server stops with its last path. */
    public static synchronized void stop(List<HttpContext> served) {
        for (HttpContext context : served) {
            HttpServer server = context.getServer();
            server.removeContext(context);
            contexts.remove(context);
            if (contexts.stream().noneMatch(c -> c.getServer() == server)) {
                server.stop(0);
                servers.values().remove(server);
            }
        }
        served.clear();
    }
}
