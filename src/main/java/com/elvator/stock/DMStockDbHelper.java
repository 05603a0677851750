/*
 * Manages the SQLite database that holds the stock table plus two group tables, and wraps the
 * queries and writes on the stock table. One shared helper comes from getInstance, and every query
 * method reaches the database through getInstance(context) rather than through the object it is
 * called on; closeAndReset closes it so the next getInstance opens a new one. A row counts as an
 * own-list entry when ismystock is 1 and as an AR entry when isarstock is 1, and updateArStock
 * only inserts or deletes AR rows. onCreate builds the current schema, and onUpgrade brings older
 * versions forward step by step.
 */
package com.elvator.stock;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

public class DMStockDbHelper extends SQLiteOpenHelper {
	/**
	 * Shared helper handed out by getInstance and dropped by closeAndReset.
	 */
	private static DMStockDbHelper mDMstockDbHelper = null;

	// 数据库的版本号，如果更新了表结构，需要更新版本号
	private static final int DATABASE_VERSION = 19;

	public static final String DATABASE_NAME = "DMStock.db";

	/**
	 * Values for the stocktype column, the key that querywithType, rawDelete and updateArStock
	 * match on together with the code.
	 */
	public static final int TYPE_SHANGHAI = 1;
	public static final int TYPE_SHENZHEN = 2;
	public static final int TYPE_CHUANFYEBAN = 3;
	public static final int TYPE_DAPAN = 4;
	public static final int TYPE_KECHUANGBAN = 5;
	public static final int TYPE_BEIJING = 6;
	public static final int TYPE_INTERNATIONAL = 100;

	public static final String STOCK_TABLE_NAME = "stocktable";
	public static final String MY_STOCK_GROUP_TABLE_NAME = "my_stock_group";
	public static final String MY_STOCK_GROUP_STOCK_TABLE_NAME = "my_stock_group_stock";

	// 表字段
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_STOCKNAME = "stockname";
	public static final String COLUMN_STOCKCODE = "stockcode";
	public static final String COLUMN_STOCKNAME_PINYIN = "stocknamepinyin";
	public static final String COLUMN_STOCKNAME_INITIAL = "stocknameinitial";
	public static final String COLUMN_STOCK_TYPE = "stocktype";
	public static final String COLUMN_IS_MYSTOCK = "ismystock";
	public static final String COLUMN_IS_ARSTOCK = "isarstock";
	public static final String COLUMN_UPPERLIMIT = "upperlimit";
	public static final String COLUMN_LOWERLIMIT = "lowerlimit";
	public static final String COLUMN_MYSTOCK_ADDTIME = "mystockaddtime"; // 我的股票添加时间
	public static final String COLUMN_ARSTOCK_ADDTIME = "arstockaddtime"; // AR股票添加时间
	public static final String COLUMN_MYSORT = "mysort";
	public static final String COLUMN_AR_SORT = "arsort";
	public static final String COLUMN_EMMARKET = "emmarket";
	public static final String COLUMN_CLASSIFY = "classify";

	public static final String GROUP_COLUMN_ID = "id";
	public static final String GROUP_COLUMN_TITLE = "title";

	public static final String GROUP_STOCK_COLUMN_ID = "id";
	public static final String GROUP_STOCK_COLUMN_GROUPID = "groupid";
	public static final String GROUP_STOCK_COLUMN_STOCKNAME = "stockname";
	public static final String GROUP_STOCK_COLUMN_STOCKCODE = "stockcode";
	public static final String GROUP_STOCK_COLUMN_STOCKTYPE = "stocktype";

	private static final String TEXT_TYPE = " TEXT";
	private static final String COMMA_SEP = ",";

