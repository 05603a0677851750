/*
 * Offers the actions for one target: rename, delete, file under a category and take out of a
 * category. The rows shown depend on the target's parent id. A parent id of -1 adds the
 * set-category row, and an id of 0 or more adds the remove row only when a category handler was
 * supplied. Each action runs through a dialog, then an async database call. Its callback edits
 * targetList's shared targets list, tells the matching handler and goes back. Categories (parent
 * id -2) are deleted only once a query for their members comes back empty.
 */
package app.financial.ui;

import android.text.InputType;

import com.elvator.common.CommandItem;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.financial.db.TargetEntity;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

class TargetOperationFragment extends CommonListFragment {

    final TargetListFragment targetList;
    /**
     * Called after the target is moved out of its category; it is non-null whenever the remove row
     * is shown.
     */
    final RefreshRequestHandler categoryHandler;
    final TargetEntity target;
    /**
     * Called with the target after a delete, when present.
     */
    final RefreshRequestHandler handler;

    TargetOperationFragment(TargetListFragment targetList, CommonListActivity activity, TargetEntity target, RefreshRequestHandler categoryHandler, RefreshRequestHandler handler) {
        super(activity);
        this.targetList = targetList;
        this.target = target;
        this.categoryHandler = categoryHandler;
        this.handler = handler;
    }

    @Override
    public String getPromptText() {
        return "对象操作界面";
    }

    @Override
    public void fillListView(List<com.elvator.common.BaseItem2> list) {
        // Command ids: 0 rename, 1 delete, 2 set category, 3 remove from category. A category (-2)
        // gets only rename and delete.
        list.add(new CommandItem(0, "修改"));
        // a parent id of -1 means the target belongs to no category
        if (target.parentId == -1) {
            list.add(new CommandItem(2, "设置对象分类"));
        }
        if (target.parentId >= 0 && categoryHandler != null) {
            list.add(new CommandItem(3, "从分类移除"));
        }

        list.add(new CommandItem(1, "删除"));
    }

    @Override
    public void onCmdItemClicked(CommandItem ci) {
        switch (ci.cmdStrId) {
            case 0:
                // The dialog opens with the current name filled in.
                InputDialog.openInput(mActivity, "请输入新对象名称", null, target.name, InputType.TYPE_CLASS_TEXT, InputDialog.DefaultValidator, s -> renameTarget(target, s));
                break;
            case 1:
                if (target.parentId == -2) {
                    // A category is first checked for members; the delete confirmation opens only
                    // when that query finds none.
                    DatabaseManager.getInstance().queryTargetsByTypeAsync(target.id, list -> checkCategoryEmpty(target, handler, list));
                } else {
                    ConfirmDialog.open(mActivity, "删除对象将同时删除相关账单、借贷等，确定要删除该对象吗？", c -> confirmDeleteTarget(target, handler, c));
                }
                break;
            case 2:
                // CategoryPickerFragment reads and changes target and targetList through this
                // fragment.
                mActivity.enter(new CategoryPickerFragment(this, mActivity));
                break;
            case 3:
                ConfirmDialog.open(mActivity, "确定要从分类中移除该对象吗？", c -> moveOutOfCategory(target, categoryHandler, c));
                break;
        }
    }

    private void renameTarget(TargetEntity target, String newName) {
        // The name is changed on the entity itself before saving, so lists holding the same object
        // show the new name after going back.
        target.setName(newName);
        DatabaseManager.getInstance().updateTargetAsync(target, this::onEditSuccess);
    }

    private void onEditSuccess(Object result) {
        Fusion.syncForceTTS("修改成功");
        mActivity.back();
    }

    private void checkCategoryEmpty(TargetEntity target, RefreshRequestHandler handler, List list) {
        if (Fusion.isEmpty(list)) {
            ConfirmDialog.open(mActivity, "确定要删除该对象分类吗？", c -> deleteTarget(target, handler, c));
        } else {
            Fusion.syncTTS("不允许删除存在对象的分类，请将分类下的所有对象删除后再试！");
        }
    }

    private void deleteTarget(TargetEntity target, RefreshRequestHandler handler, boolean del) {
        if (del) {
            DatabaseManager.getInstance().deleteTargetAsync(target, () -> onDeleteSuccess(target, handler));
        }
    }

    private void confirmDeleteTarget(TargetEntity target, RefreshRequestHandler handler, boolean confirm) {
        if (confirm) {
            DatabaseManager.getInstance().deleteTargetAsync(target, () -> removeDeletedTarget(target, handler));
        }
    }

    private void onDeleteSuccess(TargetEntity target, RefreshRequestHandler handler) {
        Fusion.syncForceTTS("删除成功");
        // The deleted entity is dropped from the top-level list before the handler updates any
        // nested list.
        targetList.targets.remove(target);
        if (handler != null) {
            handler.onRefreshRequest(target);
        }
        mActivity.back();
    }

    private void removeDeletedTarget(TargetEntity target, RefreshRequestHandler handler) {
        Fusion.syncForceTTS("删除成功");
        // Same steps as onDeleteSuccess, used for targets that are not categories.
        targetList.targets.remove(target);
        if (handler != null) {
            handler.onRefreshRequest(target);
        }
        mActivity.back();
    }

    private void moveOutOfCategory(TargetEntity target, RefreshRequestHandler handler, boolean confirm) {
        if (confirm) {
            // Parent id -1 marks the target as uncategorised again, which is the condition for the
            // set-category row.
            target.setParentId(-1);
            DatabaseManager.getInstance().updateTargetAsync(target, o -> onMovedOutOfCategory(handler, target, o));
        }
    }

    private void onMovedOutOfCategory(RefreshRequestHandler handler, TargetEntity target, Object o) {
        Fusion.syncForceTTS("移除成功");
        // categoryHandler is non-null here, because the row leading to this call is added only
        // when it is set.
        handler.onRefreshRequest(target);
        mActivity.back();
    }
}
