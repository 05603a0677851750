/*
 * Builds and handles the parameter edit menu for one technical-indicator row, reading and writing
 * the TechIndicatorConfig that the host supplies. For rows that hold a list of periods, the main
 * menu offers add, one entry per period, and reset. Picking a period pushes a second instance of
 * this class with selectedPeriodIndex set, whose modify/delete menu edits that one entry,
 * refreshes the parent menu and goes back. For MACD, KDJ and BOLL the main menu lists each named
 * parameter with its current value plus a reset entry. Each edit validates typed text in
 * showIntInput or showDoubleInput, writes the config field, then calls host.saveConfig,
 * host.recalcWithConfig and a refresh in that order, with results spoken through SpeakManager.
 */
package com.elvator.stock.fragment.technical;

import android.text.TextUtils;

import com.elvator.common.CommandItem;
import com.elvator.common.BaseItem2;
import com.elvator.common.SpeakManager;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

/**
 * 技术指标参数修改菜单
 */
public class TechnicalIndicatorsEditMenuFragment extends CommonListFragment {

    /**
     * Source of the config object and of save, recalculation and per-row reset. Every instance in
     * a main/sub chain shares the same host.
     */
    private TechIndicatorConfigHost host;
    /**
     * Used as the owner for input dialogs and as the activity source for confirm dialogs. It is
     * passed unchanged into the sub-menu instance.
     */
    private CommonListFragment fragment;
    /**
     * One of the TechnicalIndicatorsFragment ROW_* constants. It decides both the menu layout and
     * which config array or fields are edited.
     */
    private int rowId;
    
    // 当前选中的周期参数索引（仅数组参数行使用），-1 表示主菜单
    private int selectedPeriodIndex = -1;
    
    // 父菜单指针（用于修改/删除成功后返回并刷新父菜单）
    private CommonListFragment parentMenu;

    public TechnicalIndicatorsEditMenuFragment(CommonListActivity mActivity, CommonListFragment fragment, TechIndicatorConfigHost host, int rowId) {
        this(mActivity, fragment, host, rowId, null);
    }

    /**
     * parentMenu is null for a main menu and set to the main-menu instance when handleMainAction
     * creates a sub-menu. The sub-menu uses it to refresh that menu after an edit.
     */
    public TechnicalIndicatorsEditMenuFragment(CommonListActivity mActivity, CommonListFragment fragment, TechIndicatorConfigHost host, int rowId, CommonListFragment parentMenu) {
        super(mActivity);
        this.fragment = fragment;
        this.host = host;
        this.rowId = rowId;
        this.parentMenu = parentMenu;
    }

    /**
     * The menu mode comes only from selectedPeriodIndex: -1 builds the main menu, and any index
     * set by handleMainAction builds the two-item modify/delete menu.
     */
    @Override
    public void fillListView(List<BaseItem2> l) {
        if (selectedPeriodIndex == -1) {
            // 主菜单
            fillMainMenu(l);
        } else {
            // 子菜单：修改/删除
            fillSubMenu(l);
        }
    }

    /**
     * The main menu prompt is the row name plus "编辑菜单". The sub-menu prompt uses getPeriodUnit(),
     * which is "参数" for every row.
     */
    @Override
    public String getPromptText() {
        if (selectedPeriodIndex == -1) {
            String rowName = TechnicalIndicatorsFragment.getRowName(rowId);
            return rowName + "编辑菜单";
        } else if (selectedPeriodIndex >= 0) {
            String unit = getPeriodUnit();
            return unit + "修改/删除";
        }
        return "选择";
    }

    /**
     * cmdStrId carries the numeric action code given when the CommandItem was built, so the
     * handlers switch on those numbers rather than on display position.
     */
    @Override
    public void onCmdItemClicked(CommandItem item) {
        int action = item.cmdStrId;
        if (selectedPeriodIndex >= 0) {
            handleSubAction(action);
        } else {
            handleMainAction(action);
        }
    }
    
