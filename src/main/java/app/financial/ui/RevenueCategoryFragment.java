/*
 * Manages a two-level tree of top-level entries and their sub-items, and, when a
 * RefreshRequestHandler is supplied, also lets the user pick one and reports it through the
 * handler. Top-level entries (parentId -1) and the sub-items of a chosen entry are each loaded
 * lazily: the first fillListView starts an async query, and the callback stores the list and
 * refreshes, so the next fill builds rows. Row ids are list indices, with -1 reserved for an add
 * row, so every handler maps ids straight back into the cached list. A right fling opens a
 * rename/delete menu that acts on the same entity objects and lists the parent screens read.
 */
package app.financial.ui;

import android.text.InputType;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.financial.db.RevenueExpenditureCateEntity;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class RevenueCategoryFragment extends CommonListFragment {
    /**
     * Passed both as the query filter and as the revenue flag of newly created entries, so it
     * splits the tree into two independent sets.
     */
    private final boolean isCategory;
    /**
     * Null until the first query returns; afterwards changed in place by addCategory and by the
     * delete callbacks of the edit menu.
     */
    private List<RevenueExpenditureCateEntity> categories;

    public RevenueCategoryFragment(CommonListActivity activity, boolean isCategory) {
        this(activity, isCategory, null);
    }

    public RevenueCategoryFragment(CommonListActivity activity, boolean isCategory, CommonListFragment.RefreshRequestHandler handler) {
        super(activity, handler);
        this.isCategory = isCategory;
    }

    private void openSubItems(RevenueExpenditureCateEntity parent) {
        int parentId = parent.id;
        // The sub-item screen inherits this fragment's handler, so selection mode carries down one
        // level.
        this.mActivity.enter(new CommonListFragment(this.mActivity, this.handler) {
            private List<RevenueExpenditureCateEntity> subItems;

            private void onSubItemsLoaded(List<RevenueExpenditureCateEntity> subItems) {
                this.subItems = subItems;
                this.refreshFragment();
            }

            public void fillListView(List<BaseItem2> commandItems) {
                if (this.subItems == null) {
                    DatabaseManager.getInstance().queryRevenueExpenditureCatesAsync(parentId, RevenueCategoryFragment.this.isCategory, (subItems) -> {
                        this.onSubItemsLoaded(subItems);
                    });
                } else {
                    for(int i = 0; i < this.subItems.size(); ++i) {
                        RevenueExpenditureCateEntity e = this.subItems.get(i);
                        commandItems.add(new CommandItem(i, e.name));
                    }

                    // The add row uses -1 so it can never collide with an index.
                    commandItems.add(new CommandItem(-1, "添加项目"));
                }
            }

            public String getPromptText() {
                return this.handler == null ? "项目管理界面" : "项目选择界面";
            }

            public void onCmdItemClicked(CommandItem commandItem) {
                if (commandItem.cmdStrId == -1) {
                    InputDialog.openInput(this.mActivity, "请输入项目名称", null, null, InputType.TYPE_CLASS_TEXT, InputDialog.DefaultValidator, (name) -> {
                        this.createSubItem(parentId, name);
                    });
                } else {
                    RevenueExpenditureCateEntity e = this.subItems.get(commandItem.cmdStrId);
                    // In management mode a click renames; in selection mode the choice is reported
                    // and back is called twice, leaving both the sub-item list and the category
                    // list.
                    if (this.handler == null) {
                        InputDialog.openInput(this.mActivity, "请输入新项目名称", null, null, InputType.TYPE_CLASS_TEXT, InputDialog.DefaultValidator, (name) -> {
                            this.renameSubItem(e, name);
                        });
                    } else {
                        this.handler.onRefreshRequest(e);
                        this.mActivity.back();
                        this.mActivity.back();
                    }
                }

            }

            public void onRightFling() {
                BaseItem2 item = this.mActivity.getListView().getSelectedListItem();
                if (item != null && item instanceof CommandItem) {
                    CommandItem commandItem = (CommandItem)item;
                    // The add row has no edit menu, so a fling on it acts like a click.
                    if (commandItem.cmdStrId == -1) {
                        this.onCmdItemClicked(commandItem);
                    } else {
                        RevenueExpenditureCateEntity e = this.subItems.get(commandItem.cmdStrId);
                        // category is false here, so deletion goes through
                        // deleteRevenueExpenditureSubCateAsync and the confirmation warns only
                        // about related bills.
                        RevenueCategoryFragment.this.showEditMenu(this.subItems, e, false);
                    }
                }
            }

            private void createSubItem(int parentId, String name) {
                RevenueExpenditureCateEntity e = new RevenueExpenditureCateEntity();
                e.setName(name);
                e.setParentId(parentId);
                e.setRevenue(RevenueCategoryFragment.this.isCategory);
                // The id arrives asynchronously; until addSubItem runs the entity is not in
                // subItems and gets no row.
                DatabaseManager.getInstance().insertRevenueExpenditureCateAsync(e, (id) -> {
                    this.addSubItem(e, id);
                });
            }

            private void addSubItem(RevenueExpenditureCateEntity e, int id) {
                e.setId(id);
                // subItems is non-null here because the add row is only listed after the sub-items
                // have loaded.
                this.subItems.add(e);
                this.refreshFragment();
                Fusion.syncTTS("添加成功");
            }

            private void renameSubItem(RevenueExpenditureCateEntity e, String name) {
                // The name is changed on the cached object before the update is written, so the
                // refreshed row shows it without a reload.
                e.setName(name);
                DatabaseManager.getInstance().updateRevenueExpenditureCateAsync(e, (object) -> {
                    this.onSubItemUpdated(object);
                });
            }

            private void onSubItemUpdated(Object object) {
                this.refreshFragment();
            }
        });
    }

    /**
     * Predefined entries (isConstant) refuse every edit with a spoken message. cates must be the
     * list the calling screen reads, because deletion removes the entity from it to keep that
     * screen's index-based ids in step.
     */
    private void showEditMenu(List<RevenueExpenditureCateEntity> cates, RevenueExpenditureCateEntity entity, boolean category) {
        if (entity.isConstant()) {
            Fusion.syncTTS("此为软件预制分类，可用于无需精准分类时的快速记账，因此不允许对其操作。");
        } else {
            this.mActivity.enter(new CommonListFragment(this.mActivity) {
                public void fillListView(List<BaseItem2> commandItems) {
                    commandItems.add(new CommandItem(0, "修改"));
                    commandItems.add(new CommandItem(1, "删除"));
                }

                public String getPromptText() {
                    return String.format("%s操作界面", category ? "分类" : "项目");
                }

                public void onCmdItemClicked(CommandItem commandItem) {
                    switch(commandItem.cmdStrId) {
                        case 0:
                            InputDialog.openInput(this.mActivity, String.format("请输入新%s名称", category ? "分类" : "项目"), null, null, InputType.TYPE_CLASS_TEXT, InputDialog.DefaultValidator, (name) -> {
                                this.updateName(entity, name);
                            });
                            break;
                        case 1:
                            // The warning depends on category: deleting a category also removes
                            // its sub-categories and related bills, deleting an item removes its
                            // related bills.
                            ConfirmDialog.open(this.mActivity, String.format("%s，确定要删除吗？", category ? "删除分类将同时删除所有子分类和所有相关的账单" : "删除项目将同时删除所有相关的账单"), (result) -> {
                                this.deleteEntity(category, entity, cates, result);
                            });
                    }

                }

                private void updateName(RevenueExpenditureCateEntity entity, String name) {
                    // entity is the object held in the parent's list, so the new name shows there
                    // too once the parent refreshes.
                    entity.setName(name);
                    DatabaseManager.getInstance().updateRevenueExpenditureCateAsync(entity, (object) -> {
                        this.onUpdateSuccess(object);
                    });
                }

                private void onUpdateSuccess(Object object) {
                    // Success is spoken and the menu closed only after the database update has
                    // finished.
                    Fusion.syncForceTTS("修改成功");
                    this.mActivity.back();
                }

                // Nothing happens when the dialog is declined. category true deletes through
                // deleteRevenueExpenditureCateAsync, false through deleteRevenueExpenditureSubCateAsync.
                private void deleteEntity(boolean category, RevenueExpenditureCateEntity entity, List<RevenueExpenditureCateEntity> parentList, boolean result) {
                    if (result) {
                        if (category) {
                            DatabaseManager.getInstance().deleteRevenueExpenditureCateAsync(entity, () -> {
                                this.onCateDeleted(parentList, entity);
                            });
                        } else {
                            DatabaseManager.getInstance().deleteRevenueExpenditureSubCateAsync(entity, () -> {
                                this.onCateWithCountsDeleted(parentList, entity);
                            });
                        }
                    }

                }

                private void onCateDeleted(List<RevenueExpenditureCateEntity> parentList, RevenueExpenditureCateEntity entity) {
                    Fusion.syncForceTTS("删除成功");
                    // Removing from the shared list before going back shifts later indices down by
                    // one, matching the rows the parent builds on its next fill.
                    parentList.remove(entity);
                    this.mActivity.back();
                }

                private void onCateWithCountsDeleted(List<RevenueExpenditureCateEntity> parentList, RevenueExpenditureCateEntity entity) {
                    Fusion.syncForceTTS("删除成功");
                    parentList.remove(entity);
                    this.mActivity.back();
                }
            });
        }
    }

    /**
     * Top-level entries are stored with parentId -1, the same value fillListView queries for.
     */
    private void createCategory(String name) {
        RevenueExpenditureCateEntity e = new RevenueExpenditureCateEntity();
        e.setName(name);
        e.setParentId(-1);
        e.setRevenue(this.isCategory);
        DatabaseManager.getInstance().insertRevenueExpenditureCateAsync(e, (id) -> {
            this.addCategory(e, id);
        });
    }

    private void addCategory(RevenueExpenditureCateEntity e, int id) {
        e.setId(id);
        // categories is non-null here because the add row appears only after the first load.
        this.categories.add(e);
        this.refreshFragment();
        Fusion.syncTTS("添加成功");
    }

    private void setCategories(List<RevenueExpenditureCateEntity> categories) {
        this.categories = categories;
        this.refreshFragment();
    }

    public void fillListView(List<BaseItem2> items) {
        if (this.categories == null) {
            // -1 selects top-level entries; the callback stores them and refreshes, which fills
            // the list again with rows.
            DatabaseManager.getInstance().queryRevenueExpenditureCatesAsync(-1, this.isCategory, (categories) -> {
                this.setCategories(categories);
            });
        } else {
            for(int i = 0; i < this.categories.size(); ++i) {
                RevenueExpenditureCateEntity e = this.categories.get(i);
                items.add(new CommandItem(i, e.name));
            }

            items.add(new CommandItem(-1, "添加分类"));
        }
    }

    public String getPromptText() {
        return this.handler == null ? "分类管理界面" : "分类选择界面";
    }

    public void onCmdItemClicked(CommandItem commandItem) {
        if (commandItem.cmdStrId == -1) {
            InputDialog.openInput(this.mActivity, "请输入分类名称", null, null, InputType.TYPE_CLASS_TEXT, InputDialog.DefaultValidator, (name) -> {
                this.createCategory(name);
            });
        } else {
            // cmdStrId is the index into categories assigned by fillListView.
            RevenueExpenditureCateEntity e = this.categories.get(commandItem.cmdStrId);
            if (e.isConstant()) {
                // Predefined entries can be picked in selection mode, where a single back returns
                // to the requester, but are never opened for sub-items.
                if (this.handler != null) {
                    this.handler.onRefreshRequest(e);
                    this.mActivity.back();
                } else {
                    Fusion.syncTTS("此为软件预制分类，可用于无需精准分类时的快速记账，因此不允许对其操作。");
                }
            } else {
                this.openSubItems(e);
            }
        }

    }

    public void onRightFling() {
        // Only CommandItem rows are handled; the add row acts like a click and the others open the
        // edit menu as categories.
        BaseItem2 item = this.mActivity.mListView.getSelectedListItem();
        if (item instanceof CommandItem) {
            CommandItem commandItem = (CommandItem)item;
            if (commandItem.cmdStrId == -1) {
                this.onCmdItemClicked(commandItem);
            } else {
                RevenueExpenditureCateEntity e = this.categories.get(commandItem.cmdStrId);
                this.showEditMenu(this.categories, e, true);
            }
        }

    }
}
