/*
 * Base for readers that fetch a novel one chapter at a time. A subclass loads a chapter, fills
 * title and content, and then calls onChapterContentLoadSuccess or onChapterContentLoadFail, both
 * of which advance nextChapterIndex. In content-read mode a chapter is written to one file and
 * passed to nextHandler, or opened through BookContentRead when there is no handler, and the book
 * record is saved. Otherwise the title and text go straight to nextHandler. The context field must
 * be set before either callback runs.
 */
package com.elvator.book.interfaces;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.elvator.book.BookContentRead;
import com.elvator.book.records.RecordProvider;
import com.elvator.support.Fusion;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.List;

public abstract class NetNovelRead implements BookReader{
    protected String bookName;
    protected String webSite;
    /**
     * Stays -1 until setId assigns a value.
     */
    protected int id=-1;
    protected boolean forContentRead = true;
    protected String content;
    protected String title;
    protected ChapterHandler nextHandler;

    @Override
    public String getBookName() {
        return bookName;
    }

    /**
     * Delegates to getChapterTotalCount, and the method below delegates to getCurChapterIndex in
     * the same way.
     */
    public int getDownloadChapterTotalCount(){
        return getChapterTotalCount();
    }

    public int getDownloadCurChapterIndex() {
        return getCurChapterIndex();
    }

    public int getId() {
        return id;
    }

    public int getNextChapterIndex() {
        return nextChapterIndex;
    }

    public String getWebSite() {
        return webSite;
    }

    public boolean isForContentRead() {
        return forContentRead;
    }

    /**
     * Index of the chapter to load next. It is set by next(Context, int) or setNextChapterIndex
     * and goes up by one after each success or failure.
     */
    protected int nextChapterIndex;

    /**
     * Stores the index, then calls the subclass's next with a null handler.
     */
    public void next(Context context, int index){
        this.nextChapterIndex=index;
        next(context, null);
    }

    /**
     * Advances past the failed chapter before loading again, so the same chapter is not requested
     * twice. In content-read mode the skip is announced by forced speech. The following chapter, if
     * any, is loaded once the failed task has finished, as next() drops a call made while it runs.
     */
    protected void onChapterContentLoadFail() {
        nextChapterIndex++;
        if(isForContentRead()) {
            Fusion.syncForceTTS("章节资源不存在，跳过一个章节");
        }
        // Posting to the main looper runs the follow-up load after the current call returns. The
        // lambda reads the context field and nextHandler at that point, not when the post is made.
        new Handler(Looper.getMainLooper()).post(() -> { if (hasNext(context)) next(context, nextHandler); });
    }

    /**
     * Nothing shown here assigns it, yet both load callbacks and the posted retry read it, so it
     * must be set before a chapter finishes loading.
     */
    protected Context context;

    protected void onChapterContentLoadSuccess(){
        // The index moves forward before the file is handed on, so the reader already points at
        // the following chapter when the handler or BookContentRead acts.
        nextChapterIndex++;
        if(isForContentRead()){
            // Every chapter is written to the same path, so each one overwrites the one before.
            File f = saveToFile(context, title, content);
            if(nextHandler==null){
                BookContentRead.openBookWithCallback(context, f.getAbsolutePath(), this);
            }else{
                nextHandler.onFileReady(f.getAbsolutePath());
            }
            RecordProvider.saveOrUpdateBook(context, this);
        }else{
            // This branch requires a non-null nextHandler, or it throws NullPointerException.
            nextHandler.onContentReady(title, content);
        }
    }

    /**
     * Writes to smbook.txt in the app's files directory, replacing any earlier contents. A
     * non-empty title is written first, followed by a blank line, e.g. "Ch 1\n\ntext". A null
     * content appends the four letters "null". On IOException the trace is printed and the File is
     * still returned, possibly with partial contents.
     */
    public File saveToFile(Context context, String title, String content){
        String f =  context.getFilesDir().getAbsolutePath();
        String fileName = f + "/smbook.txt";
        File file = new File(fileName);
        try {
            Writer fw = new FileWriter(file);
            if(!Fusion.isEmpty(title)){
                fw.append(title);
                fw.append("\n\n");
            }

            fw.append(content);
            fw.flush();
            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    public abstract void addBookMark(Context context, int position, int page, String text);
    public abstract void cancel();

    public abstract int getChapterTotalCount();
    public abstract int getCurChapterIndex();
    public abstract String getEncode();
    public abstract int getFontSize();
    public abstract int getPage();
    public abstract int getStartPos();
    public abstract boolean hasNext(Context context);
    public abstract boolean isLoading();
    public abstract void next(Context context, ChapterHandler nextHandler);

    public abstract void onComplete(Context context, int fontSize);
    public abstract void onPageChange(Context context, int page, int position, int fontSize);

    public abstract List<?> syncChapters();
    public abstract void updateEncode(String encode);
    public abstract void updatePageCount(int pageCount);

    public abstract String currentChapterName();

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public void setForContentRead(boolean forContentRead) {
        this.forContentRead = forContentRead;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setNextChapterIndex(int nextChapterIndex) {
        this.nextChapterIndex = nextChapterIndex;
    }

    public void setWebSite(String webSite) {
        this.webSite = webSite;
    }
}
