/*
 * Wires the financial database to SQLite through Room. Each DAO getter creates one implementation
 * bound to this database on first use and returns that same instance afterwards. createOpenHelper
 * supplies a delegate for schema version 3 that creates, drops and validates eight tables. The
 * base class uses createInvalidationTracker to watch those tables. clearAllTables empties them,
 * and getRequiredTypeConverters lists the converters each DAO needs. When a connection opens,
 * onOpen stores it and starts invalidation tracking before user callbacks run, so those callbacks
 * see a ready database.
 */
package com.elvator.financial.db;

import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class FinancialDatabase_Impl extends FinancialDatabase {
  /**
   * Each DAO field stays null until its getter first runs. volatile lets the unlocked fast-path
   * read see a fully constructed instance published by another thread.
   */
  private volatile RevenueExpenditureDao _revenueExpenditureDao;

  private volatile RevenueExpenditureCateDao _revenueExpenditureCateDao;

  private volatile TargetDao _targetDao;

  private volatile AccountDao _accountDao;

  private volatile BudgetDao _budgetDao;

  private volatile BorrowDao _borrowDao;

  private volatile SettlementDao _settlementDao;

  private volatile SettlementCateDao _settlementCateDao;

  /**
   * Uses double-checked locking: the first null test skips the lock once the DAO exists, and the
   * second test inside synchronized(this) stops two racing threads from each building an
   * AccountDao_Impl. Both threads then return the one stored instance.
   */
  @Override
  public AccountDao getAccountDao() {
    if (_accountDao != null) {
      return _accountDao;
    } else {
      synchronized(this) {
        if(_accountDao == null) {
          _accountDao = new AccountDao_Impl(this);
        }
        return _accountDao;
      }
    }
  }

  /**
   * Same locking pattern as getAccountDao, locking on this database object; every caller shares
   * one BorrowDao_Impl.
   */
  @Override
  public BorrowDao getBorrowDao() {
    if (_borrowDao != null) {
      return _borrowDao;
    } else {
      synchronized(this) {
        if(_borrowDao == null) {
          _borrowDao = new BorrowDao_Impl(this);
        }
        return _borrowDao;
      }
    }
  }

  /**
   * Lazily builds and caches a single BudgetDao_Impl under the same double-checked lock.
   */
  @Override
  public BudgetDao getBudgetDao() {
    if (_budgetDao != null) {
      return _budgetDao;
    } else {
      synchronized(this) {
        if(_budgetDao == null) {
          _budgetDao = new BudgetDao_Impl(this);
        }
        return _budgetDao;
      }
    }
  }

  /**
   * Returns the cached RevenueExpenditureCateDao_Impl, creating it under the lock only on the
   * first call.
   */
  @Override
  public RevenueExpenditureCateDao getRevenueExpenditureCateDao() {
    if (_revenueExpenditureCateDao != null) {
      return _revenueExpenditureCateDao;
    } else {
      synchronized(this) {
        if(_revenueExpenditureCateDao == null) {
          _revenueExpenditureCateDao = new RevenueExpenditureCateDao_Impl(this);
        }
        return _revenueExpenditureCateDao;
      }
    }
  }

  /**
   * Double-checked creation of the one RevenueExpenditureDao_Impl shared by all callers.
   */
  @Override
  public RevenueExpenditureDao getRevenueExpenditureDao() {
    if (_revenueExpenditureDao != null) {
      return _revenueExpenditureDao;
    } else {
      synchronized(this) {
        if(_revenueExpenditureDao == null) {
          _revenueExpenditureDao = new RevenueExpenditureDao_Impl(this);
        }
        return _revenueExpenditureDao;
      }
    }
  }

  /**
   * Creates the SettlementCateDao_Impl once under synchronized(this) and returns the cached
   * instance after that.
   */
  @Override
  public SettlementCateDao getSettlementCateDao() {
    if (_settlementCateDao != null) {
      return _settlementCateDao;
    } else {
      synchronized(this) {
        if(_settlementCateDao == null) {
          _settlementCateDao = new SettlementCateDao_Impl(this);
        }
        return _settlementCateDao;
      }
    }
  }

  /**
   * Lazily creates and caches the single SettlementDao_Impl with the same two null checks.
   */
  @Override
  public SettlementDao getSettlementDao() {
    if (_settlementDao != null) {
      return _settlementDao;
    } else {
      synchronized(this) {
        if(_settlementDao == null) {
          _settlementDao = new SettlementDao_Impl(this);
        }
        return _settlementDao;
      }
    }
  }

  /**
   * Double-checked creation of the shared TargetDao_Impl; the lock is the same monitor used by the
   * other getters.
   */
  @Override
  public TargetDao getTargetDao() {
    if (_targetDao != null) {
      return _targetDao;
    } else {
      synchronized(this) {
        if(_targetDao == null) {
          _targetDao = new TargetDao_Impl(this);
        }
        return _targetDao;
      }
    }
  }

  /**
   * Removes every row from all eight tables in one transaction, then compacts the file. The table
   * names must match the CREATE statements exactly, including the lowercase borrow and budget.
   * DELETE does not reset SQLite AUTOINCREMENT counters, so new ids continue after the highest id
   * ever used.
   */
  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, because the deletes and VACUUM below block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The eight deletes share one transaction, so a failure partway rolls back all of them
      // instead of leaving some tables emptied.
      super.beginTransaction();
      for (String _table : new String[] {"Account", "borrow", "budget", "RevenueExpenditureCate", "RevenueExpenditure", "Target", "SettlementCate", "Settlement"}) {
        _db.execSQL("DELETE FROM `" + _table + "`");
      }
      super.setTransactionSuccessful();
    } finally {
      // If setTransactionSuccessful was not reached, endTransaction rolls back. The checkpoint and
      // VACUUM below still run in that case.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite rejects VACUUM inside a transaction, so it is skipped when the caller wrapped this
      // call in an outer transaction that is still open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Neither map has entries because no shadow tables or views are declared. The tracker watches
   * only the eight listed table names, which must match the names used in queries for observers to
   * be notified.
   */
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Account","borrow","budget","RevenueExpenditureCate","RevenueExpenditure","Target","SettlementCate","Settlement");
  }

  /**
   * Builds the SQLite open helper. The RoomOpenHelper callback creates tables on a fresh database,
   * handles migration to version 3 and validates the schema. The first hash string passed after
   * the delegate is the same value written into room_master_table in createAllTables, and the two
   * must stay identical.
   */
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Every table uses an AUTOINCREMENT integer id. Columns declared NOT NULL with a DEFAULT
        // fill themselves when an insert omits them; for example, a new Account without
        // paymentdate gets 10. The NOT NULL, type and default text here must match the column maps
        // in onValidateSchema.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Account` (`name` TEXT, `money` REAL NOT NULL DEFAULT 0, `creditlimit` REAL NOT NULL DEFAULT 0, `assets` INTEGER NOT NULL DEFAULT 1, `type` INTEGER, `paymentdate` INTEGER NOT NULL DEFAULT 10, `repaymentdate` INTEGER NOT NULL DEFAULT 20, `remark` TEXT, `repaymentRemind` INTEGER NOT NULL DEFAULT 0, `repaymentRemindId` TEXT, `del` INTEGER NOT NULL DEFAULT 0, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        // Neither `in` nor money has a default, so inserts into borrow must supply both.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `borrow` (`date` INTEGER, `in` INTEGER NOT NULL, `targetId` INTEGER NOT NULL DEFAULT -1, `accountId` INTEGER NOT NULL DEFAULT -1, `money` REAL NOT NULL, `repayment` REAL NOT NULL DEFAULT money, `remark` TEXT, `close` INTEGER NOT NULL DEFAULT 0, `rate` REAL NOT NULL DEFAULT 0, `repaymentdate` INTEGER, `closedate` INTEGER, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `budget` (`dateStart` INTEGER, `dateEnd` INTEGER, `money` REAL NOT NULL, `cateId` INTEGER NOT NULL DEFAULT -1, `type` INTEGER DEFAULT 0, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `RevenueExpenditureCate` (`name` TEXT, `pId` INTEGER NOT NULL DEFAULT -1, `revenue` INTEGER NOT NULL, `constant` INTEGER NOT NULL DEFAULT 0, `del` INTEGER NOT NULL DEFAULT 0, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `RevenueExpenditure` (`date` INTEGER, `cateId` INTEGER NOT NULL DEFAULT -1, `borrowId` INTEGER NOT NULL DEFAULT -1, `type` INTEGER, `targetId` INTEGER NOT NULL DEFAULT -1, `accountId` INTEGER NOT NULL DEFAULT -1, `money` REAL NOT NULL, `remark` TEXT, `refund` INTEGER NOT NULL DEFAULT 0, `del` INTEGER NOT NULL DEFAULT 0, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Target` (`name` TEXT, `del` INTEGER NOT NULL DEFAULT 0, `pId` INTEGER NOT NULL DEFAULT -1, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `SettlementCate` (`name` TEXT, `money` REAL NOT NULL, `countdownminutes` INTEGER NOT NULL, `countdownsyncdate` INTEGER, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Settlement` (`date` INTEGER, `cateId` INTEGER NOT NULL DEFAULT -1, `targetId` INTEGER NOT NULL DEFAULT -1, `money` REAL NOT NULL, `remark` TEXT, `settled` INTEGER NOT NULL, `num` REAL NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        // room_master_table holds a single row under id 42. INSERT OR REPLACE keeps it at one row
        // even if createAllTables runs again on the same file.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd0e2fc2c14641811d6f727ed5a6c0f7f')");
      }

      // Drops the eight tables and then tells each registered callback about the destructive
      // migration. mCallbacks is null when no callbacks were configured, which is why it is
      // null-checked.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `Account`");
        _db.execSQL("DROP TABLE IF EXISTS `borrow`");
        _db.execSQL("DROP TABLE IF EXISTS `budget`");
        _db.execSQL("DROP TABLE IF EXISTS `RevenueExpenditureCate`");
        _db.execSQL("DROP TABLE IF EXISTS `RevenueExpenditure`");
        _db.execSQL("DROP TABLE IF EXISTS `Target`");
        _db.execSQL("DROP TABLE IF EXISTS `SettlementCate`");
        _db.execSQL("DROP TABLE IF EXISTS `Settlement`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      // Only forwards to user callbacks; createAllTables has already built the tables by this
      // point.
      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set before internalInitInvalidationTracker so the init work and the callbacks below run
        // against this open connection.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase db) {
      }

      // Runs after migrations only, removing any FTS content-sync triggers left in the schema.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Builds the expected TableInfo for each table in turn, reads the live one with
      // TableInfo.read and compares them. It returns at the first mismatch with an Expected and
      // Found message, so later tables go unchecked. Column arguments run: name, type, not-null
      // flag, primary-key position, then the default as SQL text. For example, if paymentdate's
      // default changed to 15 in the CREATE statement but stayed "10" here, opening a fresh
      // database would fail validation.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsAccount = new HashMap<String, TableInfo.Column>(12);
        _columnsAccount.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
        _columnsAccount.put("money", new TableInfo.Column("money", "REAL", true, 0, "0", 1));
        _columnsAccount.put("creditlimit", new TableInfo.Column("creditlimit", "REAL", true, 0, "0", 1));
        _columnsAccount.put("assets", new TableInfo.Column("assets", "INTEGER", true, 0, "1", 1));
        _columnsAccount.put("type", new TableInfo.Column("type", "INTEGER", false, 0, null, 1));
        _columnsAccount.put("paymentdate", new TableInfo.Column("paymentdate", "INTEGER", true, 0, "10", 1));
        _columnsAccount.put("repaymentdate", new TableInfo.Column("repaymentdate", "INTEGER", true, 0, "20", 1));
        _columnsAccount.put("remark", new TableInfo.Column("remark", "TEXT", false, 0, null, 1));
        _columnsAccount.put("repaymentRemind", new TableInfo.Column("repaymentRemind", "INTEGER", true, 0, "0", 1));
        _columnsAccount.put("repaymentRemindId", new TableInfo.Column("repaymentRemindId", "TEXT", false, 0, null, 1));
        _columnsAccount.put("del", new TableInfo.Column("del", "INTEGER", true, 0, "0", 1));
        // A primary-key position of 1 marks id as the only key column; all other columns use 0.
        _columnsAccount.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAccount = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAccount = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAccount = new TableInfo("Account", _columnsAccount, _foreignKeysAccount, _indicesAccount);
        final TableInfo _existingAccount = TableInfo.read(_db, "Account");
        if (! _infoAccount.equals(_existingAccount)) {
          return new RoomOpenHelper.ValidationResult(false, "Account(com.elvator.financial.db.AccountEntity).\n"
                  + " Expected:\n" + _infoAccount + "\n"
                  + " Found:\n" + _existingAccount);
        }
        final HashMap<String, TableInfo.Column> _columnsBorrow = new HashMap<String, TableInfo.Column>(12);
        _columnsBorrow.put("date", new TableInfo.Column("date", "INTEGER", false, 0, null, 1));
        // A non-null column with a null default must be given a value on every insert.
        _columnsBorrow.put("in", new TableInfo.Column("in", "INTEGER", true, 0, null, 1));
        _columnsBorrow.put("targetId", new TableInfo.Column("targetId", "INTEGER", true, 0, "-1", 1));
        _columnsBorrow.put("accountId", new TableInfo.Column("accountId", "INTEGER", true, 0, "-1", 1));
        _columnsBorrow.put("money", new TableInfo.Column("money", "REAL", true, 0, null, 1));
        // The expected default is the literal text "money", matching the CREATE statement's
        // DEFAULT money. The two must be edited together.
        _columnsBorrow.put("repayment", new TableInfo.Column("repayment", "REAL", true, 0, "money", 1));
        _columnsBorrow.put("remark", new TableInfo.Column("remark", "TEXT", false, 0, null, 1));
        _columnsBorrow.put("close", new TableInfo.Column("close", "INTEGER", true, 0, "0", 1));
        _columnsBorrow.put("rate", new TableInfo.Column("rate", "REAL", true, 0, "0", 1));
        _columnsBorrow.put("repaymentdate", new TableInfo.Column("repaymentdate", "INTEGER", false, 0, null, 1));
        _columnsBorrow.put("closedate", new TableInfo.Column("closedate", "INTEGER", false, 0, null, 1));
        _columnsBorrow.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBorrow = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBorrow = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBorrow = new TableInfo("borrow", _columnsBorrow, _foreignKeysBorrow, _indicesBorrow);
        final TableInfo _existingBorrow = TableInfo.read(_db, "borrow");
        if (! _infoBorrow.equals(_existingBorrow)) {
          return new RoomOpenHelper.ValidationResult(false, "borrow(com.elvator.financial.db.BorrowEntity).\n"
                  + " Expected:\n" + _infoBorrow + "\n"
                  + " Found:\n" + _existingBorrow);
        }
        final HashMap<String, TableInfo.Column> _columnsBudget = new HashMap<String, TableInfo.Column>(6);
        _columnsBudget.put("dateStart", new TableInfo.Column("dateStart", "INTEGER", false, 0, null, 1));
        _columnsBudget.put("dateEnd", new TableInfo.Column("dateEnd", "INTEGER", false, 0, null, 1));
        _columnsBudget.put("money", new TableInfo.Column("money", "REAL", true, 0, null, 1));
        _columnsBudget.put("cateId", new TableInfo.Column("cateId", "INTEGER", true, 0, "-1", 1));
        // budget.type is nullable yet has default "0". An omitted value becomes 0, but an explicit
        // NULL can still be stored.
        _columnsBudget.put("type", new TableInfo.Column("type", "INTEGER", false, 0, "0", 1));
        _columnsBudget.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBudget = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBudget = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBudget = new TableInfo("budget", _columnsBudget, _foreignKeysBudget, _indicesBudget);
        final TableInfo _existingBudget = TableInfo.read(_db, "budget");
        if (! _infoBudget.equals(_existingBudget)) {
          return new RoomOpenHelper.ValidationResult(false, "budget(com.elvator.financial.db.BudgetEntity).\n"
                  + " Expected:\n" + _infoBudget + "\n"
                  + " Found:\n" + _existingBudget);
        }
        final HashMap<String, TableInfo.Column> _columnsRevenueExpenditureCate = new HashMap<String, TableInfo.Column>(6);
        _columnsRevenueExpenditureCate.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
        _columnsRevenueExpenditureCate.put("pId", new TableInfo.Column("pId", "INTEGER", true, 0, "-1", 1));
        _columnsRevenueExpenditureCate.put("revenue", new TableInfo.Column("revenue", "INTEGER", true, 0, null, 1));
        _columnsRevenueExpenditureCate.put("constant", new TableInfo.Column("constant", "INTEGER", true, 0, "0", 1));
        _columnsRevenueExpenditureCate.put("del", new TableInfo.Column("del", "INTEGER", true, 0, "0", 1));
        _columnsRevenueExpenditureCate.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRevenueExpenditureCate = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRevenueExpenditureCate = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRevenueExpenditureCate = new TableInfo("RevenueExpenditureCate", _columnsRevenueExpenditureCate, _foreignKeysRevenueExpenditureCate, _indicesRevenueExpenditureCate);
        final TableInfo _existingRevenueExpenditureCate = TableInfo.read(_db, "RevenueExpenditureCate");
        if (! _infoRevenueExpenditureCate.equals(_existingRevenueExpenditureCate)) {
          return new RoomOpenHelper.ValidationResult(false, "RevenueExpenditureCate(com.elvator.financial.db.RevenueExpenditureCateEntity).\n"
                  + " Expected:\n" + _infoRevenueExpenditureCate + "\n"
                  + " Found:\n" + _existingRevenueExpenditureCate);
        }
        final HashMap<String, TableInfo.Column> _columnsRevenueExpenditure = new HashMap<String, TableInfo.Column>(11);
        _columnsRevenueExpenditure.put("date", new TableInfo.Column("date", "INTEGER", false, 0, null, 1));
        _columnsRevenueExpenditure.put("cateId", new TableInfo.Column("cateId", "INTEGER", true, 0, "-1", 1));
        _columnsRevenueExpenditure.put("borrowId", new TableInfo.Column("borrowId", "INTEGER", true, 0, "-1", 1));
        _columnsRevenueExpenditure.put("type", new TableInfo.Column("type", "INTEGER", false, 0, null, 1));
        _columnsRevenueExpenditure.put("targetId", new TableInfo.Column("targetId", "INTEGER", true, 0, "-1", 1));
        _columnsRevenueExpenditure.put("accountId", new TableInfo.Column("accountId", "INTEGER", true, 0, "-1", 1));
        _columnsRevenueExpenditure.put("money", new TableInfo.Column("money", "REAL", true, 0, null, 1));
        _columnsRevenueExpenditure.put("remark", new TableInfo.Column("remark", "TEXT", false, 0, null, 1));
        _columnsRevenueExpenditure.put("refund", new TableInfo.Column("refund", "INTEGER", true, 0, "0", 1));
        _columnsRevenueExpenditure.put("del", new TableInfo.Column("del", "INTEGER", true, 0, "0", 1));
        _columnsRevenueExpenditure.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRevenueExpenditure = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRevenueExpenditure = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRevenueExpenditure = new TableInfo("RevenueExpenditure", _columnsRevenueExpenditure, _foreignKeysRevenueExpenditure, _indicesRevenueExpenditure);
        final TableInfo _existingRevenueExpenditure = TableInfo.read(_db, "RevenueExpenditure");
        if (! _infoRevenueExpenditure.equals(_existingRevenueExpenditure)) {
          return new RoomOpenHelper.ValidationResult(false, "RevenueExpenditure(com.elvator.financial.db.RevenueExpenditureEntity).\n"
                  + " Expected:\n" + _infoRevenueExpenditure + "\n"
                  + " Found:\n" + _existingRevenueExpenditure);
        }
        final HashMap<String, TableInfo.Column> _columnsTarget = new HashMap<String, TableInfo.Column>(4);
        _columnsTarget.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
        _columnsTarget.put("del", new TableInfo.Column("del", "INTEGER", true, 0, "0", 1));
        _columnsTarget.put("pId", new TableInfo.Column("pId", "INTEGER", true, 0, "-1", 1));
        _columnsTarget.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTarget = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTarget = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTarget = new TableInfo("Target", _columnsTarget, _foreignKeysTarget, _indicesTarget);
        final TableInfo _existingTarget = TableInfo.read(_db, "Target");
        if (! _infoTarget.equals(_existingTarget)) {
          return new RoomOpenHelper.ValidationResult(false, "Target(com.elvator.financial.db.TargetEntity).\n"
                  + " Expected:\n" + _infoTarget + "\n"
                  + " Found:\n" + _existingTarget);
        }
        final HashMap<String, TableInfo.Column> _columnsSettlementCate = new HashMap<String, TableInfo.Column>(5);
        _columnsSettlementCate.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
        _columnsSettlementCate.put("money", new TableInfo.Column("money", "REAL", true, 0, null, 1));
        _columnsSettlementCate.put("countdownminutes", new TableInfo.Column("countdownminutes", "INTEGER", true, 0, null, 1));
        _columnsSettlementCate.put("countdownsyncdate", new TableInfo.Column("countdownsyncdate", "INTEGER", false, 0, null, 1));
        _columnsSettlementCate.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSettlementCate = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSettlementCate = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSettlementCate = new TableInfo("SettlementCate", _columnsSettlementCate, _foreignKeysSettlementCate, _indicesSettlementCate);
        final TableInfo _existingSettlementCate = TableInfo.read(_db, "SettlementCate");
        if (! _infoSettlementCate.equals(_existingSettlementCate)) {
          return new RoomOpenHelper.ValidationResult(false, "SettlementCate(com.elvator.financial.db.SettlementCateEntity).\n"
                  + " Expected:\n" + _infoSettlementCate + "\n"
                  + " Found:\n" + _existingSettlementCate);
        }
        final HashMap<String, TableInfo.Column> _columnsSettlement = new HashMap<String, TableInfo.Column>(8);
        _columnsSettlement.put("date", new TableInfo.Column("date", "INTEGER", false, 0, null, 1));
        _columnsSettlement.put("cateId", new TableInfo.Column("cateId", "INTEGER", true, 0, "-1", 1));
        _columnsSettlement.put("targetId", new TableInfo.Column("targetId", "INTEGER", true, 0, "-1", 1));
        _columnsSettlement.put("money", new TableInfo.Column("money", "REAL", true, 0, null, 1));
        _columnsSettlement.put("remark", new TableInfo.Column("remark", "TEXT", false, 0, null, 1));
        _columnsSettlement.put("settled", new TableInfo.Column("settled", "INTEGER", true, 0, null, 1));
        _columnsSettlement.put("num", new TableInfo.Column("num", "REAL", true, 0, null, 1));
        _columnsSettlement.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSettlement = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSettlement = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSettlement = new TableInfo("Settlement", _columnsSettlement, _foreignKeysSettlement, _indicesSettlement);
        final TableInfo _existingSettlement = TableInfo.read(_db, "Settlement");
        if (! _infoSettlement.equals(_existingSettlement)) {
          return new RoomOpenHelper.ValidationResult(false, "Settlement(com.elvator.financial.db.SettlementEntity).\n"
                  + " Expected:\n" + _infoSettlement + "\n"
                  + " Found:\n" + _existingSettlement);
        }
        // Reached only when all eight tables match their expected column sets and have no foreign
        // keys or indices.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "d0e2fc2c14641811d6f727ed5a6c0f7f", "82d4105e043c6c956ca59c82b2a94b5a");
    // The file name comes from configuration.name, and a null name gives an in-memory database.
    // The factory from the configuration creates the real helper, and _openCallback drives create,
    // migrate and open through it.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  /**
   * Maps each DAO interface to the converter classes its implementation reports. Room checks this
   * map against the converters supplied when the database was built.
   */
  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(RevenueExpenditureDao.class, RevenueExpenditureDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(RevenueExpenditureCateDao.class, RevenueExpenditureCateDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(TargetDao.class, TargetDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(AccountDao.class, AccountDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(BudgetDao.class, BudgetDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(BorrowDao.class, BorrowDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SettlementDao.class, SettlementDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SettlementCateDao.class, SettlementCateDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }
}
