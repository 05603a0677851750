/*
 * Room DAO for the Borrow table. It inserts, updates and deletes single rows, and it loads rows
 * together with their linked target and account as BorrowInfo, either once or as LiveData. It can
 * also delete every row of one account or one target, and it watches the sums of unclosed amounts
 * for one direction. The list queries choose their sort order through orderType, which picks which
 * of two CASE expressions in the ORDER BY yields the date.
 */
package com.elvator.financial.db;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Transaction;
import androidx.room.Update;

import java.util.List;

@Dao
public interface
BorrowDao {
    @Insert
    long insert(BorrowEntity borrow);

    @Update
    void update(BorrowEntity borrow);

    @Delete
    void delete(BorrowEntity borrow);

    /**
     * 按借入或借出查询借款信息.
     *
     * @param orderType 0：降序，1：升序
     */
    @Transaction
    @Query("SELECT * FROM Borrow WHERE `in` = :in " +
            "order by case when :orderType = 0 then date end DESC, case when :orderType = 1 then date end ASC")
    List<BorrowInfo> queryBorrowInfos(boolean in, int orderType);

    /**
     * The SQL is the same as queryBorrowInfos, but Room re-runs it and posts a new list whenever
     * the observed tables change. With orderType 0, the first CASE gives date and the second gives
     * NULL for every row, so rows sort newest first. With 1, the roles swap and rows sort oldest
     * first. Any other value makes both CASE expressions NULL and leaves the order unspecified.
     */
    @Transaction
    @Query("SELECT * FROM Borrow WHERE `in` = :in " +
            "order by case when :orderType = 0 then date end DESC, case when :orderType = 1 then date end ASC")
    LiveData<List<BorrowInfo>> observeBorrowInfos(boolean in, int orderType);

    /**
     * @param targetId  必填. 指定 targetId
     * @param orderType 0：降序，1：升序
     */
    @Transaction
    @Query("SELECT * FROM Borrow WHERE targetId = :targetId " +
            "order by case when :orderType = 0 then date end DESC, case when :orderType = 1 then date end ASC")
    List<BorrowInfo> queryBorrowInfosByTargetId(int targetId, int orderType);

    /**
     * @param orderType 0：降序，1：升序
     */
    @Transaction
    @Query("SELECT * FROM Borrow WHERE date >= :startDate AND date < :endDate " +
            "order by case when :orderType = 0 then date end DESC, case when :orderType = 1 then date end ASC")
    List<BorrowInfo> queryBorrowInfosByDateRange(long startDate, long endDate, int orderType);

    @Query("DELETE FROM Borrow WHERE accountId = :accountId")
    void deleteByAccountId(int accountId);

    @Query("DELETE FROM Borrow WHERE targetId = :targetId")
    void deleteByTargetId(int targetId);

    /**
     * SUM over no matching rows is SQL NULL, so observers get null rather than 0 while no unclosed
     * borrow exists in that direction.
     */
    @Query("SELECT SUM(money) FROM Borrow WHERE close = 0 AND `in` = :in")
    LiveData<Float> observeUnclosedMoneySum(boolean in);

    @Query("SELECT SUM(repayment) FROM Borrow WHERE close = 0 AND `in` = :in")
    LiveData<Float> observeUnclosedRepaymentSum(boolean in);
}
