/* Stand-in for the cloud server (cloud.example, auth.example, login.example, api.example on port 8080; its paths
 * beside the other stand-ins' on api.example, through standin.HttpHosts):
 * login.do checks the name and MD5 password against users.json; the sync API keeps each user's backups
 * (multipart zip) and clipboard entries as files in a store folder. Values are read from the request
 * headers or the form body, as the clients send either. */
package standin.cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import standin.HttpHosts;

public class CloudServer {
    private final int port;
    private final List<HttpContext> contexts = new ArrayList<>();
    private final JSONArray users;
    private final File store;
    private final Map<String, JSONObject> tokens = new ConcurrentHashMap<>();

    public CloudServer(int port, File usersFile, File store) throws IOException {
        this.users = JSON.parseArray(new String(Files.readAllBytes(usersFile.toPath()), StandardCharsets.UTF_8));
        this.store = store;
        store.mkdirs();
        this.port = port;
    }

    public CloudServer start() throws IOException {
        contexts.add(HttpHosts.serve("cloud.example", port, "/cloud/api/auth/login.do", ex -> handle(ex, this::login)));
        contexts.add(HttpHosts.serve("cloud.example", port, "/api/auth/login.do", ex -> handle(ex, this::login)));
        contexts.add(HttpHosts.serve("cloud.example", port, "/sync/api/cloud/", ex -> handle(ex, this::sync)));
        return this;
    }

    public void stop() {
        HttpHosts.stop(contexts);
    }

    private interface Handler {
        Object answer(Map<String, String> params, byte[] file, HttpExchange ex) throws IOException;
    }

    private void handle(HttpExchange ex, Handler handler) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> params = new HashMap<>();
            ex.getRequestHeaders().forEach((k, v) -> params.put(k.toLowerCase(), v.get(0)));
            parseForm(ex.getRequestURI().getRawQuery(), params);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            byte[] file = null;
            if (type != null && type.startsWith("multipart/form-data")) {
                file = parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), params);
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }
            Object answer = handler.answer(params, file, ex);
            byte[] out = answer instanceof byte[] ? (byte[]) answer : JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", answer instanceof byte[] ? "application/zip" : "application/json;charset=UTF-8");
            boolean failedDownload = answer instanceof JSONObject && ex.getRequestURI().getPath().endsWith("download.do");
            ex.sendResponseHeaders(failedDownload ? ((JSONObject) answer).getIntValue("code") : 200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } finally {
            ex.close();
        }
    }

    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).toLowerCase(),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    /** Text parts go into params; the bytes of the part with a filename are returned. */
    private static byte[] parseMultipart(byte[] body, String boundary, Map<String, String> params) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        byte[] file = null;
        int pos = all.indexOf(delimiter);
        while (pos >= 0) {
            int start = pos + delimiter.length();
            int next = all.indexOf("\r\n" + delimiter, start);
            if (next < 0 || all.startsWith("--", start)) {
                break;
            }
            String part = all.substring(start + 2, next);
            int split = part.indexOf("\r\n\r\n");
            String head = part.substring(0, split);
            String content = part.substring(split + 4);
            String name = value(head, "name=\"");
            if (head.contains("filename=\"")) {
                file = content.getBytes(StandardCharsets.ISO_8859_1);
            } else if (name != null) {
                params.put(name.toLowerCase(), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
            pos = next + 2;
        }
        return file;
    }

    private static String value(String head, String key) {
        int i = head.indexOf(key);
        return i < 0 ? null : head.substring(i + key.length(), head.indexOf('"', i + key.length()));
    }

    private static JSONObject reply(int code, String result) {
        JSONObject o = new JSONObject();
        o.put("code", code);
        o.put("result", result);
        return o;
    }

    private Object login(Map<String, String> params, byte[] file, HttpExchange ex) {
        for (int i = 0; i < users.size(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("loginname").equals(params.get("loginname"))) {
                if (!user.getString("password").equalsIgnoreCase(params.get("password"))) {
                    break;
                }
                String token = UUID.randomUUID().toString().replace("-", "");
                tokens.put(token, user);
                JSONObject account = new JSONObject();
                account.put("id", user.getIntValue("id"));
                account.put("loginname", user.getString("loginname"));
                account.put("nickName", user.getString("nickName"));
                JSONObject o = reply(200, "登录成功");
                o.put("token", token);
                o.put("user", account);
                return o;
            }
        }
        return reply(401, "账号或密码错误");
    }

    private Object sync(Map<String, String> params, byte[] file, HttpExchange ex) throws IOException {
        JSONObject user = params.get("token") == null ? null : tokens.get(params.get("token"));
        if (user == null) {
            return reply(403, "登录已失效，请重新登录");
        }
        File dir = new File(store, user.getString("id"));
        dir.mkdirs();
        String path = ex.getRequestURI().getPath();
        String action = path.substring(path.lastIndexOf('/') + 1);
        switch (action) {
            case "upload.do": {
                if (file == null || params.get("type") == null) {
                    return reply(400, "没有备份文件");
                }
                int id = nextId(dir);
                Files.write(new File(dir, id + "_" + System.currentTimeMillis() + "_" + params.get("type") + ".zip").toPath(), file);
                JSONObject o = reply(200, "备份成功");
                o.put("id", id);
                return o;
            }
            case "querysynclist.do": {
                JSONArray items = new JSONArray();
                File[] zips = dir.listFiles((d, n) -> n.endsWith(".zip"));
                if (zips != null) {
                    for (File f : zips) {
                        String[] parts = f.getName().replace(".zip", "").split("_", 3);
                        if (parts[2].equals(params.get("type"))) {
                            JSONObject item = new JSONObject();
                            item.put("id", Integer.parseInt(parts[0]));
                            item.put("time", Long.parseLong(parts[1]));
                            item.put("size", f.length());
                            items.add(item);
                        }
                    }
                }
                items.sort((a, b) -> Long.compare(((JSONObject) b).getLongValue("time"), ((JSONObject) a).getLongValue("time")));
                JSONObject o = reply(200, null);
                o.put("items", items);
                return o;
            }
            case "download.do": {
                File[] zips = dir.listFiles((d, n) -> n.startsWith(params.get("id") + "_") && n.endsWith(".zip"));
                if (zips == null || zips.length == 0) {
                    return reply(404, "备份不存在");
                }
                return Files.readAllBytes(zips[0].toPath());
            }
            case "addorupdateclip.do": {
                File clips = new File(dir, "clips.json");
                JSONObject all = clips.exists() ? JSON.parseObject(new String(Files.readAllBytes(clips.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
                String id = params.get("id");
                if (id == null || !all.containsKey(id)) {
                    id = String.valueOf(all.size() + 1);
                }
                JSONObject clip = new JSONObject();
                clip.put("type", params.get("type"));
                clip.put("content", params.get("content"));
                all.put(id, clip);
                Files.write(clips.toPath(), all.toJSONString().getBytes(StandardCharsets.UTF_8));
                JSONObject o = reply(200, "同步成功");
                o.put("id", Integer.parseInt(id));
                return o;
            }
            default:
                return reply(404, "未知接口");
        }
    }

    private static int nextId(File dir) {
        int id = 0;
        File[] zips = dir.listFiles((d, n) -> n.endsWith(".zip"));
        if (zips != null) {
            for (File f : zips) {
                id = Math.max(id, Integer.parseInt(f.getName().substring(0, f.getName().indexOf('_'))));
            }
        }
        return id + 1;
    }
}
