/*
 * Shows all targets and, in nested list fragments, the members of a category or the results of a
 * name search. Without a RefreshRequestHandler it is a management screen that opens
 * TargetOperationFragment for a chosen entry. With one it is a picker that hands the chosen
 * target, or null for the none row, to the handler and goes back. Entries whose parent id is -2
 * are categories and open their member list instead. The targets list loads lazily on the first
 * fillListView and is also edited in place by TargetOperationFragment and CategoryPickerFragment
 * through their targetList reference; both are reached only by clicking rows, so it is loaded by
 * then.
 */
package app.financial.ui;

import android.text.InputType;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.financial.db.TargetEntity;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class TargetListFragment extends CommonListFragment {

    /**
     * Null until the first query returns; row command ids at 0 or above are indices into it.
     */
    List<TargetEntity> targets;

    public TargetListFragment(CommonListActivity activity) {
        this(activity, null);
    }

    public TargetListFragment(CommonListActivity activity, RefreshRequestHandler handler) {
        super(activity, handler);
    }

    @Override
    public void fillListView(List<BaseItem2> list) {
        // The first pass only starts the query. setTargets then stores the rows and refreshes,
        // which comes back here to build them.
        if (targets == null) {
            DatabaseManager.getInstance().queryTargetsAsync(this::setTargets);
        } else {
            list.add(new CommandItem(-4, "搜索对象"));
            for (int i = 0; i < targets.size(); i++) {
                TargetEntity target = targets.get(i);
                list.add(new CommandItem(i, target.name));
            }
            // The none row appears only in picker mode, because handling -2 calls the handler.
            if (handler != null) {
                list.add(new CommandItem(-2, "无"));
            }
            list.add(new CommandItem(-1, "添加对象"));
            list.add(new CommandItem(-3, "添加对象分类"));
        }
    }

    private void setTargets(List targets) {
        this.targets = targets;
        refreshFragment();
    }

    @Override
    public String getPromptText() {
        return handler == null ? "对象管理界面" : "对象选择界面";
    }

    @Override
    public void onCmdItemClicked(CommandItem ci) {
        int cmdStrId = ci.cmdStrId;
        if (cmdStrId == -1) {
            InputDialog.openInput(mActivity, "请输入对象名称", null, null, InputType.TYPE_CLASS_TEXT, InputDialog.DefaultValidator, this::addNewTarget);
            return;
        } else if (cmdStrId == -2) {
            handler.onRefreshRequest(null);
            mActivity.back();
            return;
        } else if (cmdStrId == -3) {
            InputDialog.openInput(mActivity, "请输入对象分类名称", null, null, InputType.TYPE_CLASS_TEXT, InputDialog.DefaultValidator, this::addCategory);
            return;
        } else if (cmdStrId == -4) {
            InputDialog.openInput(mActivity, "请输入搜索关键字", null, null, InputType.TYPE_CLASS_TEXT, InputDialog.DefaultValidator, this::searchByKeyword);
            return;
        }
        // Any other id is a row position set in fillListView.
        final TargetEntity target = targets.get(cmdStrId);
        if (target.parentId == -2) {
            openCategory(target);
        } else {
            if (handler == null) {
                openOperations(target);
            } else {
                handler.onRefreshRequest(target);
                mActivity.back();
            }
        }
    }

    private void addNewTarget(String value) {
        final TargetEntity target = new TargetEntity();
        target.setName(value);
        DatabaseManager.getInstance().insertTargetAsync(target, id -> onTargetInserted(target, id));
    }

    private void onTargetInserted(TargetEntity target, int id) {
        target.setId(id);
        // Plain targets are appended, so earlier row indices stay valid.
        targets.add(target);
        refreshFragment();
        Fusion.syncTTS("添加成功");
    }

    private void addCategory(String value) {
        final TargetEntity c = new TargetEntity();
        // a parent id of -2 marks the entry as a category
        c.setParentId(-2);
        c.setName(value);
        DatabaseManager.getInstance().insertTargetAsync(c, id -> insertBeforeCategories(c, id));
    }

    private void insertBeforeCategories(TargetEntity c, int id) {
        c.setId(id);
        int insertPos = 0;
        // Inserts at the first entry that is not a category, keeping categories together at the
        // front. With [catA, catB, x] the loop stops at 2. When the list is empty or holds only
        // categories, insertPos stays 0 and the new category goes first.
        for (int i = 0; i < targets.size(); i++) {
            if (targets.get(i).parentId != -2) {
                insertPos = i;
                break;
            }
        }
        targets.add(insertPos, c);
        refreshFragment();
        Fusion.syncTTS("添加成功");
    }

    private void openCategory(final TargetEntity catTarget) {
        // The nested fragment keeps its own targets, loaded with the category's id, and shares
        // this fragment's handler, so picker mode carries on inside the category.
        mActivity.enter(new CommonListFragment(mActivity, handler) {
            private List<TargetEntity> targets;

            @Override
            public String getPromptText() {
                return "对象分类界面";
            }

            @Override
            public void fillListView(List<com.elvator.common.BaseItem2> list) {
                if (targets == null) {
                    DatabaseManager.getInstance().queryTargetsByTypeAsync(catTarget.id, this::onTargetsLoaded);
                } else {
                    for (int i = 0; i < targets.size(); i++) {
                        TargetEntity target = targets.get(i);
                        list.add(new CommandItem(i, target.name));
                    }
                    list.add(new CommandItem(-1, "添加对象"));
                }
            }

            private void onTargetsLoaded(List targets) {
                this.targets = targets;
                refreshFragment();
            }

            @Override
            public void onCmdItemClicked(CommandItem ci) {
                int cmdStrId = ci.cmdStrId;
                if (cmdStrId == -1) {
                    InputDialog.openInput(mActivity, "请输入对象名称", null, null, InputType.TYPE_CLASS_TEXT, InputDialog.DefaultValidator, this::createTarget);
                    return;
                }
                // Indices here refer to the nested list, not to the outer targets.
                final TargetEntity target = targets.get(cmdStrId);
                if (handler == null) {
                    // The same handler goes in as both operation and category handler. It drops
                    // the member from this list after a delete or a move out of the category, and
                    // leaves the category screen once it is empty. Passing a category handler is
                    // also what makes the remove-from-category row appear.
                    final RefreshRequestHandler subHandler = o -> removeTarget(target, o);
                    openOperations(target, subHandler, subHandler);
                } else {
                    handler.onRefreshRequest(target);
                    // Uses a level count of 2 here, where the top-level picker uses back(),
                    // because the pick is made one screen deeper.
                    mActivity.notifyBackToPreviousLevel(mActivity, 2);
                }
            }

            private void createTarget(String value) {
                final TargetEntity target = new TargetEntity();
                // New members get the category's id as parent, so the by-type query above lists
                // them.
                target.setParentId(catTarget.id);
                target.setName(value);
                DatabaseManager.getInstance().insertTargetAsync(target, id -> addToCategory(target, id));
            }

            private void addToCategory(TargetEntity target, int id) {
                target.setId(id);
                targets.add(target);
                refreshFragment();
                Fusion.syncTTS("添加成功");
            }

            private void removeTarget(TargetEntity target, Object result) {
                targets.remove(target);
                if (targets.isEmpty()) {
                    mActivity.back();
                }
            }
        });
    }

    private void openOperations(TargetEntity target) {
        openOperations(target, null, null);
    }

    private void openOperations(TargetEntity target, final RefreshRequestHandler operationHandler, final RefreshRequestHandler categoryHandler) {
        mActivity.enter(new TargetOperationFragment(this, mActivity, target, categoryHandler, operationHandler));
    }

    /**
     * Passes no category handler, so entries opened from search results never offer removal from a
     * category.
     */
    private void openOperationsWithHandler(TargetEntity target, final RefreshRequestHandler operationHandler) {
        openOperations(target, operationHandler, null);
    }

    private void searchByKeyword(String value) {
        // Strips ASCII and full-width punctuation from the keyword before it is used in the name
        // query.
        value = value.replaceAll("[`~!@#$%^&*()+=|{}':;',\\[\\]<>/?~！@#￥%……&;*（）——+|{}【】‘；：”“’。，、？|-]", "");
        searchTargets(value);
    }

    private void searchTargets(String value) {
        // The cleaned keyword is passed as is to the name query.
        DatabaseManager.getInstance().queryTargetsByNameAsync(value, this::showSearchResults);
    }

    @Override
    public void onRightFling() {
        BaseItem2 item = this.mActivity.mListView.getSelectedListItem();
        if (item == null || !(item instanceof CommandItem)) {
            return;
        }

        int cmdId = ((CommandItem) item).cmdStrId;
        // Only real rows react; negative action rows are ignored. Unlike a click, a fling on a
        // category opens its operations screen rather than its members, in both modes.
        if (cmdId >= 0) {
            TargetEntity target = targets.get(cmdId);
            if (target.parentId == -2) {
                openOperations(target);
            } else {
                if (handler == null) {
                    openOperations(target);
                } else {
                    handler.onRefreshRequest(target);
                    mActivity.back();
                }
            }
        }
    }

    private void showSearchResults(List result) {
        if (Fusion.isEmpty(result)) {
            Fusion.syncTTS("没有找到相关对象");
        } else {
            // Results are shown straight from the query's list, with indices into result as
            // command ids; nothing is reloaded.
            mActivity.enter(new CommonListFragment(mActivity, handler) {

                @Override
                public String getPromptText() {
                    return "搜索结果界面";
                }

                @Override
                public void fillListView(List<BaseItem2> list) {
                    for (int i = 0; i < result.size(); i++) {
                        TargetEntity target = (TargetEntity) result.get(i);
                        list.add(new CommandItem(i, target.name));
                    }
                }

                @Override
                public void onCmdItemClicked(CommandItem ci) {
                    final TargetEntity target = (TargetEntity) result.get(ci.cmdStrId);
                    if (handler == null) {
                        // After a delete, the handler drops the entry from the results and leaves
                        // the results screen once none remain.
                        openOperationsWithHandler(target, o -> removeFromResults(result, target, o));
                    } else {
                        handler.onRefreshRequest(target);
                        // Picker mode steps back with a level count of 2, since the pick is made
                        // one screen below the list.
                        mActivity.notifyBackToPreviousLevel(mActivity, 2);
                    }
                }

                private void removeFromResults(List targets, TargetEntity target, Object result) {
                    // Logs whether the entry was actually in the results list.
                    Log.e("Util_", "===========removed:" + targets.remove(target));
                    if (targets.isEmpty()) {
                        mActivity.back();
                    }
                }
            });
        }
    }
}
