/*
 * Keeps one process-wide, static configuration of which stock-list fields are shown and in what
 * order, stored as two comma-joined integer strings in Android shared preferences. Accessors call
 * ensureLoaded, which loads once; init must run with a context before the first load for saved
 * values to be read, otherwise defaults are used and changes are kept only in memory. Every move
 * or toggle edits the shared lists in place and then saves both strings together. resetForRestore
 * clears the loaded flag so the next accessor reads the preferences again.
 */
package com.elvator.stock.bean;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 自选列表显示项配置管理类
 * 管理哪些字段需要显示
 */
public class MyStockListDisplayConfig {
    
    // 字段ID定义
    public static final int FIELD_NAME = 0;           // 名称
    /**
     * IDs are persisted as their decimal numbers, so changing an existing value makes saved
     * configurations point at a different or unknown field.
     */
    public static final int FIELD_CODE = 2;           // 代码
    public static final int FIELD_LATEST_PRICE = 4;   // 最新价
    public static final int FIELD_CHANGE_PERCENT = 6; // 涨跌幅
    public static final int FIELD_VOLUME = 8;         // 成交量
    public static final int FIELD_AVG_PRICE = 10;     // 均价
    public static final int FIELD_CHANGE_AMOUNT = 12; // 涨跌额
    public static final int FIELD_TURNOVER_AMOUNT = 14; // 成交额
    public static final int FIELD_TURNOVER_RATE = 22; // 换手率
    
    // 字段名称映射
    public static final Map<Integer, String> FIELD_NAMES = new LinkedHashMap<>();
    /**
     * Preference file and keys under which save writes and load reads the two comma-joined lists.
     */
    private static final String PREFS_NAME = "my_stock_list_config";
    private static final String KEY_VISIBLE_ITEMS = "visible_items";
    private static final String KEY_ITEM_ORDER = "item_order";
    /**
     * Stays null until init gets a non-null context; only the first such context is kept.
     */
    private static Context appContext;
    
    static {
        // The insertion order of this LinkedHashMap is the default item order and the order in
        // which load appends missing fields, so reordering these puts changes both.
        FIELD_NAMES.put(FIELD_NAME, "名称");
        FIELD_NAMES.put(FIELD_CODE, "代码");
        FIELD_NAMES.put(FIELD_LATEST_PRICE, "最新价");
        FIELD_NAMES.put(FIELD_CHANGE_PERCENT, "涨跌幅");
        FIELD_NAMES.put(FIELD_VOLUME, "成交量");
        FIELD_NAMES.put(FIELD_AVG_PRICE, "均价");
        FIELD_NAMES.put(FIELD_CHANGE_AMOUNT, "涨跌额");
        FIELD_NAMES.put(FIELD_TURNOVER_AMOUNT, "成交额");
        FIELD_NAMES.put(FIELD_TURNOVER_RATE, "换手率");
    }
    
    // 默认显示的字段（6项）
    public static final int[] DEFAULT_VISIBLE_IDS = {
            FIELD_NAME, FIELD_CODE, FIELD_LATEST_PRICE, 
            FIELD_CHANGE_PERCENT, FIELD_VOLUME, FIELD_AVG_PRICE
    };
    
    // 配置状态
    private static boolean loaded = false;
    /**
     * Getters return these very lists, not copies, so a caller's edits change shared state without
     * being saved.
     */
    private static List<Integer> visibleItemIds = new ArrayList<>();
    private static List<Integer> itemOrder = new ArrayList<>();
    
    private MyStockListDisplayConfig() {
        // 私有构造函数，防止实例化
    }
    
    /**
     * 确保配置已加载
     */
    public static void ensureLoaded() {
        // Only the first call does any work; after that the state lives in memory until
        // resetForRestore.
        if (!loaded) {
            load();
        }
    }
    
    /**
     * 获取字段名称
     */
    public static String getFieldName(int fieldId) {
        return FIELD_NAMES.get(fieldId);
    }
    
    /**
     * 获取项排序顺序
     */
    public static List<Integer> getItemOrder() {
        ensureLoaded();
        return itemOrder;
    }
    
    /**
     * 获取可见项ID列表
     */
    public static List<Integer> getVisibleItemIds() {
        ensureLoaded();
        return visibleItemIds;
    }
    
    /**
     * 初始化配置
     */
    public static void init(Context context) {
        // load returns at once if already loaded, so a getter called before init fixes the
        // defaults until resetForRestore is called.
        if (context != null && appContext == null) {
            appContext = context.getApplicationContext();
        }
        load();
    }
    
    /**
     * 判断字段是否可见
     */
    public static boolean isVisible(int fieldId) {
        ensureLoaded();
        return visibleItemIds.contains(fieldId);
    }
    
