/*
 * Keeps one process-wide, lazily loaded setting for which K-line fields a list row shows and in
 * what order, persisted as two comma-separated ID strings in a private SharedPreferences file.
 * init stores the application context and triggers load, and every getter and mutator first calls
 * ensureLoaded. Each mutator writes both lists back through save. Two static lists are shared:
 * visibleItemIds decides which fields appear and itemOrder ranks every field, so display code
 * walks itemOrder and filters it by visibility. Before any context is set, defaults are used and
 * changes stay in memory only.
 */
package com.elvator.stock.bean;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * K线列表显示配置
 * 用于管理K线列表中各数据项的显示/隐藏和排列顺序
 */
public class KLineListDisplayConfig {

    // K线数据项ID常量
    public static final int FIELD_CLOSE = 0;      // 收盘价
    /**
     * Saved preference strings hold these raw numbers, so renumbering a field would remap lists
     * already stored on the device.
     */
    public static final int FIELD_OPEN = 2;       // 开盘价
    public static final int FIELD_HIGH = 4;       // 最高价
    public static final int FIELD_LOW = 6;        // 最低价
    public static final int FIELD_VOLUME = 8;     // 成交量
    public static final int FIELD_AMOUNT = 10;    // 成交额
    public static final int FIELD_AMPLITUDE = 12; // 振幅
    public static final int FIELD_CHANGE_PERCENT = 14; // 涨跌幅
    public static final int FIELD_CHANGE_AMOUNT = 16;  // 涨跌额
    public static final int FIELD_TURNOVER_RATE = 18;  // 换手率
    public static final int FIELD_TIME = 20;      // 时间

    // 所有可用字段及其显示名称
    public static final Map<Integer, String> FIELD_NAMES = new LinkedHashMap<>();
    static {
        // Insertion order of this LinkedHashMap is the default itemOrder, and also the order in
        // which load appends fields missing from a saved order.
        FIELD_NAMES.put(FIELD_CLOSE, "收盘");
        FIELD_NAMES.put(FIELD_OPEN, "开盘");
        FIELD_NAMES.put(FIELD_HIGH, "最高");
        FIELD_NAMES.put(FIELD_LOW, "最低");
        FIELD_NAMES.put(FIELD_VOLUME, "成交量");
        FIELD_NAMES.put(FIELD_AMOUNT, "成交额");
        FIELD_NAMES.put(FIELD_AMPLITUDE, "振幅");
        FIELD_NAMES.put(FIELD_CHANGE_PERCENT, "涨跌幅");
        FIELD_NAMES.put(FIELD_CHANGE_AMOUNT, "涨跌额");
        FIELD_NAMES.put(FIELD_TURNOVER_RATE, "换手率");
        FIELD_NAMES.put(FIELD_TIME, "时间");
    }

    // 默认显示的字段
    public static final int[] DEFAULT_VISIBLE_IDS = {
        FIELD_CLOSE, FIELD_HIGH, FIELD_LOW, FIELD_VOLUME, FIELD_TIME
    };

    // SharedPreferences keys
    private static final String PREFS_NAME = "kline_list_config";
    /**
     * Both values are comma-joined ID lists such as "0,4,6"; save writes them and load splits them
     * back.
     */
    private static final String KEY_VISIBLE_ITEMS = "visible_items";
    private static final String KEY_ITEM_ORDER = "item_order";

    // 当前有效的显示字段列表（有序）
    private static List<Integer> visibleItemIds = new ArrayList<>();
    private static List<Integer> itemOrder = new ArrayList<>(); // 所有字段的排列顺序
    /**
     * Set at the start of load and cleared only by resetForRestore, so preferences are read once
     * per process or once per restore.
     */
    private static boolean loaded = false;
    /**
     * Only the application context is kept, so a short-lived context such as an Activity passed to
     * init is not held by this static field.
     */
    private static android.content.Context appContext;

    private KLineListDisplayConfig() {
    }

    /**
     * 初始化 Context 并加载配置
     */
    public static void init(android.content.Context context) {
        // Only the first non-null context is stored; later calls reuse it and only attempt a load.
        if (context != null && appContext == null) {
            appContext = context.getApplicationContext();
        }
        // 立即加载配置
        load();
    }

    /**
     * 确保配置已加载
     */
    public static void ensureLoaded() {
        if (!loaded) {
            load();
        }
    }

