/*
 * Holds one stock's quote values as ready-made display strings, along with watch-list flags and
 * alert limits. It turns them into the title, two description lines and a speech string by
 * overriding BaseItem2's hooks. When customDisplay is set, the title and speech are built from
 * MyStockListDisplayConfig's order and visibility through buildFieldText, and both descriptions
 * are empty. Otherwise getDescription opens with the field named by first (buildFirst), then lists
 * its fixed fields, and getDescription2 lists the rest; both skip whichever field was placed
 * first. Any value that is null, empty, "-" or "–" is left out.
 */
package com.elvator.stock;

import androidx.annotation.NonNull;

import com.elvator.common.BaseItem2;
import com.elvator.stock.bean.MyStockListDisplayConfig;
import com.elvator.stock.utils.EmClassifyEnum;
import com.elvator.stock.utils.StringUtils;

import java.io.Serializable;

/**
 * Serializable with an explicit serialVersionUID, so serialized instances keep matching this class
 * only while the field layout stays compatible.
 */
public class DMStockItem extends BaseItem2 implements Serializable {
    private static final long serialVersionUID = 1L;
    public String mStockName; // 股票名称
    public String mStockCode; // 股票代码
    public int mStockType; // 股票类型
    /**
     * Raw change-percentage text; every place that shows it passes it through
     * StringUtils.formatPercent first.
     */
    public String priceLimit; // 涨跌幅
    public String latestPrice; // 最新价
    public String turnoverAmount; // 成交额
    public String changeAmount; // 涨跌额
    public String volume; // 成交量
    public String amplitude; // 振幅
    public String highPrice; // 最高
    public String lowPrice; // 最低
    public String openPrice; // 今开
    public String closePrice; // 昨收
    public String volumeRatio; // 量比
    public String turnoverRate; // 换手率
    
    /**
     * Watch-list flags are stored as ints and handed back unchanged by isMystock and isArstock,
     * not as booleans.
     */
    int ismystock; // 我的自选
    int isarstock; // 特殊关注
    /**
     * The -1 default is kept unless the nine-argument constructor or a direct assignment sets a
     * limit; none of the text builders below read either limit.
     */
    public float upperlimit = -1; // 涨幅提醒
    public float lowerlimit = -1; // 跌幅提醒
    int mystockaddtime;
    int arstockaddtime; // 关注时间
    public String industry; // 行业
    /**
     * Only takes effect while customDisplay is false, because getItem and getSpeakString test
     * customDisplay first.
     */
    public boolean hideCodeInTitle; // 标题中是否隐藏代码
    public boolean customDisplay; // 是否使用自定义显示
    public int lbc; // 连板数
    public String lbcDesc; // 连板标签描述
    public int arsort; // 特关排序
    public String speed; // 涨速
    /**
     * Holds a field name such as "volume" or "priceLimit", compared literally in buildFirst and in
     * both description methods; an unrecognised name puts nothing first and removes nothing from
     * the fixed lists.
     */
    public String first; // 第一个播报代码
    public String avgPrice; // 均价
    /**
     * Shown in getDescription2 only when either count is positive; with both at zero the counts
     * are omitted entirely.
     */
    public int upCount; // 上涨数量
    public int downCount; // 下跌数量
    public EmClassifyEnum classify; // 分类
    
    public Integer emMarketCode;  // 市场代码

    public DMStockItem() {
    }

    /**
     * Package-private base constructor; the public quote constructors chain through it, and
     * everything it does not set keeps its default.
     */
    DMStockItem(String stockName, String stockCode, int stockType) {
        mStockName = stockName;
        mStockCode = stockCode;
        mStockType = stockType;
    }


    /**
     * Adds the change percentage on top of the name, code and type.
     */
    public DMStockItem(String stockName, String stockCode, int stockType, String priceLimit) {
        this(stockName, stockCode, stockType);
        this.priceLimit = priceLimit;
    }

    /**
     * Adds the latest price and turnover amount to the previous constructor's fields.
     */
    public DMStockItem(String stockName, String stockCode, int stockType, String priceLimit, String latestPrice, String turnoverAmount) {
        this(stockName, stockCode, stockType, priceLimit);
        this.latestPrice = latestPrice;
        this.turnoverAmount = turnoverAmount;
    }

