/*
 * Room data access for the RevenueExpenditure table: inserts, updates, soft deletes that set del =
 * 1 and leave the row in place, hard deletes, and the sums, lists and period summaries built over
 * it. Every sum, count and summary skips rows with refund = 1 or del = 1, and date windows are
 * half-open, start inclusive and end exclusive. Methods returning LiveData are re-run by Room when
 * the table changes. The others run at once on the calling thread. The list queries return
 * RevenueExpenditureInfo, so they run under @Transaction to load the related rows together with
 * the main rows.
 */
package com.elvator.financial.db;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Transaction;
import androidx.room.Update;

import com.elvator.financial.enums.StatementType;

import java.util.List;

@Dao
public interface RevenueExpenditureDao {
    @Insert
    long insert(RevenueExpenditureEntity entity);

    @Update
    void update(RevenueExpenditureEntity entity);

    /**
     * Soft delete: the row stays in the table, and reads that filter del = 0 stop seeing it.
     */
    @Query("UPDATE RevenueExpenditure set del = 1 WHERE id = :id")
    void markDeletedById(int id);

    /**
     * Unlike the mark methods, this physically removes the rows, whatever their del flag.
     */
    @Query("DELETE FROM RevenueExpenditure WHERE id IN (:ids)")
    void deleteByIds(int[] ids);

    /**
     * The del = 0 guard leaves rows that are already soft-deleted untouched.
     */
    @Query("UPDATE RevenueExpenditure set del = 1 WHERE cateId = :cateId AND del = 0")
    void markDeletedByCateId(final int cateId);

    /**
     * Only matches rows whose category is a child of cateId; rows filed directly under cateId need
     * markDeletedByCateId as well.
     */
    @Query("UPDATE RevenueExpenditure set del = 1 WHERE cateId IN (SELECT id FROM RevenueExpenditureCate WHERE pId = :cateId) AND del = 0")
    void markDeletedByParentCate(final int cateId);

    @Query("UPDATE RevenueExpenditure set del = 1 WHERE accountId = :accountId AND del = 0")
    void markDeletedByAccountId(final int accountId);

    @Query("UPDATE RevenueExpenditure set del = 1 WHERE targetId = :targetId AND del = 0")
    void markDeletedByTargetId(final int targetId);

    /**
     * Hard delete by loan link, which also removes rows that were already soft-deleted.
     */
    @Query("DELETE FROM RevenueExpenditure WHERE borrowId = :borrowId")
    void deleteByBorrowId(final int borrowId);

    /**
     * Only negative amounts are added, so the value is zero or below, or null when no row matches,
     * because SQL sum over no rows yields NULL.
     */
    @Query("SELECT sum(money) FROM RevenueExpenditure WHERE money < 0 AND date >= :dateStart AND date < :dateEnd AND refund = 0 AND del = 0")
    LiveData<Float> sumExpenditureLive(long dateStart, long dateEnd);

    @Query("SELECT sum(money) FROM RevenueExpenditure WHERE money < 0 AND accountId = :accountId AND date >= :dateStart AND date < :dateEnd AND refund = 0 AND del = 0")
    LiveData<Float> sumExpenditureByAccountLive(int accountId, long dateStart, long dateEnd);

    @Query("SELECT sum(money) FROM RevenueExpenditure WHERE money > 0 AND date >= :dateStart AND date < :dateEnd AND refund = 0 AND del = 0")
    LiveData<Float> sumRevenueLive(long dateStart, long dateEnd);

    @Query("SELECT sum(money) FROM RevenueExpenditure WHERE money > 0 AND accountId = :accountId AND date >= :dateStart AND date < :dateEnd AND refund = 0 AND del = 0")
    LiveData<Float> sumRevenueByAccountLive(int accountId, long dateStart, long dateEnd);

