/*
 * Room queries for the Target table. Each read skips rows whose del is set, markDeleted only sets
 * del to 1, and restoreByIds clears it for the given ids; pId values -1 and -2 select separate row
 * sets.
 */
package com.elvator.financial.db;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface TargetDao {
    @Query("SELECT * FROM Target WHERE del = 0")
    LiveData<List<TargetEntity>> observeAll();

    @Query("SELECT * FROM Target WHERE pId = :pId AND del = 0")
    List<TargetEntity> getByParentId(int pId);

    /**
     * Leaves out pId -2, the rows getHidden returns, so those never appear in search results.
     */
    @Query("SELECT * FROM Target WHERE del = 0 AND pId <> -2 AND name like '%' || :keyword || '%'")
    List<TargetEntity> searchByName(String keyword);

    @Query("SELECT * FROM Target WHERE del = 0 AND pId = -1")
    List<TargetEntity> getTopLevel();

    // 逻辑删除
    @Query("UPDATE Target set del = 1 WHERE id = :id")
    void markDeleted(int id);

    @Query("UPDATE Target SET del = 0 WHERE del = 1 AND id in (:ids)")
    void restoreByIds(List<Integer> ids);


    @Insert
    long insert(TargetEntity targetEntity);

    @Update
    void update(TargetEntity targetEntity);

    @Query("SELECT * FROM Target WHERE del = 0 AND pId = -2")
    List<TargetEntity> getHidden();
}