    /**
     * Full quote constructor; it chains through the smaller ones, so the order of the first six
     * arguments matches theirs.
     */
    public DMStockItem(String stockName, String stockCode, int stockType, String priceLimit, String latestPrice, String turnoverAmount,
                       String changeAmount, String volume, String amplitude, String highPrice, String lowPrice,
                       String openPrice, String closePrice, String volumeRatio, String turnoverRate) {
        this(stockName, stockCode, stockType, priceLimit, latestPrice, turnoverAmount);
        this.changeAmount = changeAmount;
        this.volume = volume;
        this.amplitude = amplitude;
        this.highPrice = highPrice;
        this.lowPrice = lowPrice;
        this.openPrice = openPrice;
        this.closePrice = closePrice;
        this.volumeRatio = volumeRatio;
        this.turnoverRate = turnoverRate;
    }

    /**
     * Sets the watch-list fields directly instead of chaining, so every quote string stays null
     * and customDisplay and hideCodeInTitle stay false.
     */
    DMStockItem(String stockName, String stockCode, int stockType, int ismystock, int isarstock, float upperlimit, float lowerlimit, int mystockaddtime, int arstockaddtime) {
        mStockName = stockName;
        mStockCode = stockCode;
        mStockType = stockType;
        this.ismystock = ismystock;
        this.isarstock = isarstock;
        this.upperlimit = upperlimit;
        this.lowerlimit = lowerlimit;
        this.mystockaddtime = mystockaddtime;
        this.arstockaddtime = arstockaddtime;
    }

    /**
     * Priority is customDisplay, then hideCodeInTitle, then the default; for example, name N and
     * code 600000 give "N，600000".
     */
    @Override
    protected String getItem() {
        // 如果使用自定义显示，则返回自定义字符串（显示所有开启的项目）
        if (customDisplay) {
            return buildCustomDataString();
        }
        // 如果隐藏代码，则只返回股票名称
        if (hideCodeInTitle) {
            return mStockName;
        }
        return mStockName + "，" + mStockCode;
    }

    /**
     * 构建自定义数据字符串
     * 根据 MyStockListDisplayConfig 的顺序和开关状态显示
     */
    private String buildCustomDataString() {
        // Loading is requested before each walk, so the order and visibility are read from the
        // config on every call rather than cached here.
        MyStockListDisplayConfig.ensureLoaded();
        StringBuilder sb = new StringBuilder();
        
        // Ids are visited in configured order; hidden ids and ids that produce no text are
        // skipped, and "，" goes only between entries, so there is never a leading or trailing
        // separator.
        for (Integer id : MyStockListDisplayConfig.getItemOrder()) {
            if (!MyStockListDisplayConfig.isVisible(id)) {
                continue;
            }
            String field = buildFieldText(id);
            if (field != null && !field.isEmpty()) {
                if (sb.length() > 0) {
                    sb.append("，");
                }
                sb.append(field);
            }
        }
        // Fallback when nothing visible produced text: name, then code, joined by "，" only if both
        // exist; if both are empty the result is "".
        if (sb.length() == 0) {
            if (mStockName != null && !mStockName.isEmpty()) sb.append(mStockName);
            if (mStockCode != null && !mStockCode.isEmpty()) {
                if (sb.length() > 0) sb.append("，");
                sb.append(mStockCode);
            }
        }
        return sb.toString();
    }

    /**
     * 构建 speak 自定义字符串
     */
    private String buildCustomSpeakString() {
        // Same walk as buildCustomDataString, but each segment also carries a speech tag.
        MyStockListDisplayConfig.ensureLoaded();
        StringBuilder sb = new StringBuilder();
        
        for (Integer id : MyStockListDisplayConfig.getItemOrder()) {
            if (!MyStockListDisplayConfig.isVisible(id)) {
                continue;
            }
            String field = buildFieldText(id);
            if (field != null && !field.isEmpty()) {
                if (sb.length() > 0) {
                    sb.append("，");
                }
                // 股票代码和股票名称需要朗读数字
                if (id == 0 || id == 2) {
                    sb.append("[n1]");
                } else {
                    sb.append("[n0]");
                }
                // Replaces every "-" and "+" in the segment, not just a leading sign; for example,
                // "涨跌额：-0.12" becomes "涨跌额：负0.12".
                sb.append(field.replace("-", "负").replace("+", "正"));
            }
        }
        if (sb.length() == 0) {
            // Fallback mirrors the display version, with each of the name and code tagged [n1].
            if (mStockName != null && !mStockName.isEmpty()) sb.append("[n1]").append(mStockName);
            if (mStockCode != null && !mStockCode.isEmpty()) {
                if (sb.length() > 0) sb.append("，");
                sb.append("[n1]").append(mStockCode);
            }
        }
        return sb.toString();
    }

