/* Stand-in for the book servers: the book-source API of the live server (api.example:8080, only its /live/legado/
 * paths; the cloud and music stand-ins serve that port's other paths), the book catalogue (books.example:
 * /MarketSite/api/book/*.do and the book files they link, a .txt or a .zip holding it) and a small novel site whose
 * pages the book-source JSONs in books.json describe: HTML at novel.example and m.novel.example (search, category
 * lists, book, table of contents, chapters) and the same as JSON at api.novel.example; the novel site of the voice
 * search (www.23wxc.com, in GBK: search, chapter index, chapters) from the same novels. Served at the book hosts'
 * address (stubs/hosts) and beside the others on api.example (standin.HttpHosts), on each port asked for; every answer
 * is computed from the request and books.json beside this class. */
package standin.book;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.HttpHosts;

public class BookServer {
    private static final int PAGE_SIZE = 10;
    private final JSONObject data;
    private final List<HttpContext> contexts = new ArrayList<>();

    public BookServer(File dataFile) throws IOException {
        data = JSON.parseObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
    }

    public BookServer start(int... ports) throws IOException {
        for (int port : ports) {
            contexts.add(HttpHosts.serve("books.example", port, "/", this::handle));
            contexts.add(HttpHosts.serve("api.example", port, "/live/legado/", this::handle));
        }
        return this;
    }

