/*
 * Binds one locally stored book to its SQLite rows. checkBookInSelf finds or creates the book and
 * set rows, then loads notes, chapters and bookmarks into the in-memory lists. Reading progress
 * flows back through onPageChange and onComplete into update, which also stamps the set's
 * last-read time. hasNext and next step to the following book of the same set whose file still
 * exists, reload the lists and tell the ChapterHandler which file to open.
 */
package com.elvator.book;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.elvator.book.interfaces.BookReader;
import com.elvator.book.interfaces.ChapterHandler;
import com.elvator.common.BaseItem2;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class BookInSelf extends BaseItem2 implements BookReader {

	int setid;
	int bookid;
	String bookname;
	private String encode;
	String bookpath;
	private int startPos;
	private int page;
	private int fontSize;
	/**
	 * In-memory copies of the database rows. They are filled by the init methods and replaced in
	 * place by clear(), so the references returned by the getters stay the same objects.
	 */
	private final List<BookNote> bookNotes = new LinkedList<BookNote>();
	private final List<BookChapterItem> bookChapters = new LinkedList<BookChapterItem>();
	private final List<BookMark> bookMarks = new LinkedList<BookMark>();

	// Returns a cursor positioned on the next existing book of the same set, or null
	private Cursor getNext(Context context) {
		// Only books in the same set with a larger _id are candidates, in ascending _id order. The
		// caller owns the returned cursor and must close it.
		Cursor cursor = BookPreferences.getWritableDb(context).query("table_books", null, "setid=? and _id>?",
				new String[] { String.valueOf(setid), String.valueOf(bookid) }, null, null, "_id ASC");
		// Rows whose file no longer exists are skipped. For example, with ids 3, 5 and 7, current
		// id 3 and the file for 5 deleted, the cursor stops on 7.
		while (cursor.moveToNext()) {
			String path = cursor.getString(cursor.getColumnIndex("bookpath"));
			File file = new File(path);
			if (file.exists()) {
				return cursor;
			}
		}
		cursor.close();
		return null;
	}

	private void initBookChapters(Context context) {
		bookChapters.clear();
		// There is no ORDER BY here, so chapters keep whatever order the query returns.
		Cursor cursor = BookPreferences.getWritableDb(context).rawQuery(
				"select _id,chapterPos,chapterTitle from table_chapters where bookid=?",
				new String[] { String.valueOf(bookid) });
		while (cursor.moveToNext()) {
			BookChapterItem item = new BookChapterItem(cursor.getInt(0), cursor.getInt(1), cursor.getString(2));
			bookChapters.add(item);
		}
		cursor.close();
	}

	private void initBookMarks(Context context) {
		bookMarks.clear();
		// Bookmarks are keyed by bookpath rather than bookid, and they are sorted by read
		// position.
		Cursor cursor = BookPreferences.getWritableDb(context).rawQuery(
				"select _id,bookname,bookpath,readprocess,bookmarksdescripsion from table_bookmarks where bookpath=? order by readprocess asc",
				new String[] { bookpath });
		while (cursor.moveToNext()) {
			BookMark mark = new BookMark(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3),
					cursor.getString(4));
			bookMarks.add(mark);
		}
		cursor.close();
	}

	private void initBookNotes(Context context) {
		bookNotes.clear();
		Cursor cursor = BookPreferences.getWritableDb(context).rawQuery(
				"select _id,notePos,lenInByte,content from table_notes where bookid=? order by notePos asc",
				new String[] { String.valueOf(bookid) });
		while (cursor.moveToNext()) {
			BookNote note = new BookNote(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getString(3));
			bookNotes.add(note);
		}
		cursor.close();
	}

	private void update(Context context, int page, int pos, int fontSize) {
		ContentValues cv = new ContentValues();
		// Writes position, page and font size to the book row, then refreshes last_readed on the
		// owning set row.
		cv.put("readprocess", pos);
		cv.put("currentpagenumber", page);
		cv.put("textsize", fontSize);
		BookPreferences.getWritableDb(context).update("table_books", cv, "_id=" + bookid, null);

		cv.clear();
		cv.put("last_readed", System.currentTimeMillis());
		BookPreferences.getWritableDb(context).update("table_bookset", cv, "_id=" + setid, null);
	}

	public BookInSelf(int setid, int bookid, String bookname, String bookpath, int startPos, int page, String encode,
			int fontSize) {
		this.setid = setid;
		this.bookid = bookid;
		this.bookname = bookname;
		this.bookpath = bookpath;
		this.startPos = startPos;
		this.page = page;
		this.encode = encode;
		this.fontSize = fontSize;
	}
	
	public BookInSelf() {
		
	}

	@Override
	public void addBookMark(Context context, int position, int page, String text) {
		// The stored bookmark gets the file name and a description that joins the page number with
		// the given text. bookMarks is not reloaded here.
		File file = new File(bookpath);
		BookPreferences.insertBookmark(context, this.bookpath, file.getName(), "阅读到" + page + "页。" + text, position);
	}

	public void addBookNote(Context context, int start, int length, String content) {
		// Before inserting, this deletes the notes whose start or end falls inside [start, end].
		// With start 100 and length 20, a note at 90 with length 15 ends at 105 and is deleted. A
		// note at 80 with length 60 spans the whole range and is kept.
		int end = start + length;
		String where = "bookid=? and ( (notePos>=? and notePos<=?) or (notePos+lenInByte>=? and notePos+lenInByte<=?) )";
		String[] whereArgs = new String[] { String.valueOf(bookid), String.valueOf(start), String.valueOf(end),
				String.valueOf(start), String.valueOf(end) };
		BookPreferences.getWritableDb(context).delete("table_notes", where, whereArgs);
		ContentValues cv = new ContentValues();
		cv.put("bookid", bookid);
		cv.put("notePos", start);
		cv.put("lenInByte", length);
		// An empty content is stored as NULL; getBookNotes(Context, ...) filters on non-null
		// content.
		if (!TextUtils.isEmpty(content)) {
			cv.put("content", content);
		}
		BookPreferences.getWritableDb(context).insert("table_notes", null, cv);
		// The cache is rebuilt from the table so it reflects both the deletions and the new row.
		initBookNotes(context);
	}

	public void cancel() {
	}

	public String currentChapterName() {
		return null;
	}

	public List<BookChapterItem> getBookChapters() {
		return bookChapters;
	}

	public List<BookMark> getBookMarks() {
		return bookMarks;
	}

	@Override
	public String getBookName() {
		return null;
	}

	/**
	 * Returns the notes with content that overlap the text's byte range, or null when the text is
	 * empty, no notes are cached, the encoding is unsupported or nothing matches.
	 */
	public List<BookNote> getBookNotes(Context context, int start, String text, String encode) {
		if (!TextUtils.isEmpty(text) && !bookNotes.isEmpty()) {
			int length;
			try {
				// Lengths are measured in bytes of the given encoding, matching the lenInByte
				// column.
				length = text.getBytes(encode).length;
			} catch (UnsupportedEncodingException e) {
				return null;
			}
			int end = start + length;
			String[] whereArgs = new String[] { String.valueOf(bookid) };
			String[] colmns = new String[] { "_id", "notePos", "lenInByte", "content" };
			// The third condition catches a note that starts before the range and runs into it,
			// which the first two miss.
			Cursor cursor = BookPreferences.getWritableDb(context).query("table_notes", colmns,
					"bookid=? and content is not NULL and ( (notePos>=" + start + " and notePos<=" + end + ") or (notePos+lenInByte>=" + start
							+ " and notePos+lenInByte<=" + end + ") or (notePos<" + start + " and notePos+lenInByte>" + start + ") )",
					whereArgs, null, null, null);
			if (cursor.getCount() > 0) {
				List<BookNote> notes = new ArrayList<BookNote>();
				while (cursor.moveToNext()) {
					notes.add(new BookNote(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getString(3)));
				}
				cursor.close();
				return notes;
			}
			cursor.close();
		}
		return null;
	}

	/**
	 * Filters the cached notes by whether they carry text, then sorts them with BookNote's natural
	 * ordering.
	 */
	public List<BookNote> getBookNotes(boolean hasNote) {
		List<BookNote> notes = new ArrayList<BookNote>();
		for (BookNote note : bookNotes) {
			if (note.hasNote() == hasNote) {
				notes.add(note);
			}
		}
		Collections.sort(notes);
		return notes;
	}

	public int getBookid() {
		return bookid;
	}

	public String getBookname() {
		return bookname;
	}

	public String getBookpath() {
		return bookpath;
	}

	@Override
	public String getEncode() {
		return encode;
	}

	@Override
	public int getFontSize() {
		return fontSize;
	}

	@Override
	protected String getItem() {
		return bookname;
	}

	@Override
	public int getPage() {
		return page;
	}

	public int getSetid() {
		return setid;
	}

	@Override
	protected String getSpeakString() {
		return bookname;
	}

	@Override
	public int getStartPos() {
		return startPos;
	}

	@Override
	public boolean hasNext(Context context) {
		Cursor cursor = getNext(context);
		if (cursor != null) {
			cursor.close();
			return true;
		}
		return false;
	}

	public boolean isBookNoteExists(Context context, int start, String text, String encode) {
		// Works on the cached notes only and counts a note just when its start lies in the
		// half-open range [start, end). With start 100 and 10 bytes of text, a note starting at
		// 110 is not counted.
		if (!TextUtils.isEmpty(text) && !bookNotes.isEmpty()) {
			int length;
			try {
				length = text.getBytes(encode).length;
			} catch (UnsupportedEncodingException e) {
				return false;
			}
			int end = start + length;

			for (BookNote note : this.bookNotes) {
				if (note.hasNote() && start <= note.getStartPos() && note.getStartPos() < end) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isLoading() {
		return false;
	}

	@Override
	public void next(Context context, ChapterHandler handler) {
		Cursor cursor = getNext(context);
		bookid = cursor.getInt(cursor.getColumnIndex("_id"));
		bookname = cursor.getString(cursor.getColumnIndex("bookname"));
		bookpath = cursor.getString(cursor.getColumnIndex("bookpath"));
		startPos = cursor.getInt(cursor.getColumnIndex("readprocess"));
		page = cursor.getInt(cursor.getColumnIndex("currentpagenumber"));
		encode = cursor.getString(cursor.getColumnIndex("encode"));
		fontSize = cursor.getInt(cursor.getColumnIndex("textsize"));
		cursor.close();

		initBookNotes(context);
		initBookChapters(context);
		initBookMarks(context);

		// The lists are reloaded before the handler is told, so the handler sees the new book's
		// notes, chapters and bookmarks.
		handler.onFileReady(bookpath);
	}

	@Override
	public void onComplete(Context context, int fontSize) {
		// A finished book is stored as page 1, position 0, so it reopens from the start.
		update(context, 1, 0, fontSize);
	}

	@Override
	public void onPageChange(Context context, int page, int position, int fontSize) {
		update(context, page, position, fontSize);
	}

	/**
	 * Removes the note from the cache by list equality and deletes its row by id.
	 */
	public void removeBootNote(Context context, BookNote note) {
		this.bookNotes.remove(note);
		BookPreferences.getWritableDb(context).delete("table_notes", "_id=" + note.getId(), null);
	}

	public void setBookid(int bookid) {
		this.bookid = bookid;
	}

	public void setBookname(String bookname) {
		this.bookname = bookname;
	}

	public void setBookpath(String bookpath) {
		this.bookpath = bookpath;
	}

	public void setEncode(String encode) {
		this.encode = encode;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public void setSetid(int setid) {
		this.setid = setid;
	}

	public void setStartPos(int startPos) {
		this.startPos = startPos;
	}

	public void updateBootNote(Context context, BookNote bookNote, String note) {
		// Changes only the stored row; bookNotes keeps its objects until the next initBookNotes.
		ContentValues cv = new ContentValues();
		cv.put("content", note);
		BookPreferences.getWritableDb(context).update("table_notes", cv, "_id=" + bookNote.getId(), null);
	}

	@Override
	public void updateEncode(String encode) {
		// There is no Context parameter, so the application context from AppSettings is used for
		// the write.
		this.encode = encode;
		BookPreferences.updateBookString(AppSettings.getInstance().getContext(), "encode", bookid, encode);
	}

	public void updatePageCount(int countTotalPage) {
	}

	/**
	 * Matches by the path up to and including the last dot, so another extension of the same name
	 * also matches; e.g. "/a/b.txt" searches for "/a/b.%". A path without a dot is matched whole.
	 */
	public static BookInSelf checkBookInSelf(Context context, String bookpath) {
		int dot = bookpath.lastIndexOf(".");
		String pattern = dot < 0 ? bookpath : bookpath.substring(0, dot + 1) + "%";
		Cursor cursor = BookPreferences.getWritableDb(context).rawQuery(
				"select * from table_books where bookpath like ?", new String[] { pattern });
		// Only the first matching row is used when the pattern matches several books.
		int setid;
		String bookname;
		int bookid;
		String encode;
		int startPos;
		int page;
		int fontSize;
		if (cursor.getCount() == 0) {
			ContentValues cv = new ContentValues();
			File file = new File(bookpath);
			// A new set is named after the file without its extension, while the book row stores
			// the full file name and absolute path.
			bookname = ReadingSession.getFileNameWithoutExtension(file);
			cv.put("setname", bookname);
			cv.put("last_readed", System.currentTimeMillis());
			long newSetId = BookPreferences.getWritableDb(context).insert("table_bookset", null, cv);
			setid = (int) newSetId;
			cv.clear();
			cv.put("setid", newSetId);
			cv.put("bookname", file.getName());
			cv.put("bookpath", file.getAbsolutePath());
			bookid = (int) BookPreferences.getWritableDb(context).insert("table_books", null, cv);
			cv.clear();
			cv.put("_id", bookid);
			// Rewrites _id to the newly returned row id on every row with this absolute path.
			BookPreferences.getWritableDb(context).update("table_books", cv, "bookpath=?",
					new String[] { file.getAbsolutePath() });
			// A new book starts at position 0 on page 1, with no encoding and font size 0.
			startPos = 0;
			page = 1;
			encode = null;
			fontSize = 0;
		} else {
			cursor.moveToFirst();
			setid = cursor.getInt(cursor.getColumnIndex("setid"));
			bookid = cursor.getInt(cursor.getColumnIndex("_id"));
			bookname = cursor.getString(cursor.getColumnIndex("bookname"));
			startPos = cursor.getInt(cursor.getColumnIndex("readprocess"));
			page = cursor.getInt(cursor.getColumnIndex("currentpagenumber"));
			encode = cursor.getString(cursor.getColumnIndex("encode"));
			fontSize = cursor.getInt(cursor.getColumnIndex("textsize"));
		}
		cursor.close();
		// The instance keeps the path as passed in, not the absolute path stored in a new row, and
		// initBookMarks queries with that path.
		BookInSelf self = new BookInSelf(setid, bookid, bookname, bookpath, startPos, page, encode, fontSize);
		self.initBookNotes(context);
		self.initBookChapters(context);
		self.initBookMarks(context);
		return self;
	}
}