    /**
     * 根据指标 ID 构建字段文本
     */
    private String buildFieldText(int id) {
        // Returns null for a missing or placeholder value so callers drop the entry. Volume also
        // treats "0.000万" as missing, and average price treats "0" as missing. For example,
        // latestPrice "10.50" gives "最新价：10.50", while "–" gives null. Ids without a case fall to
        // default and never appear.
        switch (id) {
            case MyStockListDisplayConfig.FIELD_NAME: // 证券简称
                return (mStockName != null && !mStockName.isEmpty()) ? mStockName : null;
            case MyStockListDisplayConfig.FIELD_CODE: // 证券代码
                return (mStockCode != null && !mStockCode.isEmpty()) ? mStockCode : null;
            case MyStockListDisplayConfig.FIELD_LATEST_PRICE: // 当前价
                return (latestPrice != null && !latestPrice.isEmpty() && !"-".equals(latestPrice) && !"–".equals(latestPrice)) ? "最新价：" + latestPrice : null;
            case MyStockListDisplayConfig.FIELD_CHANGE_PERCENT: // 涨跌幅
                return (priceLimit != null && !priceLimit.isEmpty() && !"-".equals(priceLimit) && !"–".equals(priceLimit)) ? "涨跌幅：" + StringUtils.formatPercent(priceLimit) : null;
            case MyStockListDisplayConfig.FIELD_VOLUME: // 成交量
                return (volume != null && !volume.isEmpty() && !"-".equals(volume) && !"–".equals(volume) && !"0.000万".equals(volume)) ? "成交量：" + volume : null;
            case MyStockListDisplayConfig.FIELD_AVG_PRICE: // 均价
                return (avgPrice != null && !avgPrice.isEmpty() && !"0".equals(avgPrice) && !"-".equals(avgPrice) && !"–".equals(avgPrice)) ? "均价：" + avgPrice : null;
            case MyStockListDisplayConfig.FIELD_CHANGE_AMOUNT: // 涨跌额
                return (changeAmount != null && !changeAmount.isEmpty() && !"-".equals(changeAmount) && !"–".equals(changeAmount)) ? "涨跌额：" + changeAmount : null;
            case MyStockListDisplayConfig.FIELD_TURNOVER_AMOUNT: // 成交额
                return (turnoverAmount != null && !turnoverAmount.isEmpty() && !"-".equals(turnoverAmount) && !"–".equals(turnoverAmount)) ? "成交额：" + turnoverAmount : null;
            case MyStockListDisplayConfig.FIELD_TURNOVER_RATE: // 换手率
                return (turnoverRate != null && !turnoverRate.isEmpty() && !"-".equals(turnoverRate) && !"–".equals(turnoverRate)) ? "换手率：" + turnoverRate : null;
            default:
                return null;
        }
    }