	/**
	 * Schema for fresh installs; every column that an onUpgrade step adds appears here too, so new
	 * and upgraded databases end with the same columns. Limits and emmarket default to -1, while
	 * flags, add times and sort keys default to 0.
	 */
	private static final String SQL_CREATE_ENTRIES = "CREATE TABLE " + STOCK_TABLE_NAME + " (" //
			+ COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," //
			+ COLUMN_STOCKNAME + TEXT_TYPE + COMMA_SEP //
			+ COLUMN_STOCKCODE + TEXT_TYPE + COMMA_SEP //
			+ COLUMN_STOCKNAME_PINYIN + TEXT_TYPE + COMMA_SEP //
			+ COLUMN_STOCKNAME_INITIAL + TEXT_TYPE + COMMA_SEP //
			+ COLUMN_STOCK_TYPE + " INTEGER" + COMMA_SEP //
			+ COLUMN_IS_MYSTOCK + " INTEGER default 0" + COMMA_SEP //
			+ COLUMN_IS_ARSTOCK + " INTEGER default 0" + COMMA_SEP //
			+ COLUMN_UPPERLIMIT + " REAL default -1" + COMMA_SEP //
			+ COLUMN_LOWERLIMIT + " REAL default -1" + COMMA_SEP //
			+ COLUMN_MYSTOCK_ADDTIME + " INTEGER default 0" + COMMA_SEP //
			+ COLUMN_ARSTOCK_ADDTIME + " INTEGER default 0" + COMMA_SEP //
			+ COLUMN_MYSORT + " INTEGER DEFAULT 0" + COMMA_SEP //
			+ COLUMN_AR_SORT + " INTEGER DEFAULT 0" + COMMA_SEP //
			+ COLUMN_EMMARKET + " INTEGER DEFAULT -1" + COMMA_SEP //
			+ COLUMN_CLASSIFY + TEXT_TYPE //
			+ " )";

	/**
	 * The two group tables use IF NOT EXISTS, so onUpgrade can run the same statements on a
	 * database where they may already exist.
	 */
	private static final String SQL_CREATE_MY_STOCK_GROUP = "CREATE TABLE IF NOT EXISTS " + MY_STOCK_GROUP_TABLE_NAME + " (" //
			+ GROUP_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL" + ", " //
			+ GROUP_COLUMN_TITLE + " TEXT" //
			+ ")";

	private static final String SQL_CREATE_MY_STOCK_GROUP_STOCK = "CREATE TABLE IF NOT EXISTS " + MY_STOCK_GROUP_STOCK_TABLE_NAME + " (" //
			+ GROUP_STOCK_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL" + ", " //
			+ GROUP_STOCK_COLUMN_GROUPID + " INTEGER NOT NULL" + ", " //
			+ GROUP_STOCK_COLUMN_STOCKNAME + " TEXT" + ", " //
			+ GROUP_STOCK_COLUMN_STOCKCODE + " TEXT" + ", " //
			+ GROUP_STOCK_COLUMN_STOCKTYPE + " INTEGER" + ")";

	/**
	 * Passes DATABASE_VERSION, so raising that constant makes the framework call onUpgrade with
	 * the old number on the next open.
	 */
	public DMStockDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Closes the shared helper and drops it so the next getInstance builds a new one; does nothing
	 * when none exists.
	 */
	public static void closeAndReset() {
		if (mDMstockDbHelper != null) {
			mDMstockDbHelper.close();
			mDMstockDbHelper = null;
		}
	}

	/**
	 * Creates the helper on the first call only; later calls return it and ignore their context.
	 */
	public static DMStockDbHelper getInstance(Context context) {
		if (mDMstockDbHelper == null) {
			mDMstockDbHelper = new DMStockDbHelper(context);
		}
		return mDMstockDbHelper;
	}

	/**
	 * AR rows only, ordered by arsort and then by id, so rows with equal arsort come back in
	 * insertion order.
	 */
	public Cursor getArStocks(Context mContext) {
		return getInstance(mContext).getReadableDatabase().query(STOCK_TABLE_NAME, STOCK_PROJECTION, "isarstock=1", null, null, null, "arsort asc, " + COLUMN_ID + " asc");
	}

