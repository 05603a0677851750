/*
 * Builds the action menu for one stock of the parent's list and carries out each action against
 * the database. It reorders by rewriting mysort values, moves or removes group membership, deletes
 * the stock from my stocks, copies its text, and opens the sort or display submenus. For each
 * action the list is read again from the database through getStockList, and selectedIndex is an
 * index into that list. Reorder actions keep selectedIndex updated so the menu can be rebuilt in
 * place. Successful database changes are followed by loadMyStocks on the parent, and the remove
 * and delete actions stop auto refresh first and restart it afterwards.
 */
package com.elvator.stock.fragment.my;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.stock.DMStockItem;
import com.elvator.stock.bean.SortOptionListItem;
import com.elvator.stock.dao.StockDao;
import com.elvator.stock.db.DMStockDatabase;
import com.elvator.stock.db.MyStockGroupEntity;
import com.elvator.stock.db.StockEntity;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

/**
 * Action menu for one stock in the parent list. Items depend on selectedIndex, the list length and
 * the parent's sort field, and several actions keep the menu open so they can be repeated.
 */
public class MyStockActionMenuFragment extends CommonListFragment {
    /**
     * Owns the displayed list; used for reloads, auto refresh control and as the target passed to
     * submenus and the move dialog.
     */
    private MyStockFragment parentFragment;
    private DMStockItem selectedStock;
    /**
     * Reorder actions move this index along with the stock so the up and down rows stay correct
     * after refreshFragment.
     */
    private int selectedIndex;
    /**
     * Decides which list getStockList reads and whether the remove-from-group row and its
     * confirmation are offered.
     */
    private MyStockGroupEntity group;
    /**
     * Gives the order field and direction for reading the list, and the direction used when new
     * mysort values are computed.
     */
    private SortOptionListItem sortOption;

    public MyStockActionMenuFragment(CommonListActivity commonListActivity, MyStockFragment parentFragment, DMStockItem stock, int position) {
        super(commonListActivity);
        this.parentFragment = parentFragment;
        this.selectedStock = stock;
        // 传入位置减一作为股票列表中的索引
        this.selectedIndex = position - 1;
        // The group and sort option are captured once here, so later changes in the parent are not
        // seen by this menu, except that the move items follow the parent's current sort field.
        this.group = parentFragment.getGroup();
        this.sortOption = parentFragment.getSortOptionListItem();
    }

    @Override
    public void fillListView(List<BaseItem2> listItems) {
        // 根据当前位置动态显示选项
        List<StockEntity> stocks = getStockList();
        // A null list counts as empty, which hides the down and bottom rows.
        int totalCount = stocks != null ? stocks.size() : 0;
        // 移动只改 mysort，按其他字段排序时列表顺序不会变，因此只在按 mysort 排序时显示
        boolean manualOrder = "mysort".equals(parentFragment.getSortOptionListItem().getOrderField());
        
        // 动态显示上移和下移
        if (manualOrder && selectedIndex > 0) {
            CommandItem upItem = new CommandItem(0, "上移");
            listItems.add(upItem);
        }
        // Example: with 3 stocks under mysort order, index 0 gets only the down and bottom rows,
        // index 1 gets all four, and index 2 gets only up and top.
        if (manualOrder && selectedIndex < totalCount - 1) {
            CommandItem downItem = new CommandItem(1, "下移");
            listItems.add(downItem);
        }
        
        // 置顶和置底
        if (manualOrder && selectedIndex > 0) {
            CommandItem topItem = new CommandItem(2, "移至最上方");
            listItems.add(topItem);
        }
        if (manualOrder && selectedIndex < totalCount - 1) {
            CommandItem bottomItem = new CommandItem(3, "移至最下方");
            listItems.add(bottomItem);
        }
        
        // 移动到分组（始终显示）
        // 支持将股票从"我的分组"或其他分组移动到其他分组
        CommandItem moveToGroupItem = new CommandItem(4, "移动");
        listItems.add(moveToGroupItem);
        
        // 如果当前不在"我的分组"（id != -1），显示"从分组移除"选项
        if (group.id != -1) {
            CommandItem removeFromGroupItem = new CommandItem(8, "从分组移除");
            listItems.add(removeFromGroupItem);
        }
        
        // 删除（始终显示）
        CommandItem deleteItem = new CommandItem(5, "删除");
        listItems.add(deleteItem);
        
        // 复制
        CommandItem copyItem = new CommandItem(6, "复制");
        listItems.add(copyItem);
        
        // 排序方式和显示设置
        CommandItem sortItem = new CommandItem(7, "排序方式");
        listItems.add(sortItem);
        CommandItem displayItem = new CommandItem(9, "显示设置");
        listItems.add(displayItem);
    }

