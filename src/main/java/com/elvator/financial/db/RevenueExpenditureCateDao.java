/*
 * DAO for the revenue/expenditure category table, where deletion is soft: rows get del = 1 and
 * stay in the table. Most reads return only rows with del = 0.
 */
package com.elvator.financial.db;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface RevenueExpenditureCateDao {
    @Query("SELECT * FROM RevenueExpenditureCate WHERE revenue = :revenue AND del = 0")
    List<RevenueExpenditureCateEntity> getByRevenue(boolean revenue);

    /**
     * Has no del filter, so soft-deleted constant rows are returned too.
     */
    @Query("SELECT * FROM RevenueExpenditureCate WHERE constant = 1")
    List<RevenueExpenditureCateEntity> getConstants();

    @Query("SELECT * FROM RevenueExpenditureCate WHERE revenue = :revenue AND pId = :pId AND del = 0")
    List<RevenueExpenditureCateEntity> getByRevenueAndParent(int pId, boolean revenue);

    @Query("SELECT * FROM RevenueExpenditureCate WHERE del = 0")
    LiveData<List<RevenueExpenditureCateEntity>> getActiveLiveData();

    /**
     * A null del matches rows whatever their flag; true or false returns only deleted or only
     * active rows.
     */
    @Query("SELECT * FROM RevenueExpenditureCate WHERE revenue = :revenue AND pId = :pId AND (:del IS NULL OR del = :del)")
    List<RevenueExpenditureCateEntity> getByRevenueParentAndDel(int pId, boolean revenue, Boolean del);

    @Insert
    long insert(RevenueExpenditureCateEntity entity);

    @Update
    void update(RevenueExpenditureCateEntity entity);

    @Query("UPDATE RevenueExpenditureCate SET del = 1 WHERE id = :id")
    void deleteById(int id);

    /**
     * Only rows currently flagged deleted are touched; ids that are active or absent are ignored.
     */
    @Query("UPDATE RevenueExpenditureCate SET del = 0 WHERE del = 1 AND id in (:ids)")
    void restoreByIds(List<Integer> ids);

    /**
     * Flags the row and its direct children (pId = id) as deleted. Grandchildren are left
     * unchanged.
     */
    @Query("UPDATE RevenueExpenditureCate SET del = 1 WHERE (id = :id OR pId = :id) AND del = 0")
    void deleteWithChildren(int id);
}