	/**
	 * Rows with either flag, ascending by stockcode.
	 */
	public Cursor getMyArStocks(Context mContext) {
		return getMyArStocks(mContext, COLUMN_STOCKCODE, false);
	}

	/**
	 * Own-list rows only, ascending by stockcode.
	 */
	public Cursor getMyStocks(Context mContext) {
		return getMyStocks(mContext, COLUMN_STOCKCODE, false);
	}

	/**
	 * Called only when no database file exists yet; builds all three tables at the current
	 * version.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(SQL_CREATE_ENTRIES);
		db.execSQL(SQL_CREATE_MY_STOCK_GROUP);
		db.execSQL(SQL_CREATE_MY_STOCK_GROUP_STOCK);
	}

	/**
	 * Steps are cumulative: each block runs when oldVersion is below its threshold, so an upgrade
	 * from 12 runs the 13, 14, 15, 17, 18 and 19 blocks in that order. SQLite rejects ADD COLUMN
	 * for a column that already exists, and the empty catches let the later steps run anyway.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion < 11) {
			try {
				db.execSQL("ALTER TABLE " + STOCK_TABLE_NAME + " ADD COLUMN " + COLUMN_MYSTOCK_ADDTIME + " INTEGER DEFAULT 0");
			} catch (Exception e) {
			}
			try {
				db.execSQL("ALTER TABLE " + STOCK_TABLE_NAME + " ADD COLUMN " + COLUMN_ARSTOCK_ADDTIME + " INTEGER DEFAULT 0");
			} catch (Exception e) {
			}
		}
		// IF NOT EXISTS makes this step a no-op when the tables are already there, so it needs no
		// catch.
		if (oldVersion < 13) {
			db.execSQL(SQL_CREATE_MY_STOCK_GROUP);
			db.execSQL(SQL_CREATE_MY_STOCK_GROUP_STOCK);
		}
		if (oldVersion < 14) {
			try {
				db.execSQL("ALTER TABLE " + STOCK_TABLE_NAME + " ADD COLUMN " + COLUMN_MYSORT + " INTEGER DEFAULT 0");
			} catch (Exception e) {
			}
		}
		if (oldVersion < 15) {
			try {
				db.execSQL("ALTER TABLE " + STOCK_TABLE_NAME + " ADD COLUMN " + COLUMN_EMMARKET + " INTEGER DEFAULT -1");
			} catch (Exception e) {
			}
		}
		if (oldVersion < 17) {
			try {
				db.execSQL("ALTER TABLE " + STOCK_TABLE_NAME + " ADD COLUMN " + COLUMN_CLASSIFY + TEXT_TYPE);
			} catch (Exception e) {
			}
		}
		// This block has no catch, so a failing statement aborts the upgrade. The copied column
		// list leaves out arsort because that column is only added by the version 19 step below.
		if (oldVersion < 18) {
			// 自选与AR分离：同时存在于自选和AR的股票拆分为两条记录，清理重复记录和未设置股票
			// 1. 为同时存在于自选和AR的股票插入一条纯AR记录（去掉自选标记，保留AR相关数据）
			db.execSQL("INSERT INTO " + STOCK_TABLE_NAME + " (" + COLUMN_STOCKNAME + "," + COLUMN_STOCKCODE + "," + COLUMN_STOCKNAME_PINYIN + "," + COLUMN_STOCKNAME_INITIAL + "," + COLUMN_STOCK_TYPE + "," + COLUMN_IS_MYSTOCK + "," + COLUMN_IS_ARSTOCK + "," + COLUMN_UPPERLIMIT + "," + COLUMN_LOWERLIMIT + "," + COLUMN_MYSTOCK_ADDTIME + "," + COLUMN_ARSTOCK_ADDTIME + "," + COLUMN_MYSORT + "," + COLUMN_EMMARKET + "," + COLUMN_CLASSIFY + ") SELECT " + COLUMN_STOCKNAME + "," + COLUMN_STOCKCODE + "," + COLUMN_STOCKNAME_PINYIN + "," + COLUMN_STOCKNAME_INITIAL + "," + COLUMN_STOCK_TYPE + ",0,1," + COLUMN_UPPERLIMIT + "," + COLUMN_LOWERLIMIT + ",0," + COLUMN_ARSTOCK_ADDTIME + ",0," + COLUMN_EMMARKET + "," + COLUMN_CLASSIFY + " FROM " + STOCK_TABLE_NAME + " WHERE " + COLUMN_IS_MYSTOCK + "=1 AND " + COLUMN_IS_ARSTOCK + "=1");
			// 原记录仅保留自选，清除AR标记
			ContentValues cv = new ContentValues();
			// Must run after the INSERT: the copies were inserted with ismystock 0, so this update
			// reaches only the original rows that still carry both flags.
			cv.put(COLUMN_IS_ARSTOCK, 0);
			cv.put(COLUMN_ARSTOCK_ADDTIME, 0);
			db.update(STOCK_TABLE_NAME, cv, COLUMN_IS_MYSTOCK + "=1 AND " + COLUMN_IS_ARSTOCK + "=1", null);
			// 2. 清理既非自选也非AR的未设置股票
			db.delete(STOCK_TABLE_NAME, COLUMN_IS_MYSTOCK + "=0 AND " + COLUMN_IS_ARSTOCK + "=0", null);
			// 3. 同一股票（相同 stockcode+stocktype）在自选和AR中分别仅保留id最大的一条记录
			db.execSQL("DELETE FROM " + STOCK_TABLE_NAME + " WHERE " + COLUMN_IS_MYSTOCK + "=1 AND " + COLUMN_ID + " NOT IN (SELECT MAX(" + COLUMN_ID + ") FROM " + STOCK_TABLE_NAME + " WHERE " + COLUMN_IS_MYSTOCK + "=1 GROUP BY " + COLUMN_STOCKCODE + "," + COLUMN_STOCK_TYPE + ")");
			// After the split and the cleanup, no row carries both flags, so this delete and the
			// previous one touch separate rows. Each keeps the highest id per stockcode and
			// stocktype; for example, own-list rows with ids 3 and 8 for one stock lose id 3.
			db.execSQL("DELETE FROM " + STOCK_TABLE_NAME + " WHERE " + COLUMN_IS_ARSTOCK + "=1 AND " + COLUMN_ID + " NOT IN (SELECT MAX(" + COLUMN_ID + ") FROM " + STOCK_TABLE_NAME + " WHERE " + COLUMN_IS_ARSTOCK + "=1 GROUP BY " + COLUMN_STOCKCODE + "," + COLUMN_STOCK_TYPE + ")");
		}
		// Existing rows get arsort 0, the value getArStocks then sorts them by before falling back
		// to id.
		if (oldVersion < 19) {
			try {
				db.execSQL("ALTER TABLE " + STOCK_TABLE_NAME + " ADD COLUMN " + COLUMN_AR_SORT + " INTEGER DEFAULT 0");
			} catch (Exception e) {
			}
		}
	}


	/**
	 * Substring search over name, code, initials and pinyin with the same bound pattern for all
	 * four. A % or _ inside str acts as a LIKE wildcard, and an empty str gives %%, which matches
	 * every non-null value. Results are ascending by stockcode.
	 */
	public Cursor queryForSeach(Context context, String str, String[] mProjection) {
		String pattern = "%" + str + "%";
		return getInstance(context).getReadableDatabase().query(STOCK_TABLE_NAME, mProjection,
				COLUMN_STOCKNAME + " like ? or " + COLUMN_STOCKCODE + " like ? or " + COLUMN_STOCKNAME_INITIAL + " like ? or " + COLUMN_STOCKNAME_PINYIN + " like ?",
				new String[] { pattern, pattern, pattern, pattern }, null, null, COLUMN_STOCKCODE + " asc");
	}