    /**
     * 加载配置
     */
    private static void load() {
        if (loaded) {
            return;
        }
        // Set before reading preferences, so a failure partway still counts as loaded and a later
        // call does not retry.
        loaded = true;
        
        // New list objects replace the old ones; lists handed out earlier by getters no longer
        // reflect state.
        visibleItemIds = new ArrayList<>();
        itemOrder = new ArrayList<>();
        
        // Without a context the defaults are the six IDs 0, 2, 4, 6, 8, 10 as visible, with all
        // nine fields ordered as in FIELD_NAMES.
        if (appContext == null) {
            for (int id : DEFAULT_VISIBLE_IDS) {
                visibleItemIds.add(id);
            }
            for (Integer id : FIELD_NAMES.keySet()) {
                itemOrder.add(id);
            }
            return;
        }
        SharedPreferences preferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String savedVisibleItems = preferences.getString(KEY_VISIBLE_ITEMS, null);
        if (savedVisibleItems != null) {
            // Entries that fail to parse are skipped, so a saved empty string yields no IDs;
            // duplicates and unknown IDs are kept as read.
            for (String item : savedVisibleItems.split(",")) {
                try {
                    visibleItemIds.add(Integer.parseInt(item));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        } else {
            for (int id : DEFAULT_VISIBLE_IDS) {
                visibleItemIds.add(id);
            }
        }
        String savedOrder = preferences.getString(KEY_ITEM_ORDER, null);
        if (savedOrder != null) {
            for (String item : savedOrder.split(",")) {
                try {
                    itemOrder.add(Integer.parseInt(item));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        } else {
            itemOrder.addAll(FIELD_NAMES.keySet());
        }
        // 补全保存的配置中缺少的字段：新字段默认可见并追加到末尾
        for (Integer fieldId : FIELD_NAMES.keySet()) {
            if (!visibleItemIds.contains(fieldId) && !itemOrder.contains(fieldId)) {
                visibleItemIds.add(fieldId);
            }
            if (!itemOrder.contains(fieldId)) {
                itemOrder.add(fieldId);
            }
        }
    }
    
    /**
     * 向下移动项
     */
    public static void moveDown(int fieldId) {
        ensureLoaded();
        // Removal is by value, so the later items shift left; inserting at currentIndex + 1 then
        // lands after the old neighbour, e.g. moving 2 in [0,2,4] gives [0,4,2]. The last item, or
        // one not in the list, is left unchanged and nothing is saved.
        int currentIndex = itemOrder.indexOf(fieldId);
        if (currentIndex >= 0 && currentIndex < itemOrder.size() - 1) {
            itemOrder.remove(Integer.valueOf(fieldId));
            itemOrder.add(currentIndex + 1, fieldId);
            save();
        }
    }
    
    /**
     * 移动项到末尾
     */
    public static void moveToBottom(int fieldId) {
        ensureLoaded();
        int currentIndex = itemOrder.indexOf(fieldId);
        // The same bounds as moveDown: an absent or already-last item causes no change and no
        // save.
        if (currentIndex >= 0 && currentIndex < itemOrder.size() - 1) {
            itemOrder.remove(Integer.valueOf(fieldId));
            itemOrder.add(Integer.valueOf(fieldId));
            save();
        }
    }
    
    /**
     * 移动项到开头
     */
    public static void moveToTop(int fieldId) {
        ensureLoaded();
        // indexOf > 0 rules out both an absent item (-1) and the first item.
        if (itemOrder.indexOf(fieldId) > 0) {
            itemOrder.remove(Integer.valueOf(fieldId));
            itemOrder.add(0, Integer.valueOf(fieldId));
            save();
        }
    }
    
    /**
     * 向上移动项
     */
    public static void moveUp(int fieldId) {
        ensureLoaded();
        int currentIndex = itemOrder.indexOf(fieldId);
        // E.g. moving 4 in [0,2,4]: index 2, removal gives [0,2], and inserting at 1 gives
        // [0,4,2].
        if (currentIndex > 0) {
            itemOrder.remove(Integer.valueOf(fieldId));
            itemOrder.add(currentIndex - 1, fieldId);
            save();
        }
    }
    
    /**
     * 重置已加载标志，下次访问时重新加载
     */
    public static void resetForRestore() {
        // appContext is kept, so the next accessor reads the preferences afresh.
        loaded = false;
        visibleItemIds = new ArrayList<>();
        itemOrder = new ArrayList<>();
    }
    
    /**
     * 保存配置
     */
    private static void save() {
        // With no context, changes stay in memory only and are lost when the process ends.
        if (appContext == null) {
            return;
        }
        SharedPreferences.Editor editor = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        StringBuilder sb = new StringBuilder();
        // The comma-joined form is what load splits, so the two methods must keep the same
        // separator.
        for (int i = 0; i < visibleItemIds.size(); i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(visibleItemIds.get(i));
        }
        editor.putString(KEY_VISIBLE_ITEMS, sb.toString());
        sb = new StringBuilder();
        for (int i = 0; i < itemOrder.size(); i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(itemOrder.get(i));
        }
        editor.putString(KEY_ITEM_ORDER, sb.toString());
        // apply writes in the background, so the call returns before the preferences hit storage.
        editor.apply();
    }
    
    /**
     * 切换字段的可见性
     * @return true 表示操作成功，false 表示操作失败（如要隐藏最后一项）
     */
    public static boolean toggleVisibility(int fieldId) {
        ensureLoaded();
        // At least one field must stay visible, so hiding the last one returns false without
        // saving. A field being shown again goes to the end of the visible list.
        if (visibleItemIds.contains(fieldId)) {
            if (visibleItemIds.size() <= 1) {
                return false;
            }
            visibleItemIds.remove(Integer.valueOf(fieldId));
        } else {
            visibleItemIds.add(fieldId);
        }
        save();
        return true;
    }
}
