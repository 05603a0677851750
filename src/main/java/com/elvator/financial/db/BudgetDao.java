/*
 * Room DAO for Budget rows. It inserts and updates single budgets, loads type-0 budgets with their
 * relations, and deletes or resets the amount by category.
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
public interface BudgetDao {
    @Insert
    long insert(BudgetEntity budgetEntity);

    @Update
    void update(BudgetEntity budgetEntity);

    @Transaction
    @Query("SELECT * FROM Budget WHERE type = 0")
    List<BudgetInfo> queryBudgetInfos();

    @Query("DELETE FROM Budget WHERE cateId = :cateId")
    void deleteByCateId(int cateId);

    /**
     * 更新指定 cateId 的 budget
     * 返回更新的行数.
     */
    @Query("UPDATE Budget SET money = :budget WHERE cateId = :cateId")
    int updateBudgetMoney(int cateId, float budget);

    /**
     * The total budget is the row stored under cateId -1, and this LiveData yields null while no
     * such row exists.
     */
    @Query("SELECT money FROM Budget WHERE cateId = -1")
    LiveData<Float> observeTotalBudget();
}
