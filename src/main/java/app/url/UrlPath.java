/*
 * Holds a URL path as a list of decoded segments plus a trailing-slash flag. parsePath splits a
 * raw path on '/' and decodes each piece. buildPath joins the segments back with a leading '/',
 * encoding the first segment and the later ones with different codecs, and restores the trailing
 * slash when the flag is set. The segment list is created lazily, so getSegments substitutes an
 * empty list while none has been added.
 */
package app.url;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.net.URLDecoder;
import cn.hutool.core.util.ObjectUtil;

import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;

import app.codec.PercentCodecs;

import cn.hutool.core.util.StrUtil;

/***
 * Url的路径部分
 */
public class UrlPath {
    private List<String> segments;
    private boolean endWithSlash;

    /**
     * A lone "/" becomes "". Otherwise whitespace and one slash at each end are removed, so "
     * /a/b/ " becomes "a/b". Inner slashes stay, so appendSegment adds "a/b" as a single segment.
     */
    private static String normalizeSegment(CharSequence segment) {
        Assert.notNull(segment, "Path segment must be not null!");
        if ("/".contentEquals(segment)) {
            return "";
        }
        // 去除首尾空白及首尾的"/"
        segment = StrUtil.trim(segment);
        segment = StrUtil.removePrefix(segment, "/");
        segment = StrUtil.removeSuffix(segment, "/");
        return StrUtil.trim(segment);
    }

    /***
     * 解析路径字符串，生成UrlPath对象
     * @param path 路径字符串
     * @param charset 编码
     * @return UrlPath
     */
    public static UrlPath of(CharSequence path, Charset charset) {
        final UrlPath urlPath = new UrlPath();
        return urlPath.parsePath(path, charset);
    }

    /***
     * 追加path，自动加斜杠
     * @param path 路径字符串
     * @return this
     */
    public UrlPath appendSegment(CharSequence path) {
        addSegment(normalizeSegment(path), false);
        return this;
    }

    /***
     * 编码的路径
     * @param charset 编码
     * @return 编码后的路径
     */
    public String toEncodedPath(Charset charset) {
        return buildPath(charset, true);
    }

    public String buildPath(Charset charset, boolean isEncode) {
        if (CollUtil.isEmpty(segments)) {
            return endWithSlash ? "/" : "";
        }
        // When encoding is off, '%' is passed as a safe character so that escapes already in the
        // segments are not escaped again.
        final char[] safeChars = isEncode ? null : (new char[]{'%'});

        final StringBuilder path = new StringBuilder();
        for (String segment : segments) {
            if (path.length() == 0) {
                // 首个path使用PATH_FIRST编码
                path.append('/').append(PercentCodecs.PATH_FIRST.encode(segment, charset, safeChars));
            } else {
                // 后续path使用PATH_SEGMENT编码
                path.append('/').append(PercentCodecs.PATH_SEGMENT.encode(segment, charset, safeChars));
            }
        }

        // For example, segments [a, b] with the flag set give "/a/b/". An empty last segment
        // already ends in '/', so no second slash is added.
        if (endWithSlash) {
            if (StrUtil.isEmpty(path)) {
                path.append('/');
            } else if (!StrUtil.endWith(path, '/')) {
                path.append('/');
            }
        }
        return path.toString();
    }

    /***
     * 获取解码后的path列表
     * @return path列表
     */
    public List<String> getSegments() {
        return ObjectUtil.defaultIfNull(this.segments, ListUtil.empty());
    }

    private void addSegment(CharSequence path, boolean isFirst) {
        if (null == this.segments) {
            this.segments = new LinkedList<>();
        }
        String str = StrUtil.str(path);
        if (isFirst) {
            this.segments.add(0, str);
        } else {
            this.segments.add(str);
        }
    }

    public UrlPath parsePath(CharSequence path, Charset charset) {
        if (StrUtil.isNotEmpty(path)) {
            // 以 / 结尾时记录结尾斜杠
            if (StrUtil.endWith(path, '/')) {
                this.endWithSlash = true;
            }
            // Normalizing before splitting drops the outer slashes, so "/a/b/" yields the segments
            // [a, b] with the trailing slash kept only in the flag.
            path = normalizeSegment(path);
            if (StrUtil.isNotEmpty(path)) {
                final List<String> split = StrUtil.split(path, '/');
                for (String seg : split) {
                    // Segments are stored decoded, and buildPath encodes them again on output.
                    addSegment(URLDecoder.decodeForPath(seg, charset), false);
                }
            }
        }
        return this;
    }

    public UrlPath setEndWithSlash(boolean endWithSlash) {
        this.endWithSlash = endWithSlash;
        return this;
    }

    @Override
    public String toString() {
        return this.toEncodedPath(null);
    }
}
