/*
 * Shows K-line nodes as a list of KLineListItem entries, either as a plain K-line list or as a
 * single indicator row when indicatorRowId is zero or more. initKLineData receives the nodes. In
 * indicator mode it first recomputes their indicators with the stored custom config if that config
 * is not the default. buildKLineItems then keeps a copy in kLineData and rebuilds the items that
 * fillListView hands to the list. Clicks open an indicator detail or a TechnicalIndicatorsFragment
 * for the tapped node. As a TechIndicatorConfigHost it reads and saves config through
 * TechIndicatorConfigManager, and recalcWithConfig reruns the calculation over kLineData, so it
 * only has an effect after initKLineData has supplied data.
 */
package com.elvator.stock.fragment.stock;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvator.common.BaseItem2;
import com.elvator.stock.DMStockKLineActivity;
import com.elvator.stock.R;
import com.elvator.stock.TechnicalIndicatorCalculator;
import com.elvator.stock.bean.KLineListDisplayConfig;
import com.elvator.stock.bean.KLineListItem;
import com.elvator.stock.bean.KLineNode;
import com.elvator.stock.fragment.technical.ExtremeValueDetailFragment;
import com.elvator.stock.fragment.technical.TechIndicatorConfig;
import com.elvator.stock.fragment.technical.TechIndicatorConfigHost;
import com.elvator.stock.fragment.technical.TechIndicatorConfigManager;
import com.elvator.stock.fragment.technical.TechnicalIndicatorsFragment;
import com.elvator.stock.utils.EmClassifyEnum;
import com.elvator.stock.utils.Utils;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * K线列表视图
 * 以列表形式显示K线数据
 */
public class DMStockKLineListFragment extends CommonListFragment implements DMStockKLineActivity.KLineDisplayView, TechIndicatorConfigHost {
    private static final String TAG = "DMStockKLineListFrag";
    
    /**
     * Both constructors overwrite this. parseMarket and the click handler parse it to find the
     * market and the bare code.
     */
    private String stockcode = "sh000001";
    boolean isMarketIndex;
    /**
     * Replaced on each initKLineData call and passed into every KLineListItem, so it must be set
     * before buildKLineItems runs.
     */
    private int klineType = R.string.kline_oneyear;
    /**
     * -1 means the plain K-line list. A value of zero or more names an indicator row and changes
     * the prompt, click handling, right-fling behaviour and the recalculation on load.
     */
    private int indicatorRowId = -1;

    private List<BaseItem2> kLineItems = new ArrayList<>();
    /**
     * Keeps the node list from the last build so that recalcWithConfig and the extreme-value
     * detail can reuse it without a new load. It is a new list holding the same node objects.
     */
    private List<KLineNode> kLineData = new ArrayList<>();
    
    /** 分类枚举 */
    EmClassifyEnum classify;
    private int emMarket;

    public DMStockKLineListFragment(CommonListActivity context, String stockcode, EmClassifyEnum emClassifyEnum, int emMarket) {
        // A row id of -1 selects plain K-line list mode.
        this(context, stockcode, -1, emClassifyEnum, emMarket);
    }
    
    public DMStockKLineListFragment(CommonListActivity context, String stockcode, int indicatorRowId, EmClassifyEnum emClassifyEnum, int emMarket) {
        super(context);
        // The shared display configuration is initialised before any items are built. onRightFling
        // calls init again before it opens the display menu.
        KLineListDisplayConfig.init(context);
        this.stockcode = stockcode;
        this.indicatorRowId = indicatorRowId;
        this.classify = emClassifyEnum;
        this.emMarket = emMarket;
    }

    private void buildKLineItems(List<KLineNode> datas) {
        // The list is cleared first so that repeated loads or recalculations replace the items
        // instead of appending duplicates.
        kLineItems.clear();
        // 保存原始数据用于自定义参数重算
        kLineData = new ArrayList<>(datas);
        
        for (KLineNode node : datas) {
            // Any negative row id reaches the item as -1, so KLineListItem only ever sees one
            // plain-mode value.
            if (indicatorRowId >= 0) {
                kLineItems.add(new KLineListItem(node, klineType, isMarketIndex, indicatorRowId, emMarket, classify));
            } else {
                kLineItems.add(new KLineListItem(node, klineType, isMarketIndex, -1, emMarket, classify));
            }
        }
    }

