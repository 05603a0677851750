/*
 * Turns a link found on a page into an absolute URL against the page's base URL. The path is
 * returned unchanged whenever the base or path is missing or URL parsing fails.
 */
package com.elvator.news.crawler;

import java.net.URL;

/**
 * URL解析器
 * 
 * 处理相对URL → 绝对URL的转换。
 * - http://或https://绝对链接 → 直接返回
 * - //开头（协议相对） → 使用baseUrl协议补全
 * - 其他 → java.net.URL(baseUrl, path)标准解析
 */
public class UrlResolver {

    /**
     * 将相对URL解析为绝对URL
     * 
     * @param baseUrl 基准URL
     * @param path 相对路径或绝对URL
     * @return 绝对URL
     */
    public static String resolveUrl(String baseUrl, String path) {
        if (baseUrl == null || path == null || path.isEmpty()) {
            return path;
        }
        // http://绝对链接，直接返回
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        // //开头的协议相对路径，使用baseUrl的协议补全
        if (path.startsWith("//")) {
            try {
                URL base = new URL(baseUrl);
                String protocol = base.getProtocol();
                return protocol + ":" + path;
            } catch (Exception e) {
                return path;
            }
        }
        // 其他路径，使用java.net.URL标准解析
        try {
            URL base = new URL(baseUrl);
            // Standard relative resolution: a base ending in /news/list.html with path
            // ../img/1.jpg gives /img/1.jpg on the same host, and a path starting with / replaces
            // the whole base path.
            URL resolved = new URL(base, path);
            return resolved.toString();
        } catch (Exception e) {
            return path;
        }
    }
}