    @Override
    public String getPromptText() {
        return "股票操作菜单";
    }

    @Override
    public void onCmdItemClicked(CommandItem item) {
        // Only copy and unknown ids reach the back call at the end; every other case leaves the
        // menu open or lets a dialog or child menu close it.
        switch (item.cmdStrId) {
            case 0: // 上移
                moveUp();
                // refreshFragment rebuilds the rows from the updated selectedIndex, so a stock
                // moved to the first row no longer shows the up rows.
                refreshFragment();
                return; // 不需要back，因为操作后需要继续显示菜单
            case 1: // 下移
                moveDown();
                refreshFragment();
                return;
            case 2: // 移至最上方
                moveToTop();
                refreshFragment();
                return;
            case 3: // 移至最下方
                moveToBottom();
                refreshFragment();
                return;
            case 4: // 移动到分组
                moveToGroup();
                return; // 不需要back，因为MoveStockGroupFragment会处理返回
            case 5: // 删除
                deleteStockConfirm();
                return; // 注意：这里不需要back，因为确认回调中已经处理了
            case 6: // 复制
                copyStockInfo();
                break;
            case 7: // 排序方式
                showSortMenu();
                return; // 不需要back
            case 8: // 从分组移除
                removeStockFromGroupConfirm();
                return; // 不需要back，因为确认回调中已经处理了
            case 9: // 显示设置
                showDisplayMenu();
                return;
        }
        mActivity.back();
    }
    
    /**
     * 上移（mysort 值相同时重新分配所有元素的mysort值以避免重复）
     */
    private void moveUp() {
        // Checked before the list is read; the range check inside the try handles an index past
        // the end when the list has shrunk.
        if (selectedIndex <= 0) {
            Fusion.syncForceTTS("已经在最顶部");
            return;
        }
        
        try {
            List<StockEntity> stocks = getStockList();
            if (selectedIndex >= stocks.size()) {
                Fusion.syncForceTTS("操作失败");
                return;
            }
            
            StockEntity current = stocks.get(selectedIndex);
            StockEntity previous = stocks.get(selectedIndex - 1);
            
            // 获取当前的 mysort 值
            int currentSort = current.mysort != null ? current.mysort : 0;
            // A null mysort is treated as 0, so two null neighbours compare equal and take the
            // reassign path below.
            int previousSort = previous.mysort != null ? previous.mysort : 0;
            
            // 交换位置
            DMStockDatabase.getInstance(getActivity()).stockDao2().updateMySort(
                    current.stockcode, current.stocktype, previousSort);
            // Example in ascending order: previous holds 5 and current holds 8; after the two
            // writes current holds 5 and previous 8, so they trade places. With equal values the
            // writes change nothing, which is why the reassign follows.
            DMStockDatabase.getInstance(getActivity()).stockDao2().updateMySort(
                    previous.stockcode, previous.stocktype, currentSort);
            
            // 如果 mysort 值相同，需要重新分配所有元素的 mysort 值
            if (currentSort == previousSort) {
                reassignMySortValues(stocks, selectedIndex - 1, selectedIndex);
            }
            
            // 更新索引
            selectedIndex--;
            
            // selectedIndex was lowered above, so the rebuilt menu still refers to the moved
            // stock.
            Fusion.syncForceTTS("已上移");
            refreshParentList();
        } catch (Exception e) {
            e.printStackTrace();
            Fusion.syncForceTTS("上移失败");
        }
    }
    