    /**
     * 构建第一个播报的内容
     */
    private String buildFirst() {
        // Returns "" when first is unset, so getDescription then starts straight with its fixed
        // list.
        StringBuilder builder = new StringBuilder();
        if (first == null || first.isEmpty()) {
            return builder.toString();
        }
        // At most one branch matches, and each branch ends its text with "，" so getDescription can
        // append straight after it. If first names a field whose value is missing, the result is
        // "", and that field is still excluded from the fixed lists by name.
        if ("priceLimit".equals(first) && priceLimit != null && !priceLimit.isEmpty() && !"-".equals(priceLimit) && !"–".equals(priceLimit)) {
            builder.append("涨跌幅：");
            builder.append(StringUtils.formatPercent(priceLimit));
            builder.append("，");
        } else if ("latestPrice".equals(first) && latestPrice != null && !latestPrice.isEmpty() && !"-".equals(latestPrice) && !"–".equals(latestPrice)) {
            builder.append("最新价：");
            builder.append(latestPrice);
            builder.append("，");
        } else if ("changeAmount".equals(first) && changeAmount != null && !changeAmount.isEmpty() && !"-".equals(changeAmount) && !"–".equals(changeAmount)) {
            builder.append("涨跌额：");
            builder.append(changeAmount);
            builder.append("，");
        } else if ("volume".equals(first) && volume != null && !volume.isEmpty() && !"-".equals(volume) && !"–".equals(volume) && !"0.000万".equals(volume)) {
            builder.append("成交量：");
            builder.append(volume);
            builder.append("，");
        } else if ("industry".equals(first) && industry != null && !industry.isEmpty() && !"-".equals(industry) && !"–".equals(industry)) {
            builder.append("行业：");
            builder.append(industry);
            builder.append("，");
        } else if ("lbcDesc".equals(first) && lbcDesc != null && !lbcDesc.isEmpty() && !"-".equals(lbcDesc) && !"–".equals(lbcDesc)) {
            // The connected-board description is appended without a label, unlike every other
            // field.
            builder.append(lbcDesc);
            builder.append("，");
        } else if ("avgPrice".equals(first) && avgPrice != null && !avgPrice.isEmpty() && !"0".equals(avgPrice) && !"-".equals(avgPrice) && !"–".equals(avgPrice)) {
            builder.append("均价：");
            builder.append(avgPrice);
            builder.append("，");
        } else if ("turnoverAmount".equals(first) && turnoverAmount != null && !turnoverAmount.isEmpty() && !"-".equals(turnoverAmount) && !"–".equals(turnoverAmount)) {
            builder.append("成交额：");
            builder.append(turnoverAmount);
            builder.append("，");
        } else if ("amplitude".equals(first) && amplitude != null && !amplitude.isEmpty() && !"-".equals(amplitude) && !"–".equals(amplitude)) {
            builder.append("振幅：");
            builder.append(amplitude);
            builder.append("，");
        } else if ("highPrice".equals(first) && highPrice != null && !highPrice.isEmpty() && !"-".equals(highPrice) && !"–".equals(highPrice)) {
            builder.append("最高：");
            builder.append(highPrice);
            builder.append("，");
        } else if ("lowPrice".equals(first) && lowPrice != null && !lowPrice.isEmpty() && !"-".equals(lowPrice) && !"–".equals(lowPrice)) {
            builder.append("最低：");
            builder.append(lowPrice);
            builder.append("，");
        } else if ("openPrice".equals(first) && openPrice != null && !openPrice.isEmpty() && !"-".equals(openPrice) && !"–".equals(openPrice)) {
            builder.append("今开：");
            builder.append(openPrice);
            builder.append("，");
        } else if ("closePrice".equals(first) && closePrice != null && !closePrice.isEmpty() && !"-".equals(closePrice) && !"–".equals(closePrice)) {
            builder.append("昨收：");
            builder.append(closePrice);
            builder.append("，");
        } else if ("volumeRatio".equals(first) && volumeRatio != null && !volumeRatio.isEmpty() && !"-".equals(volumeRatio) && !"–".equals(volumeRatio)) {
            builder.append("量比：");
            builder.append(volumeRatio);
            builder.append("，");
        } else if ("turnoverRate".equals(first) && turnoverRate != null && !turnoverRate.isEmpty() && !"-".equals(turnoverRate) && !"–".equals(turnoverRate)) {
            builder.append("换手率：");
            builder.append(turnoverRate);
            builder.append("，");
        } else if ("speed".equals(first) && speed != null && !speed.isEmpty() && !"-".equals(speed) && !"–".equals(speed)) {
            builder.append("涨速：");
            builder.append(StringUtils.formatPercent(speed));
            builder.append("，");
        }
        return builder.toString();
    }

