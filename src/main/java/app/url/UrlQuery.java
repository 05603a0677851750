/*
 * Holds URL query parameters in a TableMap of names to values and converts between that map and
 * query strings. parseUrl can cut everything up to '?', then parseQuery scans for '=' and '&' and
 * hands each pair to putDecoded. buildQuery walks the map and encodes keys and values with the
 * codecs that encodeQuery chooses from plusToSpace and useFormCodec. A parameter without '=' is
 * stored with a null value and written back bare.
 */
package app.url;

import cn.hutool.core.codec.PercentCodec;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.IterUtil;
import cn.hutool.core.convert.Convert;
import cn.hutool.core.map.TableMap;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.net.URLDecoder;

import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;

import app.codec.FormCodecs;
import app.codec.PercentCodecs;

import cn.hutool.core.util.StrUtil;

/***
 * Url的查询部分
 */
public class UrlQuery {
    private final TableMap<CharSequence, CharSequence> params;
    /**
     * Set once at construction. It controls how '+' is decoded during parsing, and it selects the
     * FORM codecs during encoding.
     */
    private final boolean plusToSpace;
    // 为true时使用严格模式的键值编码器
    private boolean useFormCodec;

    /***
     * 构造
     */
    public UrlQuery() {
        this(false);
    }

    /***
     * 构造
     *
     * @param plusToSpace 是否把 '+' 转义为空格
     */
    public UrlQuery(boolean plusToSpace) {
        this(null, plusToSpace);
    }

    /***
     * 构造
     *
     * @param initQueryMap 初始查询参数Map
     */
    public UrlQuery(Map<? extends CharSequence, ?> initQueryMap) {
        this(initQueryMap, false);
    }

    /***
     * 构造
     *
     * @param initQueryMap 初始查询参数Map
     * @param plusToSpace 是否把 '+' 转义为空格
     */
    public UrlQuery(Map<? extends CharSequence, ?> initQueryMap, boolean plusToSpace) {
        // The map is sized to the initial entries, or 16 when there are none. Each initial value
        // goes through put, so valueToString turns it into text.
        if (MapUtil.isNotEmpty(initQueryMap)) {
            this.params = new TableMap<>(initQueryMap.size());
            putAll(initQueryMap);
        } else {
            this.params = new TableMap<>(16);
        }
        this.plusToSpace = plusToSpace;
    }

    /***
     * 解析query字符串
     *
     * @param query       query语句
     * @param charset     decode查询键值对所用的编码
     * @param isMultiLine 是否去除'?'及其之前的部分
     * @return UrlQuery
     */
    public static UrlQuery parse(String query, Charset charset, boolean isMultiLine) {
        return parseWithOptions(query, charset, isMultiLine, false);
    }

    /***
     * 解析query字符串
     *
     * @param query       query语句
     * @param charset     decode查询键值对所用的编码
     * @param isMultiLine 是否去除'?'及其之前的部分
     * @param plusToSpace 是否把 '+' 转义为空格
     * @return UrlQuery
     */
    public static UrlQuery parseWithOptions(String query, Charset charset, boolean isMultiLine, boolean plusToSpace) {
        return new UrlQuery(plusToSpace).parseUrl(query, charset, isMultiLine);
    }

    /**
     * Collections and iterators become comma-joined text, so a list of 1 and 2 gives "1,2". Any
     * other value goes through Convert.toStr.
     */
    private static String valueToString(Object value) {
        String valueStr;
        if (value instanceof Iterable) {
            valueStr = CollUtil.join((Iterable<?>) value, ",");
        } else if (value instanceof Iterator) {
            valueStr = IterUtil.join((Iterator<?>) value, ",");
        } else {
            valueStr = Convert.toStr(value);
        }
        return valueStr;
    }

    /**
     * A piece without '=' arrives with a null name, and its decoded text is stored as a key with a
     * null value. A named pair with an empty value is stored as "", so buildQuery still writes its
     * '='.
     */
    private void putDecoded(String name, String value, Charset charset) {
        if (name != null) {
            name = URLDecoder.decode(name, charset, plusToSpace);
            value = URLDecoder.decode(value, charset, plusToSpace);
            this.params.put(name, StrUtil.nullToEmpty(value));
        } else if (value != null) {
            value = URLDecoder.decode(value, charset, plusToSpace);
            this.params.put(value, null);
        }
    }

