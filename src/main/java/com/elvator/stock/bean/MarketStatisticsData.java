/*
 * Holds one snapshot of market-wide statistics: stock counts by price move, limit-up and
 * limit-down counts, consecutive-limit counts, per-exchange turnover, capitalisation and average
 * price for Shanghai and Shenzhen, yesterday's turnover and an update time. Callers fill it
 * through setters and read it through getters, and nothing is checked on the way in. Three getters
 * do not read a stored field but add the two exchanges' values on each call. Until a setter runs,
 * every field keeps the Java default of 0.
 */
package com.elvator.stock.bean;

public class MarketStatisticsData {
    // 涨跌幅分布
    private int up5PctCount;        // 涨幅大于5%数量
    private int riseCount;          // 上涨数量
    private int flatCount;          // 平盘数量
    private int fallCount;          // 下跌数量
    private int down5PctCount;      // 跌幅大于5%数量
    /**
     * Stored on its own; nothing here requires it to equal riseCount + flatCount + fallCount.
     */
    private int totalStockCount;    // 总股票数量
    
    // 涨停统计
    private int zdtZtc;             // 涨停数量
    private int zdtDtc;             // 跌停数量
    /**
     * Set directly by the caller and never computed from the two-, three- and four-board counts
     * below, so they can disagree.
     */
    private int consecutiveLimitCount;  // 连板数量
    private int erLianBanCount;     // 二连板数量
    private int sanLianBanCount;    // 三连板数量
    private int siLianBanCount;     // 四连板数量
    
    // 上海市场
    private double shAmount;         // 上海市场成交额
    private double shFloatMarketCap; // 上海市场流通市值
    private double shTotalMarketCap; // 上海市场总市值
    private double shAvgPrice;       // 上海市场平均股价
    
    // 深圳市场
    private double szAmount;         // 深圳市场成交额
    private double szFloatMarketCap; // 深圳市场流通市值
    private double szTotalMarketCap; // 深圳市场总市值
    private double szAvgPrice;       // 深圳市场平均股价
    
    // 比较数据
    private double yesterdayTotalAmount;    // 昨日总成交额
    
    /**
     * Never stamped by this class; it stays 0 until setUpdateTime is called, and its unit is
     * whatever the caller passes.
     */
    private long updateTime;         // 更新时间
    
    public int getConsecutiveLimitCount() {
        return consecutiveLimitCount;
    }
    
    public int getDown5PctCount() {
        return down5PctCount;
    }
    
    public int getErLianBanCount() {
        return erLianBanCount;
    }
    
    public int getFallCount() {
        return fallCount;
    }
    
    public int getFlatCount() {
        return flatCount;
    }
    
    public int getRiseCount() {
        return riseCount;
    }
    
    public int getSanLianBanCount() {
        return sanLianBanCount;
    }
    
    public double getShAmount() {
        return shAmount;
    }
    
    public double getShAvgPrice() {
        return shAvgPrice;
    }
    
    public double getShFloatMarketCap() {
        return shFloatMarketCap;
    }
    
    public double getShTotalMarketCap() {
        return shTotalMarketCap;
    }
    
    public int getSiLianBanCount() {
        return siLianBanCount;
    }
    
    public double getSzAmount() {
        return szAmount;
    }
    
    public double getSzAvgPrice() {
        return szAvgPrice;
    }
    
    public double getSzFloatMarketCap() {
        return szFloatMarketCap;
    }
    
    public double getSzTotalMarketCap() {
        return szTotalMarketCap;
    }
    
    /**
     * Derived on every call rather than stored, so a change to either exchange's amount shows up
     * at once; e.g. shAmount 4000 and szAmount 5000 give 9000.
     */
    public double getTotalAmount() {
        return shAmount + szAmount;
    }
    
    /**
     * Same derivation as getTotalAmount, using the two float-cap fields; there is no stored total
     * that could go stale.
     */
    public double getTotalFloatMarketCap() {
        return shFloatMarketCap + szFloatMarketCap;
    }
    
    /**
     * Adds the two total-cap fields on each call; e.g. 40 + 35 gives 75.
     */
    public double getTotalMarketCap() {
        return shTotalMarketCap + szTotalMarketCap;
    }
    
    public int getTotalStockCount() {
        return totalStockCount;
    }
    
    public int getUp5PctCount() {
        return up5PctCount;
    }
    
    public long getUpdateTime() {
        return updateTime;
    }
    
    /**
     * Read back unchanged; no ratio or difference against today's total is computed here.
     */
    public double getYesterdayTotalAmount() {
        return yesterdayTotalAmount;
    }
    
    public int getZdtDtc() {
        return zdtDtc;
    }
    
    public int getZdtZtc() {
        return zdtZtc;
    }
    
    public void setConsecutiveLimitCount(int consecutiveLimitCount) {
        this.consecutiveLimitCount = consecutiveLimitCount;
    }
    
    public void setDown5PctCount(int down5PctCount) {
        this.down5PctCount = down5PctCount;
    }
    
    public void setErLianBanCount(int erLianBanCount) {
        this.erLianBanCount = erLianBanCount;
    }
    
    public void setFallCount(int fallCount) {
        this.fallCount = fallCount;
    }
    
    public void setFlatCount(int flatCount) {
        this.flatCount = flatCount;
    }
    
    public void setRiseCount(int riseCount) {
        this.riseCount = riseCount;
    }
    
    public void setSanLianBanCount(int sanLianBanCount) {
        this.sanLianBanCount = sanLianBanCount;
    }
    
    public void setShAmount(double shAmount) {
        this.shAmount = shAmount;
    }
    
    public void setShAvgPrice(double shAvgPrice) {
        this.shAvgPrice = shAvgPrice;
    }
    
    public void setShFloatMarketCap(double shFloatMarketCap) {
        this.shFloatMarketCap = shFloatMarketCap;
    }
    
    public void setShTotalMarketCap(double shTotalMarketCap) {
        this.shTotalMarketCap = shTotalMarketCap;
    }
    
    public void setSiLianBanCount(int siLianBanCount) {
        this.siLianBanCount = siLianBanCount;
    }
    
    public void setSzAmount(double szAmount) {
        this.szAmount = szAmount;
    }
    
    public void setSzAvgPrice(double szAvgPrice) {
        this.szAvgPrice = szAvgPrice;
    }
    
    public void setSzFloatMarketCap(double szFloatMarketCap) {
        this.szFloatMarketCap = szFloatMarketCap;
    }
    
    public void setSzTotalMarketCap(double szTotalMarketCap) {
        this.szTotalMarketCap = szTotalMarketCap;
    }
    
    public void setTotalStockCount(int totalStockCount) {
        this.totalStockCount = totalStockCount;
    }
    
    public void setUp5PctCount(int up5PctCount) {
        this.up5PctCount = up5PctCount;
    }
    
    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }
    
    public void setYesterdayTotalAmount(double yesterdayTotalAmount) {
        this.yesterdayTotalAmount = yesterdayTotalAmount;
    }
    
    public void setZdtDtc(int zdtDtc) {
        this.zdtDtc = zdtDtc;
    }
    
    public void setZdtZtc(int zdtZtc) {
        this.zdtZtc = zdtZtc;
    }
}
