/*
 * Shows the groups a stock can be moved to and moves it there in the database, or first creates a
 * new group from typed input and moves the stock into that. The rows come from all groups except
 * the parent's current group. Each row's command id carries the group id, and negative ids are
 * kept for the create row and the placeholder row. A move stops the parent's auto refresh, writes
 * the membership rows, speaks the result, reloads the parent's list and restarts auto refresh,
 * then closes this menu.
 */
package com.elvator.stock.fragment.my;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.stock.DMStockItem;
import com.elvator.stock.db.DMStockDatabase;
import com.elvator.stock.db.MyStockGroupEntity;
import com.elvator.stock.db.MyStockGroupStockEntity;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

/**
 * 移动到分组选择框
 */
public class MoveStockGroupFragment extends CommonListFragment {

    /**
     * Supplies the current group, the stock list reload and the auto refresh switch; every
     * successful database change here is followed by a reload through it.
     */
    private MyStockFragment parentFragment;
    /**
     * The stock being moved; its code and type identify its membership rows, and its name is
     * copied into new rows and spoken.
     */
    private DMStockItem stockToMove;

    public MoveStockGroupFragment(CommonListActivity commonListActivity, MyStockFragment parentFragment, DMStockItem stock) {
        super(commonListActivity);
        this.parentFragment = parentFragment;
        this.stockToMove = stock;
    }

    @Override
    public void fillListView(List<BaseItem2> listItems) {
        // 添加"新建分组"选项
        CommandItem createItem = new CommandItem(-2, "新建分组");
        // The create row is added before any group, so it is offered even when no other group
        // exists.
        listItems.add(createItem);
        
        List<MyStockGroupEntity> groups = DMStockDatabase.getInstance(getActivity()).myStockGroupDao().getAllGroups();
        // The placeholder row appears only when the database returns no groups at all; if the only
        // group is the current one, the loop skips it and the list holds just the create row.
        if (groups != null && !groups.isEmpty()) {
            // Read once before the loop, so every group is compared against the same current group
            // id.
            MyStockGroupEntity currentGroup = getCurrentGroup();
            for (MyStockGroupEntity group : groups) {
                // 跳过当前选中的分组
                if (currentGroup != null && group.id == currentGroup.id) {
                    continue;
                }
                
                // The long group id is narrowed to int to fit the command id, and widened back to
                // long when the row is clicked.
                CommandItem groupItem = new CommandItem((int) group.id, group.title);
                listItems.add(groupItem);
            }
        } else {
            CommandItem noGroupItem = new CommandItem(-1, "暂无其他分组");
            listItems.add(noGroupItem);
        }
    }

    @Override
    public String getPromptText() {
        return "选择目标分组";
    }

    @Override
    public void onCmdItemClicked(CommandItem item) {
        if (item.cmdStrId == -2) {
            // 新建分组
            createNewGroupAndMove();
            return;
        }
        
        // Any other negative id is the "暂无其他分组" placeholder; clicking it does nothing and leaves
        // the menu open.
        if (item.cmdStrId < 0) {
            return;
        }
        
        // At this point the id belongs to a real group row built in fillListView.
        long targetGroupId = item.cmdStrId;
        MyStockGroupEntity currentGroup = getCurrentGroup();
        
        // 停止自动刷新
        parentFragment.stopAutoRefresh();
        
        try {
            // In the "我的分组" view the stock's memberships are not known, so deleting all of them
            // before the single insert leaves the stock in the target group only.
            if (currentGroup == null || currentGroup.id == -1) {
                // 从"我的分组"移动到其他分组：需要从所有分组中删除，然后添加到目标分组
                // 先从所有分组中删除该股票
                DMStockDatabase.getInstance(getActivity()).myStockGroupStockDao()
                        .deleteStockFromAllGroups(stockToMove.mStockCode, stockToMove.mStockType);
                
                // 添加到目标分组
                MyStockGroupStockEntity entity = new MyStockGroupStockEntity();
                entity.groupid = targetGroupId;
                entity.stockname = stockToMove.mStockName;
                entity.stockcode = stockToMove.mStockCode;
                entity.stocktype = stockToMove.mStockType;
                DMStockDatabase.getInstance(getActivity()).myStockGroupStockDao().insert(entity);
                
                String groupName = getGroupName(targetGroupId);
                // The title is looked up again by id for the spoken message; an id that no group
                // has is spoken as "未知分组".
                Fusion.syncForceTTS(stockToMove.mStockName + "移动到" + groupName);
            } else {
                // 从当前分组移动到另一个分组
                DMStockDatabase.getInstance(getActivity()).myStockGroupStockDao()
                        .moveStockToGroup(currentGroup.id, targetGroupId, stockToMove.mStockCode, stockToMove.mStockType);
                
                String groupName = getGroupName(targetGroupId);
                Fusion.syncForceTTS(stockToMove.mStockName + "移动到" + groupName);
            }
            
            // 手动更新父Fragment的列表
            refreshParentList();
            
            // 重新启动自动刷新
            parentFragment.startAutoRefresh();
        } catch (Exception e) {
            // On failure auto refresh is restarted without a list reload, so the parent keeps the
            // rows it already showed.
            e.printStackTrace();
            Fusion.syncForceTTS("移动失败");
            parentFragment.startAutoRefresh();
        }
        
        // Runs after both success and failure, so the menu closes either way.
        mActivity.back();
    }
    
