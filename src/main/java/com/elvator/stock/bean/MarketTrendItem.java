/*
 * Holds one point of a market trend series: index levels, volumes and turnover for Shanghai and
 * Shenzhen, plus a separate set of period figures with their own label. Values move only through
 * setters and getters, with no validation, so any string fields not set stay null. A single getter
 * derives a value, by adding the two exchanges' per-point amounts.
 */
package com.elvator.stock.bean;

public class MarketTrendItem {
    private double periodChangePercent;  // 时间段涨跌幅
    private double periodShAmount;       // 时间段上海市场成交额
    private double periodSzAmount;       // 时间段深圳市场成交额
    /**
     * Free-form text; no format is parsed or enforced for this or time.
     */
    private String periodTime;           // 时间段
    /**
     * Stored independently; it is not kept equal to periodShAmount + periodSzAmount.
     */
    private double periodTotalAmount;    // 时间段总成交额
    private double shAmount;             // 上海市场成交额
    private double shIndex;              // 上证综指
    private double shVolume;             // 上海市场成交量
    private double szAmount;             // 深圳市场成交额
    private double szIndex;              // 深证成指
    private double szVolume;             // 深圳市场成交量
    private String time;                 // 时间
    
    // Getters
    public double getPeriodChangePercent() {
        return periodChangePercent;
    }
    
    public double getPeriodShAmount() {
        return periodShAmount;
    }
    
    public double getPeriodSzAmount() {
        return periodSzAmount;
    }
    
    public String getPeriodTime() {
        return periodTime;
    }
    
    public double getPeriodTotalAmount() {
        return periodTotalAmount;
    }
    
    public double getShAmount() {
        return shAmount;
    }
    
    public double getShIndex() {
        return shIndex;
    }
    
    public double getShVolume() {
        return shVolume;
    }
    
    public double getSzAmount() {
        return szAmount;
    }
    
    public double getSzIndex() {
        return szIndex;
    }
    
    public double getSzVolume() {
        return szVolume;
    }
    
    public String getTime() {
        return time;
    }
    
    /**
     * Sums the non-period fields shAmount and szAmount, not periodShAmount and periodSzAmount;
     * e.g. 1.2 + 0.8 gives 2.0.
     */
    public double getTotalMinuteAmount() {
        return shAmount + szAmount;
    }
    
    // Setters
    public void setPeriodChangePercent(double periodChangePercent) {
        this.periodChangePercent = periodChangePercent;
    }
    
    public void setPeriodShAmount(double periodShAmount) {
        this.periodShAmount = periodShAmount;
    }
    
    public void setPeriodSzAmount(double periodSzAmount) {
        this.periodSzAmount = periodSzAmount;
    }
    
    public void setPeriodTime(String periodTime) {
        this.periodTime = periodTime;
    }
    
    /**
     * Takes the value as given, with no check against the two period exchange amounts.
     */
    public void setPeriodTotalAmount(double periodTotalAmount) {
        this.periodTotalAmount = periodTotalAmount;
    }
    
    public void setShAmount(double shAmount) {
        this.shAmount = shAmount;
    }
    
    public void setShIndex(double shIndex) {
        this.shIndex = shIndex;
    }
    
    public void setShVolume(double shVolume) {
        this.shVolume = shVolume;
    }
    
    public void setSzAmount(double szAmount) {
        this.szAmount = szAmount;
    }
    
    public void setSzIndex(double szIndex) {
        this.szIndex = szIndex;
    }
    
    public void setSzVolume(double szVolume) {
        this.szVolume = szVolume;
    }
    
    public void setTime(String time) {
        this.time = time;
    }
}