    /**
     * Action codes are split into ranges so one handler can tell them apart: 0–3 for
     * single-parameter rows, 100 for add, 200+i for the i-th period, and 999 for reset.
     */
    private void fillMainMenu(List<BaseItem2> l) {
        TechIndicatorConfig config = host.getConfig();
        
        if (isArrayRow()) {
            // 数组参数行（均线/最高点/最低点/均量/乖离率/RSI）：
            // 100: 增加项
            // 200+i: 第 i 个参数项
            // 999: 恢复该行默认
            String unit = getPeriodUnit();
            l.add(new CommandItem(100, "增加" + unit));
            int[] periods = getArrayPeriods(config);
            if (periods != null) {
                for (int i = 0; i < periods.length; i++) {
                    // Example: with periods {5,10,20} the items are 200 "5天", 201 "10天" and 202
                    // "20天". The order follows the array, which add and modify keep sorted.
                    l.add(new CommandItem(200 + i, periods[i] + "天"));
                }
            }
            l.add(new CommandItem(999, "恢复默认参数"));
        } else {
            // For these rows the display order differs from the action codes. Reset is listed
            // first but keeps its own code (2 for BOLL, 3 for MACD and KDJ), which the matching
            // handle*MainAction switch expects.
            switch (rowId) {
                case TechnicalIndicatorsFragment.ROW_BOLL: // 布林线: 0 N参数, 1 K参数, 2 恢复默认
                    l.add(new CommandItem(2, "恢复默认参数(20,2)"));
                    l.add(new CommandItem(0, "周期N", String.valueOf(config.bollN)));
                    l.add(new CommandItem(1, "周期K", String.valueOf(config.bollK)));
                    break;
                case TechnicalIndicatorsFragment.ROW_MACD:
                    // 恢复默认参数放到第一个，但仍使用序号3
                    l.add(new CommandItem(3, "恢复默认参数(12,26,9)"));
                    l.add(new CommandItem(0, "快线SHORT", String.valueOf(config.macdShort)));
                    l.add(new CommandItem(1, "慢线LONG", String.valueOf(config.macdLong)));
                    l.add(new CommandItem(2, "DEA周期", String.valueOf(config.macdDea)));
                    break;
                case TechnicalIndicatorsFragment.ROW_KDJ:
                    // 恢复默认参数放到第一个，但仍使用序号3
                    l.add(new CommandItem(3, "恢复默认参数(9,3,3)"));
                    l.add(new CommandItem(0, "N参数", String.valueOf(config.kdjN)));
                    l.add(new CommandItem(1, "K参数", String.valueOf(config.kdjK)));
                    l.add(new CommandItem(2, "D参数", String.valueOf(config.kdjD)));
                    break;
            }
        }
    }
    
    /**
     * Only codes 0 (modify) and 1 (delete) are produced here. handleSubAction interprets them
     * against the period at selectedPeriodIndex.
     */
    private void fillSubMenu(List<BaseItem2> l) {
        String unit = getPeriodUnit();
        int[] periods = getArrayPeriods(host.getConfig());
        l.add(new CommandItem(0, "修改"));
        l.add(new CommandItem(1, "删除"));
    }

    /**
     * These six rows store a variable-length int[] of periods. Every other row id goes through the
     * single-parameter branch instead.
     */
    private boolean isArrayRow() {
        return rowId == TechnicalIndicatorsFragment.ROW_MA
            || rowId == TechnicalIndicatorsFragment.ROW_HIGH
            || rowId == TechnicalIndicatorsFragment.ROW_LOW
            || rowId == TechnicalIndicatorsFragment.ROW_VOLUME
            || rowId == TechnicalIndicatorsFragment.ROW_BIAS
            || rowId == TechnicalIndicatorsFragment.ROW_RSI;
    }
    
