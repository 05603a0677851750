/*
 * Room entity for the "book_cache" table, with one row per cached chapter of a book: its source,
 * category, book and chapter fields plus a download flag and two timestamps. The class exposes
 * getters only for the chapter link and title and setters for the category, book URL and chapter
 * fields. The flag is written only through setDownloaded, which also refreshes the update time.
 */
package app.novel.db;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "book_cache")
public class BookCacheEntity {

    /**
     * With autoGenerate, an id still at its default 0 is treated as unset, so Room assigns a fresh
     * row id on insert.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    private int id;

    @ColumnInfo(name = "source_id")
    private int sourceId;

    @ColumnInfo(name = "source_name")
    private String sourceName;

    @ColumnInfo(name = "cate_id")
    private int cateId;

    @ColumnInfo(name = "cate_title")
    private String cateTitle;

    @ColumnInfo(name = "cate_url")
    private String cateUrl;

    @ColumnInfo(name = "book_name")
    private String bookName;

    @ColumnInfo(name = "book_url")
    private String bookUrl;

    @ColumnInfo(name = "book_author")
    private String bookAuthor;

    @ColumnInfo(name = "chapter_title")
    private String chapterTitle;

    @ColumnInfo(name = "chapter_link")
    private String chapterLink;

    @ColumnInfo(name = "chapter_num")
    private int chapterNum;

    /**
     * Stored as an int rather than a boolean, so setDownloaded accepts any integer value the
     * caller passes.
     */
    @ColumnInfo(name = "is_download")
    private int isDownload;

    @ColumnInfo(name = "create_time")
    private long createTime;

    @ColumnInfo(name = "update_time")
    private long updateTime;

    /**
     * Both timestamps come from separate clock reads, so on a new object they can differ by a
     * millisecond; no other setter touches them.
     */
    public BookCacheEntity() {
        this.createTime = System.currentTimeMillis();
        this.updateTime = System.currentTimeMillis();
    }

    public String getChapterLink() {
        return chapterLink;
    }

    public String getChapterTitle() {
        return chapterTitle;
    }

    public void setBookUrl(String bookUrl) {
        this.bookUrl = bookUrl;
    }

    public void setCateId(int cateId) {
        this.cateId = cateId;
    }

    public void setCateTitle(String cateTitle) {
        this.cateTitle = cateTitle;
    }

    public void setCateUrl(String cateUrl) {
        this.cateUrl = cateUrl;
    }

    public void setChapterLink(String chapterLink) {
        this.chapterLink = chapterLink;
    }

    public void setChapterNum(int chapterNum) {
        this.chapterNum = chapterNum;
    }

    public void setChapterTitle(String chapterTitle) {
        this.chapterTitle = chapterTitle;
    }

    /**
     * This is the only mutator that stamps updateTime, so changing the chapter or category fields
     * leaves the update time as it was.
     */
    public void setDownloaded(int isDownload) {
        this.isDownload = isDownload;
        this.updateTime = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        // Leaves out the category, chapter link and number, and both timestamps, and prints the
        // numeric sourceId inside quotes.
        return "BookCacheEntity{" +
                "id=" + id +
                ", sourceId='" + sourceId + '\'' +
                ", sourceName='" + sourceName + '\'' +
                ", bookName='" + bookName + '\'' +
                ", bookAuthor='" + bookAuthor + '\'' +
                ", bookUrl='" + bookUrl + '\'' +
                ", chapterTitle='" + chapterTitle + '\'' +
                ", isDownload=" + isDownload +
                '}';
    }
}
