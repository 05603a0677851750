/*
 * Central data-access singleton for the finance data: it builds the Room database, seeding default
 * categories, accounts and targets on first creation. It also caches several lists from LiveData
 * and reads and writes remembered defaults in SharedPreferences. Nearly every public *Async method
 * hands its work to one single-thread executor, runs the DAO calls there in submission order, and
 * posts the result through the Handler made in initialize to a listener callback. Write paths that
 * move money also adjust account balances with accountDao.addMoney inside the same task. A
 * ContentObserver on a records content URI drives syncCountdownSettlements, which turns finished
 * countdown records into settlement rows, while countdown settings are pushed out through
 * SpeakManager. initialize must run before any other member, since preferences, featureFlags,
 * handler and all DAO fields are set there.
 */
package com.elvator.financial.db;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

import app.financial.ui.SecurityPrefs;
import app.financial.ui.SettlementFragment;
import app.financial.ui.DateFormatter;

import com.alibaba.fastjson.JSON;
import com.elvator.common.SpeakManager;
import com.elvator.financial.MainActivity;
import com.elvator.financial.enums.AccountType;
import com.elvator.financial.enums.DateOrderType;
import com.elvator.financial.enums.StatementType;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 数据库管理
 */
public class DatabaseManager
{
    /**
     * Eagerly created single instance; callers reach it through getInstance and then call
     * initialize with the activity.
     */
    private static final DatabaseManager instance = new DatabaseManager();
    /**
     * One worker thread runs all queued database tasks one after another, so an insert queued
     * before a query is visible to that query, and no two tasks touch the DAOs at once.
     */
    final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Created in initialize with the no-argument constructor, so it is bound to the looper of the
     * thread that called initialize; every listener callback, refresh request and content observer
     * notification is delivered on that thread.
     */
    public Handler handler;

    /**
     * Rebuilt on each initialize call; closeDatabase sets it to null, while the DAO fields below
     * keep the references taken from it.
     */
    public FinancialDatabase database;
    public RevenueExpenditureDao revenueExpenditureDao;
    public RevenueExpenditureCateDao revenueExpenditureCateDao;
    public TargetDao targetDao;
    public AccountDao accountDao;
    public BudgetDao budgetDao;
    public BorrowDao borrowDao;
    public SettlementDao settlementDao;
    public SettlementCateDao settlementCateDao;

    /**
     * Used for LiveData lifecycle ownership, the content resolver and finding the current fragment
     * to refresh.
     */
    public MainActivity activity;
    /**
     * Supplies the remember-category, remember-target and remember-account switches that gate
     * every default getter and setter below.
     */
    private SecurityPrefs featureFlags;
    private SharedPreferences preferences;
    /**
     * These four lists are filled only by LiveData observers set up in initialize; until the first
     * emission arrives they stay null, and the default getters then fall back instead of finding a
     * remembered id.
     */
    private List<AccountEntity> accounts;
    private List<TargetEntity> targets;
    private List<RevenueExpenditureCateEntity> revenueExpenditureCates;
    private List<SettlementCateEntity> settlementCates;
    /**
     * Set on the executor thread by loadDefaultCates from the constant rows; both are null until
     * that task has run.
     */
    public RevenueExpenditureCateEntity defaultRevenueCate;
    public RevenueExpenditureCateEntity defaultExpenditureCate;
    /**
     * Cached ordinal source passed to every sorted DAO query; getDateOrderType fills it in
     * initialize and toggleDateOrderType keeps it in step with the stored preference.
     */
    private DateOrderType dateOrderType;

    private ContentObserver contentObserver;
    /**
     * Provider rows under this URI are both watched by contentObserver and queried by
     * syncCountdownSettlements for type, duration, minutes, remark, create_time and the optional
     * settlement columns.
     */
    private final Uri recordsUri = Uri.parse("content://com.elvator.phoneapp.clock/records");
    /**
     * Guards registerObserver and unregisterObserver so the observer is registered at most once
     * and only unregistered when registered.
     */
    private boolean observing = false;

    public static DatabaseManager getInstance()
    {
        return instance;
    }

    /**
     * Order matters here: preferences and featureFlags are read before anything else, because
     * getDateOrderType already needs preferences. handler and contentObserver are created only
     * once across repeated calls, but the database and DAOs are rebuilt each time and new LiveData
     * observers are attached to the given activity.
     */
    public void initialize(MainActivity activity) {
        this.activity = activity;
        preferences = activity.getFinancialPreferences();
        featureFlags = activity.passwordManager;
        // Reads the stored ordinal once at start-up; later sorted queries use this cached value
        // rather than reading preferences again.
        dateOrderType = getDateOrderType();

        if (handler == null) {
            handler = new Handler();
        }

        if (contentObserver == null) {
            // Any change under recordsUri, including descendants because registration passes true,
            // queues a full sync pass on the executor; repeated notifications simply queue
            // repeated passes, which dedupe through the stored sync date.
            contentObserver = new ContentObserver(handler) {
                @Override
                public void onChange(boolean selfChange) {
                    syncCountdownSettlementsAsync();
                }
            };
        }

        // Migrations take an existing database from schema 1 to 2 and 2 to 3; the callback below
        // runs only when the database file is created fresh, so upgraded installs never get the
        // seed rows again.
        database = Room.databaseBuilder(activity, FinancialDatabase.class, "FinancialDatabase")
                .addMigrations(FinancialDatabase.MIGRATION_1_2)
                .addMigrations(FinancialDatabase.MIGRATION_2_3)
                .addCallback(new RoomDatabase.Callback() {
                    @Override
                    public void onCreate(@NonNull SupportSQLiteDatabase db) {
                        super.onCreate(db);

                        // The two constant "其他" rows are the fallback categories. loadDefaultCates
                        // picks them by the revenue flag. The values are not cleared between the
                        // two inserts, so the second row differs only in revenue=false.
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("name", "其他");
                        contentValues.put("revenue", true);
                        contentValues.put("constant", true);
                        db.insert("RevenueExpenditureCate", SQLiteDatabase.CONFLICT_NONE, contentValues);
                        contentValues.put("revenue", false);
                        db.insert("RevenueExpenditureCate", SQLiteDatabase.CONFLICT_NONE, contentValues);

                        //收支分类
                        contentValues.clear();
                        // Top-level expenditure group; the row id returned by insert becomes pId
                        // for each child name in the following loop, which is how parent and child
                        // categories are linked.
                        contentValues.put("name", "个人日常");
                        contentValues.put("revenue", false);
                        long dailyCate = db.insert("RevenueExpenditureCate", SQLiteDatabase.CONFLICT_NONE, contentValues);
                        for (String name : new String[]{"烟酒", "零食", "衣服", "话费", "交通", "医疗", "数码", "三餐", "学习", "日用品", "美妆", "发红包", "娱乐", "运动"}) {
                            contentValues.clear();
                            contentValues.put("name", name);
                            // Links each child to the parent row just inserted; the values are
                            // cleared on every pass so no column leaks from the previous child.
                            contentValues.put("pId", dailyCate);
                            contentValues.put("revenue", false);
                            db.insert("RevenueExpenditureCate", SQLiteDatabase.CONFLICT_NONE, contentValues);
                        }

                        //收支分类
                        contentValues.clear();
                        contentValues.put("name", "家庭开销");
                        contentValues.put("revenue", false);
                        long familyCate = db.insert("RevenueExpenditureCate", SQLiteDatabase.CONFLICT_NONE, contentValues);
                        for (String name : new String[]{"水电", "燃气", "孩子", "住房", "请客送礼", "娱乐", "家用电器", "日用品", "三餐", "旅行", "话费网费"}) {
                            contentValues.clear();
                            contentValues.put("name", name);
                            contentValues.put("pId", familyCate);
                            contentValues.put("revenue", false);
                            db.insert("RevenueExpenditureCate", SQLiteDatabase.CONFLICT_NONE, contentValues);
                        }

                        //收支分类
                        contentValues.clear();
                        // Revenue groups follow the same parent-then-children pattern, with
                        // revenue set true on both parent and children so revenue queries find the
                        // whole tree.
                        contentValues.put("name", "工作");
                        contentValues.put("revenue", true);
                        long workCate = db.insert("RevenueExpenditureCate", SQLiteDatabase.CONFLICT_NONE, contentValues);
                        for (String name : new String[]{"工资", "奖金", "补贴", "外快"}) {
                            contentValues.clear();
                            contentValues.put("name", name);
                            contentValues.put("pId", workCate);
                            contentValues.put("revenue", true);
                            db.insert("RevenueExpenditureCate", SQLiteDatabase.CONFLICT_NONE, contentValues);
                        }

                        //收支分类
                        contentValues.clear();
                        contentValues.put("name", "其他收入");
                        contentValues.put("revenue", true);
                        long otherCate = db.insert("RevenueExpenditureCate", SQLiteDatabase.CONFLICT_NONE, contentValues);
                        for (String name : new String[]{"股票", "基金", "收红包", "生活费/零花钱"}) {
                            contentValues.clear();
                            contentValues.put("name", name);
                            contentValues.put("pId", otherCate);
                            contentValues.put("revenue", true);
                            db.insert("RevenueExpenditureCate", SQLiteDatabase.CONFLICT_NONE, contentValues);
                        }

                        //账户
                        for (Object[] account : new Object[][]{
                                {"现金", AccountType.Cash.ordinal()},
                                {"储蓄卡", AccountType.Debit.ordinal()},
                                {"支付宝", AccountType.Debit.ordinal()},
                                {"微信", AccountType.Debit.ordinal()},
                        }) {
                            // Each pair holds the name and the AccountType ordinal, so the stored
                            // type column is the enum position and depends on AccountType keeping
                            // its order.
                            contentValues.clear();
                            contentValues.put("name", (String) account[0]);
                            contentValues.put("type", (int) account[1]);
                            db.insert("Account", SQLiteDatabase.CONFLICT_NONE, contentValues);
                        }

                        //对象
                        for (String name : new String[]{"商店", "超市", "医院", "公司", "电商平台", "朋友"}) {
                            // Seeds the default targets with only a name, leaving every other
                            // column at its table default.
                            contentValues.clear();
                            contentValues.put("name", name);
                            db.insert("Target", SQLiteDatabase.CONFLICT_NONE, contentValues);
                        }
                    }
                }).build();

        // DAO handles are fetched after build so every async method below can use them; they must
        // be assigned before the observers below fire.
        revenueExpenditureDao = database.getRevenueExpenditureDao();

        revenueExpenditureCateDao = database.getRevenueExpenditureCateDao();

        targetDao = database.getTargetDao();

        accountDao = database.getAccountDao();

        budgetDao = database.getBudgetDao();

        borrowDao = database.getBorrowDao();

        settlementDao = database.getSettlementDao();

        settlementCateDao = database.getSettlementCateDao();

        // Queued on the executor, so the constant fallback categories load in the background and
        // are not yet set when initialize returns.
        loadDefaultCatesAsync();

        // Each observer copies the latest list into a cached field; the lists are tied to the
        // activity lifecycle and stop updating once it is destroyed.
        accountDao.getAll().observe(activity, this::setAccounts);

        targetDao.observeAll().observe(activity, this::setTargets);

        settlementCateDao.getAllLive().observe(activity, this::setSettlementCates);

        revenueExpenditureCateDao.getActiveLiveData().observe(activity, this::setRevenueExpenditureCates);

        // Every change to the countdown categories re-sends the countdown settings, so edits made
        // anywhere reach SpeakManager without an explicit call.
        settlementCateDao.getCountdownLive().observe(activity, this::onSettlementCatesChanged);
    }

