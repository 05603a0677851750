/*
 * Persists a book's toc URL and trailing-headers JSON as one small JSON string in private
 * SharedPreferences, keyed by a hash of the trimmed book URL. getMeta reads and parses an entry.
 * mergeMeta fills blank session values from that entry. saveMeta writes a new entry but keeps
 * saved fields whose new values are blank, so a stored non-empty field is never cleared to empty.
 */
package com.elvator.legado;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * 按书籍 URL 持久化 tocUrl 和 analyzeTrailingHeadersJson
 */
public final class BookMetaStore {
    /**
     * Plain holder whose fields may each be null or empty.
     */
    public static final class BookMeta {
        public String tocUrl;
        public String analyzeTrailingHeadersJson;
    }

    private static final String PREF_NAME = "legado_book_meta";

    /**
     * Only the hash of the trimmed URL goes into the key. So " a " and "a" share one entry, and
     * two URLs with equal String hash codes overwrite each other.
     */
    private static String metaKey(String bookUrl) {
        return "m_" + bookUrl.trim().hashCode();
    }

    public static BookMeta getMeta(Context context, String bookUrl) {
        if (context == null || TextUtils.isEmpty(bookUrl)) {
            return null;
        }
        String json = preferences(context).getString(metaKey(bookUrl), null);
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        JSONObject obj = JSON.parseObject(json);
        if (obj == null) {
            return null;
        }
        BookMeta meta = new BookMeta();
        meta.tocUrl = obj.getString("tocUrl");
        meta.analyzeTrailingHeadersJson = obj.getString("analyzeTrailingHeadersJson");
        // An entry with both fields empty counts as absent, so callers get null rather than an
        // empty BookMeta.
        if (TextUtils.isEmpty(meta.tocUrl) && TextUtils.isEmpty(meta.analyzeTrailingHeadersJson)) {
            return null;
        }
        return meta;
    }

    /**
     * 合并当前会话与已保存数据（空值以已保存为准）
     */
    public static BookMeta mergeMeta(Context context, String bookUrl, String tocUrl, String analyzeTrailingHeadersJson) {
        // Never returns null. With no saved entry, or a null context or empty bookUrl (getMeta
        // then returns null), the given values come back as passed, nulls included.
        BookMeta result = new BookMeta();
        result.tocUrl = tocUrl;
        result.analyzeTrailingHeadersJson = analyzeTrailingHeadersJson;
        BookMeta saved = getMeta(context, bookUrl);
        if (saved == null) {
            return result;
        }
        // A non-empty session value wins. For example, tocUrl "" with saved "x" gives "x", and
        // tocUrl "y" with saved "x" stays "y".
        if (TextUtils.isEmpty(result.tocUrl) && !TextUtils.isEmpty(saved.tocUrl)) {
            result.tocUrl = saved.tocUrl;
        }
        if (TextUtils.isEmpty(result.analyzeTrailingHeadersJson) && !TextUtils.isEmpty(saved.analyzeTrailingHeadersJson)) {
            result.analyzeTrailingHeadersJson = saved.analyzeTrailingHeadersJson;
        }
        return result;
    }

    public static void saveMeta(Context context, String bookUrl, String tocUrl, String analyzeTrailingHeadersJson) {
        if (context == null || TextUtils.isEmpty(bookUrl)) {
            return;
        }
        BookMeta saved = getMeta(context, bookUrl);
        // A non-empty new value is trimmed and stored. An empty one falls back to the saved field,
        // or to "" when nothing is saved.
        String toc = !TextUtils.isEmpty(tocUrl) ? tocUrl.trim()
                : (saved != null ? saved.tocUrl : "");
        String analyze = !TextUtils.isEmpty(analyzeTrailingHeadersJson) ? analyzeTrailingHeadersJson.trim()
                : (saved != null ? saved.analyzeTrailingHeadersJson : "");
        JSONObject obj = new JSONObject();
        // Null is written as "", so the stored JSON always has both keys.
        obj.put("tocUrl", toc == null ? "" : toc);
        obj.put("analyzeTrailingHeadersJson", analyze == null ? "" : analyze);
        preferences(context).edit().putString(metaKey(bookUrl), obj.toJSONString()).apply();
    }

    /**
     * Goes through the application context, so any Context passed in resolves to the same
     * preferences file.
     */
    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
}
