/*
 * Stores one TechIndicatorConfig as a JSON string under a single SharedPreferences key, through a
 * lazily created process-wide instance. Each getConfig call parses a new object, so changes to a
 * returned config persist only after saveConfig is called with it. Missing or unparsable data
 * falls back to a new default config.
 */
package com.elvator.stock.fragment.technical;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.elvator.support.Log;

/**
 * 技术指标配置管理（单例模式）
 * 使用SharedPreferences持久化存储用户自定义的MA/KDJ/MACD/BOLL等指标参数
 * 提供加载、保存、重置等操作
 */
public class TechIndicatorConfigManager {

    private static final String TAG = "TechIndicatorConfigMgr";
    private static final String PREFS_NAME = "tech_indicator_config";
    private static final String KEY_CONFIG = "config";

    private final SharedPreferences prefs;
    private static volatile TechIndicatorConfigManager instance;

    private TechIndicatorConfigManager(Context context) {
        // The application context is used, so the long-lived singleton does not hold on to the
        // activity or other context passed in.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** 获取单例实例 */
    public static TechIndicatorConfigManager getInstance(Context context) {
        // Double-checked locking on the volatile field creates only one instance, even when
        // several threads call this method at once. Any context passed on later calls is ignored.
        if (instance == null) {
            synchronized (TechIndicatorConfigManager.class) {
                if (instance == null) instance = new TechIndicatorConfigManager(context);
            }
        }
        return instance;
    }

    /** 获取当前配置（从SharedPreferences读取，失败则返回默认配置） */
    public TechIndicatorConfig getConfig() {
        String json = prefs.getString(KEY_CONFIG, null);
        if (json != null) {
            // On a parse failure, the error is logged and defaults are returned. The stored string
            // is left as it is, so the same failure repeats until a save overwrites it.
            try { return JSON.parseObject(json, TechIndicatorConfig.class); } catch (Exception e) {
                Log.e(TAG, "配置解析失败，使用默认: " + e.getMessage());
            }
        }
        return new TechIndicatorConfig();
    }

    /** 判断当前配置是否为默认值 */
    public boolean isDefault() { return getConfig().isDefault(); }

    /** 重置为默认配置 */
    public void resetToDefault() { saveConfig(new TechIndicatorConfig()); }

    /** 保存配置到SharedPreferences */
    public void saveConfig(TechIndicatorConfig config) {
        String json = JSON.toJSONString(config);
        // apply() writes in the background, and a getConfig call right afterwards already sees the
        // new value through the same preferences object.
        prefs.edit().putString(KEY_CONFIG, json).apply();
    }
}
