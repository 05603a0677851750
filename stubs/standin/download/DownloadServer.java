/* Stand-in for the app download server (download.example:8080): /apk/info.do?pkg=P answers the
 * download info of P.apk in its folder (url, fileName, size and md5, computed from the file), and
 * /apk/<file> serves the file. */
package standin.download;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import cn.hutool.crypto.SecureUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class DownloadServer {
    private final HttpServer server;
    private final File dir;

    public DownloadServer(int port, File dir) throws IOException {
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/apk/", this::handle);
    }

    public DownloadServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body;
        int code = 200;
        if (path.equals("/apk/info.do")) {
            String query = ex.getRequestURI().getQuery();
            String pkg = query == null ? "" : query.replaceAll(".*pkg=([^&]*).*", "$1");
            File apk = new File(dir, pkg + ".apk");
            if (apk.isFile()) {
                JSONObject info = new JSONObject();
                info.put("pkg", pkg);
                info.put("fileName", apk.getName());
                info.put("url", address() + "/apk/" + apk.getName());
                info.put("size", apk.length());
                info.put("md5", SecureUtil.md5(apk));
                body = info.toJSONString().getBytes(StandardCharsets.UTF_8);
            } else {
                code = 404;
                body = "{}".getBytes(StandardCharsets.UTF_8);
            }
        } else {
            File file = new File(dir, path.substring("/apk/".length()));
            if (file.isFile() && file.getParentFile().equals(dir)) {
                body = Files.readAllBytes(file.toPath());
            } else {
                code = 404;
                body = new byte[0];
            }
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