	/**
	 * Rows of one stocktype, ascending by stockcode; type is concatenated as a plain int.
	 */
	public Cursor querywithType(Context context, int type, String[] mProjection) {
		return getInstance(context).getReadableDatabase().query(STOCK_TABLE_NAME, mProjection, COLUMN_STOCK_TYPE + "=" + type, null, null, null, COLUMN_STOCKCODE + " ASC");
	}

	/**
	 * 删除股票
	 */
	public void rawDelete(Context context, String code, int type) {
		// Removes every row with this code and type whatever its flags, so own-list and AR entries
		// go alike.
		getInstance(context).getWritableDatabase().delete(STOCK_TABLE_NAME, COLUMN_STOCKCODE + "=? and " + COLUMN_STOCK_TYPE + "=" + type, new String[] { String.valueOf(code) });
	}

	/**
	 * Expects name,code,pinyin,initial,type separated by commas; lines with fewer than five fields
	 * are skipped and extra fields are dropped. String.split discards trailing empty fields, so a
	 * line with an empty fifth field is skipped too. A non-numeric type is stored as NULL, and the
	 * row keeps both flags at their default 0, the state the version 18 step deletes.
	 */
	public void rawInsert(Context context, String str) {
		String[] arrayStr = str.split(COMMA_SEP);
		if (arrayStr.length < 5) {
			return;
		}
		ContentValues cValues = new ContentValues();
		cValues.put(COLUMN_STOCKNAME, arrayStr[0]);
		cValues.put(COLUMN_STOCKCODE, arrayStr[1]);
		cValues.put(COLUMN_STOCKNAME_PINYIN, arrayStr[2]);
		cValues.put(COLUMN_STOCKNAME_INITIAL, arrayStr[3]);
		Integer stockType = null;
		try {
			stockType = Integer.valueOf(arrayStr[4]);
		} catch (NumberFormatException e) {
		}
		cValues.put(COLUMN_STOCK_TYPE, stockType);
		getInstance(context).getWritableDatabase().insert(STOCK_TABLE_NAME, null, cValues);
	}