    /**
     * Returns "" under customDisplay, because getItem already carries all visible fields in that
     * mode.
     */
    @Override
    protected String getDescription() {
        // 如果使用自定义显示，则返回空字符串（description 已经合并到 item 中）
        if (customDisplay) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        // The first-field text goes ahead of the fixed order: latest price, change percentage,
        // change amount, volume, industry, connected-board description.
        builder.append(buildFirst());
        // Each check also excludes the field named by first, so no value appears twice in the
        // description.
        if (!"latestPrice".equals(first) && latestPrice != null && !latestPrice.isEmpty() && !"-".equals(latestPrice) && !"–".equals(latestPrice)) {
            builder.append("最新价：");
            builder.append(latestPrice);
            builder.append("，");
        }
        if (!"priceLimit".equals(first) && priceLimit != null && !priceLimit.isEmpty() && !"-".equals(priceLimit) && !"–".equals(priceLimit)) {
            builder.append("涨跌幅：");
            builder.append(StringUtils.formatPercent(priceLimit));
            builder.append("，");
        }
        if (!"changeAmount".equals(first) && changeAmount != null && !changeAmount.isEmpty() && !"-".equals(changeAmount) && !"–".equals(changeAmount)) {
            builder.append("涨跌额：");
            builder.append(changeAmount);
            builder.append("，");
        }
        if (!"volume".equals(first) && volume != null && !volume.isEmpty() && !"-".equals(volume) && !"–".equals(volume) && !"0.000万".equals(volume)) {
            builder.append("成交量：");
            builder.append(volume);
            builder.append("，");
        }
        if (!"industry".equals(first) && industry != null && !industry.isEmpty() && !"-".equals(industry) && !"–".equals(industry)) {
            builder.append("行业：");
            builder.append(industry);
            builder.append("，");
        }
        if (!"lbcDesc".equals(first) && lbcDesc != null && !lbcDesc.isEmpty() && !"-".equals(lbcDesc) && !"–".equals(lbcDesc)) {
            builder.append(lbcDesc);
            builder.append("，");
        }
        // Only one trailing "，" is trimmed. For example, first="volume" with volume "1.2万",
        // latestPrice "10.5" and everything else empty gives "成交量：1.2万，最新价：10.5".
        String s = builder.toString();
        return s.endsWith("，") ? s.substring(0, s.length() - 1) : s;
    }

    /**
     * Does not call buildFirst; it only skips the field that first names, because that field has
     * already been placed in getDescription.
     */
    @Override
    protected String getDescription2() {
        // 如果使用自定义显示，则返回空字符串（description2 已经合并到 item 中）
        if (customDisplay) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        // Average price "0" is treated as missing here as well, matching buildFieldText and
        // buildFirst.
        if (!"avgPrice".equals(first) && avgPrice != null && !avgPrice.isEmpty() && !"0".equals(avgPrice) && !"-".equals(avgPrice) && !"–".equals(avgPrice)) {
            builder.append("均价：");
            builder.append(avgPrice);
            builder.append("，");
        }
        if (!"turnoverAmount".equals(first) && turnoverAmount != null && !turnoverAmount.isEmpty() && !"-".equals(turnoverAmount) && !"–".equals(turnoverAmount)) {
            builder.append("成交额：");
            builder.append(turnoverAmount);
            builder.append("，");
        }
        if (!"amplitude".equals(first) && amplitude != null && !amplitude.isEmpty() && !"-".equals(amplitude) && !"–".equals(amplitude)) {
            builder.append("振幅：");
            builder.append(amplitude);
            builder.append("，");
        }
        if (!"highPrice".equals(first) && highPrice != null && !highPrice.isEmpty() && !"-".equals(highPrice) && !"–".equals(highPrice)) {
            builder.append("最高：");
            builder.append(highPrice);
            builder.append("，");
        }
        if (!"lowPrice".equals(first) && lowPrice != null && !lowPrice.isEmpty() && !"-".equals(lowPrice) && !"–".equals(lowPrice)) {
            builder.append("最低：");
            builder.append(lowPrice);
            builder.append("，");
        }
        if (!"openPrice".equals(first) && openPrice != null && !openPrice.isEmpty() && !"-".equals(openPrice) && !"–".equals(openPrice)) {
            builder.append("今开：");
            builder.append(openPrice);
            builder.append("，");
        }
        if (!"closePrice".equals(first) && closePrice != null && !closePrice.isEmpty() && !"-".equals(closePrice) && !"–".equals(closePrice)) {
            builder.append("昨收：");
            builder.append(closePrice);
            builder.append("，");
        }
        if (!"volumeRatio".equals(first) && volumeRatio != null && !volumeRatio.isEmpty() && !"-".equals(volumeRatio) && !"–".equals(volumeRatio)) {
            builder.append("量比：");
            builder.append(volumeRatio);
            builder.append("，");
        }
        if (!"turnoverRate".equals(first) && turnoverRate != null && !turnoverRate.isEmpty() && !"-".equals(turnoverRate) && !"–".equals(turnoverRate)) {
            builder.append("换手率：");
            builder.append(turnoverRate);
            builder.append("，");
        }
        // The rise and fall counts have no matching first option and are not skipped by it; they
        // are printed together even when one of them is zero, for example "上涨：3家，下跌：0家".
        if (upCount > 0 || downCount > 0) {
            builder.append("上涨：");
            builder.append(upCount);
            builder.append("家，下跌：");
            builder.append(downCount);
            builder.append("家，");
        }
        if (!"speed".equals(first) && speed != null && !speed.isEmpty() && !"-".equals(speed) && !"–".equals(speed)) {
            builder.append("涨速：");
            builder.append(StringUtils.formatPercent(speed));
            builder.append("，");
        }
        // Same trailing-separator trim as getDescription, so an item with no values returns "".
        String s = builder.toString();
        return s.endsWith("，") ? s.substring(0, s.length() - 1) : s;
    }

