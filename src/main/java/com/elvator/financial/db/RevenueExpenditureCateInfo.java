/*
 * Groups revenue and expenditure categories and keeps their sub-category lists keyed by parent id,
 * with a running count of sub-categories for each kind.
 */
package com.elvator.financial.db;

import android.util.SparseArray;

import java.util.List;

import lombok.Data;

@Data
public class RevenueExpenditureCateInfo {
    public int revenuSubCatesCount = 0;
    public int expenditureSubCatesCount = 0;
    public List<RevenueExpenditureCateEntity> revenueCates;
    public List<RevenueExpenditureCateEntity> expenditureCates;
    // Sub-categories keyed by parent category id
    public SparseArray<List<RevenueExpenditureCateEntity>> subCates = new SparseArray<>();

    /**
     * Adds cates.size() to the count for the parent's kind, and put replaces any list already
     * stored under that parent's id. The cates list must not be null.
     */
    public void addSubCates(RevenueExpenditureCateEntity parent, List<RevenueExpenditureCateEntity> cates) {
        int parentId = parent.id;
        if (parent.revenue) {
            revenuSubCatesCount += cates.size();
        } else {
            expenditureSubCatesCount += cates.size();
        }

        subCates.put(parentId, cates);
    }

    public List<RevenueExpenditureCateEntity> getSubCatesOf(int parentId) {
        // Returns null when no list was added for this parent id.
        return subCates.get(parentId);
    }
}