    /**
     * The checks run in a fixed order: 100, then 999, then >= 200. The 999 check must come before
     * the >= 200 test, or reset would be read as period index 799.
     */
    private void handleMainAction(int action) {
        TechIndicatorConfig config = host.getConfig();
        
        // Code 100 is only added to the menu for array rows, so the add dialog always has a period
        // array to work on.
        if (action == 100) {
            // 增加（数组行）
            showAddPeriodInputForCurrentRow();
        } else if (action == 999) {
            // 恢复当前行默认（数组行）
            String rowName = TechnicalIndicatorsFragment.getRowName(rowId);
            // The reset is applied only after the user confirms. The dialog is attached to the
            // owning fragment's activity.
            ConfirmDialog.open(fragment.getActivity(),
                    "确认要恢复" + rowName + "参数为默认值吗？",
                    confirmed -> {
                        if (confirmed) {
                            host.confirmResetSpecificConfig(rowId);
                            selectedPeriodIndex = -1;
                            refreshFragment();
                        }
                    });
        } else if (action >= 200) {
            // 单个数组参数项选择（200+i 对应第 i 个参数）
            int index = action - 200;
            // Example: action 201 gives index 1, which selects the second period, such as 10 in
            // {5,10,20}.
            String unit = getPeriodUnit();
            // 选中某个参数，进入二级菜单负责修改/删除
            TechnicalIndicatorsEditMenuFragment sub = new TechnicalIndicatorsEditMenuFragment(mActivity, fragment, host, rowId, this);
            // The index is set before enter(), so the new instance's first fillListView and
            // getPromptText already see sub-menu mode. Passing this as parentMenu lets the
            // sub-menu refresh this list later.
            sub.selectedPeriodIndex = index;
            mActivity.enter(sub);
        } else {
            // 单参数行：MACD / KDJ / BOLL
            switch (rowId) {
                // Codes 0–3 reach this point only for non-array rows. The rowId switch routes them
                // to the handler whose code numbering matches fillMainMenu.
                case TechnicalIndicatorsFragment.ROW_MACD:
                    handleMACDMainAction(config, action);
                    break;
                case TechnicalIndicatorsFragment.ROW_KDJ:
                    handleKDJMainAction(config, action);
                    break;
                case TechnicalIndicatorsFragment.ROW_BOLL:
                    handleBOLLMainAction(config, action);
                    break;
            }
        }
    }
    
    /**
     * Each input callback writes straight into the shared config object before saving, so a value
     * stays in memory only if showIntInput accepted it, meaning it parsed and is at least 1.
     */
    private void handleMACDMainAction(TechIndicatorConfig config, int action) {
        switch (action) {
            case 0: // 快线SHORT
                // The current value is passed as the dialog hint. The lambda runs only after
                // validation succeeds.
                showIntInput("请输入MACD快线周期(SHORT)", String.valueOf(config.macdShort), v -> {
                    config.macdShort = v;
                    host.saveConfig(config);
                    host.recalcWithConfig();
                    refreshFragment();
                });
                break;
            case 1: // 慢线LONG
                showIntInput("请输入MACD慢线周期(LONG)", String.valueOf(config.macdLong), v -> {
                    config.macdLong = v;
                    host.saveConfig(config);
                    host.recalcWithConfig();
                    refreshFragment();
                });
                break;
            case 2: // DEA周期
                showIntInput("请输入MACD的DEA周期", String.valueOf(config.macdDea), v -> {
                    config.macdDea = v;
                    host.saveConfig(config);
                    host.recalcWithConfig();
                    refreshFragment();
                });
                break;
            case 3: // 恢复默认参数
                ConfirmDialog.open(fragment.getActivity(),
                        "确认要恢复MACD参数为默认值吗？",
                        confirmed -> {
                            if (confirmed) {
                                // 对当前 rowId 恢复：这里 rowId 恒为 MACD
                                host.confirmResetSpecificConfig(rowId);
                                refreshFragment();
                            }
                        });
                break;
        }
    }
    