    /**
     * 下移（mysort 值相同时重新分配所有元素的mysort值以避免重复）
     */
    private void moveDown() {
        List<StockEntity> stocks = getStockList();
        // An empty list also ends here, because size() - 1 is -1.
        if (selectedIndex >= stocks.size() - 1) {
            Fusion.syncForceTTS("已经在最底部");
            return;
        }
        
        try {
            if (selectedIndex < 0 || selectedIndex + 1 >= stocks.size()) {
                Fusion.syncForceTTS("操作失败");
                return;
            }
            
            StockEntity current = stocks.get(selectedIndex);
            StockEntity next = stocks.get(selectedIndex + 1);
            
            // 获取当前的 mysort 值
            int currentSort = current.mysort != null ? current.mysort : 0;
            int nextSort = next.mysort != null ? next.mysort : 0;
            
            // 交换位置
            DMStockDatabase.getInstance(getActivity()).stockDao2().updateMySort(
                    current.stockcode, current.stocktype, nextSort);
            DMStockDatabase.getInstance(getActivity()).stockDao2().updateMySort(
                    next.stockcode, next.stocktype, currentSort);
            
            // 如果 mysort 值相同，需要重新分配所有元素的 mysort 值
            if (currentSort == nextSort) {
                reassignMySortValues(stocks, selectedIndex, selectedIndex + 1);
            }
            
            // 更新索引
            selectedIndex++;
            
            Fusion.syncForceTTS("已下移");
            refreshParentList();
        } catch (Exception e) {
            e.printStackTrace();
            Fusion.syncForceTTS("下移失败");
        }
    }
    
    /**
     * 重新分配 mysort 值（当需要交换的元素 mysort 值相同时使用）
     * 注意：此方法只更新数据库，不重新加载数据
     * @param stocks 股票列表（交换前的顺序）
     * @param index1 第一个需要交换的元素索引
     * @param index2 第二个需要交换的元素索引
     */
    private void reassignMySortValues(List<StockEntity> stocks, int index1, int index2) {
        // 先在列表中交换这两个元素
        StockEntity temp = stocks.get(index1);
        // The swap is made in the caller's list in memory so the loop below writes the new order;
        // the two updateMySort calls made before this are overwritten.
        stocks.set(index1, stocks.get(index2));
        stocks.set(index2, temp);
        
        // 重新分配所有元素的 mysort 值，确保没有重复（倒序时从大到小）
        for (int i = 0; i < stocks.size(); i++) {
            StockEntity stock = stocks.get(i);
            // Values are dense from 0; in descending order they run from n-1 down, so the row at
            // index i keeps index i when read back DESC. Example with 4 stocks in descending
            // order: indices 0 to 3 get 3, 2, 1, 0.
            DMStockDatabase.getInstance(getActivity()).stockDao2().updateMySort(
                    stock.stockcode, stock.stocktype, sortOption.isDesc() ? stocks.size() - 1 - i : i);
        }
    }
    