    public void stop() {
        HttpHosts.stop(contexts);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
            String charset = host.equals("www.23wxc.com") ? "GBK" : "UTF-8";
            Map<String, String> form = new HashMap<>();
            parse(ex.getRequestURI().getRawQuery(), form, charset);
            byte[] body = ex.getRequestBody().readAllBytes();
            if (body.length > 0) {
                parse(new String(body, StandardCharsets.UTF_8), form, "UTF-8");
            }
            String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), "UTF-8");
            if (path.startsWith("/MarketSite/files/")) {
                sendFile(ex, path);
                return;
            }
            String answer = route(host, path, form);
            if (answer == null) {
                send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                String type = answer.startsWith("<") ? "text/html; charset=" + charset : "application/json; charset=utf-8";
                send(ex, 200, type, answer.getBytes(charset));
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private String route(String host, String path, Map<String, String> form) {
        int page = Integer.parseInt(form.getOrDefault("page", "1"));
        if (path.endsWith("/live/legado/queryBookSourceList.do")) {
            String keyword = form.getOrDefault("nameKeyword", "");
            JSONArray items = new JSONArray();
            for (Object o : data.getJSONArray("sources")) {
                JSONObject source = (JSONObject) o;
                if (source.getString("name").contains(keyword)) {
                    items.add(new JSONObject().fluentPut("id", source.get("id")).fluentPut("name", source.get("name"))
                            .fluentPut("remark", source.get("remark")));
                }
            }
            return paged(items, page, data.getIntValue("sourcePageSize"));
        }
        if (path.endsWith("/live/legado/getBookSourceDetail.do")) {
            for (Object o : data.getJSONArray("sources")) {
                JSONObject source = (JSONObject) o;
                if (source.getString("id").equals(form.get("id"))) {
                    JSONObject json = source.getJSONObject("sourceJson");
                    JSONObject object = new JSONObject().fluentPut("id", source.get("id")).fluentPut("name", source.get("name"))
                            .fluentPut("remark", source.get("remark")).fluentPut("sortOrder", source.get("id"))
                            .fluentPut("officialUrl", json.getString("bookSourceUrl")).fluentPut("enabled", true)
                            .fluentPut("sourceJson", json.toJSONString()).fluentPut("cdate", 0).fluentPut("vs", 1);
                    return ok().fluentPut("object", object).toJSONString();
                }
            }
            return new JSONObject().fluentPut("code", 404).fluentPut("result", "书源不存在").toJSONString();
        }
        if (path.endsWith("/MarketSite/api/book/querycategorylist.do")) {
            int parent = Integer.parseInt(form.getOrDefault("oid", "0"));
            JSONArray items = new JSONArray();
            for (Object o : data.getJSONArray("categories")) {
                if (((JSONObject) o).getIntValue("parent") == parent) {
                    items.add(o);
                }
            }
            return ok().fluentPut("items", items).toJSONString();
        }
        if (path.endsWith("/MarketSite/api/book/queryfilelist.do")) {
            Matcher like = Pattern.compile("like '%?(.*?)%?'\\)").matcher(form.getOrDefault("criteria", ""));
            String keyword = like.find() ? like.group(1) : "";
            String oid = form.get("oid");
            JSONArray items = new JSONArray();
            for (Object o : data.getJSONArray("files")) {
                JSONObject file = (JSONObject) o;
                if (file.getString("name").contains(keyword) && (oid == null || oid.equals(file.getString("oid")))) {
                    items.add(new JSONObject().fluentPut("id", file.get("id")).fluentPut("oid", file.get("oid"))
                            .fluentPut("name", file.get("name")).fluentPut("author", file.get("author"))
                            .fluentPut("remark", file.get("remark"))
                            .fluentPut("fileSize", file.getString("text").getBytes(StandardCharsets.UTF_8).length));
                }
            }
            return paged(items, page, PAGE_SIZE);
        }
        if (path.endsWith("/MarketSite/api/book/download.do")) {
            JSONObject file = find(data.getJSONArray("files"), form.get("id"));
            if (file == null) {
                return new JSONObject().fluentPut("code", 404).fluentPut("result", "书籍不存在").toJSONString();
            }
            return ok().fluentPut("object", "http://" + host + "/MarketSite/files/" + file.get("id") + "/"
                    + file.getString("name") + "." + file.getString("type")).toJSONString();
        }
        if (host.equals("www.23wxc.com")) {
            return voiceSite(path, form, page);
        }
        if (host.startsWith("api.")) {
            return api(path, form, page);
        }
        return site(path, form, page);
    }

    /** The novel site as HTML pages. */
    private String site(String path, Map<String, String> form, int page) {
        Matcher m;
        if (path.equals("/search")) {
            return listPage("搜索结果", search(form.getOrDefault("key", "")), page);
        }
        if ((m = Pattern.compile("/category/(\\d+)").matcher(path)).matches()) {
            List<JSONObject> books = new ArrayList<>();
            for (Object o : data.getJSONArray("novels")) {
                if (((JSONObject) o).getString("category").equals(m.group(1))) {
                    books.add((JSONObject) o);
                }
            }
            return listPage("分类", books, page);
        }
        if ((m = Pattern.compile("/book/(\\d+)\\.html").matcher(path)).matches()) {
            JSONObject book = find(data.getJSONArray("novels"), m.group(1));
            if (book == null) return null;
            return html(book.getString("name"), "<div class=\"info\"><h1>" + book.getString("name") + "</h1><p class=\"author\">作者："
                    + book.getString("author") + "</p><p class=\"kind\">" + book.getString("kind") + "</p><div class=\"intro\">"
                    + book.getString("intro") + "</div><p class=\"last\">最新章节：" + lastChapter(book)
                    + "</p><a class=\"toc\" href=\"/book/" + book.get("id") + "/\">章节目录</a></div>");
        }
        if ((m = Pattern.compile("/book/(\\d+)/").matcher(path)).matches()) {
            JSONObject book = find(data.getJSONArray("novels"), m.group(1));
            if (book == null) return null;
            StringBuilder list = new StringBuilder("<ul class=\"chapters\">");
            JSONArray chapters = book.getJSONArray("chapters");
            for (int i = 0; i < chapters.size(); i++) {
                list.append("<li><a href=\"/book/").append(book.get("id")).append('/').append(i + 1).append(".html\">")
                        .append(chapters.getJSONObject(i).getString("title")).append("</a></li>");
            }
            return html(book.getString("name") + "目录", list.append("</ul>").toString());
        }
        if ((m = Pattern.compile("/book/(\\d+)/(\\d+)\\.html").matcher(path)).matches()) {
            JSONObject chapter = chapter(m.group(1), m.group(2));
            if (chapter == null) return null;
            StringBuilder text = new StringBuilder("<h1>" + chapter.getString("title") + "</h1><div id=\"content\">");
            for (Object p : chapter.getJSONArray("paragraphs")) {
                text.append("<p>").append(p).append("</p>");
            }
            return html(chapter.getString("title"), text.append("</div>").toString());
        }
        return null;
    }

    /** The same novel site as JSON. */
    private String api(String path, Map<String, String> form, int page) {
        Matcher m;
        if (path.equals("/api/search")) {
            JSONArray books = new JSONArray();
            List<JSONObject> found = search(form.getOrDefault("key", ""));
            for (int i = (page - 1) * PAGE_SIZE; i >= 0 && i < found.size() && i < page * PAGE_SIZE; i++) {
                books.add(card(found.get(i)));
            }
            return new JSONObject().fluentPut("books", books).toJSONString();
        }
        if ((m = Pattern.compile("/api/book/(\\d+)").matcher(path)).matches()) {
            JSONObject book = find(data.getJSONArray("novels"), m.group(1));
            return book == null ? null : card(book).toJSONString();
        }
        if ((m = Pattern.compile("/api/book/(\\d+)/toc").matcher(path)).matches()) {
            JSONObject book = find(data.getJSONArray("novels"), m.group(1));
            if (book == null) return null;
            JSONArray chapters = new JSONArray();
            for (int i = 0; i < book.getJSONArray("chapters").size(); i++) {
                chapters.add(new JSONObject().fluentPut("title", book.getJSONArray("chapters").getJSONObject(i).get("title"))
                        .fluentPut("url", "http://api.novel.example/api/book/" + book.get("id") + "/" + (i + 1)));
            }
            return new JSONObject().fluentPut("chapters", chapters).toJSONString();
        }
        if ((m = Pattern.compile("/api/book/(\\d+)/(\\d+)").matcher(path)).matches()) {
            JSONObject chapter = chapter(m.group(1), m.group(2));
            if (chapter == null) return null;
            return new JSONObject().fluentPut("title", chapter.get("title"))
                    .fluentPut("content", String.join("\n", chapter.getJSONArray("paragraphs").toJavaList(String.class))).toJSONString();
        }
        return null;
    }

    /** The voice search's novel site: search by book name, the chapter index (td.L) and chapters (dd#contents). */
    private String voiceSite(String path, Map<String, String> form, int page) {
        Matcher m;
        if (path.equals("/modules/article/search.php")) {
            String key = form.getOrDefault("searchkey", "");
            List<JSONObject> found = new ArrayList<>();
            for (Object o : data.getJSONArray("novels")) {
                if (!key.isEmpty() && ((JSONObject) o).getString("name").contains(key)) found.add((JSONObject) o);
            }
            StringBuilder rows = new StringBuilder("<div class=\"pagelink\"><a class=\"last\">")
                    .append(Math.max(1, (found.size() + PAGE_SIZE - 1) / PAGE_SIZE)).append("</a></div><dl id=\"content\"><table><tbody>");
            for (int i = (page - 1) * PAGE_SIZE; i >= 0 && i < found.size() && i < page * PAGE_SIZE; i++) {
                JSONObject book = found.get(i);
                int words = 0;
                for (Object c : book.getJSONArray("chapters")) {
                    words += String.join("", ((JSONObject) c).getJSONArray("paragraphs").toJavaList(String.class)).length();
                }
                rows.append("<tr><td><a href=\"/book/").append(book.get("id")).append(".html\">").append(book.getString("name"))
                        .append("</a></td><td><a href=\"/book/").append(book.get("id")).append("/\">目录</a> <a href=\"/book/")
                        .append(book.get("id")).append('/').append(book.getJSONArray("chapters").size()).append(".html\">")
                        .append(lastChapter(book)).append("</a></td><td>").append(book.getString("author")).append("</td><td>")
                        .append(words).append("</td><td>").append(book.getString("updated")).append("</td><td>连载</td></tr>");
            }
            return "<html><body>" + rows + "</tbody></table></dl></body></html>";
        }
        if ((m = Pattern.compile("/book/(\\d+)/").matcher(path)).matches()) {
            JSONObject book = find(data.getJSONArray("novels"), m.group(1));
            if (book == null) return null;
            StringBuilder list = new StringBuilder("<html><body><table><tr>");
            JSONArray chapters = book.getJSONArray("chapters");
            for (int i = 0; i < chapters.size(); i++) {
                list.append("<td class=\"L\"><a href=\"").append(i + 1).append(".html\">")
                        .append(chapters.getJSONObject(i).getString("title")).append("</a></td>");
            }
            return list.append("</tr></table></body></html>").toString();
        }
        if ((m = Pattern.compile("/book/(\\d+)/(\\d+)\\.html").matcher(path)).matches()) {
            JSONObject chapter = chapter(m.group(1), m.group(2));
            if (chapter == null) return null;
            StringBuilder text = new StringBuilder("<html><body><dl><dd id=\"contents\">");
            for (Object p : chapter.getJSONArray("paragraphs")) {
                text.append("&nbsp;&nbsp;&nbsp;&nbsp;").append(p).append("<br>");
            }
            return text.append("</dd></dl></body></html>").toString();
        }
        return null;
    }

    private List<JSONObject> search(String key) {
        List<JSONObject> found = new ArrayList<>();
        for (Object o : data.getJSONArray("novels")) {
            JSONObject book = (JSONObject) o;
            if (!key.isEmpty() && (book.getString("name").contains(key) || book.getString("author").contains(key))) {
                found.add(book);
            }
        }
        return found;
    }

    private static JSONObject card(JSONObject book) {
        return new JSONObject().fluentPut("id", book.get("id")).fluentPut("name", book.get("name")).fluentPut("author", book.get("author"))
                .fluentPut("intro", book.get("intro")).fluentPut("kind", book.get("kind")).fluentPut("lastChapter", lastChapter(book));
    }

    private static String lastChapter(JSONObject book) {
        JSONArray chapters = book.getJSONArray("chapters");
        return chapters.getJSONObject(chapters.size() - 1).getString("title");
    }

    private JSONObject chapter(String bookId, String number) {
        JSONObject book = find(data.getJSONArray("novels"), bookId);
        int index = Integer.parseInt(number) - 1;
        if (book == null || index < 0 || index >= book.getJSONArray("chapters").size()) return null;
        return book.getJSONArray("chapters").getJSONObject(index);
    }

    private static String listPage(String title, List<JSONObject> books, int page) {
        StringBuilder list = new StringBuilder("<ul id=\"results\">");
        for (int i = (page - 1) * PAGE_SIZE; i >= 0 && i < books.size() && i < page * PAGE_SIZE; i++) {
            JSONObject book = books.get(i);
            list.append("<li class=\"book\"><a class=\"name\" href=\"/book/").append(book.get("id")).append(".html\">")
                    .append(book.getString("name")).append("</a><span class=\"author\">").append(book.getString("author"))
                    .append("</span><span class=\"kind\">").append(book.getString("kind")).append("</span><p class=\"intro\">")
                    .append(book.getString("intro")).append("</p><span class=\"last\">").append(lastChapter(book)).append("</span></li>");
        }
        return html(title, list.append("</ul>").toString());
    }

    private static String html(String title, String body) {
        return "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>" + body + "</body></html>";
    }

    private static String paged(JSONArray all, int page, int size) {
        JSONArray items = new JSONArray();
        for (int i = (page - 1) * size; i >= 0 && i < all.size() && i < page * size; i++) {
            items.add(all.get(i));
        }
        JSONObject pageInfo = new JSONObject().fluentPut("page", page).fluentPut("pageSize", size)
                .fluentPut("total", all.size()).fluentPut("hasNext", page * size < all.size());
        return ok().fluentPut("items", items).fluentPut("page", pageInfo).toJSONString();
    }

    private static JSONObject find(JSONArray array, String id) {
        for (Object o : array) {
            if (((JSONObject) o).getString("id").equals(id)) return (JSONObject) o;
        }
        return null;
    }

    /** /MarketSite/files/<id>/<name>.<txt|zip>: the book's text, or a zip holding it as <name>.txt. */
    private void sendFile(HttpExchange ex, String path) throws IOException {
        Matcher m = Pattern.compile("/MarketSite/files/(\\d+)/.*").matcher(path);
        JSONObject file = m.matches() ? find(data.getJSONArray("files"), m.group(1)) : null;
        if (file == null) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] text = file.getString("text").getBytes(StandardCharsets.UTF_8);
        if (!"zip".equals(file.getString("type"))) {
            send(ex, 200, "text/plain", text);
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(file.getString("name") + ".txt"));
            zip.write(text);
            zip.closeEntry();
        }
        send(ex, 200, "application/zip", bytes.toByteArray());
    }

    private static JSONObject ok() {
        return new JSONObject().fluentPut("code", 200).fluentPut("result", "成功");
    }

    private static void parse(String query, Map<String, String> into, String charset) throws IOException {
        if (query == null) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), charset), URLDecoder.decode(pair.substring(eq + 1), charset));
            }
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