    private UrlQuery parseQuery(String query, Charset charset) {
        char c;
        // i marks where the current name or value starts. name stays null until the first '=' of
        // the current pair.
        int pathEndPos = query.length();
        String name = null;
        int i = 0;
        for (int pos = 0; pos < pathEndPos; pos++) {
            c = query.charAt(pos);
            if (c == '=') {
                // Only the first '=' splits a pair, and later ones stay in the value, so "a=b=c"
                // maps a to "b=c".
                if (name == null) {
                    name = query.substring(i, pos);
                    i = pos + 1;
                }
            } else if (c == '&') {
                putDecoded(name, query.substring(i, pos), charset);
                // 跳过"&amp;"中的"amp;"
                if (pos + 4 < pathEndPos && "amp;".equals(query.substring(pos + 1, pos + 5))) {
                    pos += 4;
                }
                i = pos + 1;
                name = null;
            }
        }
        // Flushes the text after the last '&'. For "a=1&" this stores "" as a key with a null
        // value.
        putDecoded(name, query.substring(i, pathEndPos), charset);
        return this;
    }

    /***
     * 添加key和value到Query中 重复的key对应的value将被覆盖。
     *
     * @param key   键
     * @param value 值
     * @return this
     */
    public UrlQuery put(CharSequence key, Object value) {
        this.params.put(key, valueToString(value));
        return this;
    }

    /***
     * 加入新的查询值
     *
     * @param queryMap 新的查询值
     * @return this
     */
    public UrlQuery putAll(Map<? extends CharSequence, ?> queryMap) {
        if (MapUtil.isNotEmpty(queryMap)) {
            queryMap.forEach(this::put);
        }
        return this;
    }

    public String buildQuery(PercentCodec keyCodec, PercentCodec valueCodec, Charset charset, boolean keepEncoded) {
        if (MapUtil.isEmpty(this.params)) {
            return "";
        }
        // When the flag is false, '%' is passed as safe, so text that is already escaped is not
        // escaped a second time.
        final char[] safeChars = keepEncoded ? null : (new char[]{'%'});

        final StringBuilder builder = new StringBuilder();
        for (Map.Entry<CharSequence, CharSequence> entry : this.params) {
            final CharSequence key = entry.getKey();
            // Entries with a null key are skipped. A key with a null value is written without '=',
            // so a=1 followed by flag gives "a=1&flag".
            if (key == null) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append("&");
            }
            builder.append(keyCodec.encode(key, charset, safeChars));
            final CharSequence value = entry.getValue();
            if (value == null) {
                continue;
            }
            builder.append("=");
            builder.append(valueCodec.encode(value, charset, safeChars));
        }
        return builder.toString();
    }

    /***
     * 编码Query为URL参数形式
     *
     * @param charset 编码
     * @return 编码后的Query字符串
     */
    public String toEncodedQuery(Charset charset) {
        return encodeQuery(charset, true);
    }

    public String encodeQuery(Charset charset, boolean isEncode) {
        // plusToSpace takes priority over useFormCodec, and FORM encodes keys and values alike.
        if (plusToSpace) {
            return buildQuery(FormCodecs.FORM, FormCodecs.FORM, charset, isEncode);
        }
        if (useFormCodec) {
            return buildQuery(PercentCodecs.QUERY_KEY_STRICT, PercentCodecs.QUERY_VALUE_STRICT, charset, isEncode);
        }
        return buildQuery(PercentCodecs.QUERY_KEY, PercentCodecs.QUERY_VALUE, charset, isEncode);
    }

    /***
     * 解析url字符串
     *
     * @param query  query语句
     * @param charset decode查询键值对所用的编码
     * @param isMultiLine 是否去除'?'及其之前的部分
     * @return 自身
     */
    public UrlQuery parseUrl(String query, Charset charset, boolean isMultiLine) {
        if (StrUtil.isBlank(query)) {
            return this;
        }
        // With isMultiLine, only the text after the first '?' is parsed, so "p?a=1" gives "a=1". A
        // string without '?' is parsed whole.
        if (isMultiLine) {
            final int spartor = query.indexOf('?');
            if (spartor > -1) {
                query = StrUtil.subSuf(query, spartor + 1);
                if (StrUtil.isBlank(query)) {
                    return this;
                }
            }
        }
        return parseQuery(query, charset);
    }

    @Override
    public String toString() {
        return this.toEncodedQuery(null);
    }
}
