/*
 * Menu for choosing which fields the my-stocks list shows and in what order, backed by
 * MyStockListDisplayConfig. A top-level instance (currentFieldId -1) lists each named field with
 * its shown or hidden state and uses the field id as the command id; choosing one enters a
 * second-level instance for that field. The second level offers a visibility toggle and move
 * commands under the negative ids -3 to -7, which onCmdItemClicked tells apart from field ids.
 * Every change asks the owning MyStockFragment to rebuild its model.
 */
package com.elvator.stock.fragment.my;

import com.elvator.common.CommandItem;
import com.elvator.common.BaseItem2;
import com.elvator.stock.bean.MyStockListDisplayConfig;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class MyStockListDisplayMenuFragment extends CommonListFragment {
    private MyStockFragment fragment;
    private int currentFieldId = -1; // -1表示顶层菜单

    public MyStockListDisplayMenuFragment(CommonListActivity activity, MyStockFragment fragment) {
        super(activity);
        this.fragment = fragment;
        // Loads the configuration before fillListView reads the order and the visibility.
        MyStockListDisplayConfig.init(activity);
    }

    @Override
    public void fillListView(List<BaseItem2> list) {
        if (currentFieldId == -1) {
            // 顶层菜单：显示所有项目
            List<Integer> itemOrder = MyStockListDisplayConfig.getItemOrder();
            for (Integer fieldId : itemOrder) {
                String fieldName = MyStockListDisplayConfig.getFieldName(fieldId);
                // Ids in the order that have no name are left out of the menu.
                if (fieldName == null) continue;
                
                boolean visible = MyStockListDisplayConfig.isVisible(fieldId.intValue());
                String status = visible ? "[显示]" : "[隐藏]";
                list.add(new CommandItem(fieldId.intValue(), fieldName + " " + status));
            }
        } else {
            // 进入项目选项
            boolean visible = MyStockListDisplayConfig.isVisible(currentFieldId);
            String visibilityText = visible ? "隐藏" : "显示";
            list.add(new CommandItem(-3, visibilityText));
            
            // Example: with 5 fields and the current one at index 0, only the toggle, move down
            // and move to bottom appear; at index 4, only the toggle, move up and move to top
            // appear. An id missing from the order gives -1 and leaves only the toggle.
            int fieldIndex = MyStockListDisplayConfig.getItemOrder().indexOf(currentFieldId);
            int totalFields = MyStockListDisplayConfig.getItemOrder().size();
            
            // 前移（不是第一项时显示）
            if (fieldIndex > 0) {
                list.add(new CommandItem(-4, "前移"));
            }
            // 后移（不是最后一项时显示）
            if (fieldIndex >= 0 && fieldIndex < totalFields - 1) {
                list.add(new CommandItem(-5, "后移"));
            }
            // 移到最前（不是第一项时显示）
            if (fieldIndex > 0) {
                list.add(new CommandItem(-6, "移至最前"));
            }
            // 移到最后（不是最后一项时显示）
            if (fieldIndex >= 0 && fieldIndex < totalFields - 1) {
                list.add(new CommandItem(-7, "移至最后"));
            }
        }
    }

    @Override
    public String getPromptText() {
        return currentFieldId == -1 ? "自定义显示菜单" : "移动菜单";
    }

    @Override
    public void onCmdItemClicked(CommandItem cmdItem) {
        int cmd = cmdItem.cmdStrId;
        if (cmd == -3) {
            // 切换显示/隐藏
            boolean result = MyStockListDisplayConfig.toggleVisibility(currentFieldId);
            // false means the toggle was refused, so the menu stays open for another choice.
            if (!result) {
                Fusion.syncForceTTS("至少保留一个显示项目");
            } else {
                refreshParentList();
                mActivity.back();
            }
        } else if (cmd == -4) {
            // 前移
            MyStockListDisplayConfig.moveUp(currentFieldId);
            refreshParentList();
            // A fresh submenu is entered so that its options are rebuilt for the field's new
            // position.
            enterNewSubMenu();
        } else if (cmd == -5) {
            // 后移
            MyStockListDisplayConfig.moveDown(currentFieldId);
            refreshParentList();
            enterNewSubMenu();
        } else if (cmd == -6) {
            // 移至最前
            MyStockListDisplayConfig.moveToTop(currentFieldId);
            refreshParentList();
            enterNewSubMenu();
        } else if (cmd == -7) {
            // 移至最后
            MyStockListDisplayConfig.moveToBottom(currentFieldId);
            refreshParentList();
            enterNewSubMenu();
        } else {
            // 进入二级菜单
            MyStockListDisplayMenuFragment subMenu = new MyStockListDisplayMenuFragment(mActivity, fragment);
            subMenu.currentFieldId = cmdItem.cmdStrId;
            mActivity.enter(subMenu);
        }
    }

    private void enterNewSubMenu() {
        // 创建新的二级菜单，currentFieldId保持不变
        MyStockListDisplayMenuFragment newMenu = new MyStockListDisplayMenuFragment(mActivity, fragment);
        newMenu.currentFieldId = currentFieldId;
        mActivity.enter(newMenu);
    }

    /**
     * fragment may be null, in which case the changes are only saved to the configuration.
     */
    private void refreshParentList() {
        if (fragment != null) {
            fragment.refreshModel();
        }
    }
}
