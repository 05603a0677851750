/*
 * Stores the bookshelf data in a SQLite database named "bookshelf.db" at schema version 7, through
 * one shared helper instance reached only by static methods. Callers pass a Context plus a book,
 * set or bookmark id, and each method opens the database from the shared helper. Book settings
 * live as columns of table_books and are read and written as 1/0 integers or as text. Chapters are
 * inserted in one batch that writes the generated ids back onto the items. closeDatabase drops
 * both the cached connection and the helper, so the next call reopens them.
 */
package com.elvator.book;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

public class BookPreferences extends SQLiteOpenHelper {
	/**
	 * Lazily created by getInstance and reset to null by closeDatabase, so a later call builds a
	 * fresh helper from whatever Context it is given.
	 */
	private static BookPreferences instance;

	/**
	 * Reads one column of the book row and treats any positive integer as true, matching the 1/0
	 * values that updateBookBoolean writes. The row must exist, because the result of moveToFirst
	 * is not checked before column 0 is read.
	 */
	public static boolean getBookBoolean(Context context, String fieldName, int id) {
		SQLiteDatabase db = BookPreferences.getInstance(context).getReadableDatabase();
		Cursor cursor = db.query("table_books", new String[] { fieldName },
				"_id=" + id, null, null, null, null);
		cursor.moveToFirst();
		int val = cursor.getInt(0);
		cursor.close();
		return val > 0 ? true : false;
	}

	public static String getBookString(Context context, String fieldName, int id) {
		SQLiteDatabase db = BookPreferences.getInstance(context).getReadableDatabase();
		Cursor cursor = db.query("table_books", new String[] { fieldName },
				"_id=" + id, null, null, null, null);
		cursor.moveToFirst();
		String val = cursor.getString(0);
		cursor.close();
		return val;
	}
	
	/**
	 * Cached writable connection used only by insertChapters through getWritableDb; closeDatabase
	 * closes it and clears it.
	 */
	private static SQLiteDatabase writableDb;
	
	public static SQLiteDatabase getWritableDb(Context context) {
		if (writableDb == null) {
			writableDb = BookPreferences.getInstance(context).getWritableDatabase();
		}
		return writableDb;
	}
	
