/*
 * Holds one K-line bar: prices, volume, turnover figures and a compact date string, plus a
 * TechnicalIndicators result attached after calculation. setDate strips '-', ' ' and ':' so the
 * date getters can slice fixed positions, and setVolume stores volume as an integer string.
 * Serialization keeps the numeric and date fields, but indicators is transient and comes back
 * null.
 */
package com.elvator.stock.bean;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.math.BigDecimal;

public class KLineNode implements Serializable {
    private double close;   //收盘价值
    private double high;    //最高价值
    private double low;     //最低价值
    private double open;    //开盘价值
    private String date;    //日期，已去掉分隔符
    private String volume;  //交易量

    private double amount;  //成交额
    private double amplitude;  //振幅（单位：百分比）
    private double changePercent;  //涨跌幅（单位：百分比）
    private double changeAmount;  //涨跌额
    private double turnoverRate;  //换手率（单位：百分比）

    // 技术指标计算结果
    private transient TechnicalIndicators indicators;

    public double getClose() {
        return close;
    }

    public double getHigh() {
        return high;
    }

    public double getLow() {
        return low;
    }

    public double getOpen() {
        return open;
    }

    public String getDate() {
        return date;
    }

    public String getVolume() {
        return volume;
    }

    // 获取日期的年份部分
    public String getYear() {
        // Year, month and day assume the date starts with yyyyMMdd; a date shorter than 8
        // characters throws StringIndexOutOfBoundsException.
        return date.substring(0, 4);
    }

    // 获取日期的月份部分
    public String getMonth() {
        return date.substring(4, 6);
    }

    // 获取日期的日部分
    public String getDay() {
        return date.substring(6, 8);
    }

    // 获取时间的小时部分
    public String getHour() {
        // Hour and minute come from the last four characters, so they are meaningful only when the
        // date ends in HHmm, e.g. "…1030" gives "10" and "30".
        return date.substring(date.length() - 4, date.length() - 2);
    }

    // 获取时间的分钟部分
    public String getMinute() {
        return date.substring(date.length() - 2);
    }

    @NonNull
    @Override
    public String toString() {
        return "KLineNode{" +
                "close=" + close +
                ", high=" + high +
                ", low=" + low +
                ", open=" + open +
                ", date='" + date + '\'' +
                ", volume='" + volume + '\'' +
                '}';
    }

    public void setClose(double close) {
        this.close = close;
    }

    public void setHigh(double high) {
        this.high = high;
    }

    public void setLow(double low) {
        this.low = low;
    }

    public void setOpen(double open) {
        this.open = open;
    }

    public void setDate(String date) {
        // Example: "yyyy-MM-dd HH:mm" becomes "yyyyMMddHHmm". A null argument throws
        // NullPointerException.
        this.date = date.replaceAll("-", "").replaceAll(" ", "").replaceAll(":", "");
    }

    public void setVolume(double volume) {
        // new BigDecimal(double) keeps the exact binary value and toBigInteger truncates toward
        // zero, so 1234.9 becomes "1234". NaN or infinity throws NumberFormatException.
        BigDecimal volumeB = new BigDecimal(volume);
        String result = volumeB.toBigInteger().toString();
        this.volume = result;
    }
    
    public double getVolumeValue() {
        try {
            // A null or non-numeric volume is reported as 0 instead of throwing.
            return Double.parseDouble(volume);
        } catch (Exception e) {
            return 0;
        }
    }

    // 获取和设置指标
    public TechnicalIndicators getIndicators() {
        return indicators;
    }

    public void setIndicators(TechnicalIndicators indicators) {
        this.indicators = indicators;
    }

    // 获取和设置成交额
    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    // 获取和设置振幅
    public double getAmplitude() {
        return amplitude;
    }

    public void setAmplitude(double amplitude) {
        this.amplitude = amplitude;
    }

    // 获取和设置涨跌幅
    public double getChangePercent() {
        return changePercent;
    }

    public void setChangePercent(double changePercent) {
        this.changePercent = changePercent;
    }

    // 获取和设置涨跌额
    public double getChangeAmount() {
        return changeAmount;
    }

    public void setChangeAmount(double changeAmount) {
        this.changeAmount = changeAmount;
    }

    // 获取和设置换手率
    public double getTurnoverRate() {
        return turnoverRate;
    }

    public void setTurnoverRate(double turnoverRate) {
        this.turnoverRate = turnoverRate;
    }
}