    /**
     * Looks up the remembered category id in the cached active category list; if remembering is
     * off, the id is missing, or the list is not loaded yet, it falls back to the constant revenue
     * or expenditure row.
     */
    public RevenueExpenditureCateEntity getDefaultRevenueExpenditureCate(boolean revenue) {
        if (featureFlags.isRememberCateProject()) {
            // The key embeds the boolean, giving two separate slots such as
            // defalutRevenueExpenditureCate_true and defalutRevenueExpenditureCate_false; -1 marks
            // nothing stored.
            int id = preferences.getInt("defalutRevenueExpenditureCate_" + revenue, -1);
            if (!Fusion.isEmpty(revenueExpenditureCates)) {
                for (RevenueExpenditureCateEntity entity : revenueExpenditureCates) {
                    if (entity.id == id) {
                        return entity;
                    }
                }
            }
        }
        return selectDefaultCate(revenue);
    }


    /**
     * Stores only when remembering is on; cate must not be null because its id is read, and commit
     * writes synchronously on the calling thread.
     */
    public void setDefaultRevenueExpenditureCate(boolean revenue, RevenueExpenditureCateEntity cate) {
        if (featureFlags.isRememberCateProject()) {
            preferences.edit().putInt("defalutRevenueExpenditureCate_" + revenue, cate.id).commit();
        }
    }

    /**
     * Same lookup as the category getter but against settlementCates, and with no fallback: it
     * returns null when nothing matches.
     */
    public SettlementCateEntity getDefaultSettlementCate() {
        if (featureFlags.isRememberCateProject()) {
            int id = preferences.getInt("defalutSettlementCate", -1);
            if (!Fusion.isEmpty(settlementCates)) {
                for (SettlementCateEntity entity : settlementCates) {
                    if (entity.id == id) {
                        return entity;
                    }
                }
            }
        }
        return null;
    }

    public void setDefaultSettlementCate(SettlementCateEntity cate) {
        if (featureFlags.isRememberCateProject()) {
            preferences.edit().putInt("defalutSettlementCate", cate.id).commit();
        }
    }

    /**
     * Revenue and expenditure keep separate remembered targets through the boolean suffix; a
     * stored -1 or an unknown id yields null.
     */
    public TargetEntity getDefaultRevenueExpenditureTarget(boolean revenue) {
        if (featureFlags.isRememberTarget()) {
            int id = preferences.getInt("defalutRevenueExpenditureTarget_" + revenue, -1);
            if (!Fusion.isEmpty(targets)) {
                for (TargetEntity entity : targets) {
                    if (entity.id == id) {
                        return entity;
                    }
                }
            }
        }
        return null;
    }

    public void setDefaultRevenueExpenditureTarget(boolean revenue, TargetEntity target) {
        if (featureFlags.isRememberTarget()) {
            // A null target is stored as -1, which the getter never matches, so clearing the
            // target resets the remembered choice.
            preferences.edit().putInt("defalutRevenueExpenditureTarget_" + revenue, target == null ? -1 : target.id).commit();
        }
    }

    public TargetEntity getDefaultSettlementTarget() {
        if (featureFlags.isRememberTarget()) {
            int id = preferences.getInt("defalutSettlementTarget", -1);
            if (!Fusion.isEmpty(targets)) {
                for (TargetEntity entity : targets) {
                    if (entity.id == id) {
                        return entity;
                    }
                }
            }
        }
        return null;
    }

    public void setDefaultSettlementTarget(TargetEntity target) {
        if (featureFlags.isRememberTarget()) {
            preferences.edit().putInt("defalutSettlementTarget", target == null ? -1 : target.id).commit();
        }
    }

    /**
     * Borrowed-in and borrowed-out entries each remember their own counterparty target.
     */
    public TargetEntity getDefaultBorrowTarget(boolean borrowedIn) {
        if (featureFlags.isRememberTarget()) {
            int id = preferences.getInt("defalutBorrowTarget_" + borrowedIn, -1);
            if (!Fusion.isEmpty(targets)) {
                for (TargetEntity entity : targets) {
                    if (entity.id == id) {
                        return entity;
                    }
                }
            }
        }
        return null;
    }

    public void setDefaultBorrowTarget(boolean borrowedIn, TargetEntity target) {
        if (featureFlags.isRememberTarget()) {
            preferences.edit().putInt("defalutBorrowTarget_" + borrowedIn, target == null ? -1 : target.id).commit();
        }
    }

    /**
     * Returns null only when no accounts are cached; otherwise the remembered account if found,
     * else the first cached account, so an existing account list always yields a value.
     */
    public AccountEntity getDefaultRevenueAccount(boolean revenue) {
        if (Fusion.isEmpty(accounts)) {
            return null;
        }

        if (featureFlags.isRememberAccount()) {
            int id = preferences.getInt("defalutaccountrevenue_" + revenue, -1);
            for (AccountEntity entity : accounts) {
                if (entity.id == id) {
                    return entity;
                }
            }
        }

        // Fallback is the first element in the order the account LiveData delivered.
        return accounts.get(0);
    }

    /**
     * account must not be null, since its id is written directly.
     */
    public void setDefaultRevenueAccount(boolean revenue, AccountEntity account) {
        if (featureFlags.isRememberAccount()) {
            preferences.edit().putInt("defalutaccountrevenue_" + revenue, account.id).commit();
        }
    }

    /**
     * Settlements share one remembered account slot, with the same first-account fallback as the
     * revenue getter.
     */
    public AccountEntity getDefaultSettlementAccount() {
        if (Fusion.isEmpty(accounts)) {
            return null;
        }

        if (featureFlags.isRememberAccount()) {
            int id = preferences.getInt("defalutsettlementaccount", -1);
            for (AccountEntity entity : accounts) {
                if (entity.id == id) {
                    return entity;
                }
            }
        }
        return accounts.get(0);
    }

    public void setDefaultSettlementAccount(AccountEntity account) {
        if (featureFlags.isRememberAccount()) {
            preferences.edit().putInt("defalutsettlementaccount", account.id).commit();
        }
    }

    /**
     * Credit repayment has its own slot so a repayment source can differ from the everyday
     * account.
     */
    public AccountEntity getDefaultCreditRepaymentAccount() {
        if (Fusion.isEmpty(accounts)) {
            return null;
        }

        if (featureFlags.isRememberAccount()) {
            int id = preferences.getInt("defalutCreditRepaymentAccount", -1);
            for (AccountEntity entity : accounts) {
                if (entity.id == id) {
                    return entity;
                }
            }
        }

        return accounts.get(0);
    }

    public void setDefaultCreditRepaymentAccount(AccountEntity account) {
        if (featureFlags.isRememberAccount()) {
            preferences.edit().putInt("defalutCreditRepaymentAccount", account.id).commit();
        }
    }

    /**
     * Unlike the other account getters this returns null, not the first account, when no
     * remembered id matches, leaving the borrow screen with no preselected account.
     */
    public AccountEntity getDefaultBorrowAccount(boolean borrowedIn) {
        if (Fusion.isEmpty(accounts)) {
            return null;
        }

        if (featureFlags.isRememberAccount()) {
            int id = preferences.getInt("defalutBorrowAccount_" + borrowedIn, -1);
            for (AccountEntity entity : accounts) {
                if (entity.id == id) {
                    return entity;
                }
            }
        }

        return null;
    }

    public void setDefaultBorrowAccount(boolean borrowedIn, AccountEntity account) {
        if (featureFlags.isRememberAccount()) {
            preferences.edit().putInt("defalutBorrowAccount_" + borrowedIn, account.id).commit();
        }
    }

    /**
     * Stored flag read by syncCountdownSettlements and saveCountdownSettlementInfo; it defaults to
     * false.
     */
    public boolean isCountdownSettlementEnabled() {
        return preferences.getBoolean("SyncCountdownSettlementEnable", false);
    }

