/*
 * Declares Room queries over the Settlement table for inserting, updating, filtered listing,
 * per-day totals, bulk settle or delete, and a live count. Filter parameters are boxed, and a null
 * one switches its filter off. Dates are longs in milliseconds.
 */
package com.elvator.financial.db;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Transaction;
import androidx.room.Update;

import java.util.List;

@Dao
public interface SettlementDao {
    @Insert
    long insert(SettlementEntity entity);

    @Update
    void update(SettlementEntity entity);

    /**
     * Each null argument makes its clause true; for example, settled null matches both states.
     * Once maxMoney is set, per-unit money must be at least minMoney and money * num at most
     * maxMoney, so a null minMoney then matches nothing; dateStart must likewise be set whenever
     * dateEnd is. The date range includes the start and excludes the end. orderType 0 sorts newest
     * first, 1 oldest first, and other values leave the order unspecified.
     */
    @Transaction
    @Query("SELECT * FROM Settlement WHERE " +
            "(:settled IS NULL OR settled = :settled) " +
            "AND " +
            "(:maxMoney IS NULL OR (money >= :minMoney AND money * num <= :maxMoney)) " +
            "AND " +
            "(:dateEnd IS NULL OR (date >= :dateStart AND date < :dateEnd)) " +
            "AND " +
            "(:targetId IS NULL OR targetId = :targetId) " +
            "AND " +
            "(:cateId IS NULL OR cateId = :cateId) " +
            " order by " +
            "case when :orderType = 0 then date end DESC, case when :orderType = 1 then date end ASC")
    List<SettlementInfo> findInfos(Long dateStart, Long dateEnd,
                                   Float minMoney, Float maxMoney,
                                   Integer cateId, Integer targetId, Boolean settled,
                                   int orderType);

    @Transaction
    @Query("SELECT * FROM Settlement WHERE " +
            "(:dateEnd IS NULL OR (date >= :dateStart AND date < :dateEnd)) " +
            "AND " +
            "(:settled IS NULL OR settled = :settled) " +
            " order by " +
            "case when :orderType = 0 then date end DESC, case when :orderType = 1 then date end ASC")
    List<SettlementInfo> findInfosByDate(Long dateStart, Long dateEnd, Boolean settled, int orderType);

    /**
     * An empty ids array gives IN (), which matches no rows.
     */
    @Query("UPDATE Settlement SET settled = :settled WHERE id IN (:ids)")
    void updateSettledByIds(int[] ids, boolean settled);

    /**
     * Rows are grouped by strftime text: date / 1000 turns milliseconds into seconds and + 28800
     * shifts the time by eight hours, so with '%Y-%m-%d' a row at 17:00 UTC counts toward the next
     * day. The money sums add money as stored, not money * num. Here targetId comes before cateId,
     * the reverse of findInfos.
     */
    @Query("SELECT sum(case when settled = 0 then 1 else 0 end) as unsettledCount, " +
            "sum(case when settled = 1 then 1 else 0 end) as settledCount, " +
            "sum(case when settled = 0 then money else 0 end) as unsettledMoney, " +
            "sum(case when settled = 1 then money else 0 end) as settledMoney, " +
            "sum(case when settled = 0 then num else 0 end) as unsettledNum, " +
            "sum(case when settled = 1 then num else 0 end) as settledNum, " +
            "strftime(:dateFormat, date / 1000 + 28800, 'unixepoch') as day " +
            "FROM Settlement WHERE " +
            "(:settled IS NULL OR settled = :settled) " +
            "AND " +
            "(:maxMoney IS NULL OR (money >= :minMoney AND money * num <= :maxMoney)) " +
            "AND " +
            "(:dateEnd IS NULL OR (date >= :dateStart AND date < :dateEnd)) " +
            "AND " +
            "(:targetId IS NULL OR targetId = :targetId) " +
            "AND " +
            "(:cateId IS NULL OR cateId = :cateId) " +
            "GROUP BY day order by " +
            "case when :orderType = 0 then day end DESC, case when :orderType = 1 then day end ASC")
    List<CountDateSettlementEntity> summarizeByDay(String dateFormat, Long dateStart, Long dateEnd,
                                                   Float minMoney, Float maxMoney,
                                                   Integer targetId, Integer cateId, Boolean settled,
                                                   int orderType);

    @Query("DELETE FROM Settlement WHERE cateId = :cateId")
    void deleteByCateId(int cateId);

    /**
     * Returns the number of rows removed.
     */
    @Query("DELETE FROM Settlement WHERE id IN (:ids)")
    int deleteByIds(int[] ids);

    /**
     * Emits a new count whenever the Settlement table changes; the end of the range is excluded.
     */
    @Query("SELECT count(*) FROM Settlement WHERE date >= :dateStart AND date < :dateEnd")
    LiveData<Integer> countInRange(long dateStart, long dateEnd);
}
