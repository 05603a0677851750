/* Stand-in for www.baidu.com as the book readers meet it: when a chapter can't be loaded they fetch its home page
 * (http://www.baidu.com/; the legado reader's https://www.baidu.com/ through the net.check.url setting) to see whether
 * the network is up, and with it up give the chapter up. Served at the host's address (stubs/hosts), port 80
 * (standin.HttpHosts): every path answers a small HTML page naming the host and path asked for. */
package standin.net;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import standin.HttpHosts;

public class NetCheckServer {
    private final List<HttpContext> contexts = new ArrayList<>();

    public NetCheckServer start() throws IOException {
        contexts.add(HttpHosts.serve("www.baidu.com", 80, "/", this::handle));
        return this;
    }

    public void stop() {
        HttpHosts.stop(contexts);
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] page = ("<html><head><title>" + ex.getRequestHeaders().getFirst("Host") + "</title></head><body>"
                + ex.getRequestURI().getPath() + "</body></html>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(200, page.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(page);
        }
    }
}
