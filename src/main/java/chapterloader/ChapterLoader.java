package chapterloader;

import android.content.Context;

import com.evlelix.legado.booksource.LegadoBridge;
import com.evlelix.legado.booksource.parse.LegadoBookInfoParsed;
import com.evlelix.legado.booksource.parse.LegadoChapterLink;

import java.util.ArrayList;
import java.util.List;

import app.booksource.LegadoBookCardItem;
import app.booksource.SearchBookItem;
import app.novel.db.BookCacheEntity;

/**
 * 按书源规则加载一本书的章节目录，每章一条 BookCacheEntity（序号从1开始）。
 */
public class ChapterLoader {
    private static ChapterLoader instance;

    public static ChapterLoader create(Context context) {
        return new ChapterLoader();
    }

    public static synchronized ChapterLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ChapterLoader();
        }
        return instance;
    }

    /** 目录地址取自详情页解析结果。 */
    public List<BookCacheEntity> loadChapters(String bookUrl, String sourceJson, LegadoBookCardItem card,
            SearchBookItem exploreEntry, LegadoBookInfoParsed info) {
        return loadChapters(bookUrl, sourceJson, card, exploreEntry, info != null ? info.getTocUrl() : null);
    }

    public List<BookCacheEntity> loadChapters(String bookUrl, String sourceJson, LegadoBookCardItem card,
            SearchBookItem exploreEntry, String tocUrl) {
        List<LegadoChapterLink> links = LegadoBridge.loadLegadoChapterListSync(sourceJson, bookUrl, tocUrl);
        List<BookCacheEntity> chapters = new ArrayList<>();
        for (LegadoChapterLink link : links) {
            BookCacheEntity chapter = new BookCacheEntity();
            chapter.setBookUrl(bookUrl);
            if (exploreEntry != null) {
                chapter.setCateId(exploreEntry.getId());
                chapter.setCateTitle(exploreEntry.getTitle());
                chapter.setCateUrl(exploreEntry.getUrl());
            }
            chapter.setChapterTitle(link.getTitle());
            chapter.setChapterLink(link.getLink());
            chapter.setChapterNum(chapters.size() + 1);
            chapters.add(chapter);
        }
        return chapters;
    }
}
