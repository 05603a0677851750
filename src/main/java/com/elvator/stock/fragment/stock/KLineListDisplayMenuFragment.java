/*
 * Edits KLineListDisplayConfig through a two-level menu. With currentFieldId at -1 it lists every
 * named field in its configured order with its visibility. Choosing a field opens a new instance
 * bound to that field, which offers a visibility toggle and move commands. Each change refreshes
 * the parent list. A toggle then goes back, while a move refreshes this menu so only the moves
 * still possible are offered.
 */
package com.elvator.stock.fragment.stock;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.stock.bean.KLineListDisplayConfig;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

/**
 * K线列表显示字段设置菜单
 */
public class KLineListDisplayMenuFragment extends CommonListFragment {
    
    private DMStockKLineListFragment parentFragment;
    private int currentFieldId = -1;  // -1表示在设置字段可见性，其他表示在移动字段
    
    public KLineListDisplayMenuFragment(CommonListActivity context, DMStockKLineListFragment stockFragment) {
        super(context);
        this.parentFragment = stockFragment;
    }
    
    @Override
    public String getPromptText() {
        if (currentFieldId == -1) {
            return "自定义显示菜单";
        } else {
            return "移动菜单";
        }
    }
    
    @Override
    public void fillListView(List<BaseItem2> itemList) {
        if (currentFieldId == -1) {
            // 显示字段可见性设置列表（仅显示名称+状态）
            for (Integer fieldId : KLineListDisplayConfig.getItemOrder()) {
                String split = KLineListDisplayConfig.getFieldName(fieldId);
                // Fields without a name are left out of the menu.
                if (split == null) continue;
                String option = KLineListDisplayConfig.isVisible(fieldId) ? "[显示]" : "[隐藏]";
                // The command id is the field id itself. onCmdItemClicked treats any id other than
                // -3 to -7 as a field choice, so field ids must avoid those values.
                itemList.add(new CommandItem(fieldId, split + " " + option));
            }
        } else {
            // 移动菜单（在被点击字段上按后出现）
            String option = KLineListDisplayConfig.isVisible(currentFieldId) ? "隐藏" : "显示";
            itemList.add(new CommandItem(-3, option));
            
            List<Integer> order = KLineListDisplayConfig.getItemOrder();
            int currentIndex = order.indexOf(currentFieldId);
            int maxIndex = order.size() - 1;
            
            // The first field gets no forward moves and the last gets no backward moves. A field
            // missing from the order (index -1) gets none; for example, index 0 of four fields
            // offers only 后移 and 移至最后.
            if (currentIndex > 0) {
                itemList.add(new CommandItem(-4, "前移"));
            }
            if (currentIndex >= 0 && currentIndex < maxIndex) {
                itemList.add(new CommandItem(-5, "后移"));
            }
            if (currentIndex > 0) {
                itemList.add(new CommandItem(-6, "移至最前"));
            }
            if (currentIndex >= 0 && currentIndex < maxIndex) {
                itemList.add(new CommandItem(-7, "移至最后"));
            }
        }
    }
    
    @Override
    public void onCmdItemClicked(CommandItem cmdItem) {
        if (cmdItem.cmdStrId == -3) {
            // 切换可见性
            if (!KLineListDisplayConfig.toggleVisibility(currentFieldId)) {
                Fusion.syncForceTTS("至少保留一个显示项目");
                return;
            }
            parentFragment.refreshFragment();
            mActivity.back();
        } else if (cmdItem.cmdStrId == -4) {
            // 前移
            KLineListDisplayConfig.moveUp(currentFieldId);
            parentFragment.refreshFragment();
            // This menu is refreshed so its move commands match the field's new position.
            refreshFragment();
        } else if (cmdItem.cmdStrId == -5) {
            // 后移
            KLineListDisplayConfig.moveDown(currentFieldId);
            parentFragment.refreshFragment();
            refreshFragment();
        } else if (cmdItem.cmdStrId == -6) {
            // 移至最前
            KLineListDisplayConfig.moveToTop(currentFieldId);
            parentFragment.refreshFragment();
            refreshFragment();
        } else if (cmdItem.cmdStrId == -7) {
            // 移至最后
            KLineListDisplayConfig.moveToBottom(currentFieldId);
            parentFragment.refreshFragment();
            refreshFragment();
        } else {
            // 进入移动菜单
            KLineListDisplayMenuFragment moveMenu = new KLineListDisplayMenuFragment(mActivity, parentFragment);
            // The field is set after construction because the constructor does not take it. The
            // field list stays underneath the new menu.
            moveMenu.currentFieldId = cmdItem.cmdStrId;
            mActivity.enter(moveMenu);
        }
    }
}