    @Override
    public void fillListView(List<BaseItem2> listItems) {
        // Appends the prebuilt items. The list stays empty until initKLineData has run.
        listItems.addAll(kLineItems);
    }
    
    @Override
    public void initKLineData(List<KLineNode> datas, int klineType, boolean isMarketIndex) {
        // The recalculation runs only in indicator mode and only when the config is not the
        // default. Otherwise the nodes keep the indicators they arrived with.
        if (indicatorRowId >= 0) {
            // 指标列表模式：使用自定义参数重算
            List<KLineNode> ascData = new ArrayList<>(datas);
            Collections.reverse(ascData);
            TechIndicatorConfig cfg = getConfig();
            if (!cfg.isDefault()) {
                TechnicalIndicatorCalculator.calculateAllCustom(ascData,
                        cfg.maPeriods, cfg.kdjN, cfg.kdjK, cfg.kdjD,
                        cfg.macdShort, cfg.macdLong, cfg.macdDea,
                        cfg.bollN, cfg.bollK, cfg.biasPeriods,
                        cfg.rsiPeriods, cfg.volumePeriods,
                        cfg.highPeriods, cfg.lowPeriods);
                // 将重算结果同步回datas（ascData与datas互为倒序）
                int totalSize = ascData.size();
                // Index mapping example with 3 nodes: datas[0] takes ascData[2], datas[1] takes
                // ascData[1], and datas[2] takes ascData[0].
                for (int i = 0; i < datas.size() && i < totalSize; i++) {
                    KLineNode target = datas.get(i);
                    KLineNode source = ascData.get(totalSize - 1 - i);
                    target.setIndicators(source.getIndicators());
                }
            }
        }
        // These fields are stored before buildKLineItems because every new KLineListItem reads
        // them.
        this.klineType = klineType;
        this.isMarketIndex = isMarketIndex;
        buildKLineItems(datas);
        refreshFragment();
    }

    @Override
    public void movePoint(boolean isForward) {
        // 列表模式不支持移动指针
    }

    @Override
    public String getPromptText() {
        // Indicator mode returns the row name plus "列表" and skips the one-time hint.
        if (indicatorRowId >= 0) {
            return TechnicalIndicatorsFragment.getRowName(indicatorRowId) + "列表";
        }
        // The flag is written before the hint is spoken, so the right-swipe hint plays only on the
        // first plain-mode prompt while the preference is kept.
        SharedPreferences prefs = mActivity.getSharedPreferences("swipe_prompt_prefs", Context.MODE_PRIVATE);
        if (!prefs.getBoolean("kline_list_prompt_shown", false)) {
            prefs.edit().putBoolean("kline_list_prompt_shown", true).apply();
            Fusion.syncForceTTS("右滑打开自定义显示设置");
        }
        return "K线数据列表";
    }

    @Override
    public void onDataItemClicked(BaseItem2 item) {
        if (item instanceof KLineListItem) {
            KLineListItem klineItem = (KLineListItem) item;
            Log.i("click kline item", klineItem.getKLineNode().toString());
                        
            if (indicatorRowId >= 0) {
                // 指标模式：根据行类型进入对应详情
                KLineNode node = klineItem.getKLineNode();
                // High and low rows open the extreme-value detail, which receives the current
                // config and the whole kLineData list. Every other row shows a text popup built by
                // showContentDetail.
                switch (indicatorRowId) {
                    case TechnicalIndicatorsFragment.ROW_HIGH:
                    case TechnicalIndicatorsFragment.ROW_LOW:
                        // 创新高/创新低：进入极值详情界面
                        ExtremeValueDetailFragment extremeFragment =
                            new ExtremeValueDetailFragment(mActivity, node, indicatorRowId, getConfig(), kLineData, emMarket,classify);
                        Fusion.syncForceTTS(mActivity.getString(R.string.enter));
                        mActivity.enter(extremeFragment);
                        break;
                    default:
                        // 其他行类型：普通详情弹窗
                        showContentDetail(mActivity, klineItem);
                        break;
                }
            } else {
                // 普通模式：进入技术分析
                KLineNode node = klineItem.getKLineNode();
                // Drops the market: "sh000001" and "1.000001" become "000001", "128.00700" becomes
                // "00700". Codes of two characters or fewer pass through unchanged.
                String klineCode = stockcode.contains(".") ? stockcode.substring(stockcode.indexOf('.') + 1)
                        : stockcode.length() > 2 ? stockcode.substring(2) : stockcode;
                // Receives the market from parseMarket, the bare code and the node's current
                // indicators. mActivity is cast to DMStockKLineActivity, so plain mode needs that
                // activity as its host.
                TechnicalIndicatorsFragment ti = new TechnicalIndicatorsFragment(
                        mActivity, parseMarket(), klineCode, "",
                        emMarket, isMarketIndex, (DMStockKLineActivity) mActivity, node, node.getIndicators(), classify);
                Fusion.syncForceTTS(mActivity.getString(R.string.enter));
                mActivity.enter(ti);
            }
        }
    }
    