    /**
     * Same flow as MACD: codes 0–2 edit N, K and D as integers of at least 1, and code 3 resets
     * the row after confirmation.
     */
    private void handleKDJMainAction(TechIndicatorConfig config, int action) {
        switch (action) {
            case 0: // N参数
                showIntInput("请输入KDJ的N参数", String.valueOf(config.kdjN), v -> {
                    config.kdjN = v;
                    host.saveConfig(config);
                    host.recalcWithConfig();
                    refreshFragment();
                });
                break;
            case 1: // K参数
                showIntInput("请输入KDJ的K参数(平滑因子)", String.valueOf(config.kdjK), v -> {
                    config.kdjK = v;
                    host.saveConfig(config);
                    host.recalcWithConfig();
                    refreshFragment();
                });
                break;
            case 2: // D参数
                showIntInput("请输入KDJ的D参数(平滑因子)", String.valueOf(config.kdjD), v -> {
                    config.kdjD = v;
                    host.saveConfig(config);
                    host.recalcWithConfig();
                    refreshFragment();
                });
                break;
            case 3: // 恢复默认参数
                ConfirmDialog.open(fragment.getActivity(),
                        "确认要恢复KDJ参数为默认值吗？",
                        confirmed -> {
                            if (confirmed) {
                                host.confirmResetSpecificConfig(rowId);
                                refreshFragment();
                            }
                        });
                break;
        }
    }
    
    /**
     * Unlike the other parameters, K is a double, so it uses showDoubleInput, which accepts any
     * positive value such as 2.5.
     */
    private void handleBOLLMainAction(TechIndicatorConfig config, int action) {
        // 顺序固定：
        // 0 — 周期N
        // 1 — 周期K
        // 2 — 恢复默认参数(20,2)
        switch (action) {
            case 0: // N
                showIntInput("请输入布林线周期(N)", String.valueOf(config.bollN), v -> {
                    config.bollN = v;
                    host.saveConfig(config);
                    host.recalcWithConfig();
                    refreshFragment();
                });
                break;
            case 1: // K
                // The hint shows one decimal. For example, a bollK of 2 is shown as "2.0".
                showDoubleInput("请输入布林线倍数(K)", String.format("%.1f", config.bollK), v -> {
                    config.bollK = v;
                    host.saveConfig(config);
                    host.recalcWithConfig();
                    refreshFragment();
                });
                break;
            case 2: // 恢复默认参数
                ConfirmDialog.open(fragment.getActivity(),
                        "确认要恢复布林线参数为默认值吗？",
                        confirmed -> {
                            if (confirmed) {
                                host.confirmResetSpecificConfig(rowId);
                                refreshFragment();
                            }
                        });
                break;
        }
    }
    
