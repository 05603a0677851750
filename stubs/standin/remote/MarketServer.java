/* Stand-in for the IR-code market (RCFusion.SERVER_ADDRESS, property remote.market): the dmrc/*.do
 * form posts (the client writes the address with a doubled slash). Products, vendors and controllers come from market.json; a key's wave is computed from
 * its NEC address and command (units of 1/88200 s, mark first). getController.do answers the
 * controller as GZIP(ObjectOutputStream.writeObject(json String)). A token is handed out by
 * getProductList.do for the device that asked; the other get*.do calls without a known token get code 401.
 * Uploaded controllers and test reports are kept in a folder. Plain HTTP/1.1 on a socket, so that the
 * header names go out as a server writes them (Content-Type). */
package standin.remote;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

public class MarketServer {
    private final ServerSocket server;
    private final JSONObject data;
    private final File store;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    public MarketServer(int port, File dataFile, File store) throws IOException {
        data = JSON.parseObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        this.store = store;
        store.mkdirs();
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public MarketServer start() {
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    handle(socket);
                } catch (IOException e) {
                    // closed, or a client that went away
                }
            }
        }, "market-standin");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** host:port/market/ for RCFusion.SERVER_ADDRESS. */
    public String address() {
        return "127.0.0.1:" + server.getLocalPort() + "/market/";
    }

    /** The wave of an NEC frame: 9 ms mark, 4.5 ms space, address, ~address, command, ~command low bit first, end mark. */
    public static List<Integer> necWave(int address, int command) {
        List<Integer> wave = new ArrayList<>();
        wave.add(794);
        wave.add(397);
        int bits = (address & 0xff) | ((~address & 0xff) << 8) | ((command & 0xff) << 16) | ((~command & 0xff) << 24);
        for (int i = 0; i < 32; i++) {
            wave.add(50);
            wave.add(((bits >>> i) & 1) == 1 ? 149 : 50);
        }
        wave.add(50);
        return wave;
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.UTF_8.name());
    }

    private void handle(Socket socket) throws IOException {
        InputStream in = new BufferedInputStream(socket.getInputStream());
        String request = line(in);
        Map<String, String> headers = new HashMap<>();
        for (String header = line(in); !header.isEmpty(); header = line(in)) {
            int colon = header.indexOf(':');
            headers.put(header.substring(0, colon).trim().toLowerCase(), header.substring(colon + 1).trim());
        }
        byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
        new DataInputStream(in).readFully(body);
        Map<String, String> params = new HashMap<>();
        String type = headers.get("content-type");
        byte[] file = null;
        if (type != null && type.startsWith("multipart/form-data")) {
            file = parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), params);
        } else {
            parseForm(new String(body, StandardCharsets.UTF_8), params);
        }
        String path = request.split(" ")[1];
        String action = path.substring(path.lastIndexOf('/') + 1);
        Object answer;
        if (action.startsWith("get") && !action.equals("getProductList.do") && !tokens.contains(String.valueOf(params.get("TOKEN")))) {
            answer = code(401);
        } else {
            answer = answer(action, params, file);
        }
        byte[] out = answer instanceof byte[] ? (byte[]) answer : JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + (answer == null ? "404 Not Found" : "200 OK") + "\r\n"
                + "Content-Type: " + (answer instanceof byte[] ? "application/octet-stream" : "application/json;charset=UTF-8") + "\r\n"
                + "Content-Length: " + out.length + "\r\nConnection: close\r\n\r\n";
        OutputStream os = socket.getOutputStream();
        os.write(head.getBytes(StandardCharsets.US_ASCII));
        os.write(out);
        os.flush();
    }

    private Object answer(String action, Map<String, String> params, byte[] file) throws IOException {
        switch (action) {
            case "getProductList.do": {
                String token = Integer.toHexString((params.get("MAC") + "|" + params.get("IMEI") + "|" + params.get("MODEL")).hashCode());
                tokens.add(token);
                JSONArray products = new JSONArray();
                for (JSONObject product : list("products")) {
                    JSONObject p = (JSONObject) product.clone();
                    p.put("count", controllersOfProduct(product.getIntValue("id")).size());
                    products.add(p);
                }
                JSONObject reply = code(200);
                reply.put("token", token);
                reply.put("response", products);
                return reply;
            }
            case "getVendorList.do":
                return response(select("vendors", "productId", params.get("PRODUCTID")));
            case "getControllerList.do":
                return response(summaries(select("controllers", "vendorId", params.get("VENDORID"))));
            case "getControllerListByProductId.do":
                return response(summaries(controllersOfProduct(Integer.parseInt(params.get("PRODUCTID")))));
            case "getController.do": {
                List<JSONObject> found = select("controllers", "id", params.get("CONTROLLERID"));
                return found.isEmpty() ? code(404) : controllerFile(found.get(0));
            }
            case "getTypeCode.do": {
                JSONArray models = new JSONArray();
                for (JSONObject c : select("controllers", "typeCode", params.get("typeCode"))) {
                    JSONObject m = new JSONObject();
                    m.put("model", c.getString("model"));
                    models.add(m);
                }
                return models;
            }
            case "uploadTempController.do":
                Files.write(new File(store, params.get("MODEL") + ".bkf").toPath(), file);
                Files.write(new File(store, params.get("MODEL") + ".json").toPath(), JSON.toJSONBytes(params));
                return code(200);
            case "uploadTestResultWithMac.do":
                Files.write(new File(store, "report-" + params.get("MAC") + ".json").toPath(), JSON.toJSONBytes(params));
                return code(200);
            default:
                return null;
        }
    }

    private List<JSONObject> list(String name) {
        return data.getJSONArray(name).toJavaList(JSONObject.class);
    }

    private List<JSONObject> select(String name, String field, String value) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject o : list(name)) {
            if (String.valueOf(o.get(field)).equals(value)) {
                result.add(o);
            }
        }
        return result;
    }

    private List<JSONObject> controllersOfProduct(int productId) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject vendor : select("vendors", "productId", String.valueOf(productId))) {
            result.addAll(select("controllers", "vendorId", vendor.getString("id")));
        }
        return result;
    }

    private static JSONArray keys(JSONObject controller) {
        JSONArray keys = new JSONArray();
        for (Object k : controller.getJSONArray("keys")) {
            JSONObject key = (JSONObject) k;
            List<Integer> wave = necWave(controller.getIntValue("nec"), key.getIntValue("command"));
            JSONObject out = new JSONObject();
            out.put("name", key.getString("name"));
            out.put("remark", "");
            out.put("type", key.getInteger("type"));
            out.put("infraredValue", Integer.toBinaryString(key.getIntValue("command") | 0x100).substring(1));
            out.put("infraredWav", JSON.toJSONString(wave));
            keys.add(out);
        }
        return keys;
    }

    /** As listed: the first key is the one to try a remote with (mkey); air conditioners are matched by code. */
    private static List<JSONObject> summaries(List<JSONObject> controllers) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject c : controllers) {
            JSONObject s = new JSONObject();
            for (String field : new String[]{"id", "vendorId", "model", "typeCode", "author", "note"}) {
                s.put(field, c.get(field));
            }
            JSONArray keys = keys(c);
            if (!keys.isEmpty()) {
                s.put("mkey", keys.getJSONObject(0).toJSONString());
            }
            result.add(s);
        }
        return result;
    }

    private static byte[] controllerFile(JSONObject c) throws IOException {
        JSONObject json = new JSONObject();
        json.put("name", c.getString("model"));
        json.put("model", c.getString("model"));
        json.put("author", c.getString("author"));
        json.put("note", c.getString("note"));
        json.put("typeCode", c.getInteger("typeCode"));
        json.put("air", c.getIntValue("typeCode") > 255);
        json.put("keys", keys(c));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(bytes))) {
            out.writeObject(json.toJSONString());
        }
        return bytes.toByteArray();
    }

    private static JSONObject code(int code) {
        JSONObject o = new JSONObject();
        o.put("code", code);
        return o;
    }

    private static JSONObject response(Object list) {
        JSONObject o = code(200);
        o.put("response", list);
        return o;
    }

    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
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
            int n = head.indexOf("name=\"");
            String name = n < 0 ? null : head.substring(n + 6, head.indexOf('"', n + 6));
            if (head.contains("filename=\"")) {
                file = content.getBytes(StandardCharsets.ISO_8859_1);
            } else if (name != null) {
                params.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
            pos = next + 2;
        }
        return file;
    }
}
