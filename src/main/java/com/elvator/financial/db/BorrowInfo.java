/*
 * Room result holder that pairs a Borrow row with the target and account rows whose id equals its
 * targetId and accountId, loaded inside a DAO transaction.
 */
package com.elvator.financial.db;

import androidx.room.Embedded;
import androidx.room.Relation;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class BorrowInfo {
    @Embedded
    public BorrowEntity borrowEntity;
    /**
     * 借款对象实体. borrowEntity.targetId 为 -1 时，此处为 null
     */
    @Relation(parentColumn = "targetId", entityColumn = "id")
    public TargetEntity targetEntity;
    /**
     * 借款账户实体.
     */
    @Relation(parentColumn = "accountId", entityColumn = "id")
    public AccountEntity accountEntity;
}