    /**
     * 解析股票代码获取市场类型（用于技术分析）
     * 处理带前缀(sh000001)和带点号(0.000001)的格式，其余按沪市处理
     */
    private int parseMarket() {
        // Letter prefixes are checked before dotted prefixes, and anything unmatched falls back to
        // 1. For example, "sz000001" gives 2, "90.830799" gives 5 and "128.00700" gives 128.
        if (stockcode.startsWith("sh")) return 1;
        if (stockcode.startsWith("sz")) return 2;
        if (stockcode.startsWith("bj")) return 5;
        if (stockcode.startsWith("0.")) return 2; // 深市
        if (stockcode.startsWith("1.")) return 1; // 沪市
        if (stockcode.startsWith("90.")) return 5; // 北交所
        if (stockcode.startsWith("128.")) return 128;
        return 1;
    }
    
    @Override
    public void onRightFling() {
        // 指标列表模式交给父类处理
        if (indicatorRowId >= 0) {
            // Indicator mode keeps the base fling behaviour and does not open the display menu.
            super.onRightFling();
            return;
        }
        // K线列表模式打开自定义显示菜单
        KLineListDisplayConfig.init(mActivity);
        // The menu gets this fragment so it can refresh the list after each visibility or order
        // change.
        KLineListDisplayMenuFragment configMenu = new KLineListDisplayMenuFragment(mActivity, this);
        mActivity.enter(configMenu);
    }

    // region TechIndicatorConfigHost 实现

    @Override
    public TechIndicatorConfig getConfig() {
        // Fetched from the manager on every call, so a value saved elsewhere is seen on the next
        // use.
        return TechIndicatorConfigManager.getInstance(mActivity).getConfig();
    }

    @Override
    public void saveConfig(TechIndicatorConfig config) {
        TechIndicatorConfigManager.getInstance(mActivity).saveConfig(config);
    }

    @Override
    public void recalcWithConfig() {
        // Nothing is recomputed before any data has arrived. A config saved by the callers still
        // applies when initKLineData next runs in indicator mode.
        if (kLineData.isEmpty()) return;
        // 计算前先将kLineData倒序
        List<KLineNode> ascData = new ArrayList<>(kLineData);
        Collections.reverse(ascData);
        TechIndicatorConfig cfg = getConfig();
        // Unlike initKLineData, this runs even when the config is the default, so a reset actually
        // recomputes with the default values.
        TechnicalIndicatorCalculator.calculateAllCustom(ascData,
                cfg.maPeriods, cfg.kdjN, cfg.kdjK, cfg.kdjD,
                cfg.macdShort, cfg.macdLong, cfg.macdDea,
                cfg.bollN, cfg.bollK, cfg.biasPeriods,
                cfg.rsiPeriods, cfg.volumePeriods,
                cfg.highPeriods, cfg.lowPeriods);
        // 将计算结果同步回kLineData，索引对应：kLineData的i = ascData的(size-1-i)
        int totalSize = ascData.size();
        for (int i = 0; i < kLineData.size() && i < totalSize; i++) {
            KLineNode ascNode = ascData.get(totalSize - 1 - i);
            KLineNode descNode = kLineData.get(i);
            descNode.setIndicators(ascNode.getIndicators());
        }
        // Rebuilds the items from the updated nodes. buildKLineItems copies kLineData into a fresh
        // list again.
        buildKLineItems(kLineData);
        refreshFragment();
    }

