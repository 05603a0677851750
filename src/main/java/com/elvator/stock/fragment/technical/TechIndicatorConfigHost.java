package com.elvator.stock.fragment.technical;

/**
 * 技术指标配置宿主接口
 * 提供配置读写与重算
 */
public interface TechIndicatorConfigHost {

    /** 获取当前配置 */
    TechIndicatorConfig getConfig();

    /** 保存配置 */
    void saveConfig(TechIndicatorConfig config);

    /** 使用新配置重算 */
    void recalcWithConfig();

    /** 确认重置所有配置 */
    void confirmResetConfig();

    /** 确认重置指定配置 */
    void confirmResetSpecificConfig(int detailId);
}