    /**
     * Selects by stored type value 1 rather than by sign, so any amount of that type is counted.
     */
    @Query("SELECT sum(money) FROM RevenueExpenditure WHERE type = 1 AND date >= :dateStart AND date < :dateEnd AND refund = 0 AND del = 0")
    LiveData<Float> sumBudgetExpenditureLive(long dateStart, long dateEnd);

    /**
     * One row per category, each consumed total being a sum of negative amounts.
     */
    @Query("SELECT cateId, sum(money) as consumed FROM RevenueExpenditure WHERE money < 0 AND date >= :dateStart AND date < :dateEnd AND refund = 0 AND del = 0 GROUP BY cateId")
    List<BudgetConsumed> sumConsumedByCate(long dateStart, long dateEnd);

    /**
     * Net of both signs for one account over the window.
     */
    @Query("SELECT sum(money) FROM RevenueExpenditure WHERE accountId = :accountId AND date >= :dateStart AND date < :dateEnd AND refund = 0 AND del = 0")
    float sumByAccount(int accountId, long dateStart, long dateEnd);

    /**
     * orderType 0 sorts newest first and 1 oldest first; any other value leaves both CASE keys
     * NULL, so the order is unspecified. Refunded rows are still listed.
     */
    @Transaction
    @Query("SELECT * FROM RevenueExpenditure WHERE date >= :dateStart AND date < :dateEnd AND del = 0 order by " +
            " case when :orderType = 0 then date end DESC, " +
            " case when :orderType = 1 then date end ASC")
    List<RevenueExpenditureInfo> listByDateRange(long dateStart, long dateEnd, int orderType);

    @Transaction
    @Query("SELECT * FROM RevenueExpenditure WHERE accountId = :accountId AND date >= :dateStart AND date < :dateEnd AND del = 0 order by " +
            " case when :orderType = 0 then date end DESC, " +
            " case when :orderType = 1 then date end ASC")
    List<RevenueExpenditureInfo> listByAccountAndDate(int accountId, long dateStart, long dateEnd, int orderType);

    @Transaction
    @Query("SELECT * FROM RevenueExpenditure WHERE money > 0 AND accountId = :accountId AND date >= :dateStart AND date < :dateEnd AND refund = 0 AND del = 0 " +
            " order by " +
            " case when :orderType = 0 then date end DESC, " +
            " case when :orderType = 1 then date end ASC")
    List<RevenueExpenditureInfo> listRevenuesByAccount(int accountId, long dateStart, long dateEnd, int orderType);

    @Transaction
    @Query("SELECT * FROM RevenueExpenditure WHERE money < 0 AND accountId = :accountId AND date >= :dateStart AND date < :dateEnd AND refund = 0 AND del = 0 " +
            " order by " +
            " case when :orderType = 0 then date end DESC, " +
            " case when :orderType = 1 then date end ASC")
    List<RevenueExpenditureInfo> listExpendituresByAccount(int accountId, long dateStart, long dateEnd, int orderType);

    @Transaction
    @Query("SELECT * FROM RevenueExpenditure WHERE date >= :dateStart AND date < :dateEnd AND del = 0 order by " +
            " case when :orderType = 0 then date end DESC, " +
            " case when :orderType = 1 then date end ASC")
    LiveData<List<RevenueExpenditureInfo>> listByDateRangeLive(long dateStart, long dateEnd, int orderType);