    @Override
    public void confirmResetConfig() {
        // 重置为默认参数
        saveConfig(new TechIndicatorConfig());
        // 重算指标数据
        recalcWithConfig();
        Fusion.syncForceTTS("已恢复默认参数");
    }

    @Override
    public void confirmResetSpecificConfig(int rowId) {
        // Only the fields of one row are reset on the fetched config before it is saved. Every
        // other row keeps its custom values, and recalcWithConfig then applies the whole config.
        TechIndicatorConfig cfg = getConfig();
        resetSpecificConfig(cfg, rowId);
        saveConfig(cfg);
        recalcWithConfig();
        Fusion.syncForceTTS("已恢复" + TechnicalIndicatorsFragment.getRowName(rowId) + "默认参数");
    }

    // 按指标行号恢复对应参数的默认值
    private void resetSpecificConfig(TechIndicatorConfig cfg, int rowId) {
        // Array defaults are cloned so that later edits to cfg cannot change the DEFAULT_ arrays.
        // A row id that matches no case leaves cfg unchanged.
        switch (rowId) {
            case TechnicalIndicatorsFragment.ROW_MA:
                cfg.maPeriods = TechIndicatorConfig.DEFAULT_MA_PERIODS.clone();
                break;
            case TechnicalIndicatorsFragment.ROW_HIGH:
                cfg.highPeriods = TechIndicatorConfig.DEFAULT_HIGH_PERIODS.clone();
                break;
            case TechnicalIndicatorsFragment.ROW_LOW:
                cfg.lowPeriods = TechIndicatorConfig.DEFAULT_LOW_PERIODS.clone();
                break;
            case TechnicalIndicatorsFragment.ROW_VOLUME:
                cfg.volumePeriods = TechIndicatorConfig.DEFAULT_VOLUME_PERIODS.clone();
                break;
            case TechnicalIndicatorsFragment.ROW_KDJ:
                cfg.kdjN = TechIndicatorConfig.DEFAULT_KDJ_N;
                cfg.kdjK = TechIndicatorConfig.DEFAULT_KDJ_K;
                cfg.kdjD = TechIndicatorConfig.DEFAULT_KDJ_D;
                break;
            case TechnicalIndicatorsFragment.ROW_MACD:
                cfg.macdShort = TechIndicatorConfig.DEFAULT_MACD_SHORT;
                cfg.macdLong = TechIndicatorConfig.DEFAULT_MACD_LONG;
                cfg.macdDea = TechIndicatorConfig.DEFAULT_MACD_DEA;
                break;
            case TechnicalIndicatorsFragment.ROW_BOLL:
                cfg.bollN = TechIndicatorConfig.DEFAULT_BOLL_N;
                cfg.bollK = TechIndicatorConfig.DEFAULT_BOLL_K;
                break;
            case TechnicalIndicatorsFragment.ROW_BIAS:
                cfg.biasPeriods = TechIndicatorConfig.DEFAULT_BIAS_PERIODS.clone();
                break;
            case TechnicalIndicatorsFragment.ROW_RSI:
                cfg.rsiPeriods = TechIndicatorConfig.DEFAULT_RSI_PERIODS.clone();
                break;
        }
    }

    // endregion

    @Override
    public boolean requestFocus() {
        // Always returns false.
        return false;
    }
    
    @Override
    public void reportContent() {
        // K线列表不实现该方法
    }
    
    /**
     * 显示K线列表的详情内容
     */
    public static void showContentDetail(Context context, KLineListItem item) {
        // Item, description and second description each go on their own line. The full-width comma
        // is then turned into a line break, so "收盘10.5，涨幅1%" shows as two lines.
        String content = item.getItem() + "\n" + 
                        item.getDescription() + "\n" + 
                        item.getDescription2() + "\n";
        content = content.replaceAll("，", "\n");
        Utils.showContentDetail(context, content);
    }
}