    public String getmStockCode() {
        return mStockCode;
    }

    public String getmStockName() {
        return mStockName;
    }

    public int getmStockType() {
        return mStockType;
    }

    /**
     * Despite the is-prefix, returns the stored int flag as it is.
     */
    public int isArstock() {
        return isarstock;
    }

    /**
     * Same as isArstock: the raw int is returned, not a boolean.
     */
    public int isMystock() {
        return ismystock;
    }

    public void setmStockCode(String mStockCode) {
        this.mStockCode = mStockCode;
    }

    public void setmStockName(String mStockName) {
        this.mStockName = mStockName;
    }

    public void setmStockType(int mStockType) {
        this.mStockType = mStockType;
    }

    public float getLowerlimit() {
        return lowerlimit;
    }

    public float getUpperlimit() {
        return upperlimit;
    }

    /**
     * Under customDisplay the tagged custom string is used, and the description methods are not
     * called.
     */
    @Override
    protected String getSpeakString() {
        // 如果使用自定义显示，使用自定义的 speak 字符串
        if (customDisplay) {
            return buildCustomSpeakString();
        }
        // 如果隐藏代码，speak 时也只朗读股票名称
        if (hideCodeInTitle) {
            // The name is tagged [n1] and each description segment [n0], with "-" and "+" spelled
            // out as 负 and 正 in the descriptions only, not in the name.
            return "[n1]" + mStockName + "，[n0]" + getDescription().replace("-", "负").replace("+", "正") + "，[n0]" + getDescription2().replace("-", "负").replace("+", "正");
        }
        // The code follows the name inside the same [n1] segment, with no separate tag of its own.
        return "[n1]" + mStockName + "，" + mStockCode + "，[n0]" + getDescription().replace("-", "负").replace("+", "正") + "，[n0]" + getDescription2().replace("-", "负").replace("+", "正");
    }

    @Override
    @NonNull
    public String toString() {
        // Lists identity, watch-list and alert fields plus a few display fields; most quote
        // strings, such as prices and volumes, are left out.
        return "DMStockItem [mStockName=" + mStockName + ", mStockCode=" + mStockCode + ", mStockType=" + mStockType +
               ", ismystock=" + ismystock + ", isarstock=" + isarstock + ", upperlimit=" + upperlimit +
               ", lowerlimit=" + lowerlimit + ", industry=" + industry + ", lbc=" + lbc +
               ", lbcDesc=" + lbcDesc + ", speed=" + speed + ", upCount=" + upCount +
               ", downCount=" + downCount + ", first=" + first + "]";
    }

}