    /**
     * Flips the stored flag and returns the new value, so a call on a fresh install returns true.
     */
    public boolean toggleBillFolding() {
        boolean oldValue = isBillFoldingEnabled();
        preferences.edit().putBoolean("BillFoldingEnable", !oldValue).commit();
        return !oldValue;
    }

    /**
     * Besides flipping the flag it stamps the sync date with the current time, so the next sync
     * only picks up records created after the switch; the new setting is then pushed out on the
     * executor.
     */
    public boolean toggleCountdownSettlement() {
        boolean oldValue = isCountdownSettlementEnabled();
        // The new boolean and the date go in one edit and one commit, so readers never see the
        // flag changed without the date.
        preferences.edit().putBoolean("SyncCountdownSettlementEnable", !oldValue).putLong("SyncCountdownSettlementDate", System.currentTimeMillis()).commit();
        saveCountdownSettings();
        return !oldValue;
    }

    public boolean isBillFoldingEnabled() {
        return preferences.getBoolean("BillFoldingEnable", false);
    }

    /**
     * Mode 1 makes syncCountdownSettlements skip the second query for countdowns ended early; any
     * other value, default 0, includes them.
     */
    public int getSyncStopCountdownSettlementMode() {
        return preferences.getInt("SyncStopCountdownSettlementMode", 0);
    }

    /**
     * Changing the mode also resets the sync date to now, so records older than the change are not
     * reinterpreted under the new mode.
     */
    public void setSyncStopCountdownSettlementMode(int countdownSettlementMode) {
        preferences.edit().putInt("SyncStopCountdownSettlementMode", countdownSettlementMode).putLong("SyncCountdownSettlementDate", System.currentTimeMillis()).commit();
        // Mirrors the mode to SpeakManager under its own key so the other side sees the same
        // setting.
        SpeakManager.getInstance().setIntSetting("DMFinancial_StopCountdownSettlementMode", countdownSettlementMode);
    }

    public DateOrderType getDateOrderType() {
        int order = preferences.getInt("DateOrderType", 0);
        // The stored int is used directly as an index into DateOrderType.values(), so it must be a
        // valid ordinal.
        return DateOrderType.values()[order];
    }

    /**
     * Switches between ordinals 0 and 1 with 1 - order, e.g. 0 becomes 1 and 1 becomes 0, then
     * updates both the preference and the cached field used by the queries.
     */
    public DateOrderType toggleDateOrderType() {
        int order = preferences.getInt("DateOrderType", 0);
        preferences.edit().putInt("DateOrderType", 1 - order).commit();
        dateOrderType = DateOrderType.values()[1 - order];
        return dateOrderType;
    }

    /**
     * A second call does nothing because database is null after the first.
     */
    public void closeDatabase() {
        if (database != null) {
            database.close();
            database = null;
        }
    }

    /**
     * Runs on the executor because the DAO read cannot run on the thread that called initialize.
     */
    private void loadDefaultCatesAsync() {
        executor.execute(this::loadDefaultCates);
    }

    /**
     * Walks the constant rows and keeps one per revenue flag; if several rows share a flag, the
     * last one returned wins.
     */
    private void loadDefaultCates() {
        List<RevenueExpenditureCateEntity> list = revenueExpenditureCateDao.getConstants();
        for (RevenueExpenditureCateEntity cate : list) {
            if (cate.revenue) {
                defaultRevenueCate = cate;
            } else {
                defaultExpenditureCate = cate;
            }
        }
    }

    /**
     * Returns the constant fallback category for the requested direction, or null before
     * loadDefaultCates has finished.
     */
    private RevenueExpenditureCateEntity selectDefaultCate(boolean revenue) {
        return revenue ? defaultRevenueCate : defaultExpenditureCate;
    }

    /**
     * The four setters below are the LiveData observers; they run on the main thread and simply
     * replace the cached reference.
     */
    private void setAccounts(List<AccountEntity> accounts) {
        this.accounts = accounts;
    }

    private void setTargets(List<TargetEntity> targets) {
        this.targets = targets;
    }

    private void setRevenueExpenditureCates(List<RevenueExpenditureCateEntity> revenueExpenditureCates) {
        this.revenueExpenditureCates = revenueExpenditureCates;
    }

    private void setSettlementCates(List<SettlementCateEntity> settlementCates) {
        this.settlementCates = settlementCates;
    }

    //-----------------------------------------------------------------------------------------------------------------------------
    private void dispatchGetResult(final DataQueryListener listener, final List data) {
        // The dispatch helpers all run on the executor thread and post the callback through
        // handler, so listeners are never invoked on the worker thread.
        handler.post(() -> listener.onQueried(data));
    }

    private void dispatchInsertResult(final DataInsertListener listener, final int index) {
        // index carries the row id returned by the insert, narrowed to int.
        handler.post(() -> listener.onInserted(index));
    }

    private void dispatchUpdateResult(final DataUpdateListener listener, final Object entity) {
        handler.post(() -> listener.onUpdated(entity));
    }

    private void dispatchDeleteResult(final DataDeleteListener listener) {
        handler.post(listener::onDeleted);
    }

    //Account,RevenueExpenditureCate,Target,RevenueExpenditure,Borrow,Budget,SettlementCate,Settlement

    //-----------------------------------------------------------------------------------------------------------------------------

    public void insertAccountAsync(final AccountEntity entity, final DataInsertListener listener) {
        // Each pair from here on follows one pattern: the public Async method queues the private
        // worker, which calls the DAO and then dispatches the result.
        executor.execute(() -> insertAccount(entity, listener));
    }

    private void insertAccount(final AccountEntity entity, final DataInsertListener listener) {
        // Room returns the new row id as long; the cast to int keeps only the low 32 bits.
        int id = (int) accountDao.insert(entity);
        dispatchInsertResult(listener, id);
    }

    public void deleteAccountAsync(AccountEntity account, DataDeleteListener listener) {
        executor.execute(() -> deleteAccount(account, listener));
    }

    /**
     * Soft-deletes the account's records, removes its borrows and soft-deletes the account itself;
     * no balance is adjusted because the account's own row is being retired.
     */
    private void deleteAccount(AccountEntity account, DataDeleteListener listener) {
        revenueExpenditureDao.markDeletedByAccountId(account.id);
        borrowDao.deleteByAccountId(account.id);
        accountDao.markDeleted(account.id);
        dispatchDeleteResult(listener);
    }

    public void updateAccountAsync(AccountEntity account, DataUpdateListener listener) {
        executor.execute(() -> updateAccount(account, listener));
    }

    private void updateAccount(AccountEntity account, DataUpdateListener listener) {
        accountDao.update(account);
        dispatchUpdateResult(listener, account);
    }

    /**
     * Default listing asks only for accounts whose del flag is false.
     */
    public void queryAccountsAsync(DataQueryListener<AccountEntity> listener) {
        queryAccountsFiltered(Boolean.FALSE, listener);
    }

    /**
     * del is a Boolean object, so callers can pass the value the DAO query expects for filtering
     * on the del column.
     */
    public void queryAccountsFiltered(Boolean del, DataQueryListener<AccountEntity> listener) {
        executor.execute(() -> queryAccounts(del, listener));
    }

    private void queryAccounts(Boolean del, DataQueryListener listener) {
        final List accounts = accountDao.getByDel(del);
        dispatchGetResult(listener, accounts);
    }

    public void insertRevenueExpenditureCateAsync(RevenueExpenditureCateEntity cate, DataInsertListener listener) {
        executor.execute(() -> insertRevenueExpenditureCate(cate, listener));
    }

    private void insertRevenueExpenditureCate(RevenueExpenditureCateEntity cate, DataInsertListener listener) {
        int id = (int) revenueExpenditureCateDao.insert(cate);
        dispatchInsertResult(listener, id);
    }

    public void deleteRevenueExpenditureCateAsync(RevenueExpenditureCateEntity cate, DataDeleteListener listener) {
        executor.execute(() -> deleteRevenueExpenditureCate(cate, listener));
    }

    /**
     * The per-account sums for records under this parent category are read while those records are
     * still active, and each account is reduced by its sum before the records are marked deleted.
     * Example: records of -30 and -20 on one account give a total of -50, and addMoney with +50
     * restores that account.
     */
    private void deleteRevenueExpenditureCate(RevenueExpenditureCateEntity cate, DataDeleteListener listener) {
        List<CountMoneyEntity> list = revenueExpenditureDao.countMoneyByParentCate(cate.id);
        for (CountMoneyEntity s : list) {
            accountDao.addMoney(s.accountId, -s.totalMoney);
        }
        // Marking comes after the balance reversal so the sums above still include these records.
        revenueExpenditureDao.markDeletedByParentCate(cate.id);
        revenueExpenditureCateDao.deleteWithChildren(cate.id);
        dispatchDeleteResult(listener);
    }

    public void deleteRevenueExpenditureSubCateAsync(RevenueExpenditureCateEntity cate, DataDeleteListener listener) {
        executor.execute(() -> deleteRevenueExpenditureSubCate(cate, listener));
    }

    /**
     * Same reversal as the parent-category delete but limited to records whose category is exactly
     * this sub category, and only this one category row is removed.
     */
    private void deleteRevenueExpenditureSubCate(RevenueExpenditureCateEntity cate, DataDeleteListener listener) {
        List<CountMoneyEntity> list = revenueExpenditureDao.countMoneyByCate(cate.id);
        for (CountMoneyEntity s : list) {
            accountDao.addMoney(s.accountId, -s.totalMoney);
        }
        revenueExpenditureDao.markDeletedByCateId(cate.id);
        revenueExpenditureCateDao.deleteById(cate.id);
        dispatchDeleteResult(listener);
    }

