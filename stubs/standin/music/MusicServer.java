/* Stand-in for the music API server (api.music.example:8080/dmlive, and the same API under api.example:8080/live,
 * which the book app's live stations and the live sources page through, and life.example:8080/live, which the song
 * menu pages through): the index of sources, their parts, paged item lists, search, charts and play urls, computed
 * from the form of each request and music.json beside this class. The play urls point at /audio/<id>.wav on this
 * server, a short tone it makes for each song. */
package standin.music;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.HttpHosts;

public class MusicServer {
    public static final int PAGE_SIZE = 5;
    private final JSONObject data;
    private final int port;
    private final List<HttpContext> contexts = new ArrayList<>();

    public MusicServer(int port, File dataFile) throws IOException {
        data = JSON.parseObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        this.port = port;
    }

    /** The music API at api.music.example; its /live paths and their audio also beside the cloud and the news API. */
    public MusicServer start() throws IOException {
        contexts.add(HttpHosts.serve("api.music.example", port, "/", this::handle));
        for (String host : new String[] {"api.example", "life.example"}) {
            contexts.add(HttpHosts.serve(host, port, "/live/", this::handle));
            contexts.add(HttpHosts.serve(host, port, "/audio/", this::handle));
        }
        return this;
    }

    public void stop() {
        HttpHosts.stop(contexts);
    }

