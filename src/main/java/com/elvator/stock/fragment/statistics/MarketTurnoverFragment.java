/*
 * Shows, for each 5-minute mark of the current day, the combined running turnover of two index
 * series next to the same mark on the most recent other date in the data that shares a time point.
 * The first fill of an empty list starts a background task. That task fetches both K-line series,
 * groups amounts by date and time, and merges them into per-date cumulative totals. It then picks
 * a comparison date and computes a change and percentage for each of today's time points.
 * onSuccess turns those points into items cached in dataList, which later fill calls hand out
 * directly, and isLoading blocks a second load while one is running.
 */
package com.elvator.stock.fragment.statistics;

import com.elvator.common.BaseItem2;
import com.elvator.stock.bean.KLineNode;
import com.elvator.stock.net.EastmoneyHttp;
import com.elvator.stock.net.response.EastmoneyKlineResponse;
import com.elvator.stock.utils.Utils;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.IAsyncTask;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MarketTurnoverFragment extends CommonListFragment {

private static final String TAG = "MarketTurnoverFragment";

// 保存格式化后的数据列表（供列表界面使用）
private List<BaseItem2> dataList = new ArrayList<>();

// 标记是否正在加载
private boolean isLoading = false;

public MarketTurnoverFragment(CommonListActivity activity) {
    super(activity);
}

@Override
public String getPromptText() {
    return "总成交额5分钟时段对比";
}

@Override
public void onDataItemClicked(BaseItem2 dataItem) {
    // Only TurnoverItem rows are handled; the detail view shows the time label on the first line
    // and the sentence below it.
    if (dataItem instanceof TurnoverItem) {
        TurnoverItem turnoverItem = (TurnoverItem) dataItem;
        String content = turnoverItem.getItem() + "\n" + turnoverItem.getDescription();
        Utils.showContentDetail(mActivity, content);
    }
}

@Override
public void fillListView(List<BaseItem2> dataArrayList) {
    // 如果数据为空且未在加载，则开始加载
    if (dataList.isEmpty() && !isLoading) {
        // After a failure or cancel, dataList stays empty and isLoading is cleared, so the next
        // fill call tries the load again.
        loadTurnoverData();
    } else {
        // 否则直接显示已加载的数据
        dataArrayList.addAll(dataList);
    }
}

/**
 * 加载上证指数和深证成指的5分钟成交额数据
 * 并生成每个时间段的成交额对比（与前一交易日）
 */
private void loadTurnoverData() {
    // 设置加载标志
    isLoading = true;

    // dataPoints belongs to this anonymous task: doInBackground fills it and onSuccess reads it.
    AsyncTaskDialog.open(mActivity, null, "加载", new IAsyncTask() {
		private List<TimePointData> dataPoints = new ArrayList<>();

		@Override
		public Integer doInBackground(AsyncTaskDialog asyncTaskDialog) {
			try {
				// 获取5分钟线数据
				EastmoneyKlineResponse shResponse = EastmoneyHttp.getKlineData("1.000001", 5, 1, 200, null); // 上证指数
				EastmoneyKlineResponse szResponse = EastmoneyHttp.getKlineData("0.399001", 5, 1, 200, null); // 深证成指

				// Totals need both series, so a missing response from either one fails the whole
				// load.
				if (shResponse == null || szResponse == null) {
					return -1;
				}

				List<KLineNode> shNodes = shResponse.getKlines();
				List<KLineNode> szNodes = szResponse.getKlines();

				if (shNodes == null || szNodes == null || shNodes.isEmpty() || szNodes.isEmpty()) {
					return -1;
				}

				// 按日期和时间点组织数据
				Map<String, Map<String, BigDecimal>> shDateTimeMap = buildDateAmountMap(shNodes);
				Map<String, Map<String, BigDecimal>> szDateTimeMap = buildDateAmountMap(szNodes);

				// 合并两个指数的成交额，并计算累计值
				Map<String, Map<String, BigDecimal>> totalByDate = mergeAndCumulate(shDateTimeMap, szDateTimeMap);

				// 获取今日日期
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
				// Today comes from the device clock and default time zone; if this string has no
				// key in totalByDate, the code below treats the market as not yet open.
				String todayDate = dateFormat.format(new Date());

				// 调试信息：打印所有可用日期和今日数据
				Map<String, BigDecimal> todayData = totalByDate.get(todayDate);
				Log.d(TAG, "所有可用日期: " + totalByDate.keySet());
				Log.d(TAG, "今日日期: " + todayDate + ", 今日时间段: " + (todayData != null ? todayData.keySet() : "null"));

				String yesterdayDate = findYesterdayDate(totalByDate, todayDate);
				Map<String, BigDecimal> yesterdayData = null;

				if (yesterdayDate != null) {
					yesterdayData = totalByDate.get(yesterdayDate);
					Log.d(TAG, "选定的昨日日期: " + yesterdayDate + ", 昨日时间段: " +
							  (yesterdayData != null ? yesterdayData.keySet() : "null"));
				} else {
					Log.d(TAG, "无法找到昨日数据，当前日期: " + todayDate + ", 可用日期: " + totalByDate.keySet());
				}

				Log.d(TAG, "今日日期: " + todayDate + ", 昨日日期: " + (yesterdayDate != null ? yesterdayDate : "无"));
				Log.d(TAG, "今日数据点数量: " + (todayData != null ? todayData.size() : 0));
				Log.d(TAG, "昨日数据点数量: " + (yesterdayData != null ? yesterdayData.size() : 0));

				// 检查今日是否有数据
				if (todayData == null || todayData.isEmpty()) {
					// 今日未开盘，无法获取今日成交额数据
					Log.d(TAG, "今日暂无数据，可能尚未开盘");
					// Returns the same code as the normal path with dataPoints empty, which
					// onSuccess turns into the not-open placeholder.
					return 200;
				}

				// 生成每个时间点的成交额对比
				for (Map.Entry<String, BigDecimal> entry : todayData.entrySet()) {
					String timePoint = entry.getKey();  // 时间点，如 "14:30"
					BigDecimal todayAmount = entry.getValue();

					// 获取昨日数据用于对比
					BigDecimal yesterdayAmount = yesterdayData != null ? yesterdayData.get(timePoint) : null;

					Log.d(TAG, "时间: " + timePoint + ", 今日成交额: " + todayAmount + ", 昨日成交额: " + yesterdayAmount);

					// 计算变化
					BigDecimal change;
					double changePercent;

					if (yesterdayAmount != null) {
						change = todayAmount.subtract(yesterdayAmount);
						// 计算百分比变化，避免除零
						if (yesterdayAmount.compareTo(BigDecimal.ZERO) > 0) {
							// Scale 10 with half-up rounding avoids a non-terminating division;
							// today 450,000,000,000 against yesterday 400,000,000,000 gives a
							// change of 50,000,000,000, then 0.125, then 12.5.
							BigDecimal changePercentBD = change.divide(yesterdayAmount, 10, BigDecimal.ROUND_HALF_UP)
									.multiply(new BigDecimal(100));
							changePercent = changePercentBD.doubleValue();
						} else {
							// 昨日成交额为0时记为100%，否则为0
							changePercent = yesterdayAmount != null && yesterdayAmount.compareTo(BigDecimal.ZERO) == 0 ? 100.0 : 0.0;
						}
					} else {
						// 无昨日数据，显示今日数据
						change = todayAmount;
						// When the comparison date has no value at this time point, the whole of
						// today's amount is reported as the change and the percentage is zero.
						changePercent = 0.0;
					}

					dataPoints.add(new TimePointData(
							timePoint,
							todayAmount.doubleValue(),
							change.doubleValue(),
							changePercent
					));
				}
			} catch (Exception e) {
				// Any exception from fetching, parsing amounts or dividing ends here as the -1
				// failure result.
				Log.e(TAG, "加载成交额时段数据异常" + e.getMessage());
				return -1;
			}
			return 200;
		}

		@Override
		public void onCanceled() {
			// Clearing the flag lets a later fillListView call start a new load.
			isLoading = false;
		}

		@Override
		public boolean onFail(int code) {
			isLoading = false;
			Fusion.syncForceTTS("暂无成交额时段数据");
			// Announces that no data is available and then leaves the screen; dataList stays
			// empty.
			mActivity.back();
			return false;
		}

		@Override
		public boolean onSuccess() {
			isLoading = false;

			// 检查数据点列表
			if (dataPoints.isEmpty()) {
				// 今日无数据，显示未开盘提示
				dataList.clear();
				// A single placeholder keeps dataList non-empty, so later fill calls show it
				// instead of reloading.
				dataList.add(new TurnoverItem("暂未开盘", "今日股市尚未开盘，暂无成交额数据", "暂未开盘，暂无成交额数据"));
			} else {
				// 构建数据列表
				buildDataList(dataPoints);
			}

			// 刷新列表界面
			refreshListView();
			return true;
		}

    });

}

/**
 * 从K线数据构建日期-时间点-成交额的映射
 * @param nodes K线数据节点列表
 * @return Map<日期, Map<时间点, 成交额>>
 */
private Map<String, Map<String, BigDecimal>> buildDateAmountMap(List<KLineNode> nodes) {
    // The outer HashMap has no order, while each inner TreeMap keeps its HH:MM keys sorted,
    // because two-digit hour and minute strings sort lexically in time order.
    Map<String, Map<String, BigDecimal>> result = new HashMap<>();

    for (KLineNode node : nodes) {
        // Skips entries shorter than YYYYMMDDHHMM; characters 0 to 7 become the date key and 8 to
        // 11 become HH:MM, and a repeated timestamp overwrites the earlier amount.
        if (node == null || node.getDate() == null || node.getDate().length() < 12) {
            continue;
        }

        // 解析日期和时间 (格式: YYYYMMDDHHMM)
        String dateTimeStr = node.getDate();
        String dateStr = dateTimeStr.substring(0, 8);  // YYYYMMDD
        String timeStr = dateTimeStr.substring(8, 10) + ":" + dateTimeStr.substring(10, 12);  // HH:MM

        // 获取或创建日期对应的时间点映射
        Map<String, BigDecimal> timeMap = result.get(dateStr);
        if (timeMap == null) {
            // 使用TreeMap以保持时间顺序
            timeMap = new TreeMap<>();
            result.put(dateStr, timeMap);
        }

        // 添加时间点和成交额
        timeMap.put(timeStr, new BigDecimal(node.getAmount()));
    }

    return result;
}

/**
 * 合并两个指数的成交额并计算累计值
 *
 * @param shMap 上证指数的分钟成交额
 * @param szMap 深证成指的分钟成交额
 * @return 合并后的总成交额及累计值
 */
private Map<String, Map<String, BigDecimal>> mergeAndCumulate(
        Map<String, Map<String, BigDecimal>> shMap,
        Map<String, Map<String, BigDecimal>> szMap) {

    // 结果：Map<日期, Map<时间点, 累计成交额>>
    Map<String, Map<String, BigDecimal>> result = new HashMap<>();

    // Dates found only in szMap are never visited, and dates found only in shMap are skipped
    // below, so the result holds just the common dates.
    for (String dateStr : shMap.keySet()) {
        Map<String, BigDecimal> shTimeMap = shMap.get(dateStr);
        Map<String, BigDecimal> szTimeMap = szMap.get(dateStr);

        if (szTimeMap == null) {
            continue;
        }

        // 创建结果映射，按时间点排序
        Map<String, BigDecimal> cumulative = new TreeMap<>();
        BigDecimal sum = BigDecimal.ZERO;

        // 按时间点顺序计算累计成交额
        for (Map.Entry<String, BigDecimal> entry : shTimeMap.entrySet()) {
            String timePoint = entry.getKey();
            BigDecimal shAmount = entry.getValue();
            BigDecimal szAmount = szTimeMap.get(timePoint);

            if (szAmount == null) {
                continue;
            }

            // 当前时间点的总成交额累加到总和
            BigDecimal totalAmount = shAmount.add(szAmount);
            sum = sum.add(totalAmount);
            // BigDecimal is immutable, so later additions to sum do not change values already
            // stored for earlier time points.
            cumulative.put(timePoint, sum);
        }

        result.put(dateStr, cumulative);
    }

    return result;
}

/**
 * 查找昨日日期
 * @param amountMap 所有日期的数据
 * @param currentDate 当前日期
 * @return 昨日日期，如果找不到返回null
 */
private String findYesterdayDate(Map<String, Map<String, BigDecimal>> amountMap, String currentDate) {
    // 检查当前日期是否有数据（今日可能未开盘）
    Map<String, BigDecimal> todayData = amountMap.get(currentDate);
    // Repeats the caller's today lookup; with no data for today there are no time points to match
    // against.
    if (todayData == null || todayData.isEmpty()) {
        Log.e(TAG, "今日数据为空: " + currentDate);
        return null;
    }

    Log.d(TAG, "今天的时间段: " + todayData.keySet());
    Log.d(TAG, "所有可用日期: " + amountMap.keySet());
    
    List<String> dateList = new ArrayList<>(amountMap.keySet());
    // yyyyMMdd strings sort lexically in date order, so walking from the end visits the latest
    // dates first.
    Collections.sort(dateList);
    Log.d(TAG, "排序后的日期列表: " + dateList);

    // 从最新日期向前查找
    for (int i = dateList.size() - 1; i >= 0; i--) {
        String date = dateList.get(i);
        Log.d(TAG, "检查日期: " + date + " (是否为今天: " + date.equals(currentDate) + ")");
        if (!date.equals(currentDate)) {  // 排除今日
            // 检查该日期是否有数据且时间点与今日匹配
            Map<String, BigDecimal> timePointData = amountMap.get(date);
            if (timePointData != null && !timePointData.isEmpty()) {
                Log.d(TAG, "日期 " + date + " 的时间段: " + timePointData.keySet());
                // 检查时间点是否匹配
                boolean timeMatch = false;
                // One shared HH:MM key is enough to accept a date; a date whose times never
                // overlap today's is skipped in favour of an earlier one.
                for (String timePoint : todayData.keySet()) {
                    if (timePointData.containsKey(timePoint)) {
                        timeMatch = true;
                        Log.d(TAG, "找到匹配时间段: " + timePoint + " 在日期 " + date);
                        break;
                    }
                }
                if (timeMatch) {
                    Log.d(TAG, "返回匹配的日期: " + date);
                    return date;
                } else {
                    Log.d(TAG, "日期 " + date + " 没有匹配的时间段");
                }
            } else {
                Log.d(TAG, "日期 " + date + " 数据为空");
            }
        }
    }
    Log.e(TAG, "没有找到匹配的日期");
    return null;
}

/**
 * 构建数据列表用于显示
 * @param dataPoints 按时间排序的数据点列表
 */
private void buildDataList(List<TimePointData> dataPoints) {
    dataList.clear();

    // 数据已经在 dataPoints 中按时间顺序排列（TreeMap 保证了顺序）
    // 从最新到最早显示
    for (int i = dataPoints.size() - 1; i >= 0; i--) {
        TimePointData point = dataPoints.get(i);

        // 格式化时间显示
        String timeDisplay = point.time.replace(":", "点") + "分";

        // 格式化成交额（亿元）
        double todayAmountYuan = point.todayAmount / 100_000_000;  // 转换为亿元
        double changeAmountYuan = point.changeAmount / 100_000_000;  // 转换为亿元

        // 构建主显示文本
        String changeDesc = changeAmountYuan >= 0 ? "增加" : "减少";
        // %+ forces a sign on the change and the percentage, and %% prints a literal percent sign.
        String displayText = String.format("成交：%.2f亿，较昨日%+.2f亿，%+.2f%%",
                todayAmountYuan,
                changeAmountYuan,
                point.changePercent);

        // 构建播音文本
        String percentDesc = point.changePercent >= 0 ? "增长" : "降低";
        // The spoken form drops the signs through Math.abs and uses words instead; a zero change
        // takes the increase wording because both tests use >= 0.
        String speakText = String.format("成交：%.2f亿，较昨日%s%.2f亿，%s百分之%.2f",
                todayAmountYuan,
                changeDesc,
                Math.abs(changeAmountYuan),
                percentDesc,
                Math.abs(point.changePercent));

        dataList.add(new TurnoverItem(timeDisplay, displayText, speakText));
    }
}

/**
 * 成交额数据项
 */
private static class TurnoverItem extends BaseItem2 {
    final String timeLabel;   // 时间标签，如 "14点30分"
    final String description; // 描述信息，如 "成交：4500.00亿，较昨日+500.00亿，+12.50%"
    final String speakStr;    // 播音文本

    TurnoverItem(String timeLabel, String description, String speakStr) {
        this.timeLabel = timeLabel;
        this.description = description;
        this.speakStr = speakStr;
    }

    @Override
    protected String getDescription() {
        return description;
    }

    @Override
    protected String getItem() {
        return timeLabel;
    }

    @Override
    protected String getSpeakString() {
        return getItem() + " [n2]" + speakStr;
    }
}

/**
 * 时间点数据
 */
private static class TimePointData {
    final String time;           // 时间点，格式 "14:30"
    final double todayAmount;    // 今日成交额
    final double changeAmount;   // 相比昨日变化
    final double changePercent;  // 变化百分比

    TimePointData(String time, double todayAmount, double changeAmount, double changePercent) {
        this.time = time;
        this.todayAmount = todayAmount;
        this.changeAmount = changeAmount;
        this.changePercent = changePercent;
    }
}
}
