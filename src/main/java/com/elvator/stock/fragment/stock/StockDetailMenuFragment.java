/*
 * Builds a two-level list menu for choosing which stock detail items are shown and in what order.
 * The main menu lists every ID in the detail fragment's item order with its current visible or
 * hidden state. Picking an item opens a new instance of this class as a submenu for that one ID.
 * The submenu offers a show/hide toggle and move commands. All state changes go through the shared
 * StockDetailFragment, and both menu levels read it again each time they fill their lists.
 */
package com.elvator.stock.fragment.stock;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 个股详情页面显示项自定义菜单
 * 改变指定项目是否显示及其排列顺序
 */
public class StockDetailMenuFragment extends CommonListFragment {
    
    // 菜单项ID常量
    public static final int MENU_NAME_CODE = 0;                    // 名称、代码
    /**
     * Item IDs are even and non-negative, so they never collide with the negative command IDs -1
     * to -7 that onCmdItemClicked keeps for actions; any other clicked ID is treated as an item
     * and opens a submenu.
     */
    public static final int MENU_PRICE_CHANGE = 2;                 // 现价、涨跌额、涨跌幅
    public static final int MENU_PRE_CLOSE_OPEN = 4;               // 昨收、今开
    public static final int MENU_LOW_HIGH_AMPLITUDE = 6;          // 最低、最高、振幅
    public static final int MENU_AVG_PRICE_LIMIT = 8;             // 均价、涨停、跌停
    public static final int MENU_INNER_OUTER = 10;                 // 内盘、外盘
    public static final int MENU_YEAR_HIGH_LOW = 12;
    public static final int MENU_VOLUME_AMOUNT = 14;               // 成交量、成交额
    public static final int MENU_TURNOVER_RATIO = 16;              // 换手率、量比
    public static final int MENU_DIVIDEND_BETA = 18;               // 股息率、市净率
    public static final int MENU_PE_PB = 20;                       // 动态市盈率、静态市盈率
    public static final int MENU_MARKET_CAP = 22;                  // 总市值、流通市值
    public static final int MENU_FIVE_LEVEL = 24;                  // 5档报价
    public static final int MENU_HISTORY = 32;                     // 历史数据
    public static final int MENU_TECH_INDICATORS = 26;             // 技术指标
    public static final int MENU_COMPANY_PROFILE = 28;             // 公司概况
    public static final int MENU_NEWS = 30;                        // 新闻公告
    
    /**
     * The main menu and every submenu it opens hold this same detail fragment, so a move or toggle
     * made in a submenu shows up when the main menu fills its list again.
     */
    private StockDetailFragment fragment;
    /**
     * Only ever set on a newly created submenu instance, right before it is entered; the instance
     * that opens it keeps -1.
     */
    private int currentItemId = -1;  // 当前点击的项ID，-1表示显示主菜单
    
    // 项名称统一管理
    public static final Map<Integer, String> ITEM_NAMES = new LinkedHashMap<>();
    
    static {
        // Only supplies the labels; the display order of the main menu comes from
        // fragment.getItemOrder(), not from the insertion order here.
        ITEM_NAMES.put(MENU_NAME_CODE, "股票名称、代码");
        ITEM_NAMES.put(MENU_PRICE_CHANGE, "现价、涨跌额、涨跌幅");
        ITEM_NAMES.put(MENU_PRE_CLOSE_OPEN, "昨收、今开");
        ITEM_NAMES.put(MENU_LOW_HIGH_AMPLITUDE, "最低、最高、振幅");
        ITEM_NAMES.put(MENU_AVG_PRICE_LIMIT, "均价、涨停、跌停");
        ITEM_NAMES.put(MENU_INNER_OUTER, "内盘、外盘");
        ITEM_NAMES.put(MENU_VOLUME_AMOUNT, "成交量、成交额");
        ITEM_NAMES.put(MENU_TURNOVER_RATIO, "换手率、量比");
        ITEM_NAMES.put(MENU_DIVIDEND_BETA, "股息率、市净率");
        ITEM_NAMES.put(MENU_PE_PB, "动态市盈率、静态市盈率");
        ITEM_NAMES.put(MENU_MARKET_CAP, "总市值、流通市值");
        ITEM_NAMES.put(MENU_FIVE_LEVEL, "5档报价");
        ITEM_NAMES.put(MENU_HISTORY, "历史数据");
        ITEM_NAMES.put(MENU_TECH_INDICATORS, "技术指标");
        ITEM_NAMES.put(MENU_COMPANY_PROFILE, "公司概况");
        ITEM_NAMES.put(MENU_NEWS, "新闻公告");
    }
    
