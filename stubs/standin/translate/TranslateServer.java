/* Stand-in for the translation host fanyi.youdao.com (GET /translate?doctype=json&type=AUTO&i=text):
 * translates word by word with the small dictionary dict.txt (Chinese to English, or English to Chinese
 * when the text has no Chinese), and answers in the JSON shape whose "tgt" the editor reads. */
package standin.translate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class TranslateServer {
    private final HttpServer server;
    private final Map<String, String> zhToEn = new LinkedHashMap<>();
    private final Map<String, String> enToZh = new LinkedHashMap<>();

    public TranslateServer(int port, File dictionary) throws IOException {
        for (String line : Files.readAllLines(dictionary.toPath(), StandardCharsets.UTF_8)) {
            String[] pair = line.split("=", 2);
            if (pair.length == 2) {
                zhToEn.put(pair[0].trim(), pair[1].trim());
                enToZh.put(pair[1].trim().toLowerCase(), pair[0].trim());
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("fanyi.youdao.com"), port), 0);
        server.createContext("/translate", this::translate);
    }

    public TranslateServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void translate(HttpExchange ex) throws IOException {
        String text = "";
        for (String pair : ex.getRequestURI().getRawQuery().split("&")) {
            if (pair.startsWith("i=")) {
                text = URLDecoder.decode(pair.substring(2), StandardCharsets.UTF_8);
            }
        }
        boolean chinese = text.codePoints().anyMatch(c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN);
        String target = chinese ? fromChinese(text) : fromEnglish(text);
        JSONObject item = new JSONObject();
        item.put("src", text);
        item.put("tgt", target);
        JSONObject answer = new JSONObject();
        answer.put("type", chinese ? "ZH_CN2EN" : "EN2ZH_CN");
        answer.put("errorCode", 0);
        answer.put("translateResult", Collections.singletonList(Collections.singletonList(item)));
        byte[] out = JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
        ex.close();
    }

    /** Longest dictionary word first at each position; other characters are kept. */
    private String fromChinese(String text) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            String match = null;
            for (String word : zhToEn.keySet()) {
                if (text.startsWith(word, i) && (match == null || word.length() > match.length())) {
                    match = word;
                }
            }
            if (match == null) {
                sb.append(text.charAt(i++));
            } else {
                if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ' ') {
                    sb.append(' ');
                }
                sb.append(zhToEn.get(match));
                i += match.length();
            }
        }
        return sb.toString().trim();
    }

    private String fromEnglish(String text) {
        StringBuilder sb = new StringBuilder();
        for (String word : text.split("(?<=\\W)|(?=\\W)")) {
            String zh = enToZh.get(word.toLowerCase());
            if (zh != null) {
                sb.append(zh);
            } else if (!word.equals(" ")) {
                sb.append(word);
            }
        }
        return sb.toString();
    }
}
