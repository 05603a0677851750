/*
 * Keeps two lists in stocktable, the watchlist (ismystock=1) and the radar list (isarstock=1).
 * Each add writes a separate row with only its own flag set, and radar upper and lower limits use
 * -1 to mean unset. Lookups try the market number (emmarket) first when one is given and fall back
 * to the stock type, and removals match the same way. Radar-list changes are passed to the
 * ARManager singleton after the database write.
 */
package com.elvator.stock.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvator.stock.ARManager;
import com.elvator.stock.DMStockDbHelper;

public class StockDao {
	/**
	 * Both fragments bind stockcode as their first argument and end with a space, so callers
	 * append further conditions that start with and.
	 */
	private static final String IS_ARSTOCK_WHERE = "stockcode=? and isarstock=1 ";
    private static final String IS_MYSTOCK_WHERE = "stockcode=? and ismystock=1 ";

    /**
     * Returns {upper, lower}, or {-1, -1} when no row has either limit set. The first query looks
     * only at radar-list rows; if none of them holds a limit, it repeats the match over every row
     * with this code. whereArgs is reused because both clauses bind the code first and the extra
     * arguments after it.
     */
    private float[] queryRadarSettingByWhere(Context context, String stockcode, String extraWhere, String[] extraArgs) {
        float[] setting = new float[] { -1, -1 };
        Cursor c = null;
        try {
            SQLiteDatabase db = DMStockDbHelper.getInstance(context).getReadableDatabase();

            String[] radarColumns = { "upperlimit", "lowerlimit" };
            // 先在雷达股中查找，找不到再查该代码的任意记录
            String whereClause = IS_ARSTOCK_WHERE + "and " + extraWhere;
            String[] whereArgs = new String[extraArgs.length + 1];
            whereArgs[0] = stockcode;
            System.arraycopy(extraArgs, 0, whereArgs, 1, extraArgs.length);
            c = db.query("stocktable", radarColumns, whereClause, whereArgs, null, null, null);
            // Returning here still closes the cursor in the finally block.
            if (readRadarSettingFromCursor(c, setting)) return setting;
            
            // The first cursor is closed before c is reassigned, so finally only has to close the
            // second.
            c.close();
            whereClause = "stockcode=? and " + extraWhere;
            c = db.query("stocktable", radarColumns, whereClause, whereArgs, null, null, null);
            readRadarSettingFromCursor(c, setting);
            
        } finally {
            if (c != null) c.close();
        }
        return setting;
    }
    
    /**
     * Scans rows in order and copies the first pair in which at least one limit is set, treating
     * SQL NULL as -1; rows (-1,-1) then (12.5, NULL) yield {12.5, -1} and true. When no row
     * qualifies, setting is left untouched and false is returned.
     */
    private boolean readRadarSettingFromCursor(Cursor c, float[] setting) {
        if (c.moveToFirst()) {
            do {
                int upperIndex = c.getColumnIndex("upperlimit");
                int lowerIndex = c.getColumnIndex("lowerlimit");
                float upper = c.isNull(upperIndex) ? -1 : c.getFloat(upperIndex);
                float lower = c.isNull(lowerIndex) ? -1 : c.getFloat(lowerIndex);
                if (upper != -1 || lower != -1) {
                    setting[0] = upper;
                    setting[1] = lower;
                    return true;
                }
            } while (c.moveToNext());
        }
        return false;
    }

    public int clearRadarSetting(Context context, String stockName) {
        ContentValues values = new ContentValues();
        // -1 is the unset marker that the radar queries check for.
        values.put("upperlimit", -1);
        values.put("lowerlimit", -1);
        SQLiteDatabase db = DMStockDbHelper.getInstance(context).getWritableDatabase();
        // Matches by name, so every row with that name is cleared; the return value is the number
        // of rows updated.
        return db.update("stocktable", values, "stockname=?",
                new String[] { stockName });
    }