	/**
	 * Cursor columns come back in this order; id is not among them.
	 */
	static final String[] STOCK_PROJECTION = new String[] { COLUMN_STOCKNAME, COLUMN_STOCKCODE, COLUMN_STOCK_TYPE, COLUMN_IS_MYSTOCK, COLUMN_IS_ARSTOCK, COLUMN_UPPERLIMIT, COLUMN_LOWERLIMIT, COLUMN_MYSTOCK_ADDTIME, COLUMN_ARSTOCK_ADDTIME, COLUMN_MYSORT, COLUMN_AR_SORT, COLUMN_EMMARKET, COLUMN_CLASSIFY };

	/**
	 * Static fields initialise top to bottom, so this must stay below STOCK_PROJECTION. It is the
	 * allowed set for the sort column that getMyStocks and getMyArStocks place into ORDER BY.
	 */
	public static final List<String> ALL_FIELDS = ImmutableLists.copyToUnmodifiableList(STOCK_PROJECTION);

	/**
	 * 添加或者删除一条AR股票数据
	 */
	public void updateArStock(Context context, String stockcode, String stockname, int stcoktype, boolean isAdd) {
		// Each shorter overload forwards to the next longer one, filling emmarket and classify
		// with null, both limits with -1 and arsort with 0.
		updateArStock(context, stockcode, stockname, stcoktype, isAdd, null);
	}

	/**
	 * Rows with either flag. A null, empty or unknown sortField falls back to stockcode before it
	 * is concatenated into ORDER BY, and desc picks the direction.
	 */
	public Cursor getMyArStocks(Context context, String sortField, boolean desc) {
		if (sortField == null || sortField.isEmpty() || !ALL_FIELDS.contains(sortField))
			sortField = COLUMN_STOCKCODE;
		return getInstance(context).getReadableDatabase().query(STOCK_TABLE_NAME, STOCK_PROJECTION, COLUMN_IS_ARSTOCK + "=1 or " + COLUMN_IS_MYSTOCK + "=1", null, null, null, sortField + " " + (desc ? "desc" : "asc"));
	}