    /**
     * Each nullable argument switches its filter off when null. The money range is keyed on
     * maxMoney and the date range on dateEnd, so passing maxMoney with a null minMoney compares
     * money >= NULL and matches nothing. del is compared exactly, so true lists only deleted rows.
     * Refunded rows are not excluded.
     */
    @Transaction
    @Query("SELECT * FROM RevenueExpenditure WHERE del = :del " +
            " AND (:maxMoney IS NULL OR (money >= :minMoney AND money <= :maxMoney)) " +
            " AND (:dateEnd IS NULL OR (date >= :dateStart AND date < :dateEnd)) " +
            " AND (:accountId IS NULL OR accountId = :accountId) " +
            " AND (:targetId IS NULL OR targetId = :targetId) " +
            " AND (:statementType IS NULL OR type = :statementType) " +
            " AND (:cateId IS NULL OR cateId = :cateId) " +
            " AND (:pCateId IS NULL OR cateId IN (SELECT id FROM RevenueExpenditureCate WHERE pId = :pCateId)) " +
            " order by " +
            " case when :orderType = 0 then date end DESC, " +
            " case when :orderType = 1 then date end ASC")
    List<RevenueExpenditureInfo> queryFiltered(Long dateStart, Long dateEnd, Float minMoney, Float maxMoney, Integer accountId, Integer targetId, StatementType statementType, Integer cateId, Integer pCateId, boolean del, int orderType);

    /**
     * Groups an account's rows into billing months: date is in milliseconds and read as UTC, and a
     * day of month at or after paymentDay moves the row to the next month. With paymentDay 20, a
     * row on the 25th of month 12 of year Y is keyed (Y+1)01, while a row on the 5th of that month
     * stays Y12. The zero-padded yyyymm text sorts in time order.
     */
    @Query("SELECT " +
            " (case when cast(strftime('%d', date / 1000, 'unixepoch') as int) >= :paymentDay " +
            " then " +
            " (case when cast(strftime('%m', date / 1000, 'unixepoch') as int) = 12 " +
            " then printf('%d%02d', cast(strftime('%Y', date / 1000, 'unixepoch') as int) + 1, 1)" +
            " else printf('%s%02d', strftime('%Y', date / 1000, 'unixepoch'), cast(strftime('%m', date / 1000, 'unixepoch') as int) + 1) end)" +
            " else strftime('%Y%m', date / 1000, 'unixepoch') end) as month, " +
            " SUM(money) as totalMoney " +
            " FROM RevenueExpenditure" +
            " WHERE accountId = :accountId AND refund = 0 AND del = 0 " +
            " GROUP BY month " +
            " order by " +
            " case when :orderType = 0 then month end DESC, " +
            " case when :orderType = 1 then month end ASC")
    LiveData<List<CreditStatementEntity>> getMonthlyStatements(final int accountId, final int paymentDay, int orderType);

    /**
     * Totals per account for one category, with both signs netted.
     */
    @Query("SELECT accountId, sum(money) as totalMoney FROM RevenueExpenditure WHERE cateId = :cateId AND refund = 0 AND del = 0 GROUP BY accountId")
    List<CountMoneyEntity> countMoneyByCate(int cateId);

    @Query("SELECT accountId, sum(money) as totalMoney FROM RevenueExpenditure WHERE cateId IN (SELECT id FROM RevenueExpenditureCate WHERE pId = :cateId) AND refund = 0 AND del = 0 GROUP BY accountId")
    List<CountMoneyEntity> countMoneyByParentCate(int cateId);

    @Query("SELECT accountId, sum(money) as totalMoney FROM RevenueExpenditure WHERE borrowId = :borrowId AND refund = 0 AND del = 0 GROUP BY accountId")
    List<CountMoneyEntity> countMoneyByBorrow(int borrowId);

    @Query("SELECT accountId, sum(money) as totalMoney FROM RevenueExpenditure WHERE targetId = :targetId AND refund = 0 AND del = 0 GROUP BY accountId")
    List<CountMoneyEntity> countMoneyByTarget(int targetId);

    /**
     * Adding 28800 seconds (8 hours) before formatting buckets months by UTC+8 rather than UTC.
     * The zero-padded year-month label sorts chronologically. LIMIT and OFFSET page over the
     * grouped months, not over the rows. budgetExpenditure sums type 1 rows of either sign.
     */
    @Query("SELECT sum(case when money > 0 then money else 0 end) as revenue, sum(case when money < 0 then money else 0 end) as expenditure, sum(case when type = 1 then money else 0 end) as budgetExpenditure, strftime('%Y年%m月', date / 1000 + 28800, 'unixepoch') as month " +
            " FROM RevenueExpenditure " +
            " WHERE refund = 0 AND del = 0 " +
            " GROUP BY month " +
            " order by " +
            " case when :orderType = 0 then month end DESC, " +
            " case when :orderType = 1 then month end ASC " +
            " LIMIT :limit OFFSET :offset")
    List<CountMonthMoneyEntity> listMonthlySummaries(int offset, int limit, int orderType);