    /**
     * 从 SharedPreferences 加载配置
     */
    private static void load() {
        // The flag is set before any reading, so a nested or repeated call returns at once. A load
        // that ran without a context keeps its defaults until resetForRestore clears the flag.
        if (loaded) return;
        loaded = true;  // 先标记为已加载

        visibleItemIds = new ArrayList<>();
        itemOrder = new ArrayList<>();

        // Without a context the defaults are used, the merge step below is skipped and nothing is
        // written.
        if (appContext == null) {
            // 尚无 Context 时使用默认值
            for (int id : DEFAULT_VISIBLE_IDS) {
                visibleItemIds.add(id);
            }
            // 默认顺序：按预定义顺序
            for (Integer id : FIELD_NAMES.keySet()) {
                itemOrder.add(id);
            }
            return;
        }

        SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String saved = prefs.getString(KEY_VISIBLE_ITEMS, null);
        // A null value means the key was never saved, which differs from an empty saved string.
        if (saved == null) {
            // 尚未保存过，设置默认显示项
            for (int id : DEFAULT_VISIBLE_IDS) {
                visibleItemIds.add(id);
            }
        } else {
            // Each token is parsed on its own and unparsable ones are dropped, so an empty stored
            // string gives an empty list. IDs are neither checked against FIELD_NAMES nor
            // deduplicated.
            String[] ids = saved.split(",");
            for (String idStr : ids) {
                try {
                    int id = Integer.parseInt(idStr);
                    visibleItemIds.add(id);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        // 加载或初始化项目顺序
        String orderSaved = prefs.getString(KEY_ITEM_ORDER, null);
        if (orderSaved == null) {
            // 尚未保存过，使用默认顺序
            itemOrder.addAll(FIELD_NAMES.keySet());
        } else {
            String[] ids = orderSaved.split(",");
            for (String idStr : ids) {
                try {
                    int id = Integer.parseInt(idStr);
                    itemOrder.add(id);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        // 确保所有字段都在顺序列表中，新出现的字段默认可见
        for (Integer id : FIELD_NAMES.keySet()) {
            // A field absent from both lists counts as new: it is shown and appended to the end of
            // the order. A field that is in the order but not in the visible list stays hidden.
            // Example: saved order "0,2,4" with visible "0" leaves 2 and 4 hidden, while 6 and
            // every later field are added to both lists.
            if (!visibleItemIds.contains(id) && !itemOrder.contains(id)) {
                visibleItemIds.add(id);
            }
            if (!itemOrder.contains(id)) {
                itemOrder.add(id);
            }
        }
    }

    /**
     * 保存配置到 SharedPreferences
     */
    private static void save() {
        // With no context nothing is written, so edits live only in the static lists.
        if (appContext == null) return;
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < visibleItemIds.size(); i++) {
            if (i > 0) sb.append(",");
            sb.append(visibleItemIds.get(i));
        }
        editor.putString(KEY_VISIBLE_ITEMS, sb.toString());
        
        // 保存项目顺序
        sb = new StringBuilder();
        for (int i = 0; i < itemOrder.size(); i++) {
            if (i > 0) sb.append(",");
            sb.append(itemOrder.get(i));
        }
        editor.putString(KEY_ITEM_ORDER, sb.toString());
        // Both keys go through one editor and apply() writes them asynchronously.
        editor.apply();
    }

    /**
     * 获取当前显示的字段ID列表
     */
    public static List<Integer> getVisibleItemIds() {
        // Returns the internal list itself, so a caller that modifies it changes the config
        // without save being called.
        ensureLoaded();
        return visibleItemIds;
    }

    /**
     * 获取所有字段的排列顺序
     */
    public static List<Integer> getItemOrder() {
        ensureLoaded();
        return itemOrder;
    }

    /**
     * 检查某个字段是否可见
     */
    public static boolean isVisible(int fieldId) {
        ensureLoaded();
        return visibleItemIds.contains(fieldId);
    }

    /**
     * 切换某个字段的显示状态，返回操作是否成功
     * @return true 成功切换，false 无法操作（如只剩最后一项时取消勾选）
     */
    public static boolean toggleVisibility(int fieldId) {
        ensureLoaded();
        if (visibleItemIds.contains(fieldId)) {
            // 如果只剩最后一项，不允许取消
            if (visibleItemIds.size() <= 1) {
                return false;
            }
            // Integer.valueOf removes by value; passing the plain int would call remove(int index)
            // instead.
            visibleItemIds.remove(Integer.valueOf(fieldId));
        } else {
            // Appended at the end, which is harmless because display position comes from
            // itemOrder, not from this list.
            visibleItemIds.add(fieldId);
        }
        save();
        return true;
    }

    /**
     * 将某个字段上移一位
     */
    public static void moveUp(int fieldId) {
        ensureLoaded();
        // indexOf gives -1 for an unknown ID and 0 for the top entry; both leave the order
        // untouched.
        int index = itemOrder.indexOf(fieldId);
        if (index > 0) {
            itemOrder.remove(Integer.valueOf(fieldId));
            // Example: [0,2,4] with moveUp(4) finds index 2, removes to [0,2], inserts at 1 and
            // gives [0,4,2].
            itemOrder.add(index - 1, fieldId);
            save();
        }
    }

    /**
     * 将某个字段下移一位
     */
    public static void moveDown(int fieldId) {
        ensureLoaded();
        int index = itemOrder.indexOf(fieldId);
        // Example: [0,2,4] with moveDown(0) removes to [2,4], inserts at 1 and gives [2,0,4]; the
        // last entry cannot move down.
        if (index >= 0 && index < itemOrder.size() - 1) {
            itemOrder.remove(Integer.valueOf(fieldId));
            itemOrder.add(index + 1, fieldId);
            save();
        }
    }

    /**
     * 将某个字段移到最顶部
     */
    public static void moveToTop(int fieldId) {
        ensureLoaded();
        int index = itemOrder.indexOf(fieldId);
        // Nothing happens if the field is unknown or already first.
        if (index > 0) {
            itemOrder.remove(Integer.valueOf(fieldId));
            itemOrder.add(0, fieldId);
            save();
        }
    }

    /**
     * 将某个字段移到最底部
     */
    public static void moveToBottom(int fieldId) {
        ensureLoaded();
        int index = itemOrder.indexOf(fieldId);
        // Nothing happens if the field is unknown or already last; otherwise it is removed and
        // appended.
        if (index >= 0 && index < itemOrder.size() - 1) {
            itemOrder.remove(Integer.valueOf(fieldId));
            itemOrder.add(fieldId);
            save();
        }
    }

    /**
     * 获取字段名称
     */
    public static String getFieldName(int fieldId) {
        // Returns null for an ID that is not a key of FIELD_NAMES.
        return FIELD_NAMES.get(fieldId);
    }

    /**
     * 恢复备份后重置配置缓存
     */
    public static void resetForRestore() {
        // appContext is kept, so the next ensureLoaded rereads both lists from the restored
        // preferences.
        loaded = false;
        visibleItemIds = new ArrayList<>();
        itemOrder = new ArrayList<>();
    }
}
