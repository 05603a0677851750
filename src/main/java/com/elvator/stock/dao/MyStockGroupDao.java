/*
 * Reads and writes the my_stock_group table of named stock groups through the shared
 * DMStockDbHelper instance. Each method fetches its own database handle and runs a single
 * statement.
 */
package com.elvator.stock.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvator.stock.DMStockDbHelper;
import com.elvator.stock.db.MyStockGroupEntity;

import java.util.ArrayList;
import java.util.List;

public class MyStockGroupDao
{

  private final Context context;

  public MyStockGroupDao(Context context)
  {
    // Keeping the application context lets the DAO outlive the Activity that created it.
    this.context = context.getApplicationContext();
  }

  public void deleteById(MyStockGroupEntity group)
  {
    DMStockDbHelper dbHelper = DMStockDbHelper.getInstance(context);
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    // Only the group row is removed; rows in my_stock_group_stock that carry this group id are not
    // touched here.
    db.delete("my_stock_group", "id=?", new String[] { String.valueOf(group.id) });
  }

  public List<MyStockGroupEntity> getAllGroups()
  {
    List<MyStockGroupEntity> groups = new ArrayList();

    DMStockDbHelper dbHelper = DMStockDbHelper.getInstance(context);
    SQLiteDatabase db = dbHelper.getReadableDatabase();
    String sqlStr = "SELECT * FROM my_stock_group ORDER BY id ASC";
    // Groups come back sorted by id ascending; an empty table gives an empty list, never null.
    Cursor c = db.rawQuery(sqlStr, null);
    while (c.moveToNext())
    {
      MyStockGroupEntity group = new MyStockGroupEntity();
      group.id = c.getLong(c.getColumnIndex("id"));
      group.title = c.getString(c.getColumnIndex("title"));

      groups.add(group);
    }
    c.close();
    return groups;
  }

  public void insert(MyStockGroupEntity group)
  {
    DMStockDbHelper dbHelper = DMStockDbHelper.getInstance(context);
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    ContentValues values = new ContentValues();
    values.put("title", group.title);
    // Only the title is written; the id is left to the database and is not copied back into group.
    db.insert("my_stock_group", null, values);
  }

  public void updateTitle(long id, String title)
  {
    DMStockDbHelper dbHelper = DMStockDbHelper.getInstance(context);
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    ContentValues values = new ContentValues();
    values.put("title", title);
    // An id with no matching row changes nothing and raises no error.
    db.update("my_stock_group", values, "id=?", new String[] { String.valueOf(id) });
  }
}