    /** The url of a song's audio, as the play url and source detail answers give it. */
    public static String audioPath(String id) {
        return "/audio/" + id + ".wav";
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> form = new HashMap<>();
            parse(ex.getRequestURI().getRawQuery(), form);
            parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), form);
            String path = ex.getRequestURI().getPath();
            String base = "http://" + ex.getRequestHeaders().getFirst("Host");
            if (path.startsWith("/audio/")) {
                send(ex, 200, "audio/x-wav", tone(path.substring(7, path.lastIndexOf('.'))));
                return;
            }
            JSONObject answer = route(path, form, base);
            send(ex, answer == null ? 404 : 200, "application/json;charset=UTF-8",
                    (answer == null ? "{}" : answer.toJSONString()).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject route(String path, Map<String, String> form, String base) {
        JSONArray songs = data.getJSONArray("songs");
        if (path.endsWith("/api/index.do")) {
            return ok().fluentPut("items", data.getJSONArray("sources"));
        }
        if (path.endsWith("/api/queryPartList.do")) {
            JSONArray parts = data.getJSONObject("parts").getJSONArray(form.get("mid"));
            return ok().fluentPut("items", parts == null ? new JSONArray() : parts);
        }
        if (path.endsWith("/api/querySourceList.do") || path.endsWith("/music/queryMusicByKeyword.do")) {
            // the id of a search part is [{"key":"keyword","value":...}]; any other id lists the part's songs
            String keyword = form.get("keyword");
            String id = form.getOrDefault("id", "");
            if (keyword == null && id.startsWith("[")) {
                keyword = JSON.parseArray(id).getJSONObject(0).getString("value");
            }
            return page(keyword == null ? songs : matching(songs, keyword), form, null);
        }
        if (path.endsWith("/music/queryMusicByRank.do")) {
            String id = form.getOrDefault("id", "");
            if ("YCSingGdEnum".equals(form.get("method")) && !id.startsWith("gd-")) {
                // a playlist category: its song lists, each opened by its own id
                JSONArray lists = new JSONArray();
                for (int i = 1; i <= 3; i++) {
                    lists.add(new JSONObject().fluentPut("id", "gd-" + id + "-" + i).fluentPut("title", "歌单" + i)
                            .fluentPut("desc", id).fluentPut("layer", 2));
                }
                return page(lists, form, 2);
            }
            // a chart: the songs in an order that depends on the chart
            JSONArray ranked = new JSONArray();
            int shift = Math.abs(id.hashCode()) % songs.size();
            for (int i = 0; i < songs.size(); i++) {
                ranked.add(songs.get((i + shift) % songs.size()));
            }
            return page(ranked, form, null);
        }
        if (path.endsWith("/music/queryMusicMainCategory.do") || path.endsWith("/music/queryMusicMainCategoryByPreId.do")) {
            JSONArray charts = new JSONArray();
            JSONArray names = data.getJSONArray("charts");
            for (int i = 0; i < names.size(); i++) {
                charts.add(new JSONObject().fluentPut("id", 100 + i).fluentPut("title", names.getString(i)));
            }
            return ok().fluentPut("items", charts);
        }
        if (path.endsWith("/music/queryMusicPlayUrl.do")) {
            JSONObject song = find(songs, form.get("id"));
            return song == null ? new JSONObject().fluentPut("code", 404).fluentPut("result", "没有该歌曲")
                    : ok().fluentPut("object", base + audioPath(song.getString("id")));
        }
        if (path.endsWith("/api/querySourceDetail.do")) {
            JSONObject song = find(songs, form.get("id"));
            if (song == null) {
                return new JSONObject().fluentPut("code", 404).fluentPut("result", "没有该节目");
            }
            String method = form.get("method");
            JSONArray items = new JSONArray();
            items.add(new JSONObject().fluentPut("title", "播放链接").fluentPut("url", base + audioPath(song.getString("id")))
                    .fluentPut("type", "wav").fluentPut("method", method));
            if (method != null && method.contains("KuWoMusic")) {
                items.add(new JSONObject().fluentPut("title", "歌词").fluentPut("type", "txt").fluentPut("method", method)
                        .fluentPut("url", song.getString("title") + "\n演唱：" + song.getString("singer")));
            }
            return ok().fluentPut("items", items);
        }
        return null;
    }

    private static JSONArray matching(JSONArray songs, String keyword) {
        JSONArray found = new JSONArray();
        for (int i = 0; i < songs.size(); i++) {
            JSONObject song = songs.getJSONObject(i);
            if (song.getString("title").contains(keyword) || song.getString("singer").contains(keyword)) {
                found.add(song);
            }
        }
        return found;
    }

    private static JSONObject find(JSONArray songs, String id) {
        for (int i = 0; i < songs.size(); i++) {
            if (songs.getJSONObject(i).getString("id").equals(id)) {
                return songs.getJSONObject(i);
            }
        }
        return null;
    }

    /** One page of rows ({id, title, desc[, layer]}) with the paging the lists read. */
    private static JSONObject page(JSONArray rows, Map<String, String> form, Integer layer) {
        int page = Integer.parseInt(form.getOrDefault("page", "1"));
        int pages = (rows.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        JSONArray items = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(rows.size(), page * PAGE_SIZE); i++) {
            JSONObject row = rows.getJSONObject(i);
            items.add(new JSONObject().fluentPut("id", row.get("id")).fluentPut("title", row.get("title"))
                    .fluentPut("desc", row.containsKey("singer") ? row.get("singer") : row.get("desc"))
                    .fluentPut("layer", row.containsKey("layer") ? row.get("layer") : layer));
        }
        JSONObject pagination = new JSONObject().fluentPut("page", page).fluentPut("pageSize", PAGE_SIZE)
                .fluentPut("total", pages).fluentPut("hasNext", page < pages);
        return ok().fluentPut("items", items).fluentPut("page", pagination);
    }

    private static JSONObject ok() {
        return new JSONObject().fluentPut("code", 200).fluentPut("result", "成功");
    }

    /** Half a second of 16-bit mono PCM in a WAV file, its pitch taken from the song id. */
    private static byte[] tone(String id) {
        int rate = 8000;
        int samples = rate / 2;
        double hz = 220 + Math.abs(id.hashCode()) % 440;
        ByteBuffer buf = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        buf.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            buf.putShort((short) (8000 * Math.sin(2 * Math.PI * hz * i / rate)));
        }
        return buf.array();
    }

    private static void parse(String form, Map<String, String> out) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
