/*
 * Lists every date in the supplied K-line data, in list order, as a pick list. Each row shows a
 * readable form of the date and keeps the raw date string. A click closes this list and then asks
 * the parent technical-indicator fragment to jump to that raw date.
 */
package com.elvator.stock.fragment.technical;

import com.elvator.common.BaseItem2;
import com.elvator.stock.bean.KLineNode;
import com.elvator.stock.bean.SimpleListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

/**
 * 日期选择列表Fragment
 * 显示所有K线日期列表，用户选中日期后跳转到该日期
 */
public class TechDateSelectFragment extends CommonListFragment {

    private static final String TAG = "TechDateSelect";
    
    private List<KLineNode> allKLineData;
    private TechnicalIndicatorsFragment parentFragment;
    
    public TechDateSelectFragment(CommonListActivity mActivity, 
            List<KLineNode> allKLineData, TechnicalIndicatorsFragment parentFragment) {
        super(mActivity);
        this.allKLineData = allKLineData;
        this.parentFragment = parentFragment;
    }
    
    /**
     * The first 8 characters become a hyphenated date. At 12 or more characters, an hours:minutes
     * part is added, and at 14 or more, seconds are also added. Shorter or null strings are
     * returned unchanged.
     */
    private String formatDate(String dateStr) {
        if (dateStr == null || dateStr.length() < 8) return dateStr;
        String datePart = dateStr.substring(0, 4) + "-" + dateStr.substring(4, 6) + "-" + dateStr.substring(6, 8);
        if (dateStr.length() >= 12) {
            String timePart = dateStr.substring(8, 10) + ":" + dateStr.substring(10, 12);
            if (dateStr.length() >= 14) {
                timePart += ":" + dateStr.substring(12, 14);
            }
            return datePart + " " + timePart;
        }
        return datePart;
    }
    
    @Override
    public void fillListView(List<BaseItem2> listItems) {
        if (allKLineData == null || allKLineData.isEmpty()) return;
        
        for (KLineNode node : allKLineData) {
            String dateStr = formatDate(node.getDate());
            // The unformatted date is kept on the item so the click handler can pass the exact
            // original string to jumpToDate.
            SimpleListItem item = new SimpleListItem(dateStr, "", "", node.getDate());
            listItems.add(item);
        }
    }
    
    @Override
    public String getPromptText() {
        return "选择日期 - 共" + (allKLineData != null ? allKLineData.size() : 0) + "条";
    }
    
    @Override
    public void onDataItemClicked(BaseItem2 item) {
        if (!(item instanceof SimpleListItem)) return;
        SimpleListItem simpleItem = (SimpleListItem) item;
        String dateStr = (String) simpleItem.data;
        // Raw values that are null or shorter than 8 characters are ignored, and the list stays
        // open.
        if (dateStr == null || dateStr.length() < 8) return;
        
        // The list is closed first, and only then does the parent jump, so the jump takes place
        // after this list has been left.
        mActivity.back();
        if (parentFragment != null) {
            parentFragment.jumpToDate(dateStr);
        }
    }
}