    public StockDetailMenuFragment(CommonListActivity activity, StockDetailFragment fragment) {
        super(activity);
        this.fragment = fragment;
    }
    
    @Override
    public void fillListView(List<BaseItem2> listItems) {
        if (currentItemId == -1) {
            // 主菜单：显示所有项，显示当前状态
            for (Integer itemId : fragment.getItemOrder()) {
                String itemName = ITEM_NAMES.get(itemId);
                // Visibility is looked up per item in the fragment's visible ID set, so the label
                // always reflects the state at the time the list is filled.
                String status = fragment.getVisibleItemIds().contains(itemId) ? "[显示]" : "[隐藏]";
                listItems.add(new CommandItem(itemId, itemName + " " + status));
            }
        } else {
            // 子菜单：显示操作选项
            boolean visible = fragment.getVisibleItemIds().contains(currentItemId);
            // 显示或隐藏选项 - 根据当前状态显示相反的操作
            String toggleText = visible ? "隐藏" : "显示";
            // The toggle command offers the opposite of the current state: a visible item shows 隐藏
            // and a hidden one shows 显示.
            listItems.add(new CommandItem(-3, toggleText));

            // 移动选项
            int index = fragment.getItemOrder().indexOf(currentItemId);
            int total = fragment.getItemOrder().size();
            // With 16 items in the order, index 0 offers only 下移 and 移至最下方, and index 15 offers
            // only 上移 and 移至最上方. An ID missing from the order gives index -1, which hides all four
            // move commands.
            if (index > 0) {
                listItems.add(new CommandItem(-4, "上移"));
            }
            if (index >= 0 && index < total - 1) {
                listItems.add(new CommandItem(-5, "下移"));
            }
            if (index > 0) {
                listItems.add(new CommandItem(-6, "移至最上方"));
            }
            if (index >= 0 && index < total - 1) {
                listItems.add(new CommandItem(-7, "移至最下方"));
            }
        }
    }
    
    @Override
    public String getPromptText() {
        if (currentItemId == -1) {
            return "自定义显示菜单";
        } else {
            return "移动菜单";
        }
    }
    
    @Override
    public void onCmdItemClicked(CommandItem cmdItem) {
        // cmdStrId carries either a reserved negative command ID or an item ID, depending on which
        // list produced the item.
        int cmdId = cmdItem.cmdStrId;
        
        if (cmdId == -1) {
            // 返回
            mActivity.back();
        } else if (cmdId == -2) {
            mActivity.back();
        } else if (cmdId == -3) {
            // 显示或隐藏
            if (currentItemId != -1) {
                // A false result means the fragment refused the toggle. The menu then stays open
                // and speaks that at least one item must remain visible.
                if (fragment.toggleItemVisibility(currentItemId)) {
                    // 切换成功
                    mActivity.back();
                } else {
                    // 至少保留一个项
                    Fusion.syncForceTTS("至少保留一个显示项目");
                }
            }
        } else if (cmdId == -4) {
            // 上移
            if (currentItemId != -1) {
                fragment.moveItemUp(currentItemId);
                // After a move the user stays in the submenu. fillListView recomputes the index,
                // so the offered move commands match the new position.
                refreshFragment();
            }
        } else if (cmdId == -5) {
            // 下移
            if (currentItemId != -1) {
                fragment.moveItemDown(currentItemId);
                refreshFragment();
            }
        } else if (cmdId == -6) {
            // 移至最上方
            if (currentItemId != -1) {
                fragment.moveItemToTop(currentItemId);
                refreshFragment();
            }
        } else if (cmdId == -7) {
            // 移至最下方
            if (currentItemId != -1) {
                fragment.moveItemToBottom(currentItemId);
                refreshFragment();
            }
        } else {
            // 点击某项，进入二级菜单
            StockDetailMenuFragment subMenu = new StockDetailMenuFragment(mActivity, fragment);
            // The click opens a fresh instance that shares the same detail fragment, with
            // currentItemId set to the clicked item's ID, which switches that instance into
            // submenu mode.
            subMenu.currentItemId = cmdItem.cmdStrId;
            mActivity.enter(subMenu);
        }
    }
    

}