    public boolean isInArStock(Context context, String lastCode, int lastType) {
        // With no market number, only the stock-type lookup runs.
        return isInArStock(context, lastCode, lastType, null);
    }

    public boolean isInMyStock(Context context, String stockcode, int stocktype, Integer emMarket)
    {
      boolean contains = false;
      String sqlStr;
      Cursor cursor;
      if (emMarket != null)
      {
        sqlStr = "SELECT 1 FROM stocktable WHERE " + IS_MYSTOCK_WHERE + " and emmarket=?";
        cursor = DMStockDbHelper.getInstance(context).getReadableDatabase().rawQuery(sqlStr, new String[] { stockcode, String.valueOf(emMarket) });
        
        contains = cursor.getCount() > 0;
        cursor.close();
        // A match on market number returns true even if the stored stock type differs from
        // stocktype.
        if (contains) {
          return true;
        }
      }

      // Fallback: match by code and type, whatever the market number.
      sqlStr = "SELECT 1 FROM stocktable WHERE " + IS_MYSTOCK_WHERE + " and stocktype=?";
      cursor = DMStockDbHelper.getInstance(context).getReadableDatabase().rawQuery(sqlStr, new String[] { stockcode, String.valueOf(stocktype) });

      contains = cursor.getCount() > 0;
      cursor.close();
      return contains;
    }

    public float[] queryRadarSetting(Context context, String stockName) {
        Cursor cursor = DMStockDbHelper.getInstance(context).getReadableDatabase().rawQuery(
                "SELECT upperlimit,lowerlimit FROM stocktable WHERE stockname=?",
                new String[] { stockName });
        float[] result = new float[] { -1, -1 };
        // Only the first row with that name is read; no matching row leaves {-1, -1}.
        if (cursor.getCount() > 0) {
            // 只取第一条记录
            if (cursor.moveToFirst()) {
                result[0] = cursor
                        .getFloat(cursor.getColumnIndex("upperlimit"));
                result[1] = cursor
                        .getFloat(cursor.getColumnIndex("lowerlimit"));
            }
        }
        cursor.close();
        return result;
    }

    public float[] queryRadarSettingByCode(Context context, String stockcode, int stockType, Integer emMarket) {
        if (emMarket != null) {
            float[] setting = queryRadarSettingByWhere(context, stockcode, "emmarket=?", new String[] { String.valueOf(emMarket) });
            // The market lookup counts as found when either limit is set; otherwise the search
            // repeats by stock type, so a setting saved without a market number is still found.
            if (setting[0] != -1 || setting[1] != -1) {
                return setting;
            }
        }
        return queryRadarSettingByWhere(context, stockcode, "stocktype=?", new String[] { String.valueOf(stockType) });
    }    

    public void setArStock(Context context, String stockcode, String stockname, int stocktype, boolean isAddArStock, Integer emMarket) {
        setArStock(context, stockcode, stockname, stocktype, isAddArStock, emMarket, null);
    }

    public void setMyStock(Context context, String stockcode, String stockname, int stocktype, boolean isAddMyStock) {
        // Passes no market number, so a removal matches by code and type only.
        setMyStock(context, stockcode, stockname, stocktype, isAddMyStock, null);
    }

    public boolean isInArStock(Context context, String lastCode, int lastType, Integer emMarket)
    {
      boolean contains = false;
      String sqlStr;
      Cursor cursor;
      // Same market-first, type-fallback lookup as isInMyStock, applied to radar-list rows.
      if (emMarket != null)
      {
        sqlStr = "SELECT 1 FROM stocktable WHERE " + IS_ARSTOCK_WHERE + " and emmarket=?";
        cursor = DMStockDbHelper.getInstance(context).getReadableDatabase().rawQuery(sqlStr, new String[] { lastCode, String.valueOf(emMarket) });
        
        contains = cursor.getCount() > 0;
        cursor.close();
        if (contains) {
          return true;
        }
      }

      sqlStr = "SELECT 1 FROM stocktable WHERE " + IS_ARSTOCK_WHERE + " and stocktype=?";
      cursor = DMStockDbHelper.getInstance(context).getReadableDatabase().rawQuery(sqlStr, new String[] { lastCode, String.valueOf(lastType) });

      contains = cursor.getCount() > 0;
      cursor.close();
      return contains;
    }

