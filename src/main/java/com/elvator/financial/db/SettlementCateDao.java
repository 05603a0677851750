/*
 * Room data access for the settlementcate table: insert, update and delete, plus plain and
 * LiveData reads of all rows or only those with a positive countdownminutes.
 */
package com.elvator.financial.db;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface SettlementCateDao {
    @Query("SELECT * FROM settlementcate")
    List<SettlementCateEntity> getAllList();

    @Insert
    long insert(SettlementCateEntity settlementCate);

    @Query("SELECT * FROM settlementcate WHERE countdownminutes > 0")
    List<SettlementCateEntity> getCountdownList();

    @Query("SELECT * FROM settlementcate")
    LiveData<List<SettlementCateEntity>> getAllLive();

    @Query("SELECT * FROM settlementcate WHERE countdownminutes > 0")
    LiveData<List<SettlementCateEntity>> getCountdownLive();

    @Update
    void update(SettlementCateEntity settlementCate);

    @Delete
    void delete(SettlementCateEntity settlementCate);

    /**
     * Counts rows whose countdownminutes exactly equals 30, 60, 90 or 120; other positive values
     * are not counted.
     */
    @Query("SELECT count(*) FROM settlementcate WHERE countdownminutes in (30, 60, 90, 120)")
    int countCountdownPresets();
}
