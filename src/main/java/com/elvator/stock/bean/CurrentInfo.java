/*
 * Holds one quote snapshot for a stock symbol as plain fields with getters and setters, plus
 * ...Des methods that turn selected fields into display strings. Money fields are scaled to 亿元
 * when above 100,000,000 or to 万元 when above 10,000, rounded half-up to two decimals. Volume is
 * shown in 手 or 万手. Percentage fields get a '%' suffix with no scaling, and the timestamp is
 * formatted as a local date-time string.
 */
package com.elvator.stock.bean;

import android.annotation.SuppressLint;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CurrentInfo {
    private float current;// 当前价
    private long trade_volume;// 成交量
    private float open;//开盘价
    private float high;//最高价
    private float low;//最低价
    private float avg_price;//均价
    private float turnover_rate;//换手率
    private long volume;//交易量
    private float amplitude;
    private long amount;
    private float current_year_percent;//年初至今
    private long market_capital;//总市值
    private long float_market_capital;//流通市值
    private float percent;//涨跌幅
    private float chg;//涨跌额
    private boolean is_trade;
    private int level;
    private float last_close;//昨收
    private long side;
    private String symbol;
    private long timestamp;

    public long getAmount() {
        return amount;
    }

    /**
     * Divides by 100,000,000 first and falls back to 10,000 only when that quotient is not above
     * 1. The test is strict, so exactly 100,000,000 gives '10000.0万元'. For example, 123,456,789
     * gives 1.23456789, which rounds to 1.23 and prints '1.23亿元'. 350,000,000 prints '3.5亿元'
     * because floatValue drops the trailing zero. Amounts of 10,000 or less are printed as whole
     * 元.
     */
    public String getAmountDes() {
        double amountY = amount / 100000000d;
        if (amountY > 1) {
            return new BigDecimal(amountY).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue() + "亿元";
        }
        double amountW = amount / 10000d;
        if (amountW > 1) {
            return new BigDecimal(amountW).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue() + "万元";
        }
        return amount + "元";
    }

    public float getAmplitude() {
        return amplitude;
    }

    public String getAmplitudeDes() {
        // The stored value is printed as is with '%' appended, so it is expected in percent units;
        // for example, 3.2 gives '3.2%'.
        return amplitude + "%";
    }

    public float getAvg_price() {
        return avg_price;
    }

    public String getAvg_priceDes() {
        return String.valueOf(avg_price);
    }

    public float getChg() {
        return chg;
    }

    public String getChgDes() {
        return String.valueOf(chg);
    }

    public float getCurrent() {
        return current;
    }

    public String getCurrentDes() {
        return String.valueOf(current);
    }

    public float getCurrent_year_percent() {
        return current_year_percent;
    }

    public long getFloat_market_capital() {
        return float_market_capital;
    }

    /**
     * Uses the same thresholds, half-up rounding and trailing-zero behaviour as getAmountDes,
     * applied to float_market_capital.
     */
    public String getFloat_market_capitalDes() {
        double float_market_capitalY = float_market_capital / 100000000d;
        if (float_market_capitalY > 1) {
            return new BigDecimal(float_market_capitalY).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue() + "亿元";
        }
        double float_market_capitalW = float_market_capital / 10000d;
        if (float_market_capitalW > 1) {
            return new BigDecimal(float_market_capitalW).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue() + "万元";
        }
        return float_market_capital + "元";
    }

    public float getHigh() {
        return high;
    }

    public String getHighDes() {
        return String.valueOf(high);
    }

    public float getLast_close() {
        return last_close;
    }

    public String getLast_closeDes() {
        return String.valueOf(last_close);
    }

    public int getLevel() {
        return level;
    }

    public float getLow() {
        return low;
    }

    public String getLowDes() {
        return String.valueOf(low);
    }

    public long getMarket_capital() {
        return market_capital;
    }

    /**
     * Uses the same thresholds, half-up rounding and trailing-zero behaviour as getAmountDes,
     * applied to market_capital.
     */
    public String getMarket_capitalDes() {
        double market_capitalY = market_capital / 100000000d;
        if (market_capitalY > 1) {
            return new BigDecimal(market_capitalY).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue() + "亿元";
        }
        double market_capitalW = market_capital / 10000d;
        if (market_capitalW > 1) {
            return new BigDecimal(market_capitalW).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue() + "万元";
        }
        return market_capital + "元";
    }

    public float getOpen() {
        return open;
    }

    public String getOpenDes() {
        return String.valueOf(open);
    }

    public float getPercent() {
        return percent;
    }

    public String getPercentDes() {
        return percent + "%";
    }

    public long getSide() {
        return side;
    }

    public String getSymbol() {
        return symbol;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @SuppressLint("SimpleDateFormat")
    public String getTimestampDes() {
        // A formatter is created on each call, so no formatter state is shared between callers.
        // timestamp is read as epoch milliseconds and formatted in the device's default time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return simpleDateFormat.format(new Date(timestamp));
    }

    public long getTrade_volume() {
        return trade_volume;
    }

    public float getTurnover_rate() {
        return turnover_rate;
    }

    public String getTurnover_rateDes() {
        return turnover_rate + "%";
    }

    public long getVolume() {
        return volume;
    }

    public String getVolumeDes() {
        // One 手 counts as 100 units here, so 1,000,000 units equal 1万手. For example, 25,000,000
        // gives 25.0 and prints '25.0万手'. 500,000 gives 0.5, which is not above 1, so integer
        // division yields 5000 and prints '5000手', dropping any remainder below 100.
        double volumeW = volume / 1000000d;
        if (volumeW > 1) {
            return new BigDecimal(volumeW).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue() + "万手";
        }
        return (volume / 100) + "手";
    }

    public boolean isIs_trade() {
        return is_trade;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public void setAmplitude(float amplitude) {
        this.amplitude = amplitude;
    }

    public void setAvg_price(float avg_price) {
        this.avg_price = avg_price;
    }

    public void setChg(float chg) {
        this.chg = chg;
    }

    public void setCurrent(float current) {
        this.current = current;
    }

    public void setCurrent_year_percent(float current_year_percent) {
        this.current_year_percent = current_year_percent;
    }

    public void setFloat_market_capital(long float_market_capital) {
        this.float_market_capital = float_market_capital;
    }

    public void setHigh(float high) {
        this.high = high;
    }

    public void setIs_trade(boolean is_trade) {
        this.is_trade = is_trade;
    }

    public void setLast_close(float last_close) {
        this.last_close = last_close;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setLow(float low) {
        this.low = low;
    }

    public void setMarket_capital(long market_capital) {
        this.market_capital = market_capital;
    }

    public void setOpen(float open) {
        this.open = open;
    }

    public void setPercent(float percent) {
        this.percent = percent;
    }

    public void setSide(long side) {
        this.side = side;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setTrade_volume(long trade_volume) {
        this.trade_volume = trade_volume;
    }

    public void setTurnover_rate(float turnover_rate) {
        this.turnover_rate = turnover_rate;
    }

    public void setVolume(long volume) {
        this.volume = volume;
    }
}
