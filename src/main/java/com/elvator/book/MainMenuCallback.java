/*
 * Builds and handles the top-level reading menu. fillItems turns each MenuFun constant that fits
 * the current book type into a command row whose id is the constant's ordinal. onCommandPicked
 * maps that id back with MenuFun.values(). A row with id -1 opens voice settings for local books
 * only. Cases that end with break close the dialog at the end. Cases that return leave it open
 * because they navigated within it or opened another screen.
 */
package com.elvator.book;

import android.text.InputType;

import com.elvator.book.ReadingMenuManager.MenuFun;
import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.common.SpeechManager;
import com.elvator.legado.ChapterListMenu;
import com.elvator.legado.LegadoNovelReader;
import com.elvator.newcrawler.CrawlNovelReader;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.InputDialog;

import java.util.List;

/**
 * Main menu provider, created by ReadingMenuManager.showReadingMenu with the pager and traversal
 * manager of the open book.
 */
class MainMenuCallback implements NavigableListDialog.ListPageProvider {
    final ReadingMenuManager manager;
    final TraversalManager traversal;
    final PageLayout pager;

    MainMenuCallback(final ReadingMenuManager manager, final TraversalManager traversal, final PageLayout pager) {
        this.manager = manager;
        this.traversal = traversal;
        this.pager = pager;
    }

    @Override
    public void reload() {
        ListDialogUtils.onPageLoaded(this);
    }

    @Override
    public void fillItems(final List<BaseItem2> items) {
        // The loop index is the enum ordinal, which is stored as the command id and later used to
        // index values() again; reordering MenuFun changes which row triggers which action.
        final MenuFun[] values = MenuFun.values();
        final boolean isBookInSelf = manager.isBookInSelf();
        for (int i = 0; i < values.length; i++) {
            final MenuFun item = values[i];
            // Local books get the non-Net entries, web books get the Net_ ones, and AutoSleep
            // appears for both.
            if (!item.isValid(isBookInSelf)) {
                continue;
            }
            if (item == MenuFun.JumpMode) {
                // The browsing-mode row shows the traversal manager's current unit as its
                // description.
                items.add(new CommandItem(i, item.des, traversal.getUnitDes()));
            } else if (item == MenuFun.AutoSleep) {
                // The stored setting is an index into the ten labels below; it matches the values
                // 0 to 9 that the auto-sleep menu saves.
                int sleepIndex = AppSettings.getInstance().getAutoSleepValue();
                int[] sleepStrings = { R.string.no_auto_sleep, R.string.auto_sleep_5min, R.string.auto_sleep_10min,
                        R.string.auto_sleep_15min, R.string.auto_sleep_20min, R.string.auto_sleep_30min,
                        R.string.auto_sleep_45min, R.string.auto_sleep_60min, R.string.auto_sleep_90min,
                        R.string.auto_sleep_120min };
                items.add(new CommandItem(i, item.des, manager.reader.getString(sleepStrings[sleepIndex])));
            } else {
                items.add(new CommandItem(i, item.des));
            }
        }

        // Extra row with id -1, outside the ordinal range, so onCommandPicked can tell it apart.
        if (manager.isBookInSelf()) {
            items.add(new CommandItem(-1, "语音个性化配置"));
        }
    }

    @Override
    public void onItemPicked(final NavigableListDialog dialog, final BaseItem2 item) {
        ListDialogUtils.onItemPicked(this, dialog, item);
    }

    @Override
    public void onCommandPicked(final NavigableListDialog dialog, final CommandItem item) {
        // Checked before values() is indexed, since -1 is not a valid ordinal.
        if (-1 == item.cmdStrId) {
            VoiceSettingsActivity.launch(dialog.getContext(), manager.getBookInSelf().bookid);
            dialog.dismiss();
            return;
        }

        MenuFun fun = MenuFun.values()[item.cmdStrId];
        // In the evaluation version only adding a bookmark, page jump, network chapter list and
        // source search run; every other choice only speaks a notice and leaves the menu open.
        if (fun != MenuFun.AddBookMark && fun != MenuFun.JumpPage && fun != MenuFun.Net_Chapter
                && fun != MenuFun.Net_Search && TtsManager.isEvaluationVersion(manager.reader)) {
            SpeechManager.getInstance()
                    .speakDefault("该功能公益版用户暂不支持，如需使用此功能，请直接拨打4000000000购买正式版。");
            return;
        }
        switch (fun) {
            case AddBookMark:
                manager.reader.addBookmarkNow();
                break;
            case JumpPage:
                manager.reader.showJumpDialog(null);
                break;
            case JumpPos:
                // Percent input is validated by PercentValidator and applied by
                // PercentInputHandler.
                InputDialog.openInput(manager.reader, "请输入要跳转到的百分比", null, null, InputType.TYPE_CLASS_PHONE,
                        new PercentValidator(this), new PercentInputHandler(this, dialog));
                break;
            case JumpMode:
                // Shows the unit menu inside this dialog, so it must not be dismissed below.
                traversal.showUnitMenu(dialog);
                return;
            case Find:
                InputDialog.openInput(manager.reader, "请输入关键字", null, null, InputType.TYPE_CLASS_TEXT,
                        InputDialog.DefaultValidator, new KeywordInputHandler(this));
                break;
            case Chapter:
                BookInSelf bookInSelf = manager.getBookInSelf();
                // An empty list means no chapters have been stored for this book yet.
                List<BookChapterItem> list = bookInSelf.getBookChapters();
                if (!list.isEmpty()) {
                    manager.showChapterMenu(dialog, bookInSelf);
                    return;
                }
                // No chapters stored yet: split the book into chapters in the background
                ChapterSplitTask task = new ChapterSplitTask(this, dialog, bookInSelf, list);
                // The split task fills this same list and opens the chapter menu itself when it
                // succeeds.
                AsyncTaskDialog.open(manager.reader, null, "智能断章节", task);
                return;
            case Note:
                bookInSelf = manager.getBookInSelf();
                // Notes and marks share one list screen, told apart by the boolean; null makes
                // showNotesMenu load them from the book.
                manager.showNotesMenu(dialog, bookInSelf, pager, true, null);
                return;
            case Sign:
                bookInSelf = manager.getBookInSelf();
                manager.showNotesMenu(dialog, bookInSelf, pager, false, null);
                return;
            case Net_AddBookMark:
                manager.reader.addBookmarkNow();
                break;
            case Net_Chapter:
                // Crawled novels use this package's paged chapter list, Legado novels use their
                // own chapter menu, and other readers only hear that chapter jumps are
                // unsupported.
                if (manager.book instanceof CrawlNovelReader) {
                    CrawlNovelReader reader = (CrawlNovelReader) manager.book;
                    manager.showCrawlChapterMenu(dialog, reader);
                    return;
                } else if (manager.book instanceof LegadoNovelReader) {
                    LegadoNovelReader reader = (LegadoNovelReader) manager.book;
                    dialog.navigateTo(new ChapterListMenu(manager.reader, reader, dialog));
                    return;
                } else {
                    Fusion.syncForceTTS("不支持章节跳转!");
                }
                break;
            case Net_JumpMode:
                traversal.showUnitMenu(dialog);
                return;
            case Net_Search:
                manager.openAllSiteSearch(dialog);
                return;
            case AutoSleep:
                manager.showAutoSleepMenu(dialog);
                return;
        }
        // Reached only by cases that break, so the menu closes after a one-shot action.
        dialog.dismiss();
    }

    @Override
    public String getPrompt() {
        return "阅读菜单";
    }
}