	/**
	 * A null or empty list returns before any database work. Otherwise one compiled statement is
	 * rebound for each chapter, so the SQL is parsed once for the whole list.
	 */
	public static void insertChapters(Context context, int bookid, List<BookChapterItem> chapters) {
		if (chapters == null || chapters.isEmpty()) {
			return;
		}
		SQLiteDatabase db = getWritableDb(context);
		SQLiteStatement stmt = db.compileStatement("insert into table_chapters(bookid,chapterPos,chapterTitle)values(?,?,?)");
		// Wrapping the loop in one transaction commits all rows together instead of once per
		// insert.
		db.beginTransaction();
		for (BookChapterItem item : chapters) {
			stmt.bindLong(1, bookid);
			stmt.bindLong(2, item.getStartPos());
			stmt.bindString(3, item.getTitle());
			// executeInsert returns the new row id, which is narrowed to int and stored on the
			// item so callers can refer to the saved chapter.
			item.setId((int) stmt.executeInsert());
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		stmt.close();
	}

	public static boolean isReadEnhancementOn(Context context, int id) {
		SQLiteDatabase db = BookPreferences.getInstance(context).getReadableDatabase();
		
		Cursor cursor = db.query("table_books", new String[] { "read_enhancement" },
				"_id=" + id, null, null, null, null);
		cursor.moveToFirst();
		int val = cursor.getInt(0);
		cursor.close();
		return val > 0 ? true : false;
	}
	
	public static void setReadEnhancementFlag(Context context, int id, boolean flag) {
		SQLiteDatabase db = BookPreferences.getInstance(context).getReadableDatabase();
		
		ContentValues cv = new ContentValues();	
		cv.put("read_enhancement", flag ? 1 : 0);
		db.update("table_books", cv, "_id=" + id, null);
	}

	/**
	 * Stores true as 1 and false as 0. fieldName is used directly as the column name, so it must
	 * match a column of table_books.
	 */
	public static void updateBookBoolean(Context context, String fieldName, int id, boolean val) {
		SQLiteDatabase db = BookPreferences.getInstance(context).getReadableDatabase();
		ContentValues cv = new ContentValues();	
		cv.put(fieldName, val ? 1 : 0);
		db.update("table_books", cv, "_id=" + id, null);
	}
	
	public static void updateBookString(Context context, String fieldName, int id, String val) {
		SQLiteDatabase db = BookPreferences.getInstance(context).getReadableDatabase();
		ContentValues cv = new ContentValues();	
		cv.put(fieldName, val);
		db.update("table_books", cv, "_id=" + id, null);
	}

	public static long insertBookmark(Context context, String bookPath, String bookName, String descripsion, int readprocess) {
		SQLiteDatabase db = BookPreferences.getInstance(context).getWritableDatabase();
		ContentValues cv = new ContentValues();	
		cv.put("bookname", bookName);
		cv.put("bookpath", bookPath);
		cv.put("bookmarksdescripsion", descripsion);
		cv.put("readprocess", readprocess);
		return db.insert("table_bookmarks", null, cv);
	}

	/**
	 * Clearing instance as well as writableDb makes the next getInstance call create a new helper
	 * rather than reuse the closed one.
	 */
	public static void closeDatabase() {
		if (writableDb != null) {
			writableDb.close();
		}
		writableDb = null;
		instance = null;
	}
	
	public static int clearBookmarks(Context context) {
		return BookPreferences.getInstance(context).getWritableDatabase().delete("table_bookmarks", null, null);
	}
	
	public static int deleteBookmark(Context context, int id) {
		return BookPreferences.getInstance(context).getWritableDatabase().delete("table_bookmarks", "_id=?", new String[] { String.valueOf(id) });
	}
	
	/**
	 * Rows come back newest first because _id increases on each insert. The caller owns the
	 * returned Cursor and must close it.
	 */
	public static Cursor queryBookmarks(Context context) {
		return BookPreferences.getInstance(context).getReadableDatabase().query("table_bookmarks", null, null, null, null, null , "_id desc ");
	}
	
	private static BookPreferences getInstance(Context context) {
		if (instance == null) {
			instance = new BookPreferences(context);
		}
		return BookPreferences.instance;
	}

	/**
	 * The name is wrapped as "%name%", so "abc" matches any set whose name contains abc. Grouping
	 * by setid returns one book row per matching set, and sets are ordered by their last_readed
	 * value, most recent first.
	 */
	public static Cursor searchBookSets(Context context, String setname) {
		String sql = "select table_books.* from table_bookset,table_books where table_bookset.setname like ? and table_bookset._id = table_books.setid group by table_books.setid order by table_bookset.last_readed DESC";
		return BookPreferences.getInstance(context).getReadableDatabase().rawQuery(sql, new String[] { "%" + setname + "%" });
	}

	public BookPreferences(Context context) {
		// Raising this version number makes the platform call onUpgrade with the stored old
		// version.
		super(context, "bookshelf.db", null, 7);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		//表书集：书集名、最近阅读时间
		db.execSQL("CREATE TABLE table_bookset (_id INTEGER PRIMARY KEY AUTOINCREMENT, setname TEXT, last_readed INTEGER)");
		//表书籍：所属书集id、书名、路径、阅读到页数、阅读到字符数、编码格式
		db.execSQL("CREATE TABLE table_books (_id INTEGER, setid INTEGER, bookname TEXT, bookpath TEXT, readprocess INTEGER, currentpagenumber INTEGER DEFAULT 1, textsize INTEGER DEFAULT 24, encode TEXT)");
		//表书签：书名、书路径、书签描述、阅读到页数
		db.execSQL("CREATE TABLE table_bookmarks (_id INTEGER PRIMARY KEY AUTOINCREMENT, bookname TEXT, bookpath TEXT, readprocess INTEGER, bookmarksdescripsion TEXT)");
		
		// The three tables above already include the textsize and encode columns, so the upgrade
		// path starts at case 3. Starting at case 1 or 2 would add columns that already exist.
		onUpgrade(db, 3, 7);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The cases have no breaks, so execution falls through from the stored version to the end.
		// For example, upgrading from version 4 runs cases 4, 5 and 6, which add voice, the four
		// voice_sub columns and read_enhancement. An old version of 7 or more matches no case and
		// changes nothing.
		switch (oldVersion) {
		case 1:
			//添加字段：字体大小
			db.execSQL("ALTER TABLE table_books ADD COLUMN textsize INTEGER DEFAULT 24");
			db.execSQL("CREATE TABLE table_bookmarks (_id INTEGER PRIMARY KEY AUTOINCREMENT, bookname TEXT, bookpath TEXT, readprocess INTEGER, bookmarksdescripsion TEXT)");
		case 2:
			db.execSQL("ALTER TABLE table_books ADD COLUMN encode TEXT");
		case 3:
			db.execSQL("CREATE TABLE table_notes (_id INTEGER PRIMARY KEY AUTOINCREMENT, bookid INTEGER, notePos INTEGER, lenInByte INTEGER, content TEXT)");
			db.execSQL("CREATE TABLE table_chapters (_id INTEGER PRIMARY KEY AUTOINCREMENT, bookid INTEGER, chapterPos INTEGER, chapterTitle TEXT)");
		case 4:
			db.execSQL("ALTER TABLE table_books ADD COLUMN voice VARCHAR(50)");
		case 5:
			db.execSQL("ALTER TABLE table_books ADD COLUMN voice_sub0 VARCHAR(50)");
			db.execSQL("ALTER TABLE table_books ADD COLUMN voice_sub1 VARCHAR(50)");
			db.execSQL("ALTER TABLE table_books ADD COLUMN voice_sub0_enable INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE table_books ADD COLUMN voice_sub1_enable INTEGER DEFAULT 0");
		case 6:
			// With default 1, rows that existed before this column was added read as enhancement
			// on through isReadEnhancementOn.
			db.execSQL("ALTER TABLE table_books ADD COLUMN read_enhancement INTEGER DEFAULT 1");
		}
	}
}
