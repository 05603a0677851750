/*
 * Shows a crawled novel's chapters in a navigable list dialog, ten per page. It uses the same
 * paging as the local chapter list: currentPage drives fillItems and is changed by the "more"
 * command or by a typed page number, each followed by refreshItems. Picking a chapter does not
 * jump to an offset. It sets the novel's next chapter index to the chapter's position in the full
 * list and then asks the reader to advance, so the picked chapter is the one loaded.
 */
package com.elvator.book;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.newcrawler.CrawlNovelReader;
import com.elvator.newcrawler.bean.CrawlChapter;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;

import java.util.List;

import app.menu.StringResCommand;

/**
 * List provider for crawled chapters, built by ReadingMenuManager.showCrawlChapterMenu with a
 * rounded-up page count.
 */
class CrawlChapterListCallback implements NavigableListDialog.ListPageProvider {
    final ReadingMenuManager manager;
    /**
     * Ten chapters per page, rounded up: 41 chapters give 5 pages.
     */
    final int pageCount;
    /**
     * Full crawled chapter list; page slices index into it.
     */
    final List chapters;
    /**
     * Novel whose next chapter index is set when a chapter is picked.
     */
    final CrawlNovelReader novel;
    final NavigableListDialog dialog;
    /**
     * One-based page shown by fillItems.
     */
    int currentPage;

    CrawlChapterListCallback(ReadingMenuManager manager, int pageCount, List chapters, CrawlNovelReader novel,
                NavigableListDialog dialog) {
        this.manager = manager;
        this.pageCount = pageCount;
        this.chapters = chapters;
        this.novel = novel;
        this.dialog = dialog;
        this.currentPage = 1;
    }

    private void showPageJumpDialog(NavigableListDialog dialog) {
        ReadingSession.openPageJumpInput(manager.reader, new PageInputHandler(this, dialog), pageCount);
    }

    @Override
    public void reload() {
        // Reloading asks for a page number rather than rebuilding the list directly.
        showPageJumpDialog(dialog);
    }

    @Override
    public void fillItems(List<BaseItem2> items) {
        // Three or more pages get the jump command and a ten-item slice; otherwise all chapters
        // are listed.
        if (pageCount > 2) {
            String des = "共" + pageCount + "页，每一页包含10个章节项目。当前第" + currentPage + "页";
            items.add(new CommandItem(R.string.chapter_jump, "章节跳转", des));
            // Page p covers indices (p-1)*10 to p*10-1, clipped to the list size: page 5 of 41
            // chapters adds only index 40.
            for (int i = (currentPage - 1) * 10; i < currentPage * 10 && i < chapters.size(); i++) {
                items.add((BaseItem2) chapters.get(i));
            }
        } else {
            items.addAll(chapters);
        }

        // The "more" row appears while later pages remain and advances currentPage by one when
        // picked.
        if (currentPage < pageCount) {
            // 至少还有1页，显示更多
            items.add(new StringResCommand(R.string.loadmore, "更多"));
        }
    }

    @Override
    public void onItemPicked(NavigableListDialog dialog, BaseItem2 item) {
        CrawlChapter chapter = (CrawlChapter) item;
        // The position must be in the whole list, not within the page, so it is looked up with
        // indexOf over all chapters.
        int chapterIdx = chapters.indexOf(chapter);
        // The index is set before nextChapter, so the advance lands on the picked chapter rather
        // than on the one after the current chapter.
        novel.setNextChapterIndex(chapterIdx);
        manager.reader.nextChapter();
        dialog.dismiss();
    }

    @Override
    public void onCommandPicked(NavigableListDialog dialog, CommandItem item) {
        // Command ids are the string resource ids used to build the command rows.
        int cmdId = item.cmdStrId;
        if (cmdId == R.string.chapter_jump) {
            showPageJumpDialog(dialog);
        } else if (cmdId == R.string.loadmore) {
            currentPage++;
            dialog.refreshItems();
            Fusion.syncForceTTS("加载成功");
        }
    }

    @Override
    public String getPrompt() {
        return "章节列表界面";
    }

    /**
     * Input callback that stores the typed page number and rebuilds the list.
     */
    class PageInputHandler implements InputDialog.IInputHandler {

        final CrawlChapterListCallback outer;
        final NavigableListDialog dialog;

        PageInputHandler(CrawlChapterListCallback chapterListCallback, NavigableListDialog dialog) {
            this.outer = chapterListCallback;
            this.dialog = dialog;
        }

        @Override
        public void onInput(String text) {
            // Taken as a one-based page number and stored as it is.
            int pageIdx = Integer.valueOf(text);
            outer.currentPage = pageIdx;
            dialog.refreshItems();
            Fusion.syncForceTTS("加载成功");
        }
    }
}
