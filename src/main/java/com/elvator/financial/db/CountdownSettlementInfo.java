/*
 * Holds whether countdown settlement is enabled, plus its settlement categories.
 */
package com.elvator.financial.db;

import java.util.List;

import lombok.Data;

@Data
public class CountdownSettlementInfo {
    private boolean enable;
    private List<SettlementCateEntity> settlementCateEntities;
}
