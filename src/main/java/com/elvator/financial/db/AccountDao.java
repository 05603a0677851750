/*
 * Room access to the Account table, with soft deletion through the del flag. In the totals, a type
 * 2 account counts toward assets while its money is positive and toward debt while negative, and
 * type 3 counts only toward debt when negative. Both totals skip deleted and non-asset accounts.
 */
package com.elvator.financial.db;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface AccountDao {
    @Query("SELECT SUM(money) FROM Account WHERE assets = 1 AND type != 3 AND (type != 2 OR money > 0) AND del = 0")
    LiveData<Float> getAssetTotal();

    @Query("SELECT SUM(money) FROM Account WHERE assets = 1 AND (type = 3 OR type = 2) AND money < 0 AND del = 0")
    LiveData<Float> getDebtTotal();

    @Query("UPDATE Account SET money = money + :deltaMoney WHERE id = :id")
    void addMoney(int id, float deltaMoney);

    @Query("SELECT * FROM Account WHERE del = 0")
    LiveData<List<AccountEntity>> getAll();

    /**
     * A null del matches every row; true or false selects only deleted or only live accounts.
     */
    @Query("SELECT * FROM Account WHERE :del is NULL OR del = :del")
    List<AccountEntity> getByDel(Boolean del);

    @Query("SELECT SUM(money) FROM Account WHERE id = :id")
    LiveData<Float> getBalanceSum(int id);

    @Query("SELECT * FROM Account WHERE del = 0 AND repaymentRemind = 1")
    LiveData<List<AccountEntity>> getRepaymentRemindAccounts();

    @Insert
    long insert(AccountEntity account);

    @Update
    void update(AccountEntity account);

    // 仅将账户标记已删除，不物理删除
    @Query("UPDATE Account SET del = 1 WHERE id = :id")
    void markDeleted(int id);

    // 将账户恢复
    @Query("UPDATE Account SET money = 0, del = 0 WHERE del = 1 AND id in (:ids)")
    void restoreByIds(List<Integer> ids);

}