    /**
     * A null startTime includes every day. Paging applies to the day groups after sorting.
     */
    @Query("SELECT sum(case when money > 0 then money else 0 end) as revenue, sum(case when money < 0 then money else 0 end) as expenditure, strftime('%Y年%m月%d日', date / 1000 + 28800, 'unixepoch') as day " +
            " FROM RevenueExpenditure " +
            " WHERE refund = 0 AND del = 0 AND (:startTime IS NULL OR date >= :startTime) " +
            " GROUP BY day " +
            " order by " +
            " case when :orderType = 0 then day end DESC, " +
            " case when :orderType = 1 then day end ASC " +
            " LIMIT :limit OFFSET :offset")
    List<CountDateMoneyEntity> listDateSummaries(Long startTime, int offset, int limit, int orderType);

    /**
     * The caller's strftime pattern sets the bucket, for example '%Y%m' yields one group per
     * month. Filters behave as in queryFiltered, but deleted and refunded rows are always
     * excluded.
     */
    @Query("SELECT sum(case when money > 0 then money else 0 end) as revenue, sum(case when money < 0 then money else 0 end) as expenditure, strftime(:dateFormat, date / 1000 + 28800, 'unixepoch') as day " +
            " FROM RevenueExpenditure " +
            " WHERE refund = 0 AND del = 0 " +
            " AND (:maxMoney IS NULL OR (money >= :minMoney AND money <= :maxMoney)) " +
            " AND (:dateEnd IS NULL OR (date >= :dateStart AND date < :dateEnd)) " +
            " AND (:accountId IS NULL OR accountId = :accountId) " +
            " AND (:targetId IS NULL OR targetId = :targetId) " +
            " AND (:statementType IS NULL OR type = :statementType) " +
            " AND (:cateId IS NULL OR cateId = :cateId) " +
            " AND (:pCateId IS NULL OR cateId IN (SELECT id FROM RevenueExpenditureCate WHERE pId = :pCateId)) " +
            " GROUP BY day " +
            " order by " +
            " case when :orderType = 0 then day end DESC, " +
            " case when :orderType = 1 then day end ASC")
    List<CountDateMoneyEntity> listDailySummaries(String dateFormat, Long dateStart, Long dateEnd, Float minMoney, Float maxMoney, Integer accountId, Integer targetId, StatementType statementType, Integer cateId, Integer pCateId, int orderType);

    /**
     * Rows of type 7 are counted over the second window (rdateStart to rdateEnd) and all other
     * types over the first, and the two are netted into one sum.
     */
    @Query("SELECT sum(money) FROM RevenueExpenditure WHERE accountId = :accountId AND ((date >= :dateStart AND date < :dateEnd AND type <> 7) OR (date >= :rdateStart AND date < :rdateEnd AND type = 7)) AND refund = 0 AND del = 0")
    float sumAccountBalance(int accountId, final long dateStart, final long dateEnd, final long rdateStart, final long rdateEnd);

    /**
     * Same SQL as sumAccountBalance, delivered as LiveData.
     */
    @Query("SELECT sum(money) FROM RevenueExpenditure WHERE accountId = :accountId AND ((date >= :dateStart AND date < :dateEnd AND type <> 7) OR (date >= :rdateStart AND date < :rdateEnd AND type = 7)) AND refund = 0 AND del = 0")
    LiveData<Float> sumAccountBalanceLive(int accountId, final long dateStart, final long dateEnd, final long rdateStart, final long rdateEnd);
}