    public void updateRevenueExpenditureCateAsync(RevenueExpenditureCateEntity cate, DataUpdateListener listener) {
        executor.execute(() -> updateRevenueExpenditureCate(cate, listener));
    }

    /**
     * Plain update; the listener receives the same object that was passed in, not a reloaded row.
     */
    private void updateRevenueExpenditureCate(RevenueExpenditureCateEntity cate, DataUpdateListener listener) {
        revenueExpenditureCateDao.update(cate);
        dispatchUpdateResult(listener, cate);
    }

    public void queryRevenueExpenditureCatesAsync(int parentId, boolean revenue, DataQueryListener<RevenueExpenditureCateEntity> listener) {
        executor.execute(() -> queryRevenueExpenditureCates(parentId, revenue, listener));
    }

    /**
     * Returns the categories of one direction under the given parent id; top-level rows use parent
     * -1, as queryCateInfo shows.
     */
    private void queryRevenueExpenditureCates(int parentId, boolean revenue, DataQueryListener listener) {
        final List list = revenueExpenditureCateDao.getByRevenueAndParent(parentId, revenue);
        dispatchGetResult(listener, list);
    }

    /**
     * Convenience form that asks for categories whose del flag is false.
     */
    public void queryRevenueExpenditureCateInfo(DataUpdateListener<RevenueExpenditureCateInfo> listener) {
        queryRevenueExpenditureCateInfoAsync(false, listener);
    }

    public void queryRevenueExpenditureCateInfoAsync(Boolean del, DataUpdateListener<RevenueExpenditureCateInfo> listener) {
        executor.execute(() -> queryCateInfo(del, listener));
    }

    /**
     * Builds a two-level tree: top-level rows with parent -1 for each direction, then one query
     * per top-level row for its children with the same del filter, so the number of queries grows
     * with the number of top-level categories.
     */
    private void queryCateInfo(Boolean del, DataUpdateListener listener) {
        RevenueExpenditureCateInfo cateInfo = new RevenueExpenditureCateInfo();
        cateInfo.revenueCates = revenueExpenditureCateDao.getByRevenueParentAndDel(-1, true, del);
        cateInfo.expenditureCates = revenueExpenditureCateDao.getByRevenueParentAndDel(-1, false, del);

        for (RevenueExpenditureCateEntity c : cateInfo.revenueCates) {
            // Children are fetched with the parent's own revenue flag, keeping the two directions
            // separate.
            cateInfo.addSubCates(c, revenueExpenditureCateDao.getByRevenueParentAndDel(c.id, c.revenue, del));
        }
        for(RevenueExpenditureCateEntity c : cateInfo.expenditureCates) {
            cateInfo.addSubCates(c, revenueExpenditureCateDao.getByRevenueParentAndDel(c.id, c.revenue, del));
        }

        // The assembled info object is delivered through an update listener rather than a query
        // listener.
        dispatchUpdateResult(listener, cateInfo);
    }

    public void queryRevenueExpenditureCatesByTypeAsync(boolean revenue, DataQueryListener<RevenueExpenditureCateEntity> listener) {
        executor.execute(() -> queryRevenueExpenditureCatesByType(revenue, listener));
    }

    private void queryRevenueExpenditureCatesByType(boolean revenue, DataQueryListener listener) {
        final List list = revenueExpenditureCateDao.getByRevenue(revenue);
        dispatchGetResult(listener, list);
    }

    public void insertTargetAsync(final TargetEntity target, final DataInsertListener listener) {
        executor.execute(() -> insertTarget(target, listener));
    }

    private void insertTarget(final TargetEntity target, final DataInsertListener listener) {
        int id = (int) targetDao.insert(target);
        dispatchInsertResult(listener, id);
    }

    public void deleteTargetAsync(TargetEntity target, DataDeleteListener listener) {
        executor.execute(() -> deleteTarget(target, listener));
    }

    /**
     * Balances are reversed with per-account sums for this target's records before those records
     * are marked deleted, then the target's borrows are removed and the target itself is
     * soft-deleted.
     */
    private void deleteTarget(TargetEntity target, DataDeleteListener listener) {
        List<CountMoneyEntity> list = revenueExpenditureDao.countMoneyByTarget(target.id);
        for (CountMoneyEntity s : list) {
            accountDao.addMoney(s.accountId, -s.totalMoney);
        }
        revenueExpenditureDao.markDeletedByTargetId(target.id);
        borrowDao.deleteByTargetId(target.id);
        targetDao.markDeleted(target.id);

        dispatchDeleteResult(listener);
    }

    public void updateTargetAsync(TargetEntity target, DataUpdateListener listener) {
        executor.execute(() -> updateTarget(target, listener));
    }

    private void updateTarget(TargetEntity target, DataUpdateListener listener) {
        targetDao.update(target);
        dispatchUpdateResult(listener, target);
    }

    public void queryTargetsAsync(DataQueryListener<TargetEntity> listener) {
        executor.execute(() -> queryTargets(listener));
    }

    /**
     * Result order is hidden targets first, then top-level targets, as two concatenated lists;
     * empty results from either query add nothing.
     */
    private void queryTargets(DataQueryListener listener) {
        final List list = new ArrayList();
        List<TargetEntity> hidden = targetDao.getHidden();
        if (!Fusion.isEmpty(hidden)) {
            list.addAll(hidden);
        }
        List<TargetEntity> top = targetDao.getTopLevel();
        if (!Fusion.isEmpty(top)) {
            list.addAll(top);
        }

        dispatchGetResult(listener, list);
    }

    public void queryTargetsByTypeAsync(int parentId, final DataQueryListener<TargetEntity> listener) {
        executor.execute(() -> queryTargetsByType(parentId, listener));
    }

    /**
     * Returns the children of the given parent target id.
     */
    private void queryTargetsByType(int parentId, final DataQueryListener listener) {
        final List list = targetDao.getByParentId(parentId);
        dispatchGetResult(listener, list);
    }

    public void queryTargetsByNameAsync(String hint, final DataQueryListener<TargetEntity> listener) {
        executor.execute(() -> queryTargetsByName(hint, listener));
    }

    /**
     * Matching on hint is done by the DAO query; the result goes back unchanged.
     */
    private void queryTargetsByName(String hint, final DataQueryListener listener) {
        final List list = targetDao.searchByName(hint);
        dispatchGetResult(listener, list);
    }

    public void updateSettlementCateAsync(SettlementCateEntity cate, DataUpdateListener<SettlementCateEntity> listener) {
        executor.execute(() -> updateSettlementCate(cate, listener));
    }

    private void updateSettlementCate(SettlementCateEntity cate, DataUpdateListener listener) {
        settlementCateDao.update(cate);
        dispatchUpdateResult(listener, cate);
    }

    public void deleteSettlementCateAsync(SettlementCateEntity cate, DataDeleteListener listener) {
        executor.execute(() -> deleteSettlementCate(cate, listener));
    }

    /**
     * Settlements of the category go first and the category row second; settlements carry no
     * account balance, so no addMoney step is needed.
     */
    private void deleteSettlementCate(SettlementCateEntity cate, DataDeleteListener listener) {
        settlementDao.deleteByCateId(cate.id);
        settlementCateDao.delete(cate);
        dispatchDeleteResult(listener);
    }

    /**
     * Queued on the executor because it reads countdown categories from the database.
     */
    private void saveCountdownSettings() {
        executor.execute(this::saveCountdownSettlementInfo);
    }

    public void insertSettlementCateAsync(SettlementCateEntity cate, DataInsertListener listener) {
        executor.execute(() -> insertSettlementCate(cate, listener));
    }

    private void insertSettlementCate(SettlementCateEntity cate, DataInsertListener listener) {
        int id = (int) settlementCateDao.insert(cate);
        dispatchInsertResult(listener, id);
    }

    /**
     * Seeds the countdown preset categories on first use, then tells the fragment whether seeding
     * happened.
     */
    public void ensureDefaultCountdownCatesAsync(CommonListFragment.RefreshRequestHandler activeFragment) {
        executor.execute(() -> ensureDefaultCountdownCates(activeFragment));
    }

    private void ensureDefaultCountdownCates(CommonListFragment.RefreshRequestHandler activeFragment) {
        // The count is taken once and reused after the loop, so the fragment receives true only on
        // the call that inserted the presets.
        int count = settlementCateDao.countCountdownPresets();
        if (count == 0) {
            // Four presets of 30, 60, 90 and 120 minutes; the name is the minute count followed by
            // a fixed suffix, e.g. 30 plus the suffix.
            for (int minute : new int[]{30, 60, 90, 120}) {
                SettlementCateEntity cate = new SettlementCateEntity();
                cate.name = minute + "分钟倒计时";
                // Stamping the creation time means syncCountdownSettlements ignores every record
                // created before the preset existed.
                cate.countdownSyncDate = new Date();
                cate.money = 0;
                cate.countdownMinutes = minute;
                settlementCateDao.insert(cate);
            }
        }
        // Posted back to the handler thread so the fragment is refreshed there, not on the worker.
        handler.post(() -> activeFragment.onRefreshRequest(count == 0));
    }

    /**
     * Bundles the enable flag with the current countdown category list and sends it as one JSON
     * string, so the receiver always gets both together.
     */
    private void saveCountdownSettlementInfo() {
        boolean enable = isCountdownSettlementEnabled();

        List<SettlementCateEntity> cates = settlementCateDao.getCountdownList();
        CountdownSettlementInfo info = new CountdownSettlementInfo();
        info.setEnable(enable);
        info.setSettlementCateEntities(cates);

        // Serialised with fastjson's JSON.toJSONString and sent through SpeakManager under a fixed
        // key.
        SpeakManager.getInstance().setStringRemote("DMFinancial_CountdownSettlementInfo", JSON.toJSONString(info));
    }

