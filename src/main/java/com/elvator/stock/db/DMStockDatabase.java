/*
 * Keeps one process-wide set of DAO objects built on the application context. getInstance creates
 * the set lazily, and accessor methods hand out each DAO. closeAndReset drops the instance and
 * resets DMStockDbHelper, so the next getInstance builds fresh DAOs.
 */
package com.elvator.stock.db;

import android.content.Context;

import com.elvator.stock.DMStockDbHelper;
import com.elvator.stock.dao.MyStockGroupDao;
import com.elvator.stock.dao.MyStockGroupStockDao;
import com.elvator.stock.dao.StockDao2;

public class DMStockDatabase {
    /**
     * volatile lets the unlocked null check in getInstance see a fully constructed instance.
     */
    private static volatile DMStockDatabase INSTANCE;
    private final StockDao2 stockDao2;
    private final MyStockGroupDao myStockGroupDao;
    private final MyStockGroupStockDao myStockGroupStockDao;

    public static DMStockDatabase getInstance(android.content.Context context) {
        if (INSTANCE == null) {
            synchronized (DMStockDatabase.class) {
                // The second check inside the lock stops two threads that both passed the first
                // check from each creating an instance.
                if (INSTANCE == null) {
                    // Only the first caller's context is used; later calls ignore their argument.
                    INSTANCE = new DMStockDatabase(context.getApplicationContext());
                }
            }
        }
        return INSTANCE;
    }
    private DMStockDatabase(android.content.Context context) {
        android.content.Context appContext = context.getApplicationContext();
        stockDao2 = new StockDao2(appContext);
        myStockGroupDao = new MyStockGroupDao(appContext);
        myStockGroupStockDao = new MyStockGroupStockDao(appContext);
    }
    public static void closeAndReset() {
        if (INSTANCE != null) {
            INSTANCE = null;
        }
        DMStockDbHelper.closeAndReset();
    }
    public StockDao2 stockDao2() { return stockDao2; }
    public MyStockGroupDao myStockGroupDao() { return myStockGroupDao; }
    public MyStockGroupStockDao myStockGroupStockDao() { return myStockGroupStockDao; }
}