    public void setArStock(Context context, String stockcode, String stockname, int stocktype, boolean isAddArStock, Integer emMarket, String classify)
    {
      SQLiteDatabase db = DMStockDbHelper.getInstance(context).getWritableDatabase();
      if (isAddArStock)
      {
        ContentValues values = new ContentValues();
        values.put("stockname", stockname);
        values.put("stockcode", stockcode);
        values.put("stocktype", Integer.valueOf(stocktype));
        values.put("ismystock", Integer.valueOf(0));
        values.put("isarstock", Integer.valueOf(1));
        // Add time is stored in whole seconds, and each add inserts a new row without looking for
        // an existing one.
        values.put("arstockaddtime", Long.valueOf(System.currentTimeMillis() / 1000L));
        // emmarket and classify are left out of the row when null.
        if (emMarket != null)
          values.put("emmarket", emMarket);
        if (classify != null)
          values.put("classify", classify);
        db.insert("stocktable", null, values);
      }
      else
      {
        String whereClause;
        String[] whereArgs;
        // With a market number, only rows carrying that number are removed; unlike setMyStock,
        // there is no fallback to code and type.
        if (emMarket != null)
        {
          whereClause = "stockcode=? and stocktype=? and emmarket=? and isarstock=1";
          whereArgs = new String[] { stockcode, String.valueOf(stocktype), String.valueOf(emMarket) };
        } else {
          whereClause = "stockcode=? and stocktype=? and isarstock=1";
          whereArgs = new String[] { stockcode, String.valueOf(stocktype) };
        }
        db.delete("stocktable", whereClause, whereArgs);
      }

      // Runs after both adding and removing, passing the same values together with the
      // isAddArStock flag.
      ARManager.getInstance().setArStocks(stockcode, stockname, stocktype, emMarket, isAddArStock, classify);
    }

    public void setMyStock(Context context, String stockcode, String stockname, int stocktype, boolean isAddMyStock, Integer emMarket) {
        setMyStock(context, stockcode, stockname, stocktype, isAddMyStock, emMarket, null);
    }

    public void setMyStock(Context context, String stockcode, String stockname, int stocktype, boolean isAddMyStock,
            Integer emMarket, String classify) {
        SQLiteDatabase db = DMStockDbHelper.getInstance(context).getWritableDatabase();
        if (isAddMyStock) {
            ContentValues values = new ContentValues();
            values.put("stockname", stockname);
            values.put("stockcode", stockcode);
            values.put("stocktype", stocktype);
            values.put("ismystock", 1);
            values.put("isarstock", 0);
            values.put("mystockaddtime", System.currentTimeMillis() / 1000);
            if (emMarket != null) {
                values.put("emmarket", emMarket);
            }
            if (classify != null) {
                values.put("classify", classify);
            }
            db.insert("stocktable", null, values);
        } else {
            int deleted = 0;
            String whereClause;
            String[] whereArgs;
            if (emMarket != null) {
                whereClause = "stockcode=? and stocktype=? and emmarket=? and ismystock=1";
                whereArgs = new String[] { stockcode, String.valueOf(stocktype), String.valueOf(emMarket) };
                deleted = db.delete("stocktable", whereClause, whereArgs);
            }
            
            // 按市场号未删除到记录时，按代码和类型删除
            if (deleted == 0) {
                whereClause = "stockcode=? and stocktype=? and ismystock=1";
                whereArgs = new String[] { stockcode, String.valueOf(stocktype) };
                db.delete("stocktable", whereClause, whereArgs);
            }
        }
    }
}