    public void querySettlementCatesAsync(DataQueryListener<SettlementCateEntity> listener) {
        executor.execute(() -> querySettlementCates(listener));
    }

    private void querySettlementCates(DataQueryListener listener) {
        final List list = settlementCateDao.getAllList();
        dispatchGetResult(listener, list);
    }

    /**
     * LiveData observer for the countdown list; the delivered list is ignored and
     * saveCountdownSettlementInfo reloads it on the executor.
     */
    private void onSettlementCatesChanged(List<SettlementCateEntity> cates) {
        saveCountdownSettings();
    }

    public void deleteSettlementsAsync(List<SettlementInfo> settlementInfos, DataQueryListener<SettlementInfo> listener) {
        executor.execute(() -> deleteSettlements(settlementInfos, listener));
    }

    /**
     * Collects the settlement ids into an array for one bulk delete, then hands the input list
     * back so the caller can drop the same items from its view.
     */
    private void deleteSettlements(List<SettlementInfo> settlementInfos, DataQueryListener<SettlementInfo> listener) {
        int[] ids = new int[settlementInfos.size()];
        for (int i = 0; i < settlementInfos.size(); i++) {
            ids[i] = settlementInfos.get(i).settlementEntity.id;
        }
        settlementDao.deleteByIds(ids);
        dispatchGetResult(listener, settlementInfos);
    }

    public void updateSettledAsync(List<SettlementInfo> list, boolean settle, DataQueryListener<SettlementInfo> listener) {
        executor.execute(() -> updateSettled(list, settle, listener));
    }

    /**
     * Same id collection as the bulk delete, but sets the settled flag to settle on all of them in
     * one DAO call.
     */
    private void updateSettled(List<SettlementInfo> infos, boolean settle, DataQueryListener<SettlementInfo> listener) {
        int[] ids = new int[infos.size()];
        for (int i = 0; i < infos.size(); i++) {
            ids[i] = infos.get(i).settlementEntity.id;
        }
        settlementDao.updateSettledByIds(ids, settle);
        dispatchGetResult(listener, infos);
    }

    /**
     * Also called from registerObserver and the content observer; several calls simply queue
     * several passes on the executor.
     */
    public void syncCountdownSettlementsAsync() {
        executor.execute(this::syncCountdownSettlements);
    }

