/*
 * Builds book API URLs and, once per class load, restores the downloaded-novels list from app
 * settings.
 */
package com.elvator.dmbook;

import com.alibaba.fastjson.JSON;
import com.elvator.book.AppSettings;
import com.elvator.crawlerbook.bean.CrawlNovel;
import com.elvator.support.Fusion;

import java.util.ArrayList;
import java.util.List;

public class BookApi {
    private static List<CrawlNovel> downloadedNovels;

    public static String apiUrl(String subUrl) {
        return "http://api.example/book/" + subUrl;
    }

    static {
        // A missing or empty setting, or a parse that yields null, leaves an empty list, so
        // downloadedNovels is never null afterwards.
        String str = AppSettings.getInstance().getString("download_novels", null);
        if (!Fusion.isEmpty(str)) {
            downloadedNovels = JSON.parseArray(str, CrawlNovel.class);
        }
        if (downloadedNovels == null) {
            downloadedNovels = new ArrayList<>();
        }
    }
}
