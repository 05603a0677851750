/*
 * Splits chapters into fixed pages of ten, numbered from 1, and builds the items for one page; it
 * also checks whether the reader is busy.
 */
package com.elvator.legado;

import app.novel.db.BookCacheEntity;
import com.elvator.common.BaseItem2;
import com.elvator.common.SpeakManager;

import java.util.List;

public class ChapterPaging {

    public static int countPages(int chapterCount) {
        // Ceiling division: 0 chapters give 0 pages, 10 give 1 and 11 give 2.
        return (chapterCount + 10 - 1) / 10;
    }

    // 未跳转过页码时，跳过与当前阅读章节同名的第一项
    public static void addPageItems(List<BaseItem2> items, List<BookCacheEntity> chapters,
                                    int page, boolean chapterHasJump, LegadoNovelReader reader) {
        if (chapters == null) {
            return;
        }
        // Page p covers indices (p-1)*10 up to min(p*10, size)-1, so a page past the end adds
        // nothing.
        int end = Math.min(page * 10, chapters.size());
        boolean match = false;
        int index = (page - 1) * 10;
        while (index < end) {
            if (chapterHasJump || match) {
                items.add(new ChapterItem(chapters.get(index)));
            } else if (reader != null && reader.currentChapterName().equals(chapters.get(index).getChapterTitle())) {
                match = true;
            } else {
                items.add(new ChapterItem(chapters.get(index)));
            }
            index++;
        }
    }

    public static boolean isReaderLoading(LegadoNovelReader reader) {
        if (reader != null && reader.isLoading()) {
            SpeakManager.getInstance().speakDefault("正在加载章节内容");
            return true;
        }
        return false;
    }
}