    /**
     * For each countdown category it imports new provider records as settlement rows worth the
     * category's money, first full-length countdowns and then, unless stop mode is 1, countdowns
     * ended early; afterwards it stamps the sync date and asks the settlement screen to refresh if
     * anything was added.
     */
    private void syncCountdownSettlements() {
        // When the feature is off no records are read and the sync date is left as it is;
        // toggleCountdownSettlement restamps the date on re-enable.
        if (!isCountdownSettlementEnabled()) {
            return;
        }
        List<SettlementCateEntity> cates = settlementCateDao.getCountdownList();
        int newSettlementEntityCount = 0;
        if (!Fusion.isEmpty(cates)) {
            // 0 means no sync yet; then the category's own countdownSyncDate bounds the range.
            long lastSyncDate = preferences.getLong("SyncCountdownSettlementDate", 0L);
            // Shared across all categories and both queries in this pass, so one record, keyed by
            // its create_time, produces at most one settlement even when it matches more than one
            // category.
            final HashSet<Long> settleSet = new HashSet<>();
            for (SettlementCateEntity cate : cates) {
                // The later of the global sync date and the category's own date is the lower
                // bound, so a category added after the last sync does not import records older
                // than itself.
                long maxDate = Math.max(lastSyncDate, cate.countdownSyncDate.getTime());

                Cursor cursor;
                // Full-length countdowns: duration must equal the minutes in milliseconds, e.g. 30
                // minutes gives duration=1800000; newest records come first.
                cursor = activity.getContentResolver().query(recordsUri, null, "create_time>" + maxDate
                        + " and type=1 and duration=" + cate.countdownMinutes * 60000, null, "create_time desc");
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String remark = cursor.getString(cursor.getColumnIndex("remark"));
                        if (TextUtils.isEmpty(remark)) {
                            remark = "关联倒计时完成" + cate.countdownMinutes + "分钟计时";
                        }
                        long date = cursor.getLong(cursor.getColumnIndex("create_time"));

                        int settlementId = -1;
                        // settlement_id is optional in the provider; when present, -1 means the
                        // record is not bound to a category and any other value must equal this
                        // category's id.
                        int settlementIndex = cursor.getColumnIndex("settlement_id");
                        if (settlementIndex != -1) {
                            settlementId = cursor.getInt(settlementIndex);
                            if (settlementId != -1 && settlementId != cate.id) {
                                continue;
                            }
                        }
                        // HashSet.add returns false for a create_time already handled in this
                        // pass, which skips the record.
                        if (!settleSet.add(date)) {//判断是否已经插入
                            continue;
                        }

                        // Each imported record becomes one settlement dated at the record's
                        // create_time with the category's fixed money and the record's remark or a
                        // generated one.
                        SettlementEntity timeSettlement = new SettlementEntity();
                        timeSettlement.date = new Date(date);
                        timeSettlement.money = cate.money;
                        timeSettlement.cateId = cate.id;
                        timeSettlement.remark = remark;
                        settlementDao.insert(timeSettlement);
                        newSettlementEntityCount++;
                    }
                    cursor.close();
                }

                // Mode 1 stops here, so only full-length countdowns are imported; other modes also
                // import shorter runs of the same preset.
                if (getSyncStopCountdownSettlementMode() != 1) {
                    try {
                        // Early-ended countdowns: same preset minutes but a duration below the
                        // full length, e.g. for 60 minutes any duration under 3600000.
                        cursor = activity.getContentResolver().query(recordsUri, null, "create_time>" + maxDate
                                        + " and type=1 and duration<" + cate.countdownMinutes * 60000 + " and minutes=" + cate.countdownMinutes,
                                null, "create_time desc");

                        if (cursor != null) {
                            while (cursor.moveToNext()) {
                                String remark = cursor.getString(cursor.getColumnIndex("remark"));
                                // Duration in milliseconds, used only for the generated remark.
                                int duration = cursor.getInt(cursor.getColumnIndex("duration"));
                                if (TextUtils.isEmpty(remark)) {
                                    // Splits milliseconds into minutes and seconds, e.g. 1234567
                                    // gives 1234567 / 60000 = 20 minutes and (1234567 % 60000) /
                                    // 1000 = 34 seconds.
                                    remark = String.format("关联倒计时%d分%d秒手动结束", duration / 60000, (duration % 60000) / 1000);
                                }
                                long date = cursor.getLong(cursor.getColumnIndex("create_time"));

                                int settlementId = -1;
                                int settlementIndex = cursor.getColumnIndex("settlement_id");
                                if (settlementIndex != -1) {
                                    settlementId = cursor.getInt(settlementIndex);
                                    if (settlementId != -1 && settlementId != cate.id) {
                                        continue;
                                    }
                                }

                                // settlement_mode is optional too; when present, only records with
                                // mode 0 are imported.
                                int settlementModeIndex = cursor.getColumnIndex("settlement_mode");
                                if (settlementModeIndex != -1) {
                                    int settlementMode = cursor.getInt(settlementModeIndex);
                                    if (settlementMode != 0) {
                                        continue;
                                    }
                                }

                                // Uses the same set as the first query, so a record already
                                // imported as full length is not imported again here.
                                if (!settleSet.add(date)) {//判断是否已经插入
                                    continue;
                                }
                                SettlementEntity timeSettlement = new SettlementEntity();
                                timeSettlement.date = new Date(date);
                                timeSettlement.money = cate.money;
                                timeSettlement.cateId = cate.id;
                                timeSettlement.remark = remark;
                                settlementDao.insert(timeSettlement);
                                newSettlementEntityCount++;
                            }
                            cursor.close();
                        }
                    } catch (Exception e) {
                        // A failure in this second query is printed and the loop moves on to the
                        // next category; rows inserted before the failure stay in place.
                        e.printStackTrace();
                    }
                }
            }
        }
        // Stamped even when nothing was imported, so the next pass only looks at records created
        // after this moment.
        preferences.edit().putLong("SyncCountdownSettlementDate", System.currentTimeMillis()).commit();
        // The refresh is posted only when at least one settlement was inserted.
        if (newSettlementEntityCount > 0) {
            handler.post(this::refreshCurrentFragment);
        }
    }

    /**
     * Refreshes only when the visible fragment is a SettlementFragment; any other screen is left
     * alone.
     */
    private void refreshCurrentFragment() {
        CommonListFragment fragment = activity.getCurrentFragment();
        if (fragment instanceof SettlementFragment) {
            fragment.refreshFragment();
        }
    }

    public void queryCountDateMoneyAsync(Long startDate, Long endDate, Float minMoney, Float maxMoney, Integer accountId, Integer targetId, StatementType statementType, Integer cateId, Integer parentCateId, DataQueryListener<CountDateMoneyEntity> listener) {
        executor.execute(() -> queryCountDateMoney(startDate, endDate, minMoney, maxMoney, accountId, targetId, statementType, cateId, parentCateId, listener));
    }

    /**
     * Tries coarser to finer grouping and returns the first one that yields more than one row, so
     * the chart always gets several buckets where possible.
     */
    private void queryCountDateMoney(Long startDate, Long endDate, Float minMoney, Float maxMoney, Integer accountId, Integer targetId, StatementType statementType, Integer cateId, Integer parentCateId, DataQueryListener<CountDateMoneyEntity> listener) {
        // strftime-style patterns for year, year-month and year-month-day buckets. Example:
        // records all in one year give one yearly row, so monthly grouping is tried; if they also
        // share a month, daily grouping is used.
        String[] format = new String[]{"%Y年", "%Y年%m月", "%Y年%m月%d日"};
        for (String s : format) {
            List<CountDateMoneyEntity> list = revenueExpenditureDao.listDailySummaries(s,
                    startDate,
                    endDate,
                    minMoney,
                    maxMoney,
                    accountId,
                    targetId,
                    statementType,
                    cateId,
                    parentCateId,
                    dateOrderType.ordinal());
            // A single bucket is not enough; the loop moves to the next finer format.
            if (list != null && list.size() > 1) {
                handler.post(() -> listener.onQueried(list));
                return;
            }
        }
        // When even daily grouping gives zero or one row, the listener receives null, not an empty
        // list.
        handler.post(() -> listener.onQueried(null));
    }

    public void queryCountDateSettlementsAsync(Long startDate, Long endDate, Float minMoney, Float maxMoney, Integer targetId, Integer cateId, Boolean isSettled, DataQueryListener<CountDateSettlementEntity> listener) {
        executor.execute(() -> queryCountDateSettlements(startDate, endDate, minMoney, maxMoney, targetId, cateId, isSettled, listener));
    }

    private void queryCountDateSettlements(Long startDate, Long endDate, Float minMoney, Float maxMoney, Integer targetId, Integer cateId, Boolean isSettled, DataQueryListener<CountDateSettlementEntity> listener) {
        String[] format = new String[]{"%Y年", "%Y年%m月", "%Y年%m月%d日"};
        for (String s : format) {
            // Same coarse-to-fine selection as the money summary, applied to settlements with the
            // settled filter.
            List<CountDateSettlementEntity> list = settlementDao.summarizeByDay(s, startDate, endDate, minMoney, maxMoney, targetId, cateId, isSettled, dateOrderType.ordinal());
            if (list != null && list.size() > 1) {
                handler.post(() -> listener.onQueried(list));
                return;
            }
        }
        handler.post(() -> listener.onQueried(null));
    }

    public void queryDayMoneyCountAsync(Long startDate, int offset, int limit, DataQueryListener<CountDateMoneyEntity> listener) {
        executor.execute(() -> queryDayMoneyCount(startDate, offset, limit, listener));
    }

    /**
     * Paged daily summaries starting at startDate, with offset and limit passed straight to the
     * DAO.
     */
    private void queryDayMoneyCount(Long startDate, int offset, int limit, DataQueryListener<CountDateMoneyEntity> listener) {
        final List list = revenueExpenditureDao.listDateSummaries(startDate, offset, limit, dateOrderType.ordinal());
        dispatchGetResult(listener, list);
    }

    public void queryRevenuesByAccountAsync(int accountId, long startDate, long endTime, DataQueryListener<RevenueExpenditureInfo> listener) {
        executor.execute(() -> queryRevenuesByAccount(accountId, startDate, endTime, listener));
    }

    /**
     * Revenue records of one account in the given time range, ordered by the cached date order.
     */
    private void queryRevenuesByAccount(int accountId, long startDate, long endTime, DataQueryListener<RevenueExpenditureInfo> listener) {
        final List list = revenueExpenditureDao.listRevenuesByAccount(accountId, startDate, endTime, dateOrderType.ordinal());
        dispatchGetResult(listener, list);
    }

    public void queryExpendituresByAccountAsync(int accountId, long startTime, long endTime, DataQueryListener<RevenueExpenditureInfo> listener) {
        executor.execute(() -> queryExpendituresByAccount(accountId, startTime, endTime, listener));
    }

    private void queryExpendituresByAccount(int accountId, long startTime, long endTime, DataQueryListener<RevenueExpenditureInfo> listener) {
        final List list = revenueExpenditureDao.listExpendituresByAccount(accountId, startTime, endTime, dateOrderType.ordinal());
        dispatchGetResult(listener, list);
    }

    public void insertRevenueExpenditureAsync(RevenueExpenditureEntity entity, DataInsertListener listener) {
        executor.execute(() -> insertRevenueExpenditure(entity, listener));
    }

    /**
     * Money is added as stored, so record amounts are signed: a negative amount lowers the account
     * balance, as the borrow methods build them.
     */
    private void insertRevenueExpenditure(RevenueExpenditureEntity entity, DataInsertListener listener) {
        int id = (int) revenueExpenditureDao.insert(entity);
        accountDao.addMoney(entity.accountId, entity.money);
        dispatchInsertResult(listener, id);
    }

    public void repayBorrowAsync(BorrowEntity borrow, float repaymentMoney, int accountId, Date date, DataUpdateListener listener) {
        executor.execute(() -> repayBorrow(borrow, repaymentMoney, accountId, date, listener));
    }

    /**
     * Lowers the borrow's outstanding amount and records the repayment as a signed record on the
     * chosen account, whose balance moves by the same amount.
     */
    private void repayBorrow(final BorrowEntity borrow, float repaymentMoney, int accountId, Date date, DataUpdateListener listener) {
        // repaymentMoney holds what is still owed; addBorrowAmount raises it and this lowers it.
        // Example: 500 owed and 200 repaid leaves 300.
        borrow.repaymentMoney -= repaymentMoney;
        borrowDao.update(borrow);

        RevenueExpenditureEntity entity = new RevenueExpenditureEntity();
        entity.borrowId = borrow.id;
        entity.type = StatementType.Repayment;
        // Paying back a borrowed-in loan takes money out, e.g. -200; getting a lent-out loan back
        // brings money in, e.g. +200.
        entity.money = borrow.borrowedIn ? -repaymentMoney : repaymentMoney;
        entity.targetId = borrow.targetId;
        entity.accountId = accountId;
        entity.date = date;
        revenueExpenditureDao.insert(entity);
        accountDao.addMoney(entity.accountId, entity.money);

        dispatchUpdateResult(listener, borrow);
    }

    public void addBorrowAmountAsync(BorrowEntity borrowEntity, float appendMoney, DataUpdateListener listener) {
        executor.execute(() -> addBorrowAmount(borrowEntity, appendMoney, listener));
    }

    /**
     * Raises both the total borrowed and the outstanding amount by appendMoney, then records the
     * extra money on the borrow's own account.
     */
    private void addBorrowAmount(final BorrowEntity borrow, float appendMoney, DataUpdateListener listener) {
        borrow.money += appendMoney;
        borrow.repaymentMoney += appendMoney;
        borrowDao.update(borrow);

        RevenueExpenditureEntity entity = new RevenueExpenditureEntity();
        entity.borrowId = borrow.id;
        entity.type = borrow.borrowedIn ? StatementType.AppendBorrowIn : StatementType.AppendBorrowOut;
        // Borrowing more adds to the account, e.g. +100; lending more takes from it, e.g. -100.
        entity.money = borrow.borrowedIn ? appendMoney : -appendMoney;
        entity.targetId = borrow.targetId;
        entity.accountId = borrow.accountId;
        revenueExpenditureDao.insert(entity);
        accountDao.addMoney(entity.accountId, entity.money);

        dispatchUpdateResult(listener, borrow);
    }

    public void restoreRevenueExpenditureInfosAsync(List<RevenueExpenditureInfo> revenueExpenditureInfos, DataDeleteListener listener) {
        executor.execute(() -> restoreRevenueExpenditureInfos(revenueExpenditureInfos, listener));
    }

    /**
     * Restores soft-deleted records. Their accounts, targets and categories are undeleted first,
     * and each record's money, unless it was refunded, is then added back to its account.
     */
    private void restoreRevenueExpenditureInfos(List<RevenueExpenditureInfo> revenueExpenditureInfos, DataDeleteListener listener) {
        // Ids are collected first so each of the three restore calls runs once for the whole
        // batch.
        List<Integer> accountIds = new ArrayList<>();
        List<Integer> targetIds = new ArrayList<>();
        List<Integer> cateIds = new ArrayList<>();
        for (RevenueExpenditureInfo expenditureInfo : revenueExpenditureInfos) {
            AccountEntity account = expenditureInfo.accountEntity;
            TargetEntity target = expenditureInfo.targetEntity;
            RevenueExpenditureCateEntity cate = expenditureInfo.revenueExpenditureCateEntity;
            if (account != null) {
                accountIds.add(account.id);
            }
            if (target != null) {
                targetIds.add(target.id);
            }
            if (cate != null) {
                cateIds.add(cate.id);
                // The parent of a sub category is restored too, so the restored record is not left
                // under a deleted parent.
                int parentId = cate.parentId;
                if (parentId != -1) {
                    cateIds.add(parentId);
                }
            }
        }
        // Owners are undeleted before the records so restored records point at live accounts,
        // targets and categories.
        accountDao.restoreByIds(accountIds);
        targetDao.restoreByIds(targetIds);
        revenueExpenditureCateDao.restoreByIds(cateIds);
        for (RevenueExpenditureInfo revenueExpenditureInfo : revenueExpenditureInfos) {
            RevenueExpenditureEntity entity = revenueExpenditureInfo.revenueExpenditureEntity;
            entity.del = false;
            revenueExpenditureDao.update(entity);
            // A refunded record's money was already taken back by updateRevenueExpenditure, so
            // adding it again would count it twice; only non-refunded records get their money
            // back.
            if (!entity.refund) {
                accountDao.addMoney(entity.accountId, entity.money);
            }
        }
        dispatchDeleteResult(listener);
    }

    public void deleteRevenueExpenditureInfosAsync(List<RevenueExpenditureInfo> revenueExpenditureInfos, DataDeleteListener listener) {
        executor.execute(() -> deleteRevenueExpenditures(revenueExpenditureInfos, listener));
    }

    /**
     * Removes the rows by id in one DAO call; account balances are left as they are here.
     */
    private void deleteRevenueExpenditures(List<RevenueExpenditureInfo> revenueExpenditureInfos, DataDeleteListener listener) {
        int[] ids = new int[revenueExpenditureInfos.size()];
        for (int i = 0; i < revenueExpenditureInfos.size(); i++) {
            ids[i] = revenueExpenditureInfos.get(i).revenueExpenditureEntity.id;
        }
        revenueExpenditureDao.deleteByIds(ids);
        dispatchDeleteResult(listener);
    }

    public void revertRevenueExpenditureAsync(RevenueExpenditureInfo revenueExpenditureInfo, DataUpdateListener listener) {
        executor.execute(() -> revertRevenueExpenditure(revenueExpenditureInfo, listener));
    }

    /**
     * Soft-deletes one record and undoes its effect on the balance, e.g. a -50 expenditure gives
     * +50; refunded records are skipped because their money was already reversed.
     */
    private void revertRevenueExpenditure(RevenueExpenditureInfo revenueExpenditureInfo, DataUpdateListener listener) {
        RevenueExpenditureEntity entity = revenueExpenditureInfo.revenueExpenditureEntity;
        revenueExpenditureDao.markDeletedById(entity.id);
        if (!entity.refund) {
            accountDao.addMoney(entity.accountId, -entity.money);
        }

        dispatchUpdateResult(listener, entity);
    }

    public void updateRevenueExpenditureAsync(RevenueExpenditureInfo revenueExpenditureInfo, DataUpdateListener listener) {
        executor.execute(() -> updateRevenueExpenditure(revenueExpenditureInfo, listener));
    }

    /**
     * Marks the record as refunded and reverses its money on the account, e.g. a -80 expenditure
     * adds 80 back; revert and restore check this flag later.
     */
    private void updateRevenueExpenditure(RevenueExpenditureInfo revenueExpenditureInfo, DataUpdateListener listener) {
        RevenueExpenditureEntity entity = revenueExpenditureInfo.revenueExpenditureEntity;
        entity.refund = true;
        revenueExpenditureDao.update(entity);
        accountDao.addMoney(entity.accountId, -entity.money);

        dispatchUpdateResult(listener, entity);
    }

    public void insertSettlementAsync(SettlementEntity entity, DataInsertListener listener) {
        executor.execute(() -> insertSettlement(entity, listener));
    }

    /**
     * Settlements carry no account balance, so the insert is the whole step.
     */
    private void insertSettlement(SettlementEntity entity, DataInsertListener listener) {
        long id = settlementDao.insert(entity);
        dispatchInsertResult(listener, (int) id);
    }

    public void updateSettlementAsync(SettlementEntity entity, DataUpdateListener<SettlementEntity> listener) {
        executor.execute(() -> updateSettlement(entity, listener));
    }

    private void updateSettlement(SettlementEntity entity, DataUpdateListener listener) {
        settlementDao.update(entity);
        dispatchUpdateResult(listener, entity);
    }

    public void queryBorrowsByDateAsync(long start, long end, DataQueryListener<BorrowInfo> listener) {
        executor.execute(() -> queryBorrowsByDate(start, end, listener));
    }

    /**
     * Borrows in the given time range, ordered by the cached date order.
     */
    private void queryBorrowsByDate(long start, long end, DataQueryListener<BorrowInfo> listener) {
        final List list = borrowDao.queryBorrowInfosByDateRange(start, end, dateOrderType.ordinal());
        dispatchGetResult(listener, list);
    }

    public void queryBorrowsByTargetAsync(int targetId, DataQueryListener<BorrowInfo> listener) {
        executor.execute(() -> queryBorrowsByTarget(targetId, listener));
    }

    private void queryBorrowsByTarget(int targetId, DataQueryListener<BorrowInfo> listener) {
        final List list = borrowDao.queryBorrowInfosByTargetId(targetId, dateOrderType.ordinal());
        dispatchGetResult(listener, list);
    }

    public void queryRevenueExpendituresByAccountAsync(int accountId, long startDate, long endTime, DataQueryListener<RevenueExpenditureInfo> listener) {
        executor.execute(() -> queryRevenueExpendituresByAccount(accountId, startDate, endTime, listener));
    }

    private void queryRevenueExpendituresByAccount(int accountId, long startDate, long endTime, DataQueryListener<RevenueExpenditureInfo> listener) {
        final List list = revenueExpenditureDao.listByAccountAndDate(accountId, startDate, endTime, dateOrderType.ordinal());
        dispatchGetResult(listener, list);
    }

    public void insertBorrowAsync(BorrowEntity entity, DataInsertListener listener) {
        executor.execute(() -> insertBorrow(entity, listener));
    }

    /**
     * The borrow row is inserted first so its new id can link the opening record, which then moves
     * the account balance.
     */
    private void insertBorrow(BorrowEntity entity, DataInsertListener listener) {
        int borrowId = (int) borrowDao.insert(entity);
        RevenueExpenditureEntity expenditureEntity = new RevenueExpenditureEntity();
        expenditureEntity.borrowId = borrowId;
        expenditureEntity.type = entity.borrowedIn ? StatementType.BorrowIn : StatementType.BorrowOut;
        // Borrowing in adds the amount, e.g. 1000 gives +1000; lending out subtracts it.
        expenditureEntity.money = entity.borrowedIn ? entity.money : -entity.money;
        expenditureEntity.targetId = entity.targetId;
        expenditureEntity.accountId = entity.accountId;
        revenueExpenditureDao.insert(expenditureEntity);
        accountDao.addMoney(expenditureEntity.accountId, expenditureEntity.money);
        dispatchInsertResult(listener, borrowId);
    }

    public void deleteBorrowAsync(BorrowEntity borrow, DataDeleteListener listener) {
        executor.execute(() -> deleteBorrow(borrow, listener));
    }

    /**
     * Balances are reversed using the per-account sums first, and the linked records are deleted
     * after that. Each amount is therefore taken back exactly once, and the borrow row is then
     * removed for good.
     */
    private void deleteBorrow(BorrowEntity borrow, DataDeleteListener listener) {
        List<CountMoneyEntity> list = revenueExpenditureDao.countMoneyByBorrow(borrow.id);
        for (CountMoneyEntity s : list) {
            accountDao.addMoney(s.accountId, -s.totalMoney);
        }
        revenueExpenditureDao.deleteByBorrowId(borrow.id);
        borrowDao.delete(borrow);
        dispatchDeleteResult(listener);
    }

    public void queryBorrowsAsync(boolean borrowedIn, DataQueryListener<BorrowInfo> listener) {
        executor.execute(() -> queryBorrows(borrowedIn, listener));
    }

    /**
     * Borrows of one direction only, chosen by borrowedIn.
     */
    private void queryBorrows(boolean borrowedIn, DataQueryListener<BorrowInfo> listener) {
        final List list = borrowDao.queryBorrowInfos(borrowedIn, dateOrderType.ordinal());
        dispatchGetResult(listener, list);
    }

    public void updateBorrowAsync(BorrowEntity entity, DataUpdateListener listener) {
        executor.execute(() -> updateBorrow(entity, listener));
    }

    private void updateBorrow(BorrowEntity entity, DataUpdateListener listener) {
        borrowDao.update(entity);
        dispatchUpdateResult(listener, entity);
    }

    public void transferAsync(RevenueExpenditureEntity entity, AccountEntity oldAccount, AccountEntity newAccount, float oldMoney, float newMoney, DataUpdateListener listener) {
        executor.execute(() -> transferBetweenAccounts(entity, oldAccount, newAccount, oldMoney, newMoney, listener));
    }

    /**
     * oldMoney is taken from oldAccount and newMoney is added to newAccount. Example: oldMoney 100
     * and newMoney 98 between two accounts give -100 and +98.
     */
    private void transferBetweenAccounts(RevenueExpenditureEntity expenditureEntity, AccountEntity oldAccount, AccountEntity newAccount, float oldMoney, float newMoney, DataUpdateListener listener) {
        // The record is saved first with its new values; the balance changes below only move money
        // and do not read the record back.
        revenueExpenditureDao.update(expenditureEntity);
        if (oldAccount.id != newAccount.id) {
            accountDao.addMoney(oldAccount.id, -oldMoney);
            accountDao.addMoney(newAccount.id, newMoney);
        } else {
            // Same account: only the difference is applied, e.g. oldMoney 100 and newMoney 98 give
            // -100 + 98 = -2.
            accountDao.addMoney(expenditureEntity.accountId, -oldMoney + newMoney);
        }
        dispatchUpdateResult(listener, expenditureEntity);
    }

    public void queryMonthMoneyCountAsync(int offset, int limit, final DataQueryListener<CountMonthMoneyEntity> listener) {
        executor.execute(() -> queryMonthMoneyCount(offset, limit, listener));
    }

    /**
     * Paged monthly summaries using the cached date order.
     */
    private void queryMonthMoneyCount(int offset, int limit, final DataQueryListener<CountMonthMoneyEntity> listener) {
        final List list = revenueExpenditureDao.listMonthlySummaries(offset, limit, dateOrderType.ordinal());
        dispatchGetResult(listener, list);
    }

    public void insertBudgetAsync(BudgetEntity entity, DataInsertListener listener) {
        executor.execute(() -> insertBudget(entity, listener));
    }

    private void insertBudget(BudgetEntity entity, DataInsertListener listener) {
        int id = (int) budgetDao.insert(entity);
        dispatchInsertResult(listener, id);
    }

    public void updateBudgetAsync(BudgetEntity entity, DataUpdateListener listener) {
        executor.execute(() -> updateBudget(entity, listener));
    }

    private void updateBudget(BudgetEntity entity, DataUpdateListener listener) {
        budgetDao.update(entity);
        dispatchUpdateResult(listener, entity);
    }

    public void deleteBudgetAsync(BudgetEntity budget) {
        executor.execute(() -> deleteBudget(budget));
    }

    /**
     * Deletes by category id, so every budget row of that category goes, and no listener is
     * called.
     */
    private void deleteBudget(BudgetEntity entity) {
        budgetDao.deleteByCateId(entity.cateId);
    }

    public void queryConsumedBudgetsAsync(DataQueryListener<BudgetConsumed> listener) {
        executor.execute(() -> queryConsumedBudgets(listener));
    }

    /**
     * Sums consumption per category between the period bounds from DateFormatter, evaluated when
     * the task runs.
     */
    private void queryConsumedBudgets(DataQueryListener<BudgetConsumed> listener) {
        List<BudgetConsumed> list = revenueExpenditureDao.sumConsumedByCate(DateFormatter.getPeriodStart(), DateFormatter.getPeriodEnd());
        dispatchGetResult(listener, list);
    }

    public void queryBudgetInfosAsync(DataQueryListener<BudgetInfo> listener) {
        executor.execute(() -> queryBudgetInfos(listener));
    }

    /**
     * Budget rows joined with their details by the DAO, returned unchanged.
     */
    private void queryBudgetInfos(DataQueryListener<BudgetInfo> listener) {
        final List list = budgetDao.queryBudgetInfos();
        dispatchGetResult(listener, list);
    }

    public void saveBudgetsAsync(Map<Integer, Float> money) {
        executor.execute(() -> saveBudgets(money));
    }

    /**
     * Upserts budgets keyed by category id. Example: {5: 300, 7: 0} updates or inserts 300 for
     * category 5 and deletes the budget of category 7. Values must be non-null because each is
     * unboxed to float.
     */
    private void saveBudgets(Map<Integer, Float> map) {
        for (Map.Entry<Integer, Float> entry : map.entrySet()) {
            int cateId = entry.getKey();
            float money = entry.getValue();
            // Zero or negative amounts mean no budget and take the delete branch.
            if (money > 0) {
                int success = budgetDao.updateBudgetMoney(cateId, money);
                // An update count of zero means no row existed for the category yet, so one is
                // inserted.
                if (success <= 0) {
                    BudgetEntity budget = new BudgetEntity();
                    budget.money = money;
                    budget.cateId = cateId;
                    budgetDao.insert(budget);
                }
            } else {
                budgetDao.deleteByCateId(cateId);
            }
        }
    }

    public void queryCreditBillsAsync(List<AccountEntity> creditAccounts, SparseArray<Float> bills, CommonListFragment.RefreshRequestHandler refreshHandler) {
        executor.execute(() -> queryCreditBills(creditAccounts, bills, refreshHandler));
    }

    /**
     * For each credit account it computes the last statement period and the repayment window from
     * paymentDate and repaymentDate, sums the balance over them and stores it in bills under the
     * account id; the caller reads bills after the refresh request arrives.
     */
    private void queryCreditBills(List<AccountEntity> creditAccounts, SparseArray<Float> bills, CommonListFragment.RefreshRequestHandler refreshHandler) {
        for (AccountEntity account : creditAccounts) {
            // 按账户的账单日与还款日计算日期区间，统计金额
            Calendar calendar = Calendar.getInstance();
            // Example with statement day 20, due day 8 and today the 10th: 10 is below 20, so the
            // calendar moves back one month.
            if (calendar.get(Calendar.DAY_OF_MONTH) < account.paymentDate) {
                // Only a next-month repayment day gets here: the statement day was last month.
                calendar.add(Calendar.MONTH, -1);
            }
            // Midnight on the statement day gives billDate, the end of the latest closed statement
            // period; in the example, the 20th of last month.
            calendar.set(Calendar.DAY_OF_MONTH, account.paymentDate);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            Date billDate = calendar.getTime();
            // lastBillDate is one month before billDate, the start of that statement period; in
            // the example, the 20th of two months ago.
            calendar.add(Calendar.MONTH, -1);
            Date lastBillDate = calendar.getTime();
            // Moving forward and setting the day again returns to billDate even when the earlier
            // month change clamped the day, e.g. 31 to 28.
            calendar.add(Calendar.MONTH, 1);
            calendar.set(Calendar.DAY_OF_MONTH, account.paymentDate);
            Date repaymentStart = calendar.getTime();
            // A due day below the statement day lies in the following month; in the example, 8 is
            // below 20, so the window ends in the current month.
            if (account.repaymentDate < account.paymentDate) {
                calendar.add(Calendar.MONTH, 1);
            }
            // Using the day after the due day makes the due day itself inclusive; in the example
            // the end is the 9th at midnight. With statement day 5 and due day 25 it would be the
            // 26th of the same month.
            calendar.set(Calendar.DAY_OF_MONTH, account.repaymentDate + 1);
            Date repaymentEnd = calendar.getTime();
            // The DAO receives the statement period and the repayment window as four
            // epoch-millisecond bounds.
            float money = revenueExpenditureDao.sumAccountBalance(account.id, lastBillDate.getTime(), billDate.getTime(), repaymentStart.getTime(), repaymentEnd.getTime());
            bills.put(account.id, money);
        }
        // One refresh request with null is posted after all accounts are summed, so the handler
        // sees a complete bills array.
        handler.post(() -> refreshHandler.onRefreshRequest(null));
    }

    /**
     * Registers once, then runs an immediate sync so records created while unregistered are picked
     * up; a registration failure is printed and leaves observing false so a later call can retry.
     */
    public void registerObserver() {
        if (!observing) {
            try {
                activity.getContentResolver().registerContentObserver(recordsUri, true, contentObserver);
                observing = true;
                syncCountdownSettlementsAsync();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears the flag first, so a later registerObserver registers again.
     */
    public void unregisterObserver() {
        if (observing) {
            observing = false;
            activity.getContentResolver().unregisterContentObserver(contentObserver);
        }
    }

    /**
     * Receives the updated or assembled object on the handler thread.
     */
    public interface DataUpdateListener<T> {
        void onUpdated(T t);
    }

    public interface DataDeleteListener {
        void onDeleted();
    }

    /**
     * index is the inserted row id narrowed to int.
     */
    public interface DataInsertListener {
        void onInserted(int index);
    }

    /**
     * list can be null, as the date-summary queries show when no grouping gives more than one row.
     */
    public interface DataQueryListener<T> {
        void onQueried(List<T> list);
    }

    public void queryRangeMoneyCountAsync(long start, long end, DataQueryListener<RevenueExpenditureInfo> revenueExpenditureInfoResultListener) {
        executor.execute(() -> queryRangeMoneyCount(start, end, revenueExpenditureInfoResultListener));
    }

    /**
     * Records between start and end, in the cached date order.
     */
    private void queryRangeMoneyCount(long start, long end, DataQueryListener<RevenueExpenditureInfo> revenueExpenditureInfoResultListener) {
        final List list = revenueExpenditureDao.listByDateRange(start, end, dateOrderType.ordinal());
        dispatchGetResult(revenueExpenditureInfoResultListener, list);
    }

    public void queryFilteredRevenueExpendituresAsync(Long startDate, Long endDate, Float minMoney, Float maxMoney, Integer accountId, Integer targetId, StatementType statementType, Integer cateId, Integer parentCateId, boolean deleted, DataQueryListener<RevenueExpenditureInfo> revenueExpenditureDataCallback) {
        executor.execute(() -> queryFilteredRevenueExpenditures(startDate, endDate, minMoney, maxMoney, accountId, targetId, statementType, cateId, parentCateId, deleted, revenueExpenditureDataCallback));
    }

    /**
     * The nullable parameters are passed through as they are, so the DAO query decides how null
     * filters are treated; deleted selects soft-deleted or active records.
     */
    private void queryFilteredRevenueExpenditures(Long startDate, Long endDate, Float minMoney, Float maxMoney, Integer accountId, Integer targetId, StatementType statementType, Integer cateId, Integer parentCateId, boolean deleted, DataQueryListener<RevenueExpenditureInfo> revenueExpenditureDataCallback) {
        final List list = revenueExpenditureDao.queryFiltered(startDate, endDate, minMoney, maxMoney, accountId, targetId, statementType, cateId, parentCateId, deleted, dateOrderType.ordinal());
        dispatchGetResult(revenueExpenditureDataCallback, list);
    }

    public void querySettlementInfosAsync(Long startTime, Long endTime, Boolean isSettled, DataQueryListener<SettlementInfo> settlementEntityDataCallback) {
        executor.execute(() -> querySettlementInfos(startTime, endTime, isSettled, settlementEntityDataCallback));
    }

    /**
     * Settlements in the time range, with isSettled passed straight to the DAO.
     */
    private void querySettlementInfos(Long startTime, Long endTime, Boolean isSettled, DataQueryListener<SettlementInfo> settlementEntityDataCallback) {
        final List list = settlementDao.findInfosByDate(startTime, endTime, isSettled, dateOrderType.ordinal());
        dispatchGetResult(settlementEntityDataCallback, list);
    }

    public void querySettlementInfosFilteredAsync(Long startTime, Long endTime, Float minMoney, Float maxMoney, Integer cateId, Integer targetId, Boolean isSettled, DataQueryListener<SettlementInfo> listener) {
        executor.execute(() -> querySettlementInfosFiltered(startTime, endTime, minMoney, maxMoney, cateId, targetId, isSettled, listener));
    }

    /**
     * Same as querySettlementInfos plus money, category and target filters, all passed through
     * unchanged.
     */
    private void querySettlementInfosFiltered(Long startTime, Long endTime, Float minMoney, Float maxMoney, Integer cateId, Integer targetId, Boolean isSettled, DataQueryListener<SettlementInfo> listener) {
        final List list = settlementDao.findInfos(startTime, endTime, minMoney, maxMoney, cateId, targetId, isSettled, dateOrderType.ordinal());
        dispatchGetResult(listener, list);
    }
}
