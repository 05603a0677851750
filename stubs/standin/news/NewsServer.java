/* Stand-in for the news servers the news app calls: the dmlive news API (life.example:8080, also reached for the
 * code's fixed address through the dmlive.address setting), the stonedt article API (dx1.stonedt.com:3199), the Sina
 * feed API (interface.sina.cn, reached through the news.sina.base setting), the Eastday feed
 * (newswifiapi.dftoutiao.com) and a small news site (any host: /, /cat/N, /a/ID.html, and as JSON /api/categories,
 * /api/list/N, /api/a/ID) that the crawl rules of the XPath and JsonPath engines parse. Served at the news hosts'
 * address (stubs/hosts) on each port asked for; every answer is computed from the request and news.json beside this
 * class. */
package standin.news;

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
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import standin.HttpHosts;

public class NewsServer {
    private static final int PAGE_SIZE = 10;
    private final JSONObject data;
    private final List<HttpContext> contexts = new ArrayList<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    public NewsServer(File dataFile) throws IOException {
        data = JSON.parseObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
    }

    public NewsServer start(int... ports) throws IOException {
        for (int port : ports) {
            contexts.add(HttpHosts.serve("life.example", port, "/", this::handle));
        }
        return this;
    }

    public void stop() {
        HttpHosts.stop(contexts);
    }