    /**
     * The array is fetched fresh from the host each time. Any index outside it, or a row with no
     * array, ends the action with no change and no message.
     */
    private void handleSubAction(int action) {
        // 处理子菜单操作（修改/删除）
        TechIndicatorConfig config = host.getConfig();
        int[] periods = getArrayPeriods(config);
        if (periods == null || selectedPeriodIndex < 0 || selectedPeriodIndex >= periods.length) {
            return;
        }
        String unit = getPeriodUnit();
        
        switch (action) {
            case 0: // 修改
                // The array is the same object as the config field returned by getArrayPeriods, so
                // editing it in place changes the config that is then saved.
                int currentPeriod = periods[selectedPeriodIndex];
                showIntInput("请输入新的周期天数(原:" + currentPeriod + ")", String.valueOf(currentPeriod), newPeriod -> {
                    // 检查是否已存在
                    for (int i = 0; i < periods.length; i++) {
                        // The entry being edited is skipped, so keeping the same value is allowed.
                        // A value held by any other entry is rejected with a spoken message, and
                        // nothing is saved.
                        if (i != selectedPeriodIndex && periods[i] == newPeriod) {
                            SpeakManager.getInstance().speakPriorityDefault("该周期已存在");
                            return;
                        }
                    }
                    // Example: {5,10,20} with index 0 changed to 30 becomes {30,10,20}, and
                    // sorting then gives {10,20,30}. The new value's position can therefore differ
                    // from selectedPeriodIndex.
                    periods[selectedPeriodIndex] = newPeriod;
                    java.util.Arrays.sort(periods);
                    host.saveConfig(config);
                    host.recalcWithConfig();
                    SpeakManager.getInstance().speakPriorityDefault(unit + "周期已修改");
                    // 刷新父列表（主菜单以反映新参数）并返回主单层菜单
                    if (parentMenu != null) parentMenu.refreshFragment();
                    // back() leaves this sub-menu after the parent refresh, so the user returns to
                    // a main menu that already shows the new period list.
                    mActivity.back();
                });
                break;
            case 1: // 删除
                // Deleting is refused when only one period is left, so a row's array never becomes
                // empty through this menu.
                if (periods.length <= 1) {
                    SpeakManager.getInstance().speakPriorityDefault("至少保留一个" + unit);
                    return;
                }
                // selectedPeriodIndex is an int, so list.remove picks the remove-by-index overload
                // rather than remove(Object).
                java.util.List<Integer> list = new java.util.ArrayList<>();
                for (int v : periods) list.add(v);
                // Example: {5,10,20} with index 1 removed gives {5,20}. Removal keeps the
                // remaining order, so the array stays sorted.
                list.remove(selectedPeriodIndex);
                int[] newPeriods = new int[list.size()];
                for (int i = 0; i < list.size(); i++) newPeriods[i] = list.get(i);
                // A new, shorter array is made for delete, so the config field must be replaced
                // through setArrayPeriods. The modify path can edit in place because its length
                // does not change.
                setArrayPeriods(config, newPeriods);
                host.saveConfig(config);
                host.recalcWithConfig();
                SpeakManager.getInstance().speakPriorityDefault("已删除该" + unit);
                // 刷新父列表并返回主单层菜单
                if (parentMenu != null) parentMenu.refreshFragment();
                mActivity.back();
                break;
        }
    }
    
    /**
     * 返回操作名称，所有行统一为“参数”。
     */
    private String getActionName(int flag) {
        return "参数";
    }
    
    /**
     * 获取当前行的参数名称
     */
    private String getPeriodUnit() {
        return getActionName(rowId);
    }

    /**
     * 获取指定行的周期单位名称
     */
    private String getPeriodUnit(int row) {
        switch (row) {
            case TechnicalIndicatorsFragment.ROW_MA:
                return "均线";
            case TechnicalIndicatorsFragment.ROW_HIGH:
                return "最高点";
            case TechnicalIndicatorsFragment.ROW_LOW:
                return "最低点";
            case TechnicalIndicatorsFragment.ROW_VOLUME:
                return "均量";
            case TechnicalIndicatorsFragment.ROW_BIAS:
                return "乖离率";
            case TechnicalIndicatorsFragment.ROW_RSI:
                return "RSI";
            default:
                return "周期";
        }
    }
    
    /**
     * 获取当前行对应的周期数组
     */
    private int[] getArrayPeriods(TechIndicatorConfig config) {
        // Returns the config's own array reference, not a copy, for the six array rows. It returns
        // null for any other row, and callers check for that before indexing.
        switch (rowId) {
            case TechnicalIndicatorsFragment.ROW_MA:
                return config.maPeriods;
            case TechnicalIndicatorsFragment.ROW_HIGH:
                return config.highPeriods;
            case TechnicalIndicatorsFragment.ROW_LOW:
                return config.lowPeriods;
            case TechnicalIndicatorsFragment.ROW_VOLUME:
                return config.volumePeriods;
            case TechnicalIndicatorsFragment.ROW_BIAS:
                return config.biasPeriods;
            case TechnicalIndicatorsFragment.ROW_RSI:
                return config.rsiPeriods;
            default:
                return null;
        }
    }
    
    /**
     * 设置当前行的周期数组
     */
    private void setArrayPeriods(TechIndicatorConfig config, int[] periods) {
        // Has no effect for rows without a period array. Only the six array rows are assigned.
        switch (rowId) {
            case TechnicalIndicatorsFragment.ROW_MA:
                config.maPeriods = periods;
                break;
            case TechnicalIndicatorsFragment.ROW_HIGH:
                config.highPeriods = periods;
                break;
            case TechnicalIndicatorsFragment.ROW_LOW:
                config.lowPeriods = periods;
                break;
            case TechnicalIndicatorsFragment.ROW_VOLUME:
                config.volumePeriods = periods;
                break;
            case TechnicalIndicatorsFragment.ROW_BIAS:
                config.biasPeriods = periods;
                break;
            case TechnicalIndicatorsFragment.ROW_RSI:
                config.rsiPeriods = periods;
                break;
        }
    }
    
