/*
 * Manages which stocks belong to which group in my_stock_group_stock, where a membership is
 * identified by group id, stock code and stock type. Insert checks countInGroup first, so this DAO
 * stores the same stock at most once per group. moveStockToGroup uses the same count to choose
 * between deleting the source row and rewriting its group id. Reads return entities in id order.
 */
package com.elvator.stock.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvator.stock.DMStockDbHelper;
import com.elvator.stock.db.MyStockGroupStockEntity;

import java.util.ArrayList;
import java.util.List;

public class MyStockGroupStockDao
{

  private final Context context;

  public MyStockGroupStockDao(Context context)
  {
    this.context = context.getApplicationContext();
  }

  /**
   * Reads all five columns by name, so the cursor must come from a query that selects them, such
   * as SELECT *.
   */
  private MyStockGroupStockEntity cursorToEntity(Cursor c)
  {
    MyStockGroupStockEntity entity = new MyStockGroupStockEntity();
    entity.id = c.getLong(c.getColumnIndex("id"));
    entity.groupid = c.getLong(c.getColumnIndex("groupid"));
    entity.stockname = c.getString(c.getColumnIndex("stockname"));
    entity.stockcode = c.getString(c.getColumnIndex("stockcode"));
    entity.stocktype = c.getInt(c.getColumnIndex("stocktype"));
    return entity;
  }

  public int countInGroup(long groupId, String stockCode, int stockType)
  {
    DMStockDbHelper dbHelper = DMStockDbHelper.getInstance(context);
    SQLiteDatabase db = dbHelper.getReadableDatabase();
    // Group id and type are numbers joined into the SQL, and only the code is bound; a null code
    // is bound as the text null through String.valueOf.
    String sqlStr = "SELECT COUNT(*) FROM my_stock_group_stock WHERE groupid=" + groupId + " AND stockcode=? AND stocktype=" + stockType;
    Cursor c = db.rawQuery(sqlStr, new String[] { String.valueOf(stockCode) });
    int count = 0;
    // COUNT(*) returns a single row; the guard only keeps count at 0 if no row is read.
    if (c.moveToFirst()) {
      count = c.getInt(0);
    }
    c.close();
    return count;
  }

  public void deleteFromGroup(long groupId, String stockCode, int stockType)
  {
    DMStockDbHelper dbHelper = DMStockDbHelper.getInstance(context);
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    db.delete("my_stock_group_stock", "groupid=? and stockcode=? and stocktype=?", new String[] { String.valueOf(groupId), stockCode, String.valueOf(stockType) });
  }

  public void deleteStockFromAllGroups(String stockCode, int stockType)
  {
    DMStockDbHelper dbHelper = DMStockDbHelper.getInstance(context);
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    // Removes the stock's memberships in every group in one statement.
    db.delete("my_stock_group_stock", "stockcode=? and stocktype=?", new String[] { stockCode, String.valueOf(stockType) });
  }

  public List<MyStockGroupStockEntity> getStocksByGroup(long groupId)
  {
    List<MyStockGroupStockEntity> list = new ArrayList();

    DMStockDbHelper dbHelper = DMStockDbHelper.getInstance(context);
    SQLiteDatabase db = dbHelper.getReadableDatabase();
    String sqlStr = "SELECT * FROM my_stock_group_stock WHERE groupid=" + groupId + " ORDER BY id ASC";
    Cursor c = db.rawQuery(sqlStr, null);
    while (c.moveToNext())
    {
      MyStockGroupStockEntity entity = cursorToEntity(c);
      list.add(entity);
    }
    c.close();
    return list;
  }

  public void insert(MyStockGroupStockEntity entity)
  {
    // Skips the insert when the group already holds this code and type, leaving the existing row
    // and its name unchanged.
    if (countInGroup(entity.groupid, entity.stockcode, entity.stocktype) > 0) {
      return;
    }

    DMStockDbHelper dbHelper = DMStockDbHelper.getInstance(context);
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    ContentValues values = new ContentValues();
    values.put("groupid", Long.valueOf(entity.groupid));
    values.put("stockname", entity.stockname);
    values.put("stockcode", entity.stockcode);
    values.put("stocktype", Integer.valueOf(entity.stocktype));
    db.insert("my_stock_group_stock", null, values);
  }

  public void moveStockToGroup(long fromGroupId, long toGroupId, String stockCode, int stockType)
  {
    DMStockDbHelper dbHelper = DMStockDbHelper.getInstance(context);
    SQLiteDatabase db = dbHelper.getWritableDatabase();

    int count = countInGroup(toGroupId, stockCode, stockType);
    // Example: a stock in groups 1 and 2 moved from 1 to 2 finds a count of 1 in group 2, so its
    // group-1 row is deleted and one row stays in group 2.
    if (count > 0)
    {
      // 目标分组已有该股票，只需从原分组移除
      deleteFromGroup(fromGroupId, stockCode, stockType);
    } else {
      ContentValues values = new ContentValues();
      values.put("groupid", Long.valueOf(toGroupId));
      // Otherwise the source row is re-pointed to the target group and keeps its id and name; if
      // the stock is not in the source group, nothing changes.
      db.update("my_stock_group_stock", values, "groupid=? and stockcode=? and stocktype=?", new String[] { String.valueOf(fromGroupId), stockCode, String.valueOf(stockType) });
    }
  }
}