    /** The crawl rule of a source: XPath over the HTML pages for odd ids, JsonPath over the JSON pages otherwise. */
    public static String ruleFor(int id, String name, String base) {
        if (id % 2 == 1) {
            return "{\"siteId\":\"local" + id + "\",\"siteName\":\"" + name + "\",\"engines\":[{\"engineType\":\"xpath\",\"priority\":1,"
                    + "\"category\":{\"url\":\"" + base + "/\",\"categoryXPath\":\"//ul[@id='nav']/li/a\",\"categoryName\":\"./text()\",\"categoryLink\":\"./@href\"},"
                    + "\"list\":{\"urlTemplate\":\"" + base + "{categoryLink}?page={page}\",\"listXPath\":\"//div[@class='item']\","
                    + "\"itemFields\":{\"title\":\"./a/text()\",\"detailUrl\":\"./a/@href\",\"summary\":\"./p/text()\",\"publishTime\":\"./span/text()\"},"
                    + "\"pagination\":{\"limit\":10}},\"detail\":{\"detailXPath\":\"//div[@id='content']/p\"}}]}";
        }
        return "{\"siteId\":\"local" + id + "\",\"siteName\":\"" + name + "\",\"engines\":[{\"engineType\":\"jsonpath\",\"priority\":1,"
                + "\"category\":{\"url\":\"" + base + "/api/categories\",\"categoryJsonPath\":\"$.categories[*]\",\"categoryName\":\"$.name\",\"categoryLink\":\"$.link\"},"
                + "\"list\":{\"urlTemplate\":\"" + base + "/api/list/{categoryLink}?page={page}\",\"listJsonPath\":\"$.items[*]\","
                + "\"itemFields\":{\"title\":\"$.title\",\"detailUrl\":\"$.url\",\"summary\":\"$.summary\",\"publishTime\":\"$.time\"},"
                + "\"pagination\":{\"limit\":10}},\"detail\":{\"detailJsonPath\":\"$.content\"}}]}";
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> form = new HashMap<>();
            parse(ex.getRequestURI().getRawQuery(), form);
            byte[] body = ex.getRequestBody().readAllBytes();
            if (body.length > 0) {
                parse(new String(body, StandardCharsets.UTF_8), form);
            }
            String path = ex.getRequestURI().getPath();
            String base = "http://" + ex.getRequestHeaders().getFirst("Host");
            String answer = route(path, form, base, ex.getRequestHeaders().getFirst("Authorization"));
            if (answer == null) {
                send(ex, 404, "text/plain", "not found");
            } else {
                send(ex, 200, answer.startsWith("<") ? "text/html; charset=utf-8" : "application/json; charset=utf-8", answer);
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    private String route(String path, Map<String, String> form, String base, String authorization) {
        JSONArray categories = data.getJSONArray("categories");
        if (path.endsWith("/news/querySourceList.do")) {
            return ok().fluentPut("items", data.getJSONArray("sources")).toJSONString();
        }
        if (path.endsWith("/news/getSourceDetail.do")) {
            for (Object o : data.getJSONArray("sources")) {
                JSONObject source = (JSONObject) o;
                if (String.valueOf(source.getIntValue("id")).equals(form.get("id"))) {
                    JSONObject object = new JSONObject().fluentPut("id", source.get("id")).fluentPut("name", source.get("name"))
                            .fluentPut("sourceJson", ruleFor(source.getIntValue("id"), source.getString("name"), base));
                    return ok().fluentPut("object", object).toJSONString();
                }
            }
            return new JSONObject().fluentPut("code", 404).fluentPut("result", "没有该新闻源").toJSONString();
        }
        if (path.endsWith("/client/queryNewsMainCategory.do")) {
            JSONArray names = data.getJSONObject("mainCategories").getJSONArray(form.get("methodType"));
            JSONArray items = new JSONArray();
            for (int i = 0; names != null && i < names.size(); i++) {
                items.add(new JSONObject().fluentPut("id", i + 1).fluentPut("title", names.get(i)));
            }
            return ok().fluentPut("items", items).toJSONString();
        }
        if (path.endsWith("/client/queryNewsSourcelist.do")) {
            int category = Integer.parseInt(form.getOrDefault("id", "1"));
            int page = Integer.parseInt(form.getOrDefault("page", "1"));
            JSONArray items = new JSONArray();
            for (int k : pageOf(page)) {
                JSONObject a = article(category, k);
                items.add(new JSONObject().fluentPut("title", a.get("title")).fluentPut("desc", a.get("source"))
                        .fluentPut("requestUrl", base + "/a/" + a.get("id") + ".html"));
            }
            JSONObject pageInfo = new JSONObject().fluentPut("page", page).fluentPut("hasNext", hasNext(page))
                    .fluentPut("param1", "cursor" + (page + 1));
            return ok().fluentPut("items", items).fluentPut("page", pageInfo).toJSONString();
        }
        if (path.endsWith("/client/querySourceDetail.do")) {
            String url = form.getOrDefault("requestUrl", "");
            JSONArray items = new JSONArray();
            items.add(new JSONObject().fluentPut("url", base + "/video/" + Math.abs(url.hashCode()) + ".mp4").fluentPut("type", "video"));
            return ok().fluentPut("items", items).toJSONString();
        }
        if (path.endsWith("/client/queryNewsMoreTypeToken.do")) {
            String token = "T" + (tokens.size() + 1);
            tokens.add(token);
            return ok().fluentPut("object", token).toJSONString();
        }
        if (path.equals("/dataapi/articles")) {
            if (authorization == null || !tokens.contains(authorization)) {
                return new JSONObject().fluentPut("code", 1201).fluentPut("msg", "token invalid").toJSONString();
            }
            int category = Integer.parseInt(form.getOrDefault("interfaceid", "1"));
            int page = Integer.parseInt(form.getOrDefault("page", "1"));
            JSONArray items = new JSONArray();
            for (int k : pageOf(page)) {
                JSONObject a = article(category, k);
                items.add(new JSONObject().fluentPut("title", a.get("title")).fluentPut("content", String.join("\n", a.getJSONArray("body").toJavaList(String.class)))
                        .fluentPut("sourcewebsitename", a.get("source")).fluentPut("source_url", base + "/a/" + a.get("id") + ".html")
                        .fluentPut("publish_time", a.get("time")));
            }
            int total = data.getIntValue("itemsPerCategory");
            return new JSONObject().fluentPut("code", 200).fluentPut("data", items)
                    .fluentPut("page_count", (total + PAGE_SIZE - 1) / PAGE_SIZE).fluentPut("count", total).toJSONString();
        }
        if (path.startsWith("/wap_api/layout_col.d.json") || path.startsWith("/ent/feed.d.json")) {
            String channel = form.getOrDefault("showcid", form.getOrDefault("ch", "0"));
            int page = Integer.parseInt(form.getOrDefault("page", "1"));
            boolean feed = path.startsWith("/ent/");
            JSONArray list = new JSONArray();
            for (int k : pageOf(page)) {
                JSONObject a = article(Math.abs(channel.hashCode()) % 100, k);
                String link = base + "/a/" + a.get("id") + ".html";
                list.add(feed ? new JSONObject().fluentPut("title", a.get("title")).fluentPut("source", a.get("source"))
                        .fluentPut("date", a.get("time")).fluentPut("link", link)
                        : new JSONObject().fluentPut("title", a.get("title")).fluentPut("source", a.get("source"))
                        .fluentPut("cTime", a.get("time")).fluentPut("URL", link));
            }
            if (feed) {
                return new JSONObject().fluentPut("status", list.isEmpty() ? 0 : 1).fluentPut("data", list).toJSONString();
            }
            JSONObject result = new JSONObject().fluentPut("status", new JSONObject().fluentPut("code", list.isEmpty() ? 1 : 0))
                    .fluentPut("data", new JSONObject().fluentPut("list", list));
            return new JSONObject().fluentPut("result", result).toJSONString();
        }
        if (path.equals("/newspool/topnews")) {
            String type = form.getOrDefault("type", "");
            JSONArray list = new JSONArray();
            for (int k : pageOf(1)) {
                JSONObject a = article(Math.abs(type.hashCode()) % 100, k);
                list.add(new JSONObject().fluentPut("title", a.get("title")).fluentPut("date", a.get("time"))
                        .fluentPut("category", type).fluentPut("url", base + "/a/" + a.get("id") + ".html"));
            }
            return new JSONObject().fluentPut("data", list).toJSONString();
        }
        if (path.equals("/")) {
            StringBuilder html = new StringBuilder("<html><body><ul id=\"nav\">");
            for (int i = 0; i < categories.size(); i++) {
                html.append("<li><a href=\"/cat/").append(i + 1).append("\">").append(categories.get(i)).append("</a></li>");
            }
            return html.append("</ul></body></html>").toString();
        }
        if (path.equals("/api/categories")) {
            JSONArray list = new JSONArray();
            for (int i = 0; i < categories.size(); i++) {
                list.add(new JSONObject().fluentPut("name", categories.get(i)).fluentPut("link", String.valueOf(i + 1)));
            }
            return new JSONObject().fluentPut("categories", list).toJSONString();
        }
        if (path.startsWith("/cat/") || path.startsWith("/api/list/")) {
            int category = Integer.parseInt(path.substring(path.lastIndexOf('/') + 1));
            int page = Integer.parseInt(form.getOrDefault("page", "1"));
            boolean json = path.startsWith("/api/");
            StringBuilder html = new StringBuilder("<html><body>");
            JSONArray items = new JSONArray();
            for (int k : pageOf(page)) {
                JSONObject a = article(category, k);
                html.append("<div class=\"item\"><a href=\"/a/").append(a.get("id")).append(".html\">").append(a.get("title"))
                        .append("</a><p>").append(a.get("summary")).append("</p><span>").append(a.get("time")).append("</span></div>");
                items.add(new JSONObject().fluentPut("title", a.get("title")).fluentPut("summary", a.get("summary"))
                        .fluentPut("time", a.get("time")).fluentPut("url", base + "/api/a/" + a.get("id")));
            }
            return json ? new JSONObject().fluentPut("items", items).toJSONString() : html.append("</body></html>").toString();
        }
        if (path.startsWith("/a/") || path.startsWith("/api/a/")) {
            String id = path.substring(path.lastIndexOf('/') + 1).replace(".html", "");
            int n = Integer.parseInt(id);
            JSONObject a = article(n / 100, n % 100);
            if (path.startsWith("/api/")) {
                return new JSONObject().fluentPut("title", a.get("title"))
                        .fluentPut("content", String.join("\n", a.getJSONArray("body").toJavaList(String.class))).toJSONString();
            }
            StringBuilder html = new StringBuilder("<html><head><title>").append(a.get("title")).append("</title></head><body><h1>")
                    .append(a.get("title")).append("</h1><div id=\"content\">");
            for (Object p : a.getJSONArray("body")) {
                html.append("<p>").append(p).append("</p>");
            }
            return html.append("</div></body></html>").toString();
        }
        return null;
    }

    /** Article k of a category: text from news.json, id category*100+k, a time counted back from k. */
    private JSONObject article(int category, int k) {
        JSONArray articles = data.getJSONArray("articles");
        JSONObject a = (JSONObject) articles.getJSONObject((category + k) % articles.size()).clone();
        a.put("id", category * 100 + k);
        a.put("title", a.getString("title") + "（" + (k + 1) + "）");
        a.put("time", String.format("2024-05-%02d %02d:00", 28 - k % 28, 8 + k % 12));
        return a;
    }

    private int[] pageOf(int page) {
        int total = data.getIntValue("itemsPerCategory");
        int from = Math.max(0, (page - 1) * PAGE_SIZE);
        int to = Math.min(total, page * PAGE_SIZE);
        int[] ks = new int[Math.max(0, to - from)];
        for (int i = 0; i < ks.length; i++) {
            ks[i] = from + i;
        }
        return ks;
    }

    private boolean hasNext(int page) {
        return page * PAGE_SIZE < data.getIntValue("itemsPerCategory");
    }

    private static JSONObject ok() {
        return new JSONObject().fluentPut("code", 200).fluentPut("result", "成功");
    }

    private static void parse(String query, Map<String, String> into) throws IOException {
        if (query == null) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