	/**
	 * Same sort fallback, limited to own-list rows.
	 */
	public Cursor getMyStocks(Context context, String sortField, boolean desc) {
		if (sortField == null || sortField.isEmpty() || !ALL_FIELDS.contains(sortField))
			sortField = COLUMN_STOCKCODE;
		return getInstance(context).getReadableDatabase().query(STOCK_TABLE_NAME, STOCK_PROJECTION, COLUMN_IS_MYSTOCK + "=1", null, null, null, sortField + " " + (desc ? "desc" : "asc"));
	}

	public void updateArStock(Context context, String stockcode, String stockname, int stcoktype, boolean isAdd, Integer emmarket) {
		updateArStock(context, stockcode, stockname, stcoktype, isAdd, emmarket, null);
	}

	public void updateArStock(Context context, String stockcode, String stockname, int stcoktype, boolean isAdd, Integer emmarket, String classify) {
		updateArStock(context, stockcode, stockname, stcoktype, isAdd, emmarket, classify, -1, -1);
	}

	public void updateArStock(Context context, String stockcode, String stockname, int stcoktype, boolean isAdd, Integer emmarket, String classify, float uppLimit, float lowLimit) {
		updateArStock(context, stockcode, stockname, stcoktype, isAdd, emmarket, classify, uppLimit, lowLimit, 0);
	}

	/**
	 * Adding always inserts a new AR row without looking for an existing one, so adding the same
	 * stock twice gives two rows. The add time is stored in seconds, and classify and emmarket are
	 * written only when non-null; otherwise the column defaults apply.
	 */
	public void updateArStock(Context context, String stockcode, String stockname, int stcoktype, boolean isAdd, Integer emmarket, String classify, float uppLimit, float lowLimit, int arsort) {
		SQLiteDatabase db = getInstance(context).getWritableDatabase();
		if (isAdd) {
			ContentValues cValues = new ContentValues();
			cValues.put(COLUMN_STOCKNAME, stockname);
			cValues.put(COLUMN_STOCKCODE, stockcode);
			cValues.put(COLUMN_STOCK_TYPE, stcoktype);
			cValues.put(COLUMN_IS_MYSTOCK, 0);
			cValues.put(COLUMN_IS_ARSTOCK, 1);
			cValues.put(COLUMN_ARSTOCK_ADDTIME, System.currentTimeMillis()/1000);
			cValues.put(COLUMN_UPPERLIMIT, uppLimit);
			cValues.put(COLUMN_LOWERLIMIT, lowLimit);
			cValues.put(COLUMN_AR_SORT, arsort);
			if (classify != null)
				cValues.put(COLUMN_CLASSIFY, classify);
			if (emmarket != null)
				cValues.put(COLUMN_EMMARKET, emmarket);
			db.insert(STOCK_TABLE_NAME, null, cValues);
		} else {
			// Removal deletes only AR rows for the code and type, so an own-list row for the same
			// stock stays; limits, classify and arsort play no part here.
			String where = COLUMN_STOCKCODE + "=? and " + COLUMN_STOCK_TYPE + "=? and " + COLUMN_IS_ARSTOCK + "=1";
			String[] whereArgs = null;
			// With a market given, only rows with that emmarket are deleted; without one, rows of
			// every market for the code and type go.
			if (emmarket != null) {
				where = COLUMN_STOCKCODE + "=? and " + COLUMN_STOCK_TYPE + "=? and " + COLUMN_EMMARKET + "=? and " + COLUMN_IS_ARSTOCK + "=1";
				whereArgs = new String[] { stockcode, String.valueOf(stcoktype), String.valueOf(emmarket) };
			} else {
				whereArgs = new String[] { stockcode, String.valueOf(stcoktype) };
			}
			db.delete(STOCK_TABLE_NAME, where, whereArgs);
		}
	}

}