    private MyStockGroupEntity getCurrentGroup() {
        return parentFragment.getGroup();
    }
    
    /**
     * Linear search over a fresh query of all groups; returns "未知分组" when the query gives null or
     * no id matches.
     */
    private String getGroupName(long groupId) {
        // 查询分组名称
        List<MyStockGroupEntity> groups = DMStockDatabase.getInstance(getActivity()).myStockGroupDao().getAllGroups();
        if (groups != null) {
            for (MyStockGroupEntity group : groups) {
                if (group.id == groupId) {
                    return group.title;
                }
            }
        }
        return "未知分组";
    }
    
    /**
     * Tells the freshly inserted group apart from older groups with the same title; a null list
     * counts as containing no ids.
     */
    private static boolean containsGroupId(List<MyStockGroupEntity> groups, long groupId) {
        if (groups != null) {
            for (MyStockGroupEntity group : groups) {
                if (group.id == groupId) {
                    return true;
                }
            }
        }
        return false;
    }
    
    private void refreshParentList() {
        parentFragment.loadMyStocks();
    }
    
    /**
     * 新建分组并移动
     */
    private void createNewGroupAndMove() {
        // Auto refresh is stopped inside the callback and not before the dialog opens, so the
        // parent keeps refreshing while the name is typed.
        InputDialog.openInput(parentFragment, "新建分组", null, 1,
                InputDialog.DefaultValidator,
                newGroupName -> {
                    // 停止自动刷新
                    parentFragment.stopAutoRefresh();
                    
                    // 创建新分组
                    MyStockGroupEntity newGroup = new MyStockGroupEntity();
                    newGroup.title = newGroupName;
                    // Example: with groups {3:"A"} and input "A", the query after the insert
                    // returns 3 and the new id, say 7; 3 is in this snapshot, so 7 is chosen.
                    List<MyStockGroupEntity> oldGroups = DMStockDatabase.getInstance(getActivity()).myStockGroupDao().getAllGroups();
                    DMStockDatabase.getInstance(getActivity()).myStockGroupDao().insert(newGroup);
                    
                    // 按名称查找新分组的 id
                    List<MyStockGroupEntity> allGroups = DMStockDatabase.getInstance(getActivity()).myStockGroupDao().getAllGroups();
                    // The new id is found by title among groups that did not exist before the
                    // insert, so an older group with the same title is skipped. The value stays -1
                    // when no title matches, and only ids above 0 count as found.
                    long newGroupId = -1;
                    for (MyStockGroupEntity group : allGroups) {
                        if (newGroupName.equals(group.title) && !containsGroupId(oldGroups, group.id)) {
                            newGroupId = group.id;
                            break;
                        }
                    }
                    
                    // Uses the same delete-all-then-insert as the "我的分组" path whatever group the
                    // stock was viewed in, so the stock ends up only in the new group.
                    if (newGroupId > 0) {
                        // 移动到新建的分组
                        // 先从所有分组中删除该股票
                        DMStockDatabase.getInstance(getActivity()).myStockGroupStockDao()
                                .deleteStockFromAllGroups(stockToMove.mStockCode, stockToMove.mStockType);
                        
                        // 添加到新分组
                        MyStockGroupStockEntity entity = new MyStockGroupStockEntity();
                        entity.groupid = newGroupId;
                        entity.stockname = stockToMove.mStockName;
                        entity.stockcode = stockToMove.mStockCode;
                        entity.stocktype = stockToMove.mStockType;
                        DMStockDatabase.getInstance(getActivity()).myStockGroupStockDao().insert(entity);
                        
                        Fusion.syncForceTTS(stockToMove.mStockName + "移动到" + newGroupName);
                        
                        // 手动更新父Fragment的列表
                        refreshParentList();
                        
                        // 重新启动自动刷新
                        parentFragment.startAutoRefresh();
                    } else {
                        Fusion.syncForceTTS("创建分组失败");
                        // Auto refresh is restarted here too, but the list is not reloaded.
                        parentFragment.startAutoRefresh();
                    }
                    
                    // 关闭当前菜单
                    mActivity.back();
                });
    }
}