    /**
     * 置顶（将选中项的mysort值设为当前最小值减一，倒序时为最大值加一）
     */
    private void moveToTop() {
        try {
            List<StockEntity> stocks = getStockList();
            if (stocks.isEmpty()) {
                return;
            }
            
            // 获取当前最小的 mysort 值（倒序时按相反数取，即最大值）
            int dir = sortOption.isDesc() ? -1 : 1;
            // dir turns the descending case into the ascending one: the loop finds the smallest
            // mysort * dir, and multiplying back by dir gives a value that sorts first.
            int minSort = Integer.MAX_VALUE;
            for (StockEntity s : stocks) {
                // Rows with a null mysort are skipped; the selected stock's own value takes part,
                // so a stock already first still gets a value one step beyond its own.
                if (s.mysort != null && s.mysort * dir < minSort) {
                    minSort = s.mysort * dir;
                }
            }
            
            // 将选中项的 mysort 设置为最小值 - 1（倒序时为最大值 + 1）
            int newSort = (minSort - 1) * dir;
            // Example: mysort values 2, 5, 9. Ascending gives minSort 2 and newSort 1. Descending
            // gives products -2, -5, -9, minSort -9 and newSort (-10) * -1 = 10, above the largest
            // value.
            DMStockDatabase.getInstance(getActivity()).stockDao2().updateMySort(
                    selectedStock.mStockCode, selectedStock.mStockType, newSort);
            
            // 更新索引
            selectedIndex = findStockIndex();
            
            Fusion.syncForceTTS("已移至最上方");
            refreshParentList();
        } catch (Exception e) {
            e.printStackTrace();
            Fusion.syncForceTTS("置顶失败");
        }
    }
    
    /**
     * 置底（将选中项的mysort值设为当前最大值加一，倒序时为最小值减一）
     */
    private void moveToBottom() {
        try {
            List<StockEntity> stocks = getStockList();
            int totalCount = stocks.isEmpty() ? 0 : stocks.size();
            
            if (totalCount == 0) {
                return;
            }
            
            // 获取当前最大的 mysort 值（倒序时按相反数取，即最小值）
            int dir = sortOption.isDesc() ? -1 : 1;
            // Mirror of the top search, keeping the largest mysort * dir instead.
            int maxSort = Integer.MIN_VALUE;
            for (StockEntity s : stocks) {
                if (s.mysort != null && s.mysort * dir > maxSort) {
                    maxSort = s.mysort * dir;
                }
            }
            
            // 将选中项的 mysort 设置为最大值 + 1（倒序时为最小值 - 1）
            int newSort = (maxSort + 1) * dir;
            // Example: values 2, 5, 9. Ascending gives newSort 10. Descending gives maxSort -2 and
            // newSort (-2 + 1) * -1 = 1, below the smallest value.
            DMStockDatabase.getInstance(getActivity()).stockDao2().updateMySort(
                    selectedStock.mStockCode, selectedStock.mStockType, newSort);
            
            // 更新索引
            selectedIndex = findStockIndex();
            
            Fusion.syncForceTTS("已移至最下方");
            refreshParentList();
        } catch (Exception e) {
            e.printStackTrace();
            Fusion.syncForceTTS("置底失败");
        }
    }
    
    /**
     * 查找当前股票在列表中的索引
     */
    private int findStockIndex() {
        // Re-reads the list after a top or bottom write, because the stock's new row is known only
        // from the database order; it matches by code and type, the same pair used for every
        // mysort write.
        List<StockEntity> stocks = getStockList();
        for (int i = 0; i < stocks.size(); i++) {
            StockEntity stock = stocks.get(i);
            if (stock.stockcode.equals(selectedStock.mStockCode) && 
                stock.stocktype == selectedStock.mStockType) {
                return i;
            }
        }
        return selectedIndex; // 如果找不到，返回原来的索引
    }
    
    /**
     * 显示排序菜单
     */
    private void showSortMenu() {
        Fusion.syncForceTTS("进入");
        // Sort changes made in the submenu are not seen by sortOption here, which was captured at
        // construction.
        mActivity.enter(new MyStockOrderMenuFragment(mActivity, parentFragment));
    }
    
    /**
     * 显示显示设置菜单
     */
    private void showDisplayMenu() {
        Fusion.syncForceTTS("进入");
        mActivity.enter(new MyStockListDisplayMenuFragment(mActivity, parentFragment));
    }
    
    /**
     * 移动到分组（统一处理"我的分组"和其他分组）
     */
    private void moveToGroup() {
        mActivity.enter(new MoveStockGroupFragment(mActivity, parentFragment, selectedStock));
    }
    
