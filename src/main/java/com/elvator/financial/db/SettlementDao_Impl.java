/*
 * Implements the settlement data-access interface on top of Room. Single settlements are written
 * through prepared insert and update adapters. Bulk changes and deletions use statements built to
 * fit the number of ids given. Reads return settlements as paired rows, as per-day totals, or as a
 * live count. The two list queries read Settlement rows, collect the distinct category and target
 * ids they reference, fill those in with one IN query per table through the private loaders, and
 * then pair each row with its category and target. Every write and both list queries run inside a
 * transaction on the shared database.
 */
package com.elvator.financial.db;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Holds no state beyond the database and three statement holders, all created once in the
 * constructor; each public method is independent and may be called in any order.
 */
public final class SettlementDao_Impl
  implements SettlementDao
{
  /**
   * Used for compiling statements, running queries and opening transactions; the loaders query
   * through it too, so they run inside the transaction of the list query that calls them.
   */
  private final RoomDatabase database;
  
  /**
   * Despite its name, this statement deletes by category id, not by row id; deleteByCateId
   * acquires it, binds its one placeholder and releases it, so repeat calls can reuse one compiled
   * statement.
   */
  private final SharedSQLiteStatement deleteAdapter;
  
  /**
   * Used only by insert; binds the eight entity columns in the order its query lists them.
   */
  private final EntityInsertionAdapter<SettlementEntity> insertAdapter;
  
  /**
   * Used only by update; the row to change is found by the entity's id.
   */
  private final EntityDeletionOrUpdateAdapter<SettlementEntity> updateAdapter;
  
  public SettlementDao_Impl(RoomDatabase database)
  {
    this.database = database;
    this.insertAdapter = new EntityInsertionAdapter<SettlementEntity>(database)
    {
      @Override
      public String createQuery()
      {
        // nullif turns an id of 0 into NULL, so an entity whose id is 0 gets a key chosen by the
        // database, while any other id is stored as given; OR ABORT makes a clashing id throw
        // instead of replacing the existing row.
        return "INSERT OR ABORT INTO `Settlement` (`date`,`cateId`,`targetId`,`money`,`remark`,`settled`,`num`,`id`) VALUES (?,?,?,?,?,?,?,nullif(?, 0))";
      }
      
      @Override
      public void bind(SupportSQLiteStatement statement, SettlementEntity entity)
      {
        // A null date is stored as SQL NULL; other dates go through the same converter the readers
        // use to turn the column back into a date.
        Long date = DateConverters.dateToLong(entity.date);
        if (date == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, date);
        }
        statement.bindLong(2, entity.cateId);
        statement.bindLong(3, entity.targetId);
        statement.bindDouble(4, entity.money);
        String remark = entity.remark;
        if (remark == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, remark);
        }
        // Booleans are stored as 1 or 0, which is exactly what the settled = ? filters and the
        // summary's case expressions compare against.
        statement.bindLong(6, (long) (entity.settled ? 1 : 0));
        statement.bindDouble(7, entity.num);
        statement.bindLong(8, entity.id);
      }
    };
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<SettlementEntity>(database)
    {
      @Override
      public String createQuery()
      {
        // The id is both set and matched, so only the row whose id equals the entity's id is
        // rewritten, and SET id = ? leaves that id unchanged.
        return "UPDATE OR ABORT `Settlement` SET `date` = ?,`cateId` = ?,`targetId` = ?,`money` = ?,`remark` = ?,`settled` = ?,`num` = ?,`id` = ? WHERE `id` = ?";
      }
      
      @Override
      public void bind(SupportSQLiteStatement statement, SettlementEntity entity)
      {
        Long date = DateConverters.dateToLong(entity.date);
        if (date == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, date);
        }
        statement.bindLong(2, entity.cateId);
        statement.bindLong(3, entity.targetId);
        statement.bindDouble(4, entity.money);
        String remark = entity.remark;
        if (remark == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, remark);
        }
        statement.bindLong(6, (long) (entity.settled ? 1 : 0));
        statement.bindDouble(7, entity.num);
        // Placeholder 8 sets the id column and placeholder 9 is the WHERE key; both get the same
        // value, so an entity with id 42 updates row 42 and keeps it at 42.
        statement.bindLong(8, entity.id);
        statement.bindLong(9, entity.id);
      }
    };
    this.deleteAdapter = new SharedSQLiteStatement(database)
    {
      @Override
      public String createQuery()
      {
        // Removes every settlement in one category at once.
        return "DELETE FROM Settlement WHERE cateId = ?";
      }
    };
  }
  
  /**
   * The map is both the list of category ids to fetch and the result: each key that matches a
   * SettlementCate row gets that row as its value. Keys with no matching row keep their null
   * value, so callers must expect null categories.
   */
  private void loadCateEntities(HashMap<Long, SettlementCateEntity> map)
  {
    Set<Long> keys = map.keySet();
    if (keys.isEmpty()) {
      return;
    }
    // Load in batches of at most 999 ids to stay within SQLite's bind argument limit
    if (map.size() > 999)
    {
      // Example: 2500 keys run as three recursive calls of 999, 999 and 502 keys, and each of
      // those calls takes the single-query path below.
      HashMap<Long, SettlementCateEntity> batch = new HashMap<>(999);
      Iterator<Long> iterator = keys.iterator();
      int count = 0;
      while (iterator.hasNext())
      {
        batch.put(iterator.next(), null);
        count += 1;
        if (count == 999)
        {
          loadCateEntities(batch);
          // putAll only replaces values for keys already in map, which is not a structural change
          // to the HashMap, so the key iterator stays valid while the loop continues.
          map.putAll(batch);
          batch = new HashMap<>(999);
          count = 0;
        }
      }
      // Loads the last partial batch; nothing is left over when the key count is an exact multiple
      // of 999.
      if (count > 0)
      {
        loadCateEntities(batch);
        map.putAll(batch);
      }
      return;
    }
    StringBuilder builder = StringUtil.newStringBuilder();
    builder.append("SELECT `name`,`money`,`countdownminutes`,`countdownsyncdate`,`id` FROM `SettlementCate` WHERE `id` IN (");
    int size = keys.size();
    StringUtil.appendPlaceholders(builder, size);
    builder.append(")");
    // The argument count equals the key count, matching the placeholders just appended.
    RoomSQLiteQuery query = RoomSQLiteQuery.acquire(builder.toString(), size + 0);
    int index = 1;
    for (Long key : keys)
    {
      if (key == null) {
        query.bindNull(index);
      } else {
        query.bindLong(index, key);
      }
      index += 1;
    }
    Cursor cursor = DBUtil.query(this.database, query, false, null);
    try
    {
      int keyIndex = CursorUtil.getColumnIndex(cursor, "id");
      // Without an id column no row can be matched back to a key, so the map is left with its null
      // values.
      if (keyIndex == -1) {
        return;
      }
      int nameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "name");
      int moneyIndex = CursorUtil.getColumnIndexOrThrow(cursor, "money");
      int countdownMinutesIndex = CursorUtil.getColumnIndexOrThrow(cursor, "countdownminutes");
      int countdownSyncDateIndex = CursorUtil.getColumnIndexOrThrow(cursor, "countdownsyncdate");
      int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
      while (cursor.moveToNext()) {
        if (!cursor.isNull(keyIndex))
        {
          Long key = cursor.getLong(keyIndex);
          // Rows whose id was not asked for are skipped, so only requested keys receive a value.
          if (map.containsKey(key))
          {
            SettlementCateEntity entity = new SettlementCateEntity();
            if (cursor.isNull(nameIndex)) {
              entity.name = null;
            } else {
              entity.name = cursor.getString(nameIndex);
            }
            entity.money = cursor.getFloat(moneyIndex);
            entity.countdownMinutes = cursor.getInt(countdownMinutesIndex);
            // The sync date column is nullable and goes back through the date converter, mirroring
            // how dates are written.
            entity.countdownSyncDate = DateConverters.longToDate(cursor.isNull(countdownSyncDateIndex) ? null
                : Long.valueOf(cursor.getLong(countdownSyncDateIndex)));
            entity.id = cursor.getInt(idIndex);
            map.put(key, entity);
          }
        }
      }
    }
    finally
    {
      cursor.close();
    }
  }
  
  /**
   * Uses the same batching and fill-in scheme as loadCateEntities, for targets: each key ends up
   * mapped to its Target row, or stays null when no row has that id.
   */
  private void loadTargetEntities(HashMap<Long, TargetEntity> map)
  {
    Set<Long> keys = map.keySet();
    if (keys.isEmpty()) {
      return;
    }
    // Load in batches of at most 999 ids to stay within SQLite's bind argument limit
    if (map.size() > 999)
    {
      HashMap<Long, TargetEntity> batch = new HashMap<>(999);
      Iterator<Long> iterator = keys.iterator();
      int count = 0;
      while (iterator.hasNext())
      {
        batch.put(iterator.next(), null);
        count += 1;
        if (count == 999)
        {
          loadTargetEntities(batch);
          map.putAll(batch);
          batch = new HashMap<>(999);
          count = 0;
        }
      }
      if (count > 0)
      {
        loadTargetEntities(batch);
        map.putAll(batch);
      }
      return;
    }
    StringBuilder builder = StringUtil.newStringBuilder();
    builder.append("SELECT `name`,`del`,`pId`,`id` FROM `Target` WHERE `id` IN (");
    int size = keys.size();
    StringUtil.appendPlaceholders(builder, size);
    builder.append(")");
    RoomSQLiteQuery query = RoomSQLiteQuery.acquire(builder.toString(), size + 0);
    int index = 1;
    for (Long key : keys)
    {
      if (key == null) {
        query.bindNull(index);
      } else {
        query.bindLong(index, key);
      }
      index += 1;
    }
    Cursor cursor = DBUtil.query(this.database, query, false, null);
    try
    {
      int keyIndex = CursorUtil.getColumnIndex(cursor, "id");
      if (keyIndex == -1) {
        return;
      }
      int nameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "name");
      int delIndex = CursorUtil.getColumnIndexOrThrow(cursor, "del");
      int parentIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "pId");
      int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
      while (cursor.moveToNext()) {
        if (!cursor.isNull(keyIndex))
        {
          Long key = cursor.getLong(keyIndex);
          if (map.containsKey(key))
          {
            TargetEntity entity = new TargetEntity();
            if (cursor.isNull(nameIndex)) {
              entity.name = null;
            } else {
              entity.name = cursor.getString(nameIndex);
            }
            // del is stored as an integer flag, and any non-zero value reads as true.
            entity.del = cursor.getInt(delIndex) != 0;
            entity.parentId = cursor.getInt(parentIdIndex);
            entity.id = cursor.getInt(idIndex);
            map.put(key, entity);
          }
        }
      }
    }
    finally
    {
      cursor.close();
    }
  }
  
  /**
   * Returns an empty list, so Room has no converter instances to supply; the date conversions here
   * call DateConverters' static methods directly.
   */
  public static List<Class<?>> getRequiredConverters()
  {
    return Collections.emptyList();
  }
  
  /**
   * Builds a DELETE with one placeholder per id, so a statement is compiled for each call's array
   * size, and ids bind from position 1 in array order. Returns the number of rows removed, which
   * is smaller than ids.length when some ids do not exist or appear more than once.
   */
  @Override
  public int deleteByIds(int[] ids)
  {
    database.assertNotSuspendingTransaction();
    StringBuilder builder = StringUtil.newStringBuilder();
    builder.append("DELETE FROM Settlement WHERE id IN (");
    StringUtil.appendPlaceholders(builder, ids.length);
    builder.append(")");
    SupportSQLiteStatement statement = database.compileStatement(builder.toString());
    int index = 1;
    for (int id : ids)
    {
      statement.bindLong(index, id);
      index += 1;
    }
    // The statement is compiled and bound before the transaction opens, and only its execution
    // runs inside it. An exception skips setTransactionSuccessful, so the deletion is rolled back.
    database.beginTransaction();
    int count;
    try
    {
      count = statement.executeUpdateDelete();
      database.setTransactionSuccessful();
    }
    finally
    {
      database.endTransaction();
    }
    return count;
  }
  
  /**
   * Deletes every settlement of the given category through the shared statement; the affected row
   * count is discarded.
   */
  @Override
  public void deleteByCateId(int cateId)
  {
    database.assertNotSuspendingTransaction();
    SupportSQLiteStatement statement = deleteAdapter.acquire();
    statement.bindLong(1, cateId);
    database.beginTransaction();
    try
    {
      statement.executeUpdateDelete();
      database.setTransactionSuccessful();
    }
    finally
    {
      database.endTransaction();
      // Release happens inside finally after endTransaction, so the shared statement is handed
      // back even when the delete throws.
      deleteAdapter.release(statement);
    }
  }
  
  /**
   * Returns the row id reported by insertAndReturnId, which is the database-chosen key when the
   * entity's id was 0.
   */
  @Override
  public long insert(SettlementEntity entity)
  {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    long id;
    try
    {
      id = insertAdapter.insertAndReturnId(entity);
      database.setTransactionSuccessful();
    }
    finally
    {
      database.endTransaction();
    }
    return id;
  }
  
  /**
   * Each filter is skipped when its switch argument is null. settled switches the settled test,
   * and targetId and cateId switch their own tests. maxMoney alone switches the money test, so
   * minMoney has no effect without a maxMoney. endDate alone switches the date test, so startDate
   * has no effect without an endDate. The upper money bound is compared with money * num, the
   * lower bound with money alone. A sortOrder of 0 sorts by date newest first and 1 oldest first;
   * any other value leaves both ORDER BY terms NULL, so no order is imposed.
   */
  @Override
  public List<SettlementInfo> findInfos(Long startDate, Long endDate, Float minMoney, Float maxMoney, Integer cateId, Integer targetId, Boolean settled, int sortOrder)
  {
    // Example: settled true, minMoney 10 and maxMoney 100 with no other filters binds 1, 1, 100,
    // 10, 100 and then NULL through placeholder 12. That keeps rows where settled = 1, money >= 10
    // and money * num <= 100.
    RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM Settlement WHERE (? IS NULL OR settled = ?) AND (? IS NULL OR (money >= ? AND money * num <= ?)) AND (? IS NULL OR (date >= ? AND date < ?)) AND (? IS NULL OR targetId = ?) AND (? IS NULL OR cateId = ?)  order by case when ? = 0 then date end DESC, case when ? = 1 then date end ASC", 14);
    Integer settledValue1;
    if (settled == null) {
      settledValue1 = null;
    } else {
      settledValue1 = settled.booleanValue() ? 1 : 0;
    }
    if (settledValue1 == null) {
      query.bindNull(1);
    } else {
      query.bindLong(1, settledValue1.intValue());
    }
    Integer settledValue2;
    if (settled == null) {
      settledValue2 = null;
    } else {
      settledValue2 = settled.booleanValue() ? 1 : 0;
    }
    if (settledValue2 == null) {
      query.bindNull(2);
    } else {
      query.bindLong(2, settledValue2.intValue());
    }
    if (maxMoney == null) {
      query.bindNull(3);
    } else {
      query.bindDouble(3, maxMoney.floatValue());
    }
    if (minMoney == null) {
      query.bindNull(4);
    } else {
      query.bindDouble(4, minMoney.floatValue());
    }
    if (maxMoney == null) {
      query.bindNull(5);
    } else {
      query.bindDouble(5, maxMoney.floatValue());
    }
    // The date range is half-open: a row dated exactly startDate is included, while one dated
    // exactly endDate is excluded.
    if (endDate == null) {
      query.bindNull(6);
    } else {
      query.bindLong(6, endDate);
    }
    if (startDate == null) {
      query.bindNull(7);
    } else {
      query.bindLong(7, startDate);
    }
    if (endDate == null) {
      query.bindNull(8);
    } else {
      query.bindLong(8, endDate);
    }
    if (targetId == null) {
      query.bindNull(9);
    } else {
      query.bindLong(9, targetId.intValue());
    }
    if (targetId == null) {
      query.bindNull(10);
    } else {
      query.bindLong(10, targetId.intValue());
    }
    if (cateId == null) {
      query.bindNull(11);
    } else {
      query.bindLong(11, cateId.intValue());
    }
    if (cateId == null) {
      query.bindNull(12);
    } else {
      query.bindLong(12, cateId.intValue());
    }
    // The same sortOrder fills both CASE placeholders; with 1, the DESC term is NULL for every
    // row, so only the ASC term decides the order.
    long order = sortOrder;
    query.bindLong(13, order);
    query.bindLong(14, order);
    database.assertNotSuspendingTransaction();
    // The settlement rows and their categories and targets are read in one transaction, so the
    // lookups see the same database state as the main query.
    database.beginTransaction();
    List<SettlementInfo> list;
    try
    {
      Cursor cursor = DBUtil.query(database, query, true, null);
      try
      {
        int dateIndex = CursorUtil.getColumnIndexOrThrow(cursor, "date");
        int cateIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "cateId");
        int targetIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "targetId");
        int moneyIndex = CursorUtil.getColumnIndexOrThrow(cursor, "money");
        int remarkIndex = CursorUtil.getColumnIndexOrThrow(cursor, "remark");
        int settledIndex = CursorUtil.getColumnIndexOrThrow(cursor, "settled");
        int numIndex = CursorUtil.getColumnIndexOrThrow(cursor, "num");
        int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
        // Ids are collected as map keys, so each category or target is fetched once however many
        // settlements share it.
        HashMap<Long, SettlementCateEntity> cateMap = new HashMap<>();
        HashMap<Long, TargetEntity> targetMap = new HashMap<>();
        while (cursor.moveToNext())
        {
          if (!cursor.isNull(cateIdIndex)) {
            cateMap.put(cursor.getLong(cateIdIndex), null);
          }
          if (!cursor.isNull(targetIdIndex)) {
            targetMap.put(cursor.getLong(targetIdIndex), null);
          }
        }
        // Rewinds the cursor after the key-collecting pass, so the building pass starts again from
        // the first row.
        cursor.moveToPosition(-1);
        loadCateEntities(cateMap);
        loadTargetEntities(targetMap);
        list = new ArrayList<>(cursor.getCount());
        while (cursor.moveToNext())
        {
          SettlementEntity entity;
          // A row becomes a null entity only when all eight columns are NULL; a row with any value
          // gets a full entity.
          if (cursor.isNull(dateIndex) && cursor.isNull(cateIdIndex) && cursor.isNull(targetIdIndex) && cursor.isNull(moneyIndex)
              && cursor.isNull(remarkIndex) && cursor.isNull(settledIndex) && cursor.isNull(numIndex) && cursor.isNull(idIndex))
          {
            entity = null;
          }
          else
          {
            entity = new SettlementEntity();
            entity.date = DateConverters.longToDate(cursor.isNull(dateIndex) ? null : Long.valueOf(cursor.getLong(dateIndex)));
            entity.cateId = cursor.getInt(cateIdIndex);
            entity.targetId = cursor.getInt(targetIdIndex);
            entity.money = cursor.getFloat(moneyIndex);
            if (cursor.isNull(remarkIndex)) {
              entity.remark = null;
            } else {
              entity.remark = cursor.getString(remarkIndex);
            }
            entity.settled = cursor.getInt(settledIndex) != 0;
            entity.num = cursor.getFloat(numIndex);
            entity.id = cursor.getInt(idIndex);
          }
          // The category comes from the map the loader filled. It is null when the row has no
          // cateId or no SettlementCate row has that id; targets follow the same rule.
          SettlementCateEntity cate = !cursor.isNull(cateIdIndex) ? cateMap.get(Long.valueOf(cursor.getLong(cateIdIndex))) : null;
          TargetEntity target;
          if (!cursor.isNull(targetIdIndex)) {
            target = targetMap.get(cursor.getLong(targetIdIndex));
          } else {
            target = null;
          }
          SettlementInfo info = new SettlementInfo();
          info.settlementEntity = entity;
          info.settlementCateEntity = cate;
          info.targetEntity = target;
          list.add(info);
        }
        // The transaction is marked successful only after every row is built; if reading fails, it
        // ends unsuccessfully and the finally blocks still close the cursor and release the query.
        database.setTransactionSuccessful();
      }
      finally
      {
        cursor.close();
        query.release();
      }
    }
    finally
    {
      database.endTransaction();
    }
    return list;
  }
  
  /**
   * Writes every column of the entity to the row with the same id. Nothing changes when no row has
   * that id, and the affected count from handle is not returned.
   */
  @Override
  public void update(SettlementEntity entity)
  {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try
    {
      updateAdapter.handle(entity);
      database.setTransactionSuccessful();
    }
    finally
    {
      database.endTransaction();
    }
  }
  
  /**
   * Placeholder 1 carries the new flag and the ids follow from position 2; for example, ids {4, 7}
   * with settled true bind 1, 4 and 7. As in deleteByIds, the statement is compiled for this array
   * size and only its execution runs inside the transaction.
   */
  @Override
  public void updateSettledByIds(int[] ids, boolean settled)
  {
    database.assertNotSuspendingTransaction();
    StringBuilder builder = StringUtil.newStringBuilder();
    builder.append("UPDATE Settlement SET settled = ");
    builder.append("?");
    builder.append(" WHERE id IN (");
    StringUtil.appendPlaceholders(builder, ids.length);
    builder.append(")");
    SupportSQLiteStatement statement = database.compileStatement(builder.toString());
    statement.bindLong(1, (long) (settled ? 1 : 0));
    int index = 2;
    for (int id : ids)
    {
      statement.bindLong(index, id);
      index += 1;
    }
    database.beginTransaction();
    try
    {
      statement.executeUpdateDelete();
      database.setTransactionSuccessful();
    }
    finally
    {
      database.endTransaction();
    }
  }
  
  /**
   * A narrower form of findInfos with only the date and settled filters. endDate alone switches
   * the half-open date test, settled switches its own test, and sortOrder follows the same rule: 0
   * descending, 1 ascending. Rows are paired with categories and targets through the same two-pass
   * cursor walk.
   */
  @Override
  public List<SettlementInfo> findInfosByDate(Long startDate, Long endDate, Boolean settled, int sortOrder)
  {
    // Example: startDate 1000, endDate 2000 and settled null binds 2000, 1000, 2000, NULL, NULL,
    // which keeps rows dated from 1000 up to but not including 2000, whatever their settled flag.
    RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM Settlement WHERE (? IS NULL OR (date >= ? AND date < ?)) AND (? IS NULL OR settled = ?)  order by case when ? = 0 then date end DESC, case when ? = 1 then date end ASC", 7);
    if (endDate == null) {
      query.bindNull(1);
    } else {
      query.bindLong(1, endDate);
    }
    if (startDate == null) {
      query.bindNull(2);
    } else {
      query.bindLong(2, startDate);
    }
    if (endDate == null) {
      query.bindNull(3);
    } else {
      query.bindLong(3, endDate);
    }
    Integer settledValue1;
    if (settled == null) {
      settledValue1 = null;
    } else {
      settledValue1 = settled.booleanValue() ? 1 : 0;
    }
    if (settledValue1 == null) {
      query.bindNull(4);
    } else {
      query.bindLong(4, settledValue1.intValue());
    }
    Integer settledValue2;
    if (settled == null) {
      settledValue2 = null;
    } else {
      settledValue2 = settled.booleanValue() ? 1 : 0;
    }
    if (settledValue2 == null) {
      query.bindNull(5);
    } else {
      query.bindLong(5, settledValue2.intValue());
    }
    long order = sortOrder;
    query.bindLong(6, order);
    query.bindLong(7, order);
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    List<SettlementInfo> list;
    try
    {
      Cursor cursor = DBUtil.query(database, query, true, null);
      try
      {
        int dateIndex = CursorUtil.getColumnIndexOrThrow(cursor, "date");
        int cateIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "cateId");
        int targetIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "targetId");
        int moneyIndex = CursorUtil.getColumnIndexOrThrow(cursor, "money");
        int remarkIndex = CursorUtil.getColumnIndexOrThrow(cursor, "remark");
        int settledIndex = CursorUtil.getColumnIndexOrThrow(cursor, "settled");
        int numIndex = CursorUtil.getColumnIndexOrThrow(cursor, "num");
        int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
        HashMap<Long, SettlementCateEntity> cateMap = new HashMap<>();
        HashMap<Long, TargetEntity> targetMap = new HashMap<>();
        while (cursor.moveToNext())
        {
          if (!cursor.isNull(cateIdIndex)) {
            cateMap.put(cursor.getLong(cateIdIndex), null);
          }
          if (!cursor.isNull(targetIdIndex)) {
            targetMap.put(cursor.getLong(targetIdIndex), null);
          }
        }
        cursor.moveToPosition(-1);
        loadCateEntities(cateMap);
        loadTargetEntities(targetMap);
        list = new ArrayList<>(cursor.getCount());
        while (cursor.moveToNext())
        {
          SettlementEntity entity;
          if (cursor.isNull(dateIndex) && cursor.isNull(cateIdIndex) && cursor.isNull(targetIdIndex) && cursor.isNull(moneyIndex)
              && cursor.isNull(remarkIndex) && cursor.isNull(settledIndex) && cursor.isNull(numIndex) && cursor.isNull(idIndex))
          {
            entity = null;
          }
          else
          {
            entity = new SettlementEntity();
            entity.date = DateConverters.longToDate(cursor.isNull(dateIndex) ? null : Long.valueOf(cursor.getLong(dateIndex)));
            entity.cateId = cursor.getInt(cateIdIndex);
            entity.targetId = cursor.getInt(targetIdIndex);
            entity.money = cursor.getFloat(moneyIndex);
            if (cursor.isNull(remarkIndex)) {
              entity.remark = null;
            } else {
              entity.remark = cursor.getString(remarkIndex);
            }
            entity.settled = cursor.getInt(settledIndex) != 0;
            entity.num = cursor.getFloat(numIndex);
            entity.id = cursor.getInt(idIndex);
          }
          SettlementCateEntity cate = !cursor.isNull(cateIdIndex) ? cateMap.get(Long.valueOf(cursor.getLong(cateIdIndex))) : null;
          TargetEntity target;
          if (!cursor.isNull(targetIdIndex)) {
            target = targetMap.get(cursor.getLong(targetIdIndex));
          } else {
            target = null;
          }
          SettlementInfo info = new SettlementInfo();
          info.settlementEntity = entity;
          info.settlementCateEntity = cate;
          info.targetEntity = target;
          list.add(info);
        }
        database.setTransactionSuccessful();
      }
      finally
      {
        cursor.close();
        query.release();
      }
    }
    finally
    {
      database.endTransaction();
    }
    return list;
  }
  
  /**
   * Returns a LiveData that reruns the count whenever Room reports a change to the Settlement
   * table, counting rows where startDate <= date < endDate.
   */
  @Override
  public LiveData<Integer> countInRange(long startDate, long endDate)
  {
    final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT count(*) FROM Settlement WHERE date >= ? AND date < ?", 2);
    query.bindLong(1, startDate);
    query.bindLong(2, endDate);
    return database.getInvalidationTracker().createLiveData(new String[] { "Settlement" }, false, new Callable<Integer>()
    {
      // The pooled query stays in use while the callable may rerun, and is released only when the
      // callable itself is garbage collected.
      @Override
      protected void finalize()
      {
        query.release();
      }
      
      @Override
      public Integer call()
        throws Exception
      {
        Cursor cursor = DBUtil.query(SettlementDao_Impl.this.database, query, false, null);
        try
        {
          Integer count;
          // count(*) without GROUP BY yields one row, so null comes back only for an empty cursor
          // or a NULL value.
          if (cursor.moveToFirst() && !cursor.isNull(0)) {
            count = Integer.valueOf(cursor.getInt(0));
          } else {
            count = null;
          }
          return count;
        }
        finally
        {
          cursor.close();
        }
      }
    });
  }
  
  /**
   * Groups the filtered settlements by the string that strftime makes from each date using
   * dateFormat, and sums count, money and num separately for settled and unsettled rows. The
   * filters follow the same null-switch rules as findInfos, shifted by one placeholder because the
   * format takes the first. The day key is a string, so sortOrder sorts days as text; that matches
   * date order only for formats that put larger units first.
   */
  @Override
  public List<CountDateSettlementEntity> summarizeByDay(String dateFormat, Long startDate, Long endDate, Float minMoney, Float maxMoney, Integer targetId, Integer cateId, Boolean settled, int sortOrder)
  {
    // 28800 seconds shifts the stored UTC timestamps to UTC+8 before grouping by day
    RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT sum(case when settled = 0 then 1 else 0 end) as unsettledCount, sum(case when settled = 1 then 1 else 0 end) as settledCount, sum(case when settled = 0 then money else 0 end) as unsettledMoney, sum(case when settled = 1 then money else 0 end) as settledMoney, sum(case when settled = 0 then num else 0 end) as unsettledNum, sum(case when settled = 1 then num else 0 end) as settledNum, strftime(?, date / 1000 + 28800, 'unixepoch') as day FROM Settlement WHERE (? IS NULL OR settled = ?) AND (? IS NULL OR (money >= ? AND money * num <= ?)) AND (? IS NULL OR (date >= ? AND date < ?)) AND (? IS NULL OR targetId = ?) AND (? IS NULL OR cateId = ?) GROUP BY day order by case when ? = 0 then day end DESC, case when ? = 1 then day end ASC", 15);
    // A NULL format makes strftime return NULL for every row, so all filtered rows fall into a
    // single group with a null day; a format such as '%Y-%m' would group by month instead.
    if (dateFormat == null) {
      query.bindNull(1);
    } else {
      query.bindString(1, dateFormat);
    }
    Integer settledValue1;
    if (settled == null) {
      settledValue1 = null;
    } else {
      settledValue1 = settled.booleanValue() ? 1 : 0;
    }
    if (settledValue1 == null) {
      query.bindNull(2);
    } else {
      query.bindLong(2, settledValue1.intValue());
    }
    Integer settledValue2;
    if (settled == null) {
      settledValue2 = null;
    } else {
      settledValue2 = settled.booleanValue() ? 1 : 0;
    }
    if (settledValue2 == null) {
      query.bindNull(3);
    } else {
      query.bindLong(3, settledValue2.intValue());
    }
    if (maxMoney == null) {
      query.bindNull(4);
    } else {
      query.bindDouble(4, maxMoney.floatValue());
    }
    if (minMoney == null) {
      query.bindNull(5);
    } else {
      query.bindDouble(5, minMoney.floatValue());
    }
    if (maxMoney == null) {
      query.bindNull(6);
    } else {
      query.bindDouble(6, maxMoney.floatValue());
    }
    if (endDate == null) {
      query.bindNull(7);
    } else {
      query.bindLong(7, endDate);
    }
    if (startDate == null) {
      query.bindNull(8);
    } else {
      query.bindLong(8, startDate);
    }
    if (endDate == null) {
      query.bindNull(9);
    } else {
      query.bindLong(9, endDate);
    }
    if (targetId == null) {
      query.bindNull(10);
    } else {
      query.bindLong(10, targetId.intValue());
    }
    if (targetId == null) {
      query.bindNull(11);
    } else {
      query.bindLong(11, targetId.intValue());
    }
    if (cateId == null) {
      query.bindNull(12);
    } else {
      query.bindLong(12, cateId.intValue());
    }
    if (cateId == null) {
      query.bindNull(13);
    } else {
      query.bindLong(13, cateId.intValue());
    }
    long order = sortOrder;
    query.bindLong(14, order);
    query.bindLong(15, order);
    // Runs without a transaction, since it reads a single table and makes no follow-up lookups.
    database.assertNotSuspendingTransaction();
    Cursor cursor = DBUtil.query(database, query, false, null);
    List<CountDateSettlementEntity> list;
    try
    {
      int unsettledCountIndex = CursorUtil.getColumnIndexOrThrow(cursor, "unsettledCount");
      int settledCountIndex = CursorUtil.getColumnIndexOrThrow(cursor, "settledCount");
      int unsettledMoneyIndex = CursorUtil.getColumnIndexOrThrow(cursor, "unsettledMoney");
      int settledMoneyIndex = CursorUtil.getColumnIndexOrThrow(cursor, "settledMoney");
      int unsettledNumIndex = CursorUtil.getColumnIndexOrThrow(cursor, "unsettledNum");
      int settledNumIndex = CursorUtil.getColumnIndexOrThrow(cursor, "settledNum");
      int dayIndex = CursorUtil.getColumnIndexOrThrow(cursor, "day");
      list = new ArrayList<>(cursor.getCount());
      while (cursor.moveToNext())
      {
        CountDateSettlementEntity entity = new CountDateSettlementEntity();
        // Each sum counts only rows whose settled value is exactly 0 or 1, matching the values the
        // writers store.
        entity.unsettledCount = cursor.getInt(unsettledCountIndex);
        entity.settledCount = cursor.getInt(settledCountIndex);
        entity.unsettledMoney = cursor.getFloat(unsettledMoneyIndex);
        entity.settledMoney = cursor.getFloat(settledMoneyIndex);
        entity.unsettledNum = cursor.getFloat(unsettledNumIndex);
        entity.settledNum = cursor.getFloat(settledNumIndex);
        // day is null when strftime cannot produce a string, such as for a NULL date or format.
        if (cursor.isNull(dayIndex)) {
          entity.dateStr = null;
        } else {
          entity.dateStr = cursor.getString(dayIndex);
        }
        list.add(entity);
      }
    }
    finally
    {
      cursor.close();
      query.release();
    }
    return list;
  }
}