    /**
     * 为当前数组行添加周期（直接输入数字）。
     */
    private void showAddPeriodInputForCurrentRow() {
        String unit = getPeriodUnit();
        TechIndicatorConfig config = host.getConfig();
        // The array is captured when the dialog opens. The callback checks duplicates against it
        // and builds the longer copy from it.
        int[] periods = getArrayPeriods(config);
        showIntInput("请输入新增" + unit + "周期天数", "", v -> {
            // 检查是否重复
            for (int p : periods) {
                if (p == v) {
                    SpeakManager.getInstance().speakPriorityDefault("该周期已存在");
                    return;
                }
            }
            // Example: {5,10,20} plus 15 gives {5,10,20,0}, then the last slot is set to
            // {5,10,20,15}, and sorting gives {5,10,15,20}.
            int[] newArr = java.util.Arrays.copyOf(periods, periods.length + 1);
            newArr[newArr.length - 1] = v;
            // Sorting keeps the invariant that each period array is in ascending order. That keeps
            // the 200+i menu items and the modify path in the same order.
            java.util.Arrays.sort(newArr);
            setArrayPeriods(config, newArr);
            host.saveConfig(config);
            host.recalcWithConfig();
            SpeakManager.getInstance().speakPriorityDefault("已添加" + v + "天" + unit);
            refreshFragment();
        });
    }
    
    /**
     * Callbacks receive only values that have already passed validation. Rejected input never
     * reaches them.
     */
    private interface IntCallback { void onResult(int value);} 
    private interface DoubleCallback { void onResult(double value);} 

    /**
     * Each failure is spoken and ends without calling cb. That covers empty text, text that is not
     * an integer, and values below 1.
     */
    private void showIntInput(String title, String hint, IntCallback cb) {
        InputDialog.openInput(fragment, title, hint, 3, InputDialog.DefaultValidator, text -> {
            if (TextUtils.isEmpty(text)) {
                SpeakManager.getInstance().speakPriorityDefault("输入无效");
                return;
            }
            try {
                // Surrounding spaces are trimmed first, so " 20 " parses as 20. "abc" or "2.5"
                // throw NumberFormatException and get the "请输入有效数字" message.
                int v = Integer.parseInt(text.trim());
                // This rejects zero and negative values. For example, "0" and "-3" are both
                // refused with "参数必须大于0".
                if (v < 1) {
                    SpeakManager.getInstance().speakPriorityDefault("参数必须大于0");
                    return;
                }
                cb.onResult(v);
            } catch (NumberFormatException e) {
                SpeakManager.getInstance().speakPriorityDefault("请输入有效数字");
            }
        });
    }

    /**
     * Mirrors showIntInput but parses a double. Empty, unparseable and non-positive text is
     * rejected with a spoken message before cb runs.
     */
    private void showDoubleInput(String title, String hint, DoubleCallback cb) {
        InputDialog.openInput(fragment, title, hint, 2, InputDialog.DefaultValidator, text -> {
            if (TextUtils.isEmpty(text)) {
                SpeakManager.getInstance().speakPriorityDefault("输入无效");
                return;
            }
            try {
                double v = Double.parseDouble(text.trim());
                // The limit is strictly greater than zero rather than at least 1, so a fractional
                // multiplier such as 0.5 is accepted.
                if (v <= 0) {
                    SpeakManager.getInstance().speakPriorityDefault("参数必须大于0");
                    return;
                }
                cb.onResult(v);
            } catch (NumberFormatException e) {
                SpeakManager.getInstance().speakPriorityDefault("请输入有效数字");
            }
        });
    }
}
