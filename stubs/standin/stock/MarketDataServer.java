/* Stand-in for the market data servers the stock app calls (Eastmoney quotes, K-lines, pools, smart screening,
 * datacenter, news and announcements; CLS news; their article pages). An HTTP server on 127.0.0.1 that routes on the
 * original host (first path segment, see OkHttpClientHelper.rewrite) and computes every answer from the request, the
 * clock and the small data files beside this class: securities.csv (one row per security) and docs.json (report rows,
 * article templates, menus). Prices follow a deterministic walk per security and trading day, anchored so that the
 * last close is the csv preClose; "streak" days close at the price limit. Unknown codes get {"rc":0,"data":null}. */
package standin.stock;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MarketDataServer {
    /** Trading days of history kept per security. */
    private static final int HISTORY = 2600;
    /** Days at the end of the history that keep their minute path. */
    private static final int DETAILED = 10;
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    private final HttpServer server;
    private final List<Security> securities = new ArrayList<>();
    private final Map<String, Security> bySecid = new HashMap<>();
    private final JSONObject docs;
    private final Map<String, Series> seriesCache = new ConcurrentHashMap<>();

    public static MarketDataServer start() throws IOException {
        return new MarketDataServer(new File(System.getProperty("stock.stub.dir", "stubs/standin/stock")), 0);
    }

    public MarketDataServer(File dir, int port) throws IOException {
        List<String> lines = Files.readAllLines(new File(dir, "securities.csv").toPath(), StandardCharsets.UTF_8);
        for (String line : lines.subList(1, lines.size())) {
            if (!line.trim().isEmpty()) {
                Security s = new Security(line.split(",", -1));
                securities.add(s);
                bySecid.put(s.secid, s);
            }
        }
        docs = JSON.parseObject(new String(Files.readAllBytes(new File(dir, "docs.json").toPath()), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** The value for the system property stock.api.base. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        MarketDataServer s = new MarketDataServer(new File(args.length > 1 ? args[1] : "stubs/standin/stock"),
                args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("stock.api.base=" + s.baseUrl());
    }

    // ===================== routing =====================

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String body;
        String type = "application/json; charset=utf-8";
        try {
            Clock clock = new Clock();
            if (path.startsWith("/push2.eastmoney.com/api/qt/clist/get")) {
                body = clist(q, clock);
            } else if (path.startsWith("/push2.eastmoney.com/api/qt/ulist")) {
                body = ulist(q, clock);
            } else if (path.startsWith("/push2.eastmoney.com/api/qt/stock/get")) {
                body = stockGet(q, clock);
            } else if (path.startsWith("/push2his.eastmoney.com/api/qt/stock/kline/get")) {
                body = kline(q, clock);
            } else if (path.startsWith("/push2ex.eastmoney.com/")) {
                body = topic(path.substring(path.lastIndexOf('/') + 1), q, clock);
            } else if (path.startsWith("/searchadapter.eastmoney.com/")) {
                body = suggest(q);
            } else if (path.startsWith("/np-tjxg-g.eastmoney.com/")) {
                body = searchCode(q, clock);
            } else if (path.startsWith("/datacenter.eastmoney.com/")) {
                body = datacenter(q);
            } else if (path.startsWith("/fundf10.eastmoney.com/")) {
                body = fundHoldings(q, clock);
            } else if (path.startsWith("/np-listapi.eastmoney.com/")) {
                body = news(q);
            } else if (path.startsWith("/reportapi.eastmoney.com/")) {
                body = reports(q);
            } else if (path.startsWith("/np-anotice-stock.eastmoney.com/")) {
                body = announcements(q);
            } else if (path.startsWith("/np-cnotice-stock.eastmoney.com/")) {
                body = announcementContent(q);
            } else if (path.equals("/quote.eastmoney.com/center/api/sidemenu_new.json")) {
                body = docs.getJSONObject("sidemenu").toJSONString();
            } else if (path.startsWith("/www.cls.cn/v3/depth/")) {
                body = cls(path, q);
            } else if ((body = page(path)) != null) {
                type = "text/html; charset=utf-8";
            } else {
                send(ex, 404, "text/plain", "not found");
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e));
            return;
        }
        send(ex, 200, type, body);
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    q.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    private static int intArg(Map<String, String> q, String key, int def) {
        try {
            return Integer.parseInt(q.get(key));
        } catch (Exception e) {
            return def;
        }
    }

    // ===================== clock and price model =====================

    /** The trading day on show (today once 9:30 has passed on a weekday) and the trading minutes elapsed in it. */
    static class Clock {
        final LocalDate session;
        final int elapsed;
        final long now = System.currentTimeMillis();

        Clock() {
            // Local time as the app reads it (Calendar in the default time zone).
            Calendar c = Calendar.getInstance();
            LocalDateTime t = LocalDateTime.of(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                    c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
            LocalTime open = LocalTime.of(9, 30);
            if (isTradingDay(t.toLocalDate()) && !t.toLocalTime().isBefore(open)) {
                session = t.toLocalDate();
                int m = (int) java.time.Duration.between(open, t.toLocalTime()).toMinutes();
                elapsed = m <= 120 ? m : m < 210 ? 120 : Math.min(240, m - 90);
            } else {
                session = previousTradingDay(t.toLocalDate());
                elapsed = 240;
            }
        }
    }

    static boolean isTradingDay(LocalDate d) {
        return d.getDayOfWeek() != DayOfWeek.SATURDAY && d.getDayOfWeek() != DayOfWeek.SUNDAY;
    }

    static LocalDate previousTradingDay(LocalDate d) {
        do {
            d = d.minusDays(1);
        } while (!isTradingDay(d));
        return d;
    }

    /** Clock time of the end of trading minute m (1..240). */
    static LocalTime minuteTime(int m) {
        return m <= 120 ? LocalTime.of(9, 30).plusMinutes(m) : LocalTime.of(13, 0).plusMinutes(m - 120);
    }

    static double unit(String key) {
        long h = 1125899906842597L;
        for (int i = 0; i < key.length(); i++) {
            h = 31 * h + key.charAt(i);
        }
        h ^= (h >>> 33);
        h *= 0xff51afd7ed558ccdL;
        h ^= (h >>> 33);
        return (h >>> 11) / (double) (1L << 53);
    }

    class Security {
        final String secid, code, name, pinyin, classify, industry;
        final int m, t, s, decimals, streak;
        final double preClose, shares, floatShares, eps, nav;
        final String[] boards;

        Security(String[] c) {
            secid = c[0];
            m = Integer.parseInt(c[0].substring(0, c[0].indexOf('.')));
            code = c[0].substring(c[0].indexOf('.') + 1);
            name = c[1];
            pinyin = c[2];
            t = Integer.parseInt(c[3]);
            s = Integer.parseInt(c[4]);
            classify = c[5];
            decimals = Integer.parseInt(c[6]);
            preClose = Double.parseDouble(c[7]);
            shares = Double.parseDouble(c[8]);
            floatShares = Double.parseDouble(c[9]);
            industry = c[10];
            boards = c[11].isEmpty() ? new String[0] : c[11].split("\\|");
            streak = Integer.parseInt(c[12]);
            eps = Double.parseDouble(c[13]);
            nav = Double.parseDouble(c[14]);
        }

        boolean isA() {
            return "AStock".equals(classify);
        }

        double limitPct() {
            if (!isA()) {
                return 0;
            }
            return t == 81 ? 30 : (t == 23 || t == 80) ? 20 : 10;
        }

        double vol() {
            switch (classify) {
                case "Index": return 1.2;
                case "BK": return 2;
                case "Fund": return 1.5;
                case "Bond": return 1;
                default: return 3.5;
            }
        }

        double round(double v) {
            double scale = Math.pow(10, decimals);
            return Math.round(v * scale) / scale;
        }

        /** Raw integer form of a price (fltt≠2): 12.34 → 1234 for 2 decimals. */
        long raw(double price) {
            return Math.round(price * Math.pow(10, decimals));
        }
    }

    /** One trading day: prices, volume in shares, amount in yuan, and the minute path behind them. */
    static class Day {
        LocalDate date;
        double prev, open, close, high, low, volume, amount, pct;
        boolean limitUp, limitDown;
        /** Minute prices and volumes (index = trading minute 0..240), kept for the last DETAILED days only. */
        double[] minute;
        double[] minuteVolume;
    }

    /** Days of one security, oldest first; the last is the session day, cut at the elapsed minute. */
    class Series {
        final List<Day> days = new ArrayList<>();
    }

    Series series(Security sec, Clock clock) {
        String key = sec.secid + "@" + clock.session + "@" + clock.elapsed;
        if (seriesCache.size() > 1000) {
            seriesCache.clear();
        }
        return seriesCache.computeIfAbsent(key, k -> build(sec, clock));
    }

    private Series build(Security sec, Clock clock) {
        List<LocalDate> dates = new ArrayList<>();
        LocalDate d = clock.session;
        for (int i = 0; i < HISTORY; i++) {
            dates.add(0, d);
            d = previousTradingDay(d);
        }
        int n = dates.size();
        // Closes wave around an anchor chosen so that the close before the session day is the csv preClose.
        double anchor = sec.preClose / Math.exp(level(sec, dates.get(n - 2)));
        Series series = new Series();
        double prev = sec.round(anchor * Math.exp(level(sec, previousTradingDay(dates.get(0)))));
        for (int i = 0; i < n; i++) {
            Day day = new Day();
            day.date = dates.get(i);
            day.prev = prev;
            boolean limitDay = sec.streak != 0 && i >= n - Math.abs(sec.streak);
            double close = limitDay ? sec.round(prev * (1 + Math.signum(sec.streak) * sec.limitPct() / 100))
                    : sec.round(anchor * Math.exp(level(sec, day.date)));
            double up = sec.limitPct() > 0 ? sec.round(prev * (1 + sec.limitPct() / 100)) : Double.MAX_VALUE;
            double down = sec.limitPct() > 0 ? sec.round(prev * (1 - sec.limitPct() / 100)) : 0;
            double open = limitDay ? close : sec.round(prev * (1 + (unit(sec.secid + day.date + "o") - 0.5) * 0.01));
            double amp = prev * 0.006 * unit(sec.secid + day.date + "a");
            int waves = 1 + (int) (unit(sec.secid + day.date + "w") * 3);
            double turnover = limitDay ? 0.3 : 0.4 + 2.6 * unit(sec.secid + day.date + "v");
            double dayVolume = sec.floatShares * turnover / 100;
            day.open = open;
            if (i < n - DETAILED) {
                // Older days keep no minute path: the range and volume follow from the same parameters.
                day.high = Math.min(up, sec.round(Math.max(open, close) + amp / 2));
                day.low = Math.max(down, sec.round(Math.min(open, close) - amp / 2));
                day.volume = Math.floor(dayVolume / 100) * 100;
                day.amount = day.volume * (open + close) / 2;
                day.minute = null;
                day.close = close;
            } else {
                int last = i == n - 1 ? clock.elapsed : 240;
                day.minute = new double[241];
                day.minuteVolume = new double[241];
                day.high = open;
                day.low = open;
                for (int m = 0; m <= last; m++) {
                    double p = limitDay ? close
                            : sec.round(Math.max(down, Math.min(up, open + (close - open) * m / 240.0 + amp * Math.sin(Math.PI * m * waves / 240.0))));
                    day.minute[m] = p;
                    day.high = Math.max(day.high, p);
                    day.low = Math.min(day.low, p);
                    if (m > 0) {
                        day.minuteVolume[m] = Math.floor(dayVolume / 240 * (1 + 0.6 * Math.cos(2 * Math.PI * m / 240)) / 100) * 100;
                        day.volume += day.minuteVolume[m];
                        day.amount += day.minuteVolume[m] * p;
                    }
                }
                day.close = day.minute[last];
            }
            day.pct = (day.close - prev) / prev * 100;
            day.limitUp = sec.limitPct() > 0 && day.close >= up;
            day.limitDown = sec.limitPct() > 0 && day.close <= down;
            series.days.add(day);
            prev = day.close;
        }
        return series;
    }

    /** Log level of a close: a yearly and a monthly wave plus daily noise, scaled by the security's volatility. */
    static double level(Security sec, LocalDate date) {
        double a = sec.vol() / 100, x = date.toEpochDay();
        return 6 * a * Math.sin(2 * Math.PI * x / 365 + 6 * unit(sec.secid)) + 2 * a * Math.sin(2 * Math.PI * x / 53 + 6 * unit(sec.secid + "m"))
                + a * (unit(sec.secid + date) - 0.5);
    }

    Security find(String secid) {
        Security s = bySecid.get(secid);
        if (s == null && secid != null && secid.startsWith("116.")) {
            s = bySecid.get("128." + secid.substring(4));
        }
        return s;
    }

    List<Security> aShares() {
        List<Security> list = new ArrayList<>();
        for (Security s : securities) {
            if (s.isA()) {
                list.add(s);
            }
        }
        return list;
    }

    // ===================== quote fields =====================

    /** Every quote field of a security now; prices raw (×10^decimals) unless fltt=2, percents ×100 likewise. */
    Map<String, Object> fields(Security sec, Clock clock, boolean real) {
        Series series = series(sec, clock);
        Day day = series.days.get(series.days.size() - 1);
        int last = clock.elapsed;
        double price = day.close;
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("f2", price(sec, price, real));
        f.put("f3", pct(day.pct, real));
        f.put("f4", price(sec, price - day.prev, real));
        f.put("f5", Math.round(day.volume / 100));
        f.put("f6", Math.round(day.amount));
        f.put("f7", pct((day.high - day.low) / day.prev * 100, real));
        f.put("f8", pct(day.volume / sec.floatShares * 100, real));
        f.put("f9", sec.eps > 0 ? pct(price / sec.eps, real) : "-");
        double avgVolume = 0;
        for (int i = series.days.size() - 6; i < series.days.size() - 1; i++) {
            avgVolume += series.days.get(i).volume / 5;
        }
        f.put("f10", pct(day.volume / Math.max(1, avgVolume) * 240 / Math.max(1, last), real));
        f.put("f12", sec.code);
        f.put("f13", sec.m);
        f.put("f14", sec.name);
        f.put("f15", price(sec, day.high, real));
        f.put("f16", price(sec, day.low, real));
        f.put("f17", price(sec, day.open, real));
        f.put("f18", price(sec, day.prev, real));
        f.put("f20", Math.round(price * sec.shares));
        f.put("f21", Math.round(price * sec.floatShares));
        int back = Math.max(0, last - 5);
        f.put("f22", pct((price - day.minute[back]) / day.minute[back] * 100, real));
        f.put("f23", sec.nav > 0 ? pct(price / sec.nav, real) : "-");
        f.put("f100", sec.industry.isEmpty() ? "-" : sec.industry);
        f.put("f152", sec.decimals);
        f.put("f352", price(sec, day.volume > 0 ? day.amount / day.volume : price, real));
        if ("BK".equals(sec.classify)) {
            int up = 0, down = 0;
            Security lead = null;
            double leadPct = -1000;
            for (Security member : members(sec.code)) {
                Day md = lastDay(member, clock);
                if (md.pct > 0) up++;
                if (md.pct < 0) down++;
                if (md.pct > leadPct) {
                    leadPct = md.pct;
                    lead = member;
                }
            }
            f.put("f104", up);
            f.put("f105", down);
            f.put("f128", lead == null ? "-" : lead.name);
            f.put("f140", lead == null ? "-" : lead.code);
            f.put("f141", lead == null ? "-" : lead.m);
            f.put("f136", lead == null ? "-" : pct(leadPct, real));
        }
        return f;
    }

    private static Object price(Security sec, double p, boolean real) {
        return real ? sec.round(p) : (Object) sec.raw(p);
    }

    private static Object pct(double p, boolean real) {
        return real ? BigDecimal.valueOf(p).setScale(2, RoundingMode.HALF_UP).doubleValue() : (Object) Math.round(p * 100);
    }

    Day lastDay(Security sec, Clock clock) {
        List<Day> days = series(sec, clock).days;
        return days.get(days.size() - 1);
    }

    List<Security> members(String bk) {
        List<Security> list = new ArrayList<>();
        for (Security s : securities) {
            for (String b : s.boards) {
                if (b.equals(bk)) {
                    list.add(s);
                }
            }
        }
        return list;
    }

    private static Map<String, Object> pick(Map<String, Object> all, String fields) {
        if (fields == null || fields.isEmpty()) {
            return all;
        }
        Map<String, Object> f = new LinkedHashMap<>();
        for (String name : fields.split(",")) {
            f.put(name, all.getOrDefault(name, "-"));
        }
        return f;
    }

    /** fs: comma-separated alternatives of m:, t:, s: (bit mask), b: (board) and f: terms joined by '+'. */
    boolean matches(Security sec, String fs) {
        for (String alt : fs.split(",")) {
            boolean ok = true;
            for (String term : alt.split("\\+")) {
                String[] kv = term.split(":", 2);
                if (kv.length < 2) {
                    continue;
                }
                switch (kv[0]) {
                    case "m":
                        ok &= String.valueOf(sec.m).equals(kv[1]);
                        break;
                    case "t":
                        ok &= String.valueOf(sec.t).equals(kv[1]);
                        break;
                    case "s":
                        ok &= (sec.s & Integer.parseInt(kv[1])) != 0;
                        break;
                    case "b":
                        ok &= java.util.Arrays.asList(sec.boards).contains(kv[1]);
                        break;
                    default:
                        break;
                }
            }
            if (ok) {
                return true;
            }
        }
        return false;
    }

    // ===================== push2 =====================

    private static String json(Object data) {
        JSONObject o = new JSONObject(true);
        o.put("rc", 0);
        o.put("rt", 6);
        o.put("data", data);
        return JSON.toJSONString(o, com.alibaba.fastjson.serializer.SerializerFeature.WriteMapNullValue);
    }

    private String clist(Map<String, String> q, Clock clock) {
        boolean real = "2".equals(q.get("fltt"));
        String fs = q.getOrDefault("fs", "");
        String fid = q.getOrDefault("fid", "f3");
        boolean desc = !"0".equals(q.get("po"));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Security sec : securities) {
            if (matches(sec, fs)) {
                rows.add(fields(sec, clock, real));
            }
        }
        if (rows.isEmpty()) {
            return json(null);
        }
        rows.sort(byField(fid, desc));
        int pn = Math.max(1, intArg(q, "pn", 1));
        int pz = Math.max(1, intArg(q, "pz", 20));
        List<Map<String, Object>> diff = new ArrayList<>();
        for (int i = (pn - 1) * pz; i < Math.min(rows.size(), pn * pz); i++) {
            diff.add(pick(rows.get(i), q.get("fields")));
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("total", rows.size());
        data.put("diff", diff);
        return json(data);
    }

    private static Comparator<Map<String, Object>> byField(String key, boolean desc) {
        return (a, b) -> {
            Object x = a.get(key), y = b.get(key);
            boolean xn = x instanceof Number, yn = y instanceof Number;
            if (!xn || !yn) {
                return xn == yn ? String.valueOf(x).compareTo(String.valueOf(y)) * (desc ? -1 : 1) : xn ? -1 : 1;
            }
            int c = Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue());
            return desc ? -c : c;
        };
    }

    private String ulist(Map<String, String> q, Clock clock) {
        boolean real = "2".equals(q.get("fltt"));
        List<Map<String, Object>> diff = new ArrayList<>();
        for (String secid : q.getOrDefault("secids", "").split(",")) {
            Security sec = find(secid.trim());
            if (sec != null) {
                diff.add(pick(fields(sec, clock, real), q.get("fields")));
            }
        }
        if (diff.isEmpty()) {
            return json(null);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("total", diff.size());
        data.put("diff", diff);
        return json(data);
    }

    private String stockGet(Map<String, String> q, Clock clock) {
        Security sec = find(q.get("secid"));
        if (sec == null) {
            return json(null);
        }
        Day day = lastDay(sec, clock);
        Map<String, Object> all = fields(sec, clock, false);
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("f43", all.get("f2"));
        f.put("f44", all.get("f15"));
        f.put("f45", all.get("f16"));
        f.put("f46", all.get("f17"));
        f.put("f47", all.get("f5"));
        f.put("f48", all.get("f6"));
        long outer = Math.round(day.volume / 100 * (0.35 + 0.3 * unit(sec.secid + day.date + "in")));
        f.put("f49", outer);
        f.put("f161", (Long) all.get("f5") - outer);
        f.put("f50", all.get("f10"));
        double limit = sec.limitPct();
        f.put("f51", limit > 0 ? sec.raw(sec.round(day.prev * (1 + limit / 100))) : "-");
        f.put("f52", limit > 0 ? sec.raw(sec.round(day.prev * (1 - limit / 100))) : "-");
        f.put("f57", sec.code);
        f.put("f58", sec.name);
        f.put("f59", sec.m);
        f.put("f60", sec.raw(day.prev));
        f.put("f71", all.get("f352"));
        f.put("f86", clock.now / 1000);
        f.put("f92", sec.nav > 0 ? sec.nav : "-");
        f.put("f116", all.get("f20"));
        f.put("f117", all.get("f21"));
        f.put("f126", sec.eps > 0 ? BigDecimal.valueOf(sec.eps * 0.3 / day.close * 100).setScale(2, RoundingMode.HALF_UP) : "-");
        f.put("f162", all.get("f9"));
        f.put("f163", sec.eps > 0 ? Math.round(day.prev / sec.eps * 100) : "-");
        f.put("f168", all.get("f8"));
        f.put("f292", 5);
        // Five levels: buy1..5 = f19/f20, f17/f18, f15/f16, f13/f14, f11/f12; sell1..5 = f39/f40 .. f31/f32.
        double tick = Math.pow(10, -sec.decimals);
        for (int level = 1; level <= 5; level++) {
            boolean noBuy = day.limitDown, noSell = day.limitUp;
            long vol = 10 + Math.round(unit(sec.secid + day.date + level) * 2000);
            f.put("f" + (21 - 2 * level), noBuy ? "-" : sec.raw(day.close - tick * level));
            f.put("f" + (22 - 2 * level), noBuy ? "-" : vol);
            f.put("f" + (41 - 2 * level), noSell ? "-" : sec.raw(day.close + tick * level));
            f.put("f" + (42 - 2 * level), noSell ? "-" : vol + 7);
        }
        if ("Index".equals(sec.classify)) {
            List<Security> parts = new ArrayList<>();
            for (Security a : aShares()) {
                if (sec.secid.equals("1.000001") ? a.m == 1 : sec.secid.equals("0.899050") ? a.t == 81
                        : a.m == 0 && a.t != 81) {
                    parts.add(a);
                }
            }
            int up = 0, down = 0, flat = 0;
            double sum = 0;
            for (Security a : parts) {
                Day d = lastDay(a, clock);
                if (d.close > d.prev) up++;
                else if (d.close < d.prev) down++;
                else flat++;
                sum += d.close;
            }
            f.put("f113", up);
            f.put("f114", down);
            f.put("f115", flat);
            f.put("f174", parts.isEmpty() ? 0 : Math.round(sum / parts.size() * 100));
        }
        return json(pick(f, q.get("fields")));
    }

    private String kline(Map<String, String> q, Clock clock) {
        Security sec = find(q.get("secid"));
        if (sec == null) {
            return json(null);
        }
        int klt = intArg(q, "klt", 101);
        int lmt = Math.max(1, intArg(q, "lmt", 120));
        String end = q.getOrDefault("end", "20500101");
        List<Day> days = new ArrayList<>();
        for (Day d : series(sec, clock).days) {
            if (d.date.format(DateTimeFormatter.BASIC_ISO_DATE).compareTo(end) <= 0) {
                days.add(d);
            }
        }
        List<String> lines = new ArrayList<>();
        if (days.isEmpty()) {
            return json(null);
        }
        if (klt < 100) {
            int bars = 240 / klt;
            int from = Math.max(days.size() - DETAILED, days.size() - (lmt / bars + 2));
            for (int i = from; i < days.size(); i++) {
                Day d = days.get(i);
                if (d.minute == null) {
                    continue;
                }
                int last = i == days.size() - 1 && d.date.equals(clock.session) ? clock.elapsed : 240;
                double prev = d.prev;
                // The bar in progress is given up to the minute reached, under its end time.
                for (int b = 1; (b - 1) * klt < last; b++) {
                    int to = Math.min(b * klt, last);
                    double open = d.minute[(b - 1) * klt], close = d.minute[to], high = open, low = open, vol = 0, amount = 0;
                    for (int m = (b - 1) * klt + 1; m <= to; m++) {
                        high = Math.max(high, d.minute[m]);
                        low = Math.min(low, d.minute[m]);
                        vol += d.minuteVolume[m];
                        amount += d.minuteVolume[m] * d.minute[m];
                    }
                    lines.add(bar(sec, d.date.format(DAY) + " " + minuteTime(b * klt), open, close, high, low, vol, amount, prev));
                    prev = close;
                }
            }
        } else {
            List<List<Day>> groups = new ArrayList<>();
            Object key = null;
            for (Day d : days) {
                Object k = klt == 101 ? d.date : klt == 102 ? d.date.get(IsoFields.WEEK_BASED_YEAR) * 100 + d.date.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)
                        : klt == 103 ? d.date.getYear() * 100 + d.date.getMonthValue() : (Object) d.date.getYear();
                if (!k.equals(key)) {
                    groups.add(new ArrayList<>());
                    key = k;
                }
                groups.get(groups.size() - 1).add(d);
            }
            for (List<Day> g : groups) {
                Day first = g.get(0), last = g.get(g.size() - 1);
                double high = first.high, low = first.low, vol = 0, amount = 0;
                for (Day d : g) {
                    high = Math.max(high, d.high);
                    low = Math.min(low, d.low);
                    vol += d.volume;
                    amount += d.amount;
                }
                lines.add(bar(sec, last.date.format(DAY), first.open, last.close, high, low, vol, amount, first.prev));
            }
        }
        if (lines.size() > lmt) {
            lines = new ArrayList<>(lines.subList(lines.size() - lmt, lines.size()));
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("code", sec.code);
        data.put("market", sec.m);
        data.put("name", sec.name);
        data.put("decimal", sec.decimals);
        data.put("dktotal", lines.size());
        data.put("preKPrice", sec.round(days.get(0).prev));
        data.put("klines", lines);
        return json(data);
    }

    private static String bar(Security sec, String date, double open, double close, double high, double low,
            double volume, double amount, double prev) {
        String p = "%." + sec.decimals + "f";
        return String.format(Locale.ROOT, "%s," + p + "," + p + "," + p + "," + p + ",%d,%.2f,%.2f,%.2f," + p + ",%.2f",
                date, open, close, high, low, Math.round(volume / 100), amount, (high - low) / prev * 100,
                (close - prev) / prev * 100, close - prev, volume / sec.floatShares * 100);
    }

    // ===================== push2ex pools =====================

    private String topic(String name, Map<String, String> q, Clock clock) {
        List<Security> up = new ArrayList<>(), down = new ArrayList<>();
        int[] fenbu = new int[23];
        for (Security a : aShares()) {
            Day d = lastDay(a, clock);
            if (d.limitUp) up.add(a);
            if (d.limitDown) down.add(a);
            int k = d.limitUp ? 11 : d.limitDown ? -11 : d.pct > 0 ? (int) Math.min(10, Math.ceil(d.pct))
                    : d.pct < 0 ? (int) Math.max(-10, Math.floor(d.pct)) : 0;
            fenbu[k + 11]++;
        }
        Map<String, Object> data = new LinkedHashMap<>();
        switch (name) {
            case "getTopicZDTCount":
                data.put("ztc", up.size());
                data.put("dtc", down.size());
                break;
            case "getTopicZDFenBu":
                List<Map<String, Object>> list = new ArrayList<>();
                for (int k = -11; k <= 11; k++) {
                    list.add(java.util.Collections.singletonMap(String.valueOf(k), fenbu[k + 11]));
                }
                data.put("fenbu", list);
                break;
            case "getTopicZTPool":
            case "getTopicDTPool":
                boolean isUp = name.equals("getTopicZTPool");
                List<Map<String, Object>> pool = new ArrayList<>();
                for (Security a : isUp ? up : down) {
                    List<Day> days = series(a, clock).days;
                    Day d = days.get(days.size() - 1);
                    int streak = 0;
                    for (int i = days.size() - 1; i >= 0 && (isUp ? days.get(i).limitUp : days.get(i).limitDown); i--) {
                        streak++;
                    }
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("c", a.code);
                    row.put("m", a.m);
                    row.put("n", a.name);
                    row.put("p", Math.round(d.close * 1000));
                    row.put("zdp", pct(d.pct, true));
                    row.put("amount", Math.round(d.amount));
                    row.put("ltsz", Math.round(d.close * a.floatShares));
                    row.put("hs", pct(d.volume / a.floatShares * 100, true));
                    row.put(isUp ? "lbc" : "days", streak);
                    row.put(isUp ? "fbt" : "fba", 93000);
                    row.put("lbt", 93000);
                    row.put("fund", Math.round(d.close * a.floatShares * 0.002 * (1 + unit(a.secid + d.date + "f"))));
                    row.put("hybk", a.industry);
                    pool.add(row);
                }
                String[] sort = q.getOrDefault("sort", "fbt:asc").split(":");
                pool.sort(byField(sort[0], sort.length > 1 && "desc".equals(sort[1])));
                int size = Math.max(1, intArg(q, "pagesize", 20));
                int index = Math.max(0, intArg(q, "Pageindex", 0));
                if (pool.isEmpty()) {
                    return json(null);
                }
                data.put("tc", pool.size());
                data.put("pool", pool.subList(Math.min(pool.size(), index * size), Math.min(pool.size(), (index + 1) * size)));
                break;
            default:
                return json(null);
        }
        return json(data);
    }

    // ===================== search =====================

    private String suggest(Map<String, String> q) {
        String input = q.getOrDefault("input", "").trim().toUpperCase(Locale.ROOT);
        int count = intArg(q, "count", 20);
        JSONArray data = new JSONArray();
        for (Security sec : securities) {
            if (data.size() >= count || input.isEmpty()) {
                break;
            }
            if (sec.code.startsWith(input) || sec.name.toUpperCase(Locale.ROOT).contains(input) || sec.pinyin.startsWith(input)) {
                JSONObject o = new JSONObject(true);
                o.put("Code", sec.code);
                o.put("Name", sec.name);
                o.put("PinYin", sec.pinyin);
                boolean hk = "HK".equals(sec.classify);
                o.put("JYS", hk ? "HK" : sec.m == 1 ? "SH" : sec.m == 0 ? (sec.t == 81 ? "BJ" : "SZ") : String.valueOf(sec.m));
                o.put("Classify", sec.classify);
                o.put("MarketType", sec.m == 1 ? "1" : sec.m == 0 ? "2" : "");
                o.put("SecurityType", hk ? "19" : sec.m == 1 ? "1" : "2");
                o.put("SecurityTypeName", typeName(sec));
                o.put("MktNum", String.valueOf(sec.m));
                o.put("QuoteID", sec.secid);
                data.add(o);
            }
        }
        JSONObject table = new JSONObject(true);
        table.put("Status", data.isEmpty() ? 1 : 0);
        table.put("Message", data.isEmpty() ? "无结果" : "成功");
        table.put("Data", data);
        table.put("TotalCount", data.size());
        JSONObject o = new JSONObject();
        o.put("QuotationCodeTable", table);
        return o.toJSONString();
    }

    private static String typeName(Security sec) {
        switch (sec.classify) {
            case "HK": return "港股";
            case "Index": return "指数";
            case "BK": return "板块";
            case "Fund": return "基金";
            case "Bond": return "债券";
            default: return sec.t == 23 ? "科创板" : sec.t == 80 ? "创业板" : sec.t == 81 ? "京A" : sec.m == 1 ? "沪A" : "深A";
        }
    }

    private static final Pattern CONDITION = Pattern.compile("(涨幅|涨跌幅|价格|股价|最新价|现价)(大于|高于|超过|小于|低于|>|<)(-?\\d+(?:\\.\\d+)?)%?");

    /** Smart screening: each term of the keyword is a condition ("涨幅大于2%") or a text matched against name, code, industry and boards. */
    private String searchCode(Map<String, String> q, Clock clock) {
        String type = q.getOrDefault("type", "stock");
        String wanted = "fund".equals(type) ? "Fund" : "cb".equals(type) ? "Bond" : "AStock";
        List<Predicate<Security>> conditions = new ArrayList<>();
        for (String term : q.getOrDefault("keyWord", "").split("[,，;；\\s]+")) {
            if (term.isEmpty()) {
                continue;
            }
            Matcher m = CONDITION.matcher(term);
            if (m.matches()) {
                boolean isPct = m.group(1).contains("涨");
                boolean greater = m.group(2).matches("大于|高于|超过|>");
                double v = Double.parseDouble(m.group(3));
                conditions.add(s -> {
                    Day d = lastDay(s, clock);
                    double x = isPct ? d.pct : d.close;
                    return greater ? x > v : x < v;
                });
            } else {
                conditions.add(s -> s.name.contains(term) || s.code.startsWith(term) || s.industry.contains(term)
                        || boardNames(s).contains(term));
            }
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Security sec : securities) {
            if (!sec.classify.equals(wanted) || !conditions.stream().allMatch(c -> c.test(sec))) {
                continue;
            }
            Day d = lastDay(sec, clock);
            Map<String, Object> row = new LinkedHashMap<>();
            if ("Fund".equals(wanted)) {
                row.put("FUND_CODE", sec.code);
                row.put("FUND_SHORTNAME", sec.name);
                row.put("FUND_INNER_NAME_APP", sec.name);
                row.put("FUND_NET_ASSET_VALUE", sec.round(d.close));
                row.put("FUND_CHG", pct(d.pct, true));
                row.put("FUND_MARKET_NUM_APP", String.valueOf(sec.m));
                row.put("FUND_MARKET_NAME", "场内基金");
            } else {
                row.put("SECURITY_CODE", sec.code);
                row.put("SECURITY_SHORT_NAME", sec.name);
                row.put("NEWEST_PRICE", sec.round(d.close));
                row.put("CHG", pct(d.pct, true));
                row.put("MARKET_NUM", String.valueOf(sec.m));
            }
            rows.add(row);
        }
        if (q.get("sortField") != null) {
            rows.sort(byField(q.get("sortField"), !"asc".equals(q.get("sortWay"))));
        }
        int size = Math.max(1, intArg(q, "pageSize", 50));
        int page = Math.max(1, intArg(q, "pageNo", 1));
        JSONObject result = new JSONObject(true);
        result.put("total", rows.size());
        result.put("dataList", rows.subList(Math.min(rows.size(), (page - 1) * size), Math.min(rows.size(), page * size)));
        JSONObject data = new JSONObject();
        data.put("result", result);
        JSONObject o = new JSONObject(true);
        o.put("code", "100");
        o.put("msg", "");
        o.put("data", data);
        return o.toJSONString();
    }

    private String boardNames(Security s) {
        StringBuilder sb = new StringBuilder();
        for (String b : s.boards) {
            Security board = bySecid.get("90." + b);
            if (board != null) {
                sb.append(board.name).append(' ');
            }
        }
        return sb.toString();
    }

    // ===================== documents =====================

    /** Copies a template row, putting in the security's fields ({name}, {code}, {industry}) and dates ("@d-3" days from today, "@s-600" epoch seconds ago, "@ms-600" epoch millis ago). */
    private static Object fill(Object value, Security sec, int index) {
        if (value instanceof JSONObject) {
            JSONObject o = new JSONObject(true);
            for (Map.Entry<String, Object> e : ((JSONObject) value).entrySet()) {
                o.put(e.getKey(), fill(e.getValue(), sec, index));
            }
            return o;
        }
        if (value instanceof JSONArray) {
            JSONArray a = new JSONArray();
            for (Object v : (JSONArray) value) {
                a.add(fill(v, sec, index));
            }
            return a;
        }
        if (!(value instanceof String)) {
            return value;
        }
        String s = (String) value;
        if (sec != null) {
            s = s.replace("{name}", sec.name).replace("{code}", sec.code).replace("{industry}", sec.industry);
        }
        s = s.replace("{i}", String.valueOf(index));
        Matcher m = Pattern.compile("^@(d|s|ms)([+-]\\d+)$").matcher(s);
        if (m.matches()) {
            long n = Long.parseLong(m.group(2));
            switch (m.group(1)) {
                case "d": return today().plusDays(n).format(DAY) + " 00:00:00";
                case "s": return System.currentTimeMillis() / 1000 + n;
                default: return System.currentTimeMillis() + n;
            }
        }
        return s;
    }

    private static LocalDate today() {
        Calendar c = Calendar.getInstance();
        return LocalDate.of(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    private Security byCode(String code) {
        for (Security s : securities) {
            if (s.code.equals(code)) {
                return s;
            }
        }
        return null;
    }

    private JSONArray templates(String name, Security sec) {
        JSONArray out = new JSONArray();
        JSONArray list = docs.getJSONArray(name);
        for (int i = 0; i < list.size(); i++) {
            out.add(fill(list.get(i), sec, i));
        }
        return out;
    }

    private String news(Map<String, String> q) {
        Security sec = byCode(q.get("code"));
        JSONObject data = new JSONObject();
        data.put("items", sec == null ? new JSONArray() : templates("news", sec));
        JSONObject o = new JSONObject();
        o.put("code", 0);
        o.put("data", data);
        return o.toJSONString();
    }

    private String reports(Map<String, String> q) {
        Security sec = byCode(q.get("code"));
        JSONObject o = new JSONObject();
        o.put("hits", sec == null ? 0 : docs.getJSONArray("reports").size());
        o.put("data", sec == null ? new JSONArray() : templates("reports", sec));
        return o.toJSONString();
    }

    private String announcements(Map<String, String> q) {
        String stock = q.getOrDefault("stock_list", "");
        Security sec = byCode(stock.substring(stock.indexOf('.') + 1));
        JSONArray list = sec == null ? new JSONArray() : templates("announcements", sec);
        JSONObject data = new JSONObject();
        data.put("total_hits", list.size());
        data.put("list", list);
        JSONObject o = new JSONObject();
        o.put("success", 1);
        o.put("data", data);
        return o.toJSONString();
    }

    private String announcementContent(Map<String, String> q) {
        String art = q.getOrDefault("art_code", "");
        for (Security sec : securities) {
            JSONArray list = templates("announcements", sec);
            for (int i = 0; i < list.size(); i++) {
                JSONObject a = list.getJSONObject(i);
                if (art.equals(a.getString("art_code"))) {
                    JSONObject data = new JSONObject();
                    data.put("notice_title", a.getString("title_ch"));
                    data.put("notice_content", a.getString("content"));
                    JSONObject o = new JSONObject();
                    o.put("success", 1);
                    o.put("data", data);
                    return o.toJSONString();
                }
            }
        }
        return "{\"success\":0,\"data\":null}";
    }

    private String fundHoldings(Map<String, String> q, Clock clock) {
        JSONArray list = docs.getJSONObject("fundHoldings").getJSONArray(q.getOrDefault("code", ""));
        JSONArray out = new JSONArray();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                JSONObject h = (JSONObject) fill(list.get(i), null, i);
                Security sec = byCode(h.getString("stock_code"));
                if (sec != null) {
                    Day d = lastDay(sec, clock);
                    h.put("stock_name", sec.name);
                    h.put("change_percent", String.format(Locale.ROOT, "%.2f", d.pct));
                    h.put("market_value", String.format(Locale.ROOT, "%.2f", d.close * h.getDoubleValue("shares") / 10000));
                }
                h.put("rank", i + 1);
                out.add(h);
            }
        }
        JSONObject o = new JSONObject();
        o.put("success", true);
        o.put("data", out);
        return o.toJSONString();
    }

    /** Datacenter reports: filter terms (F="v"), (F='v'), (F>='v'), (F<'v') over docs.json rows, then sort and page. */
    private String datacenter(Map<String, String> q) {
        JSONArray rows = docs.getJSONObject("datacenter").getJSONArray(q.get("reportName"));
        List<JSONObject> found = new ArrayList<>();
        if (rows != null) {
            Matcher m = Pattern.compile("\\((\\w+)(>=|<=|=|>|<)[\"']?([^\"')]*)[\"']?\\)").matcher(q.getOrDefault("filter", ""));
            List<String[]> terms = new ArrayList<>();
            while (m.find()) {
                terms.add(new String[]{m.group(1), m.group(2), m.group(3)});
            }
            for (int i = 0; i < rows.size(); i++) {
                JSONObject row = (JSONObject) fill(rows.get(i), null, i);
                boolean ok = true;
                for (String[] t : terms) {
                    String v = row.getString(t[0]);
                    int c = v == null ? -1 : v.compareTo(t[2]);
                    ok &= v != null && ("=".equals(t[1]) ? v.equals(t[2]) || v.startsWith(t[2] + " ")
                            : ">=".equals(t[1]) ? c >= 0 : "<=".equals(t[1]) ? c <= 0 : ">".equals(t[1]) ? c > 0 : c < 0);
                }
                if (ok) {
                    found.add(row);
                }
            }
        }
        String sortColumns = q.get("sortColumns");
        if (sortColumns != null) {
            String[] cols = sortColumns.split(",");
            String[] types = q.getOrDefault("sortTypes", "").split(",");
            Comparator<JSONObject> cmp = null;
            for (int i = 0; i < cols.length; i++) {
                String col = cols[i];
                boolean desc = i < types.length && "-1".equals(types[i]);
                Comparator<JSONObject> c = Comparator.comparing(r -> String.valueOf(r.get(col)));
                c = desc ? c.reversed() : c;
                cmp = cmp == null ? c : cmp.thenComparing(c);
            }
            found.sort(cmp);
        }
        JSONObject o = new JSONObject(true);
        o.put("version", "stand-in");
        if (found.isEmpty()) {
            o.put("result", null);
            o.put("success", false);
            o.put("message", "返回数据为空");
            o.put("code", 9201);
            return JSON.toJSONString(o, com.alibaba.fastjson.serializer.SerializerFeature.WriteMapNullValue);
        }
        int size = Math.max(1, intArg(q, "pageSize", 50));
        int page = Math.max(1, intArg(q, "pageNumber", 1));
        JSONObject result = new JSONObject(true);
        result.put("pages", (found.size() + size - 1) / size);
        result.put("count", found.size());
        result.put("data", found.subList(Math.min(found.size(), (page - 1) * size), Math.min(found.size(), page * size)));
        o.put("result", result);
        o.put("success", true);
        o.put("message", "ok");
        o.put("code", 0);
        return o.toJSONString();
    }

    private String cls(String path, Map<String, String> q) {
        JSONArray all = templates("cls", null);
        JSONObject o = new JSONObject(true);
        o.put("errno", 0);
        if (path.contains("/home/assembled/")) {
            JSONObject data = new JSONObject(true);
            data.put("top_article", all.subList(0, 2));
            data.put("article_list", all.subList(2, Math.min(all.size(), 6)));
            o.put("data", data);
        } else {
            long lastTime = Long.parseLong(q.getOrDefault("last_time", "0"));
            int rn = intArg(q, "rn", 20);
            JSONArray page = new JSONArray();
            for (int i = 6; i < all.size() && page.size() < rn; i++) {
                if (lastTime == 0 || all.getJSONObject(i).getLongValue("ctime") < lastTime) {
                    page.add(all.get(i));
                }
            }
            o.put("data", page);
        }
        return o.toJSONString();
    }

    /** Article pages: CLS detail (div.detail-content), research report (div.ctx-content), stock news (#ContentBody). */
    private String page(String path) {
        Matcher m = Pattern.compile("^/www\\.cls\\.cn/detail/(\\d+)$").matcher(path);
        if (m.matches()) {
            for (Object a : templates("cls", null)) {
                JSONObject article = (JSONObject) a;
                if (m.group(1).equals(article.getString("id"))) {
                    return html("<div class=\"detail-content\"><p>" + article.getString("title") + "</p><p>"
                            + article.getString("brief") + "</p></div>");
                }
            }
            return null;
        }
        m = Pattern.compile("^/data\\.eastmoney\\.com/report/info/AP\\d{8}(\\w+?)(\\d)\\.html$").matcher(path);
        if (m.matches() && byCode(m.group(1)) != null) {
            JSONObject r = templates("reports", byCode(m.group(1))).getJSONObject(Integer.parseInt(m.group(2)));
            return html("<div class='ctx-content'><p>" + r.getString("title") + "</p><p>" + r.getString("content") + "</p></div>");
        }
        m = Pattern.compile("^/finance\\.eastmoney\\.com/a/(\\w+?)_(\\d)\\.html$").matcher(path);
        if (m.matches() && byCode(m.group(1)) != null) {
            JSONObject n = templates("news", byCode(m.group(1))).getJSONObject(Integer.parseInt(m.group(2)));
            return html("<div id=\"ContentBody\"><p>" + n.getString("title") + "</p><p>" + n.getString("summary") + "</p></div>");
        }
        return null;
    }

    private static String html(String body) {
        return "<html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>";
    }
}