    /**
     * 从分组移除（仅在分组标签下显示）
     */
    private void removeStockFromGroup() {
        // 停止自动刷新
        parentFragment.stopAutoRefresh();
        
        try {
            // Reload and auto refresh restart run on both branches, including when nothing was
            // removed.
            if (group != null && group.id != -1) {
                // 从当前分组移除
                DMStockDatabase.getInstance(getActivity()).myStockGroupStockDao()
                        .deleteFromGroup(group.id, selectedStock.mStockCode, selectedStock.mStockType);
                Fusion.syncForceTTS("已从" + group.title + "中移除");
            } else {
                Fusion.syncForceTTS("当前不在分组中");
            }
            
            // 手动更新父Fragment的列表
            refreshParentList();
            
            // 重新启动自动刷新
            parentFragment.startAutoRefresh();
        } catch (Exception e) {
            e.printStackTrace();
            Fusion.syncForceTTS("移除失败");
            parentFragment.startAutoRefresh();
        }
    }
    
    /**
     * 删除股票确认
     */
    private void deleteStockConfirm() {
        ConfirmDialog.open(getActivity(), "您确认要删除" + selectedStock.mStockName + "吗？",
                param -> {
                    if(param) {
                        deleteStock();
                        mActivity.back();
                    }
                });
    }
    
    /**
     * 从分组移除确认（仅在分组标签下显示）
     */
    private void removeStockFromGroupConfirm() {
        // group.title is read when the dialog opens; this row is offered only when group.id is not
        // -1.
        ConfirmDialog.open(getActivity(), "您确认要从" + group.title + "中移除" + selectedStock.mStockName + "吗？",
                param -> {
                    if(param) {
                        removeStockFromGroup();
                        mActivity.back();
                    }
                });
    }
    
    private void deleteStock() {
        // 停止自动刷新
        parentFragment.stopAutoRefresh();
        
        try {
            // 取消"我的股票"标记
            StockDao stockDao = new StockDao();
            // Clears the my-stock flag through StockDao, passing the market code along with code,
            // name and type; no group row is written here directly.
            stockDao.setMyStock(getActivity(), selectedStock.mStockCode, selectedStock.mStockName, 
                    selectedStock.mStockType, false, selectedStock.emMarketCode);
            
            Fusion.syncForceTTS("已从我的股票中移除");
            
            // 手动更新父Fragment的列表
            refreshParentList();
            
            // 重新启动自动刷新
            parentFragment.startAutoRefresh();
        } catch (Exception e) {
            e.printStackTrace();
            Fusion.syncForceTTS("删除失败");
            parentFragment.startAutoRefresh();
        }
    }
    
    private void refreshParentList() {
        // 重新加载数据
        parentFragment.loadMyStocks();
    }
    
    /**
     * 获取股票列表
     */
    private List<StockEntity> getStockList() {
        // In a group, rows come in the captured sort field's order; in "我的分组" they are always read
        // by mysort, with only the direction taken from sortOption. selectedIndex and all reorder
        // steps index into this list, so its order must match the parent's rows for the right
        // stock to move.
        if (group != null && group.id != -1) {
            return DMStockDatabase.getInstance(getActivity()).stockDao2()
                    .getStockListByGroup(group.id, sortOption.getOrderField(), sortOption.isDesc() ? "DESC" : "ASC");
        }
        return DMStockDatabase.getInstance(getActivity()).stockDao2().getStockList("mysort", sortOption.isDesc() ? "DESC" : "ASC");
    }
    
    private void copyStockInfo() {
        try {
            // Name and code are joined with no separator.
            String stockInfo = selectedStock.mStockName + selectedStock.mStockCode;
            android.content.ClipboardManager clipboardManager = 
                (android.content.ClipboardManager) getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE);
            android.content.ClipData clipData = android.content.ClipData.newPlainText("股票信息", stockInfo);
            // Replaces whatever the clipboard held before.
            clipboardManager.setPrimaryClip(clipData);
            Fusion.syncForceTTS("已复制：[n1]" + stockInfo);
        } catch (Exception e) {
            e.printStackTrace();
            Fusion.syncForceTTS("复制失败");
        }
    }
}
