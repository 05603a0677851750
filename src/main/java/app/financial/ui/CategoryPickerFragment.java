/*
 * Lets the user file the target held by a TargetOperationFragment under a category, or create a
 * new category, from a list loaded with the category marker -2. The list fills in two passes. The
 * first fillListView call only starts an async query, and the callback stores the rows and
 * refreshes, which builds the list from items. Choosing a row sets the target's parent id and
 * saves it. New categories are written to the database and also spliced into the owning
 * TargetListFragment's shared targets list.
 */
package app.financial.ui;

import android.text.InputType;

import com.elvator.common.CommandItem;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.financial.db.TargetEntity;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

class CategoryPickerFragment extends CommonListFragment {

    final TargetOperationFragment operation;
    List<TargetEntity> items;

    CategoryPickerFragment(TargetOperationFragment operation, CommonListActivity mActivity) {
        super(mActivity);
        this.operation = operation;
    }

    @Override
    public String getPromptText() {
        return "对象分类选择界面";
    }

    @Override
    public void fillListView(List<com.elvator.common.BaseItem2> list) {
        if (items == null) {
            DatabaseManager.getInstance().queryTargetsByTypeAsync(-2, this::onItemsLoaded);
        } else {
            // Command ids are row positions in items, so a click maps straight back to its entity;
            // -3 is kept for the add-category row.
            for (int i = 0; i < items.size(); i++) {
                TargetEntity target = items.get(i);
                list.add(new CommandItem(i, target.name));
            }
            list.add(new CommandItem(-3, "添加对象分类"));
        }
    }

    private void onItemsLoaded(List list) {
        items = list;
        refreshFragment();
    }

    @Override
    public void onCmdItemClicked(CommandItem ci) {
        if (ci.cmdStrId == -3) {
            InputDialog.openInput(mActivity, "请输入对象分类名称", null, null, InputType.TYPE_CLASS_TEXT, InputDialog.DefaultValidator, this::createCategory);
        } else {
            TargetEntity category = items.get(ci.cmdStrId);
            operation.target.parentId = category.id;
            // Once saved, the target is dropped from the top-level list, since it now sits under
            // the category, and the view steps back with a level count of 2.
            DatabaseManager.getInstance().updateTargetAsync(operation.target, o -> removeFromCategory(operation.target, o));
        }
    }

    private void createCategory(String value) {
        final TargetEntity cat = new TargetEntity();
        cat.setParentId(-2);
        cat.setName(value);
        DatabaseManager.getInstance().insertTargetAsync(cat, id -> addToCategory(cat, id));
    }

    private void addToCategory(TargetEntity item, int id) {
        item.setId(id);
        int insertPos = 0;
        // Finds the first entry that is not a category, so the new category joins the categories
        // at the front. With [cat, cat, item] the loop stops at 2; with no such entry insertPos
        // stays 0.
        for (int i = 0; i < operation.targetList.targets.size(); i++) {
            if (operation.targetList.targets.get(i).parentId != -2) {
                insertPos = i;
                break;
            }
        }
        operation.targetList.targets.add(insertPos, item);
        // Appending keeps the existing row indices of this picker valid.
        items.add(item);
        refreshFragment();
        Fusion.syncTTS("添加成功");
    }

    private void removeFromCategory(TargetEntity item, Object result) {
        operation.targetList.targets.remove(item);
        mActivity.notifyBackToPreviousLevel(mActivity, 2);
        Fusion.syncForceTTS("设置成功");
    }
}
