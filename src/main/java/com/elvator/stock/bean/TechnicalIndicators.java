/*
 * Holds one snapshot of technical indicators for a stock: moving averages, KDJ, bias, RSI,
 * Bollinger bands, MACD, period highs and lows, and volume averages. Per-period values live in
 * maps keyed by the period passed to the getters, and single values are nullable Doubles, so null
 * means not set. The per-period getters return null when either the map is unset or the period is
 * absent. It is Serializable, and ExtremeValue is too, so a snapshot with its high and low entries
 * can be serialized as a whole.
 */
package com.elvator.stock.bean;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 技术指标
 */
public class TechnicalIndicators implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Pairs a price with the date string it occurred on; the no-argument constructor leaves price
	 * at 0.0 and date null until the public fields are assigned.
	 */
	public static class ExtremeValue implements Serializable {
		private static final long serialVersionUID = 1L;
		//极值(高点或者低点)
		public double price;
		//对应的日期
		public String date;

		public ExtremeValue(double p, String d) {
			price = p;
			date = d;
		}

		public ExtremeValue() {}

		public String getDate() {
			return date;
		}

		public double getPrice() {
			return price;
		}
	}

	//当前各个阶段的移动平均值
	private Map<Integer, Double> maValues;
	//今日KDJ的三个值
	private Double k, d, j;
	//今日乖离率
	private Map<Integer, Double> biasValues;
	//今日RSI值
	private Map<Integer, Double> rsiValues;
	//今日布林线数据
	private Double bollUpper, bollMid, bollLower;
	//今日MACD指标参数
	private Double dif, dea, macd;
	//各周期的最高、最低值
	private Map<Integer, ExtremeValue> periodHighs;
	private Map<Integer, ExtremeValue> periodLows;
	//各阶段成交量均值
	private Map<Integer, Double> volumeMAs;
	//今日指标的成交量
	private Double volumeToday;

	/**
	 * Returns null both when no map is set and when the period has no entry, so callers cannot
	 * tell these apart; a map holding only period 12 gives null for period 6.
	 */
	public Double getBiasValue(int period) {
		return biasValues != null ? biasValues.get(period) : null;
	}

	public Map<Integer, Double> getBiasValues() {
		return biasValues;
	}

	public Double getBollLower() {
		return bollLower;
	}

	public Double getBollMid() {
		return bollMid;
	}

	public Double getBollUpper() {
		return bollUpper;
	}

	public Double getD() {
		return d;
	}

	public Double getDea() {
		return dea;
	}

	public Double getDif() {
		return dif;
	}

	public Double getJ() {
		return j;
	}

	public Double getK() {
		return k;
	}

	public Double getMAValue(int period) {
		return maValues != null ? maValues.get(period) : null;
	}

	public Map<Integer, Double> getMaValues() {
		return maValues;
	}

	public Double getMacd() {
		return macd;
	}

	public ExtremeValue getPeriodHigh(int period) {
		return periodHighs == null ? null : periodHighs.get(period);
	}

	public Map<Integer, ExtremeValue> getPeriodHighs() {
		return periodHighs;
	}

	public ExtremeValue getPeriodLow(int period) {
		return periodLows == null ? null : periodLows.get(period);
	}

	public Map<Integer, ExtremeValue> getPeriodLows() {
		return periodLows;
	}

	public Double getRsiValue(int period) {
		return rsiValues != null ? rsiValues.get(period) : null;
	}

	public Map<Integer, Double> getRsiValues() {
		return rsiValues;
	}

	/**
	 * Unlike the other per-period getters, this falls back to today's volume when the map is unset
	 * and period is -1: with volumeMAs null and volumeToday 5000.0, period -1 gives 5000.0. Once a
	 * map is set, -1 is looked up in the map only.
	 */
	public Double getVolumeMA(int period) {
		if (volumeMAs != null)
			return volumeMAs.get(period);
		return (period == -1) ? volumeToday : null;
	}

	public Map<Integer, Double> getVolumeMAs() {
		return volumeMAs;
	}

	public Double getVolumeToday() {
		return volumeToday;
	}

	public boolean hasAnyIndicator() {
		// Among the grouped single values only k, dif and bollMid are tested, so d, j, dea, macd
		// or the outer Bollinger bands alone make this false; periodLows is not checked, and an
		// empty map counts as absent.
		return (maValues != null && !maValues.isEmpty()) || k != null || dif != null || bollMid != null ||
				(biasValues != null && !biasValues.isEmpty()) || (rsiValues != null && !rsiValues.isEmpty()) || 
				volumeToday != null || (volumeMAs != null && !volumeMAs.isEmpty()) || 
				(periodHighs != null && !periodHighs.isEmpty());
	}


	public void putPeriodHigh(int period, double price, String date) {
		// Creates the map on the first put, so getPeriodHigh returns null until a high is
		// recorded; a second put for the same period replaces the earlier entry.
		if (periodHighs == null)
			periodHighs = new HashMap<>();
		periodHighs.put(period, new ExtremeValue(price, date));
	}

	public void putPeriodLow(int period, double price, String date) {
		// Mirrors putPeriodHigh: creates the map on the first put and replaces any earlier entry
		// for the same period.
		if (periodLows == null)
			periodLows = new HashMap<>();
		periodLows.put(period, new ExtremeValue(price, date));
	}

	public void setBiasValues(Map<Integer, Double> biasValues) {
		this.biasValues = biasValues;
	}

	public void setBollLower(Double bollLower) {
		this.bollLower = bollLower;
	}

	public void setBollMid(Double bollMid) {
		this.bollMid = bollMid;
	}

	public void setBollUpper(Double bollUpper) {
		this.bollUpper = bollUpper;
	}

	public void setD(Double d) {
		this.d = d;
	}

	public void setDea(Double dea) {
		this.dea = dea;
	}

	public void setDif(Double dif) {
		this.dif = dif;
	}

	public void setJ(Double j) {
		this.j = j;
	}

	public void setK(Double k) {
		this.k = k;
	}

	/**
	 * Stores the given map itself with no copy, so later changes the caller makes to it show
	 * through the getters.
	 */
	public void setMaValues(Map<Integer, Double> maValues) {
		this.maValues = maValues;
	}

	public void setMacd(Double macd) {
		this.macd = macd;
	}

	public void setPeriodHighs(Map<Integer, ExtremeValue> periodHighs) {
		this.periodHighs = periodHighs;
	}

	public void setPeriodLows(Map<Integer, ExtremeValue> periodLows) {
		this.periodLows = periodLows;
	}

	public void setRsiValues(Map<Integer, Double> rsiValues) {
		this.rsiValues = rsiValues;
	}

	public void setVolumeMAs(Map<Integer, Double> volumeMAs) {
		this.volumeMAs = volumeMAs;
	}

	public void setVolumeToday(Double volumeToday) {
		this.volumeToday = volumeToday;
	}

}
