/*
 * Chooses how far a reading step moves through an open book, and finds the text to read aloud
 * next. A sentence, paragraph, page, chapter, note, sign, bookmark or 5% jump can be picked. The
 * chosen unit's ordinal is saved under one of two preference keys, split between local and online
 * books, and restored when the object is built. getSpeakText walks the current page's TextCursor
 * sentence by sentence and carries on onto the next page, tracking open and closed Chinese quotes
 * across calls. navigate, traverseUnit and traverseChapter stop reading, play a sound, move the
 * selection or jump to a stored offset, then refresh the page.
 */
package com.elvator.book;

import android.text.TextUtils;
import android.util.Log;

import com.elvator.book.interfaces.BookReader;
import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.common.SpeechManager;
import com.elvator.legado.LegadoNovelReader;
import com.elvator.newcrawler.CrawlNovelReader;
import com.elvator.newcrawler.bean.CrawlChapter;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.DefaultAsyncTask;

import app.novel.db.BookCacheEntity;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TraversalManager {
    /**
     * 遍历的最小单位
     */
    public enum NavType {
        Char, //按字符朗读
        Paragraph, //按段落朗读
        Sentence, //按句子朗读
        Page, //按页朗读
        Dialogue, //按对话朗读
    }

    /**
     * Each unit's ordinal is what gets stored in AppSettings and used as the CommandItem id, so
     * reordering these constants changes what saved settings mean. des is the label shown in the
     * menu and spoken when switching.
     */
    private enum TraversalUnit {
        SENTENCE("按句"), PARAGRAPH("段落"), PAGE("页码"),
        CHAPTER("章节"), NOTE("笔记"), SIGN("标记"), BOOKMARK("书签"), PERCENTAGE("百分比");

        private final String des;

        TraversalUnit(String des) {
            this.des = des;
        }

        /**
         * SENTENCE, PARAGRAPH, PAGE and CHAPTER are allowed for every book; NOTE, SIGN, BOOKMARK
         * and PERCENTAGE only when localUnits is true.
         */
        boolean isValid(boolean localUnits) {
            switch (this) {
                case SENTENCE:
                case PARAGRAPH:
                case PAGE:
                case CHAPTER:
                    return true;
            }

            return localUnits;
        }
    }

    /**
     * Byte offset in orgContent of the start of the text last returned by getSpeakText.
     */
    private int speakPos;
    // 选择的阅读单位，用于逐行阅读及文本朗读
    private TraversalUnit unit;
    private boolean chaptersPrompted = false;//是否已提示【所选择的章节模式无章节】
    private boolean inQuote;//是否在双引号之内，用于引号内容按句朗读
    private boolean quoteEnded;//本页是否已结束了引用段的朗读
    private boolean quoteClosed = true; //本页的最后一个引用内容是否已结束（如果以引用内容开始则默认算最后一个引用内容已结束）
    private final BookContentRead bookContent;
    private final boolean localUnits;
    /**
     * Either "traversal_unit" or "net_traversal_unit", so local and online books each keep their
     * own chosen unit.
     */
    private final String unitPrefKey;

    /**
     * The stored ordinal defaults to SENTENCE's ordinal (0) when nothing is saved yet, and is used
     * directly as an index into values().
     */
    public TraversalManager(BookContentRead bookContent, boolean localUnits) {
        this.localUnits = localUnits;
        unitPrefKey = localUnits ? "traversal_unit" : "net_traversal_unit";
        this.bookContent = bookContent;
        int ordinal = AppSettings.getInstance().getInt(unitPrefKey, TraversalUnit.SENTENCE.ordinal());
        unit = TraversalUnit.values()[ordinal];
    }

    public int getSpeakPos() {
        return speakPos;
    }

    /**
     * Returns the next piece of text to speak and sets speakPos to its byte offset in orgContent.
     * Returns null only when no sentence is left and no page follows. The quote flags persist
     * between calls, so calls must follow the reading order for the quote tracking to stay
     * consistent.
     */
    public String getSpeakText(boolean isResume, final String orgContent) {
        TextCursor sln = bookContent.currentSelection();

        // A resume starts quote tracking afresh and gives priority to any text the user has
        // selected.
        if (isResume) {
            inQuote = false;
            quoteEnded = false;
            quoteClosed = true; // 如果以引用内容开始则默认算最后一个引用内容已结束
            String selected = sln.getSelectedText();

            Log.i("TraversalManager", "[DEBUG] getSpeakText(isResume=true): selection=" + selected
                    + " sStartLine=" + sln.getParagraphIndex()
                    + " sStartPos=" + sln.getCharIndex()
                    + " sEndLine=" + sln.getMarkParagraphIndex()
                    + " sEndPos=" + sln.getMarkCharIndex());

            if (!TextUtils.isEmpty(selected)) {
                // A non-empty selection is spoken as is, and speakPos marks where it starts.
                speakPos = sln.getByteOffset(orgContent);
                return selected;
            }
        }

        // The direction comes from the shared ReadingSession flags, not from a parameter. The
        // online engine and the local engine use different sentence-finding methods on the cursor.
        boolean backDirection = ReadingSession.sub0Flag || ReadingSession.sub1Flag;

        boolean selected;
        if (ReadingSession.isOnlineEngine) {
            // The second argument is true only while inside a quote whose closing mark has not yet
            // been seen.
            selected = sln.findNextSentence(backDirection, inQuote && !quoteEnded);
        } else {
            selected = sln.findSentenceBoundary(backDirection, inQuote && !quoteEnded);
        }

        String result = sln.getSelectedText();
        // speakPos is taken before any page turn, so it points at the part of the result that lies
        // on the old page.
        speakPos = sln.getByteOffset(orgContent);
        if (!selected) {
            // When no whole sentence is found on this page, the page turns forward and the first
            // sentence of the new page is appended. This lets a sentence split across a page break
            // be spoken as one string.
            boolean isEOF = !bookContent.turnPageForward();
            if (!isEOF) {
                sln = bookContent.currentSelection();
                if (ReadingSession.isOnlineEngine) {
                    sln.findNextSentence(backDirection, inQuote);
                } else {
                    sln.findSentenceBoundary(backDirection, inQuote);
                }
                result += sln.getSelectedText();
            } else {
                // At the end of the book, an empty remainder gives null so the caller can stop
                // reading.
                if (TextUtils.isEmpty(result)) {
                    return null;
                }
                return result;
            }
        }
        // Quote tracking runs only when the ReadingSession direction flag is set.
        if (backDirection) {
            // 处理引号平衡
            if (quoteEnded) {   // 要重置一些引号标记
                inQuote = false;
                quoteEnded = false;
                quoteClosed = true; // 如果以引用内容开始则默认算最后一个引用内容已结束
            }
            if (inQuote) { // 之前处于引用内容中
                // Whitespace is removed before matching, so leading spaces or line breaks do not
                // hide the quote marks.
                String resultNoSpace = result.replaceAll("\\s+", "");
                // Text starting with ”“ closes one quote and opens the next, so inQuote stays
                // true. Text starting with ” alone leaves the quote. Otherwise the quote goes on,
                // and text ending in ” sets quoteEnded for the next call.
                if (Pattern.matches("^”“.+$", resultNoSpace)) {    //第一个引用内容已结束，第二个引用段落已开始
                    quoteClosed = true;
                } else if (Pattern.matches("^[ \t]*”.*$", resultNoSpace)) {
                    // 以引号结束
                    inQuote = false;
                    quoteClosed = true;
                } else {
                    quoteClosed = false; // 第一个引用内容未结束
                    // For example, "他说完了。”" ends with a closing mark, so quoteEnded becomes true
                    // and the next call resets the flags.
                    if (Pattern.matches("^.+”$", resultNoSpace)) {
                        // 引号结束
                        quoteEnded = true;
                    }
                }
            } else { // 之前不在引用内容中
                // Outside a quote, only text that begins with an opening mark can start a quote
                // that spills into the next call.
                String resultNoSpace = result.replaceAll("\\s+", "");
                // 如果本页第一个引用内容未结束，则要标记一下
                if (Pattern.matches("^“.+$", resultNoSpace)) {
                    // 扫描一下引号是否闭合，如果未闭合，则第一个引用内容未结束
                    Pattern pattern = Pattern.compile("[“”]");
                    // Counts opening and closing marks in the unstripped result; a mismatch means
                    // the quote stays open.
                    Matcher matcher = pattern.matcher(result);
                    int quote1Count = 0, quote2Count = 0;
                    while (matcher.find()) {
                        if (TextUtils.equals("”", matcher.group())) {
                            quote2Count++;
                        } else {
                            quote1Count++;
                        }
                    }
                    // For example, "“你好，我" has one opening and zero closing marks, so inQuote
                    // becomes true. "“好。”" has one of each and leaves the flags alone.
                    if (quote1Count != quote2Count) {
                        inQuote = true;
                        quoteClosed = true;
                    }
                }
            }
        }
        return result;
    }

    public String getUnitDes() {
        return unit.des;
    }

    public boolean isInQuote() {
        return inQuote;
    }

    public boolean isQuoteEnded() {
        return quoteEnded;
    }

    public boolean isQuoteClosed() {
        return quoteClosed;
    }

    /**
     * Moves the selection by navType. When backDirection is false, the move goes to the previous
     * page once this page is used up; otherwise it goes to the next. Afterwards it either speaks
     * the single character under the cursor (Char) or schedules reading to start again.
     */
    public void navigate(NavType navType, boolean backDirection) {
        TextCursor sln = bookContent.currentSelection();
        bookContent.stopReading(false);

        // Page moves go straight to turnPage with the page sound; every other type uses the line
        // sound and the cursor search.
        if (navType == NavType.Page) {
            bookContent.playPageSwitch();
            bookContent.turnPage(backDirection);
        } else {
            bookContent.playLineSwitch();
            if (!sln.find(navType, backDirection)) {
                // A true flag moves to the next page and reports end of file when there is none; a
                // false flag moves to the previous page and reports start of file.
                boolean noMore = backDirection ? !bookContent.turnPageForward() : !bookContent.turnPageBackward();
                if (noMore) {
                    BookContentRead.showOnceToast(backDirection ? "已到文件尾" : "已到文件首");
                } else {
                    sln = bookContent.currentSelection();
                    // On a page just entered from behind, the selection is placed on the last
                    // character of the last paragraph so the backward search starts from the page
                    // end. For a paragraph of length 12, that is char 11 with the mark at 12.
                    if (!backDirection) {
                        int lastLineIndex = sln.getParagraphCount() - 1;
                        int lineLen = sln.getParagraphLength(lastLineIndex);

                        sln.setParagraphIndex(lastLineIndex);
                        sln.setCharIndex(lineLen - 1);
                        sln.setMarkParagraphIndex(lastLineIndex);
                        sln.setMarkCharIndex(lineLen);
                    }

                    sln.find(navType, backDirection);
                }
            }
        }

        bookContent.refreshPage();

        // Char moves speak only the one character and do not restart continuous reading.
        if (navType != NavType.Char) {
            bookContent.scheduleStartReading();
        } else {
            ReadingSession.speakCharacter(sln.getCharAtCursor());
        }
    }

    /**
     * Moves by the saved unit. isPageDown picks the direction, book decides how chapters are
     * found, and orgContent turns the cursor into a byte offset. When isIteratoring is true,
     * sentence and paragraph moves display the text instead of restarting reading. The NOTE, SIGN
     * and BOOKMARK branches cast book to BookInSelf, so they rely on the caller passing that type
     * whenever those units can be chosen.
     */
    public void traverseUnit(boolean pageNumber, boolean isPageDown, BookReader book,
                             final PageLayout pager, final String orgContent, boolean isIteratoring) {
        TextCursor sln = bookContent.currentSelection();
        // Page-number keys only act for the sentence, paragraph and page units. Any other unit
        // returns before reading is stopped or the page is refreshed.
        if (pageNumber) {
            switch (unit) {
                case SENTENCE:
                case PARAGRAPH:
                case PAGE:
                    break;
                default:
                    return;
            }
        }
        bookContent.stopReading(false);

        //翻页音效和切行音效不同
        switch (unit) {
            case PAGE:
            case CHAPTER:
                bookContent.playPageSwitch();
                break;
            default:
                bookContent.playLineSwitch();
                break;
        }

        // Every branch that does not return falls through to refreshPage at the end.
        switch (unit) {
            case SENTENCE:
            case PARAGRAPH: {
                // Same cursor search as navigate, except that isPageDown true turns forward when
                // the page is used up.
                boolean selected = sln.find(unit == TraversalUnit.SENTENCE ? NavType.Sentence : NavType.Paragraph, isPageDown);
                String result = sln.getSelectedText();
                if (!selected) {
                    boolean turnOk = isPageDown ? bookContent.turnPageForward() : bookContent.turnPageBackward();
                    if (turnOk) {
                        sln = bookContent.currentSelection();
                        // Going backward onto the previous page first places the selection on its
                        // last character, as in navigate, so the search finds the final sentence
                        // or paragraph.
                        if (!isPageDown) {
                            int lastLineIndex = sln.getParagraphCount() - 1;
                            int lineLen = sln.getParagraphLength(lastLineIndex);

                            sln.setParagraphIndex(lastLineIndex);
                            sln.setCharIndex(lineLen - 1);
                            sln.setMarkParagraphIndex(lastLineIndex);
                            sln.setMarkCharIndex(lineLen);
                        }
                        sln.find(unit == TraversalUnit.SENTENCE ? NavType.Sentence : NavType.Paragraph, isPageDown);
                        result += sln.getSelectedText();
                    } else {
                        BookContentRead.showOnceToast(isPageDown ? "已到文件尾" : "已到文件首");
                    }
                }

                // When the forward turn fails, result holds only what was found on this page,
                // possibly empty.
                if (isIteratoring) {
                    bookContent.showSpeakContent(result);
                } else {
                    bookContent.scheduleStartReading();
                }
                break;
            }
            // Page moves need no selection work; turnPage does the whole move.
            case PAGE:
                bookContent.turnPage(isPageDown);
                break;

            case CHAPTER: {
                // Online crawled books move by the reader's stored next-chapter index rather than
                // by byte offsets.
                if (book instanceof CrawlNovelReader) {    // 如果是网络爬虫小说的章节切换
                    CrawlNovelReader crawlNovel = (CrawlNovelReader) book;
                    final List<CrawlChapter> chapters = crawlNovel.getCrawlChapters();
                    int nextIndex = crawlNovel.getNextChapterIndex();
                    // Going back subtracts 2 from the stored next index, for example 5 becomes 3,
                    // and next() then loads that chapter.
                    if (!isPageDown) {
                        nextIndex -= 2;
                    }
                    // An index outside 0..size-1 is spoken as no next or no previous chapter and
                    // nothing is loaded.
                    if (nextIndex < 0 || nextIndex >= chapters.size()) {
                        SpeechManager.getInstance().speakDefault(isPageDown ? "没有下一章了" : "没有上一章了");
                        break;
                    }
                    crawlNovel.setNextChapterIndex(nextIndex);
                    crawlNovel.next(bookContent, bookContent);
                    break;
                } else if (book instanceof BookInSelf) {
                    final BookInSelf bookInSelf = (BookInSelf) book;
                    final List<BookChapterItem> chapters = bookInSelf.getBookChapters();

                    // With no chapters, the first press starts chapter detection and any later
                    // press only speaks that the book has no chapters. chaptersPrompted is per
                    // instance, so detection is offered once per manager.
                    if (chapters.isEmpty()) {
                        if (chaptersPrompted) {
                            SpeechManager.getInstance().speakPriorityDefault("该书籍没有区分章节");
                            return;
                        } else {
                            // The flag is set before the task runs, so a second press while the
                            // list is still empty gets the spoken message.
                            chaptersPrompted = true;

                            AsyncTaskDialog.open(bookContent, null, "智能断章节",
                                    new DefaultAsyncTask() {
                                        private final List<BookChapterItem> withTitles = new LinkedList<>();
                                        private final List<BookChapterItem> withoutTitles = new LinkedList<>();

                                        @Override
                                        public boolean onSuccess() {
                                            return false;
                                        }

                                        @Override
                                        public Integer doInBackground(AsyncTaskDialog asyncTaskDialog) {
                                            // findChapters fills both lists. Chapters found with
                                            // titles are preferred; the untitled split is used
                                            // only when no titled chapter is found.
                                            pager.findChapters(withTitles, withoutTitles);

                                            // The chosen chapters are saved for this book id and
                                            // added to the same list that getBookChapters
                                            // returned, so later presses see them without
                                            // reloading.
                                            if (!withTitles.isEmpty()) {
                                                BookPreferences.insertChapters(bookContent, bookInSelf.bookid, withTitles);
                                                chapters.addAll(withTitles);
                                            } else if (!withoutTitles.isEmpty()) {
                                                BookPreferences.insertChapters(bookContent, bookInSelf.bookid, withoutTitles);
                                                chapters.addAll(withoutTitles);
                                            } else {
                                                // -1 marks that neither list found a chapter, and
                                                // 200 marks success.
                                                return -1;
                                            }

                                            return 200;
                                        }

                                        // A failure reuses the no-chapters message that later
                                        // presses will speak.
                                        @Override
                                        public boolean onFail(int res) {
                                            SpeechManager.getInstance().speakPriorityDefault("该书籍没有区分章节");
                                            return true;
                                        }
                                    });
                        }
                        break;
                    }

                    BookChapterItem result = null;
                    // The forward search takes the first chapter starting after the cursor offset;
                    // it relies on the list being in ascending start order.
                    if (isPageDown) {
                        for (BookChapterItem chapter : chapters) {
                            if (chapter.getStartPos() > sln.getByteOffset(orgContent)) {
                                result = chapter;
                                break;
                            }
                        }
                    } else {
                        // The backward search finds the last chapter starting before the cursor,
                        // which holds the cursor, and returns the one before it. With starts 0,
                        // 1000 and 2000 and offset 1500, it finds 1000 and jumps to 0; forward
                        // from 1500 jumps to 2000.
                        BookChapterItem chapter;
                        for (int i = chapters.size() - 1; i >= 0; i--) {
                            chapter = chapters.get(i);
                            if (chapter.getStartPos() < sln.getByteOffset(orgContent)) {
                                // When the chapter holding the cursor is the first one, result
                                // stays null and "no previous chapter" is spoken.
                                if (i > 0) {
                                    result = chapters.get(i - 1);
                                }
                                break;
                            }
                        }
                    }
                    if (result != null) {
                        bookContent.jumpToOffset(result.getStartPos(), true);
                    } else {
                        SpeechManager.getInstance().speakDefault(isPageDown ? "没有下一章了" : "没有上一章了");
                    }
                } else if (book instanceof LegadoNovelReader) {    // 如果是Legado库的小说
                    // Legado books use the same index scheme as crawled books: subtract 2 to go
                    // back, then range check before calling next().
                    LegadoNovelReader legadoNovel = (LegadoNovelReader) book;
                    List<BookCacheEntity> chapters = legadoNovel.getChapterList();
                    int nextIndex = legadoNovel.getNextChapterIndex();
                    if (!isPageDown) {
                        nextIndex -= 2;
                    }
                    if (nextIndex < 0 || nextIndex >= chapters.size()) {
                        SpeechManager.getInstance().speakDefault(isPageDown ? "没有下一章了" : "没有上一章了");
                    } else {
                        legadoNovel.setNextChapterIndex(nextIndex);
                        legadoNovel.next(bookContent, bookContent);
                    }
                } else {
                    // Any other book type cannot jump chapters and only gets a forced spoken
                    // notice.
                    Fusion.syncForceTTS("不支持章节跳转!");
                }
                break;
            }
            case NOTE:
            case SIGN: {
                // The boolean chooses notes when the unit is NOTE and signs when it is SIGN.
                BookInSelf bookInSelf = (BookInSelf) book;
                final List<BookNote> bookSegments = bookInSelf.getBookNotes(unit == TraversalUnit.NOTE);

                if (bookSegments.isEmpty()) {
                    SpeechManager.getInstance().speakDefault("没有任何" + unit.des);
                    break;
                }
                BookNote result = null;
                if (isPageDown) {
                    for (BookNote node : bookSegments) {
                        if (node.getStartPos() > sln.getByteOffset(orgContent)) {
                            result = node;
                            break;
                        }
                    }
                } else {
                    // Unlike chapters, going back picks the nearest note or sign starting before
                    // the cursor itself, not the one before it.
                    for (int i = bookSegments.size() - 1; i >= 0; i--) {
                        BookNote node = bookSegments.get(i);
                        if (node.getStartPos() < sln.getByteOffset(orgContent)) {
                            result = node;
                            break;
                        }
                    }
                }
                if (result != null) {
                    bookContent.jumpToOffset(result.getStartPos(), true);
                } else {
                    String prefix = isPageDown ? "下" : "上";
                    // Builds, for example, "没有下一个笔记了" from the direction and the unit's label.
                    SpeechManager.getInstance().speakDefault(MessageFormat.format("没有{0}一个{1}了", prefix, unit.des));
                }
                break;
            }
            case BOOKMARK: {
                // Bookmarks are matched on getPosition rather than a start offset, with the same
                // nearest-after and nearest-before rule as notes.
                BookInSelf myBook = (BookInSelf) book;
                List<BookMark> bookMarks = myBook.getBookMarks();
                if (bookMarks.isEmpty()) {
                    SpeechManager.getInstance().speakDefault("没有任何书签！");
                    break;
                }

                BookMark result = null;
                if (isPageDown) {
                    for (int i = 0; i < bookMarks.size(); i++) {
                        BookMark mark = bookMarks.get(i);
                        if (mark.getPosition() > sln.getByteOffset(orgContent)) {
                            result = mark;
                            break;
                        }
                    }
                } else {
                    for (int i = bookMarks.size() - 1; i >= 0; i--) {
                        BookMark mark = bookMarks.get(i);
                        if (mark.getPosition() < sln.getByteOffset(orgContent)) {
                            result = mark;
                            break;
                        }
                    }
                }
                if (result != null) {
                    bookContent.jumpToOffset(result.getPosition(), true);
                } else {
                    SpeechManager.getInstance().speakDefault(isPageDown ? "没有下一书签了" : "没有上一书签了");
                }
                break;
            }
            case PERCENTAGE: {
                final int fileLength = (int) pager.getFileLength();
                // Each step is one twentieth of the file, that is 5%. With fileLength 10000 and
                // offset 3000, step is 500, so forward gives target 3500.
                final int step = fileLength / 20;
                int s = sln.getByteOffset(orgContent);
                final int target = isPageDown ? (s + step) : (s - step);
                // The target must lie strictly inside the file. Otherwise the remaining-content
                // message is spoken and the method returns before refreshPage.
                if (target < fileLength && target > 0) {
                    BigDecimal bigDecimal = new BigDecimal((float) target / fileLength);
                    // The fraction is rounded half up to two places and scaled to a whole percent:
                    // 3500/10000 = 0.35 gives 35.
                    int percentage = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).movePointRight(2).intValue();
                    // The jump runs only after the percentage has been spoken, so the announcement
                    // is not cut off by the page change.
                    SpeechManager.getInstance().speakThenRun("百分之" + percentage, new Runnable() {
                        @Override
                        public void run() {
                            bookContent.jumpToOffset(target, true);
                        }
                    });
                } else {
                    Fusion.syncTTS("剩余不足百分之5的内容了!");
                    return;
                }
                break;
            }
        }
        // Refreshes the page after any move, including ones that only spoke a "nothing found"
        // message.
        bookContent.refreshPage();
    }

    /**
     * Chapter move for a BookInSelf regardless of the saved unit, using the same detection prompt
     * and the same offset search as the CHAPTER branch of traverseUnit. isIncrease moves forward.
     */
    public void traverseChapter(boolean isIncrease, final BookInSelf bookInSelf,
                                final PageLayout pager, final String orgContent, boolean isIteratoring) {
        TextCursor sln = bookContent.currentSelection();
        bookContent.stopReading(false);

        //翻页音效和切行音效不同
        switch (unit) {
            // The sound still follows the saved unit, so this chapter jump plays the line sound
            // unless the unit is PAGE or CHAPTER.
            case PAGE:
            case CHAPTER:
                bookContent.playPageSwitch();
                break;
            default:
                bookContent.playLineSwitch();
                break;
        }

        final List<BookChapterItem> chapters = bookInSelf.getBookChapters();
        // The first press on a book without chapters starts detection; later presses only speak
        // that there are none.
        if (chapters.isEmpty()) {
            if (chaptersPrompted) {
                SpeechManager.getInstance().speakPriorityDefault("该书籍没有区分章节");
                return;
            } else {
                chaptersPrompted = true;
                AsyncTaskDialog.open(bookContent, null, "智能断章节",
                        new DefaultAsyncTask() {
                            private final List<BookChapterItem> withTitles = new LinkedList<>();
                            private final List<BookChapterItem> withoutTitles = new LinkedList<>();

                            @Override
                            public boolean onSuccess() {
                                return false;
                            }

                            @Override
                            public Integer doInBackground(AsyncTaskDialog asyncTaskDialog) {
                                pager.findChapters(withTitles, withoutTitles);

                                if (!withTitles.isEmpty()) {
                                    BookPreferences.insertChapters(bookContent, bookInSelf.bookid, withTitles);
                                    chapters.addAll(withTitles);
                                } else if (!withoutTitles.isEmpty()) {
                                    BookPreferences.insertChapters(bookContent, bookInSelf.bookid, withoutTitles);
                                    chapters.addAll(withoutTitles);
                                } else {
                                    return -1;
                                }

                                return 200;
                            }

                            @Override
                            public boolean onFail(int res) {
                                SpeechManager.getInstance().speakPriorityDefault("该书籍没有区分章节");
                                return true;
                            }
                        });
            }
        } else {
            // Forward picks the first chapter starting after the cursor; backward picks the
            // chapter before the one holding the cursor, as in traverseUnit.
            BookChapterItem result = null;
            if (isIncrease) {
                for (BookChapterItem chapter : chapters) {
                    if (chapter.getStartPos() > sln.getByteOffset(orgContent)) {
                        result = chapter;
                        break;
                    }
                }
            } else {
                BookChapterItem chapter;
                for (int i = chapters.size() - 1; i >= 0; i--) {
                    chapter = chapters.get(i);
                    if (chapter.getStartPos() < sln.getByteOffset(orgContent)) {
                        if (i > 0) {
                            result = chapters.get(i - 1);
                        }
                        break;
                    }
                }
            }
            if (result != null) {
                bookContent.jumpToOffset(result.getStartPos(), true);
            } else {
                SpeechManager.getInstance().speakDefault(isIncrease ? "没有下一章了" : "没有上一章了");
            }
        }

        bookContent.refreshPage();
    }

    /**
     * Shows the unit picker in the given dialog; choosing an entry saves it and makes it the
     * active unit at once.
     */
    public void showUnitMenu(final NavigableListDialog listDialog) {
        listDialog.navigateTo(new NavigableListDialog.ListPageProvider() {
            @Override
            public void onItemPicked(NavigableListDialog dialog, BaseItem2 item) {
                ListDialogUtils.onItemPicked(this, dialog, item);
            }

            @Override
            public void reload() {
                ListDialogUtils.onPageLoaded(this);
            }

            @Override
            public void fillItems(List<BaseItem2> items) {
                final TraversalUnit[] values = TraversalUnit.values();
                // Only units valid for this book kind are listed, but each keeps its full-enum
                // index as its id, so gaps in the list do not shift the mapping.
                for (int i = 0; i < values.length; i++) {
                    TraversalUnit val = values[i];
                    if (val.isValid(localUnits)) {
                        // The item id is the enum ordinal; onCommandPicked turns it back into a
                        // unit with values().
                        CommandItem command = new CommandItem(i, val.des);
                        items.add(command);
                    }
                }
            }

            @Override
            public String getPrompt() {
                return "浏览模式选择界面";
            }

            @Override
            public void onCommandPicked(NavigableListDialog dialog, final CommandItem commandItem) {
                // The ordinal is saved under the same key the constructor reads, so the choice
                // survives a restart.
                AppSettings.getInstance().putInt(unitPrefKey, commandItem.cmdStrId);
                SpeechManager.getInstance().speakPriorityDefault("设置成功");
                unit = TraversalUnit.values()[commandItem.cmdStrId];
                dialog.dismiss();
            }
        });
    }

    /**
     * Steps through the units by keyCode, wrapping at both ends and skipping units not valid for
     * this book kind, then saves and speaks the new one.
     */
    public void switchUnit(int keyCode) {
        // Evaluation builds only speak a notice and leave the unit unchanged.
        if (TtsManager.isEvaluationVersion(bookContent)) {
            SpeechManager.getInstance().
                    speakDefault("该功能公益版用户暂不支持，如需使用此功能，请直接拨打4000000000购买正式版。");
            return;
        }

        final TraversalUnit[] vals = TraversalUnit.values();
        // The start point comes from the saved setting rather than from the unit field; both
        // default to 0.
        int ordinal = AppSettings.getInstance().getInt(unitPrefKey, 0);
        while (true) {
            // Out-of-range values wrap to the other end rather than by modulo: from 7, +1 gives 0;
            // from 0, -1 gives 7.
            ordinal += keyCode;
            if (ordinal >= vals.length) {
                ordinal = 0;
            } else if (ordinal < 0) {
                ordinal = vals.length - 1;
            }
            unit = TraversalUnit.values()[ordinal];
            // Invalid units are passed over. From SENTENCE with localUnits false, -1 goes 7, 6, 5,
            // 4 and stops at CHAPTER, since the first four units are always valid and so the loop
            // ends.
            if (unit.isValid(localUnits)) {
                AppSettings.getInstance().putInt(unitPrefKey, ordinal);
                SpeechManager.getInstance().speakPriorityDefault(vals[ordinal].des);
                break;
            }
        }
    }
}
