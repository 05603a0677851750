/*
 * Runs as a foreground Android service that, on weekdays during trading hours, repeatedly fetches
 * quotes for the stocks returned by ARManager and speaks a short price line for each one. A
 * one-second CountDownTimer that lasts until 15:00 drives the schedule. Each tick lowers
 * countDownInSeconds, and at zero startReportTask checks the on/off setting, the stock list,
 * market hours and the lunch break before it launches a ReportTask. That task's onPostExecute, or
 * the skip branch, reloads the counter with the configured interval, so rounds follow one another
 * instead of overlapping. A phone-state listener cancels the round and pauses the counter while a
 * call rings or is active, and it rebuilds the schedule when the line goes idle.
 */
package com.elvator.stock;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.elvator.common.FinishCallback;
import com.elvator.common.SpeechManager;
import com.elvator.stock.net.EastmoneyHttp;
import com.elvator.stock.net.response.EastmoneyUlistResponse;
import com.elvator.stock.utils.EmClassifyEnum;
import com.elvator.stock.utils.EmMarketUtils;
import com.elvator.stock.utils.MarketUtils;
import com.elvator.support.tts.InVoiceHelper;
import com.elvator.support.tts.InVoicePreference;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 股市播报服务类（前台 Service 版）
 * 使用前台服务确保后台持续运行
 */
@SuppressWarnings("deprecation")
public class DMStockAutoReport extends Service {

	/**
	 * Compared with the value from DMStockApplication.getAutoReport; startReportTask treats any
	 * value other than AUTO_REPORT_OFF as on.
	 */
	public static final int AUTO_REPORT_ON = 1;
	public static final int AUTO_REPORT_OFF = 0;
	public static final int AUTOREPORT_REFRESH = 1;
	
	private TelephonyManager mTelephonyManager = null;
	private PowerManager.WakeLock mWakeLock = null;
	private CountDownTimer countDownTimer;
	private ReportTask reportTask;
	/**
	 * Both are reloaded from DMStockApplication at the start of every round; ar_time is the
	 * interval in seconds that is loaded into countDownInSeconds after each round.
	 */
	private int autoreportIson, ar_time;
	private static final String TAG = "DMStockAutoReport";
	public static final boolean IS_DEBUG = false;

	/**
	 * Scheduling state for the timer: -1 means paused and ticks do nothing, 0 starts a round, and
	 * a positive value counts down by one per tick.
	 */
	private int countDownInSeconds = -1;
	/**
	 * Captured once, when the service instance is constructed, from the static preference held by
	 * DMStock.
	 */
	private InVoicePreference inVoicePreference = DMStock.inVoicePreference;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null makes this a start-only service that cannot be bound.
		return null;
	}

	@Override
	public void onCreate() {
		Log.i(TAG, "========== 服务启动 onCreate ==========");
		super.onCreate();

		// 获取WakeLock，保持CPU唤醒
		mWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
		// Without reference counting, the single release in onDestroy frees the lock no matter how
		// often it was acquired.
		mWakeLock.setReferenceCounted(false);
		mWakeLock.acquire();
		Log.i(TAG, "WakeLock 已获取");

		// 启动前台服务，防止系统后台回收，确保长时间运行不中断
		createNotificationChannel();
		// The channel must exist first, because on Android 8.0+ the notification names
		// NOTIFICATION_CHANNEL_ID.
		startForeground(NOTIFICATION_ID, buildNotification());
		Log.i(TAG, "前台服务已启动，通知ID: " + NOTIFICATION_ID);

		// 注册监听器，当电话呼入或呼出时，自动停止播报
		mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		Log.i(TAG, "电话状态监听器已注册");

		// 初始化自动播报状态
		autoreportIson = DMStockApplication.getInstance().getAutoReport();
		Log.i(TAG, "当前自动播报状态: " + (autoreportIson == AUTO_REPORT_ON ? "开启" : "关闭"));

		// 初始化语音配置
		InVoiceHelper.reloadPrefix(inVoicePreference);
		Log.i(TAG, "语音引擎配置已加载");

		// Builds the countdown to 15:00, or stops the service at once if that time has already
		// passed today.
		startReport(); // 开始播报
		Log.i(TAG, "========== 服务启动完成 ==========");
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "========== 服务销毁 onDestroy ==========");

		// 先移除前台服务状态
		try {
			// Passing true also removes the ongoing notification.
			stopForeground(true);
			Log.i(TAG, "前台服务状态已移除");
		} catch (Exception e) {
			Log.e(TAG, "移除前台服务状态异常", e);
		}
		
		// 释放WakeLock
		if (mWakeLock != null) {
			mWakeLock.release();
			Log.i(TAG, "WakeLock 已释放");
		}
		
		// 停止倒计时
		stopCounDown();
		
		// 注销电话状态监听器
		if (mTelephonyManager != null) {
			// Unregistering keeps an idle-state callback from restarting the timer after the
			// service is gone.
			mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
		
		Log.i(TAG, "========== 服务销毁完成 ==========");
		super.onDestroy();
	}

	/**
	 * 创建通知渠道（Android 8.0+ 必须）
	 */
	private void createNotificationChannel() {
		// Channels exist only from API 26; older versions use the builder without a channel id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
					NOTIFICATION_CHANNEL_ID,
					"播报服务",
					NotificationManager.IMPORTANCE_LOW // 低重要性，不发出声音
			);
			channel.setDescription("股票播报后台服务");

			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(channel);
		}
	}

	/**
	 * 构建前台服务通知
	 */
	private Notification buildNotification() {
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}

		return builder.setContentTitle("股票自动播报")
				.setContentText("自动播报服务运行中...")
				.setSmallIcon(android.R.drawable.ic_dialog_info)
				.setOngoing(true) // 不可滑动清除
				.setWhen(System.currentTimeMillis())
				.setShowWhen(false)
				.build();
	}

	/**
	 * 格式化价格（从原始格式转换为显示格式）
	 * @param raw 原始价格字符串
	 * @param ratio 除数
	 * @return 格式化后的价格字符串
	 */
	private String formatPriceRaw(String raw, double ratio) {
		// A "-" price means no quote, so an empty string is returned and the caller drops the
		// stock. For example, raw "1234" with ratio 100 gives 12.34, which is then printed with
		// the decimal places that EmMarketUtils derives from the ratio.
		if (raw == null || "-".equals(raw)) {
			return "";
		}
		try {
			double val = Double.parseDouble(raw);
			val = val / ratio;
			int decimalPlaces = EmMarketUtils.getDecimalPlaces(ratio);
			// 使用动态格式字符串格式化，保留完整精度
			String format = "%." + decimalPlaces + "f";
			return String.format(format, val);
		} catch (Exception e) {
			return "";
		}
	}
	
	/**
	 * 从东方财富批量数据提取播报字符串
	 * @param info 东方财富返回的股票数据
	 * @param stockType 股票类型
	 * @param ece 预计算的 EM 分类枚举（优先使用，为 null 时回退内部计算）
	 */
	private String getReportStrFromULIST(EastmoneyUlistResponse.SecurityInfo info, int stockType, EmClassifyEnum ece) {
		// Returns null when no usable quote exists, and "" when alert limits are set but not
		// reached; the caller skips both because it checks with TextUtils.isEmpty.
		if (info == null) return null;
		
		final String stockName = info.getF14();
		final String stockCode = info.getF12();
		int emMarketCode = 0;
		// An f13 value that cannot be parsed leaves the market code at 0.
		try { emMarketCode = Integer.parseInt(info.getF13()); } catch (Exception e) {}
		
		// 获取价格倍数（兼容基金/指数等各类型）
		double ratio = EmMarketUtils.getEmMarketStockDataRatio(emMarketCode,
		(ece != null) ? ece : MarketUtils.determineClassify(stockType, stockCode, emMarketCode));
		
		// 直接计算显示值（用 f13 市场码）
		String priceStr = formatPriceRaw(info.getF2(), ratio);
		String rateStr = info.getPriceChangePercent(); // 带 % 后缀
		
		// Both an ASCII hyphen and an en dash in the change field count as missing data.
		if (stockName == null || TextUtils.isEmpty(priceStr) || "-".equals(rateStr) || "–".equals(rateStr)) {
			return null;
		}
		
		float currRate;
		float currPrice;
		try {
			// The percent sign is stripped before parsing, so "-1.25%" becomes -1.25.
			currRate = Float.parseFloat(rateStr.replace("%", ""));
			currPrice = Float.parseFloat(priceStr);
		} catch (NumberFormatException e) {
			return null;
		}
		
		// 构建播报字符串
		StringBuffer ret = new StringBuffer();
		SQLiteDatabase db = DMStockDbHelper.getInstance(this).getReadableDatabase();
		
		// 检查是否在自选中
		Cursor cursor = db.query("stocktable", new String[] { "stocktype", "upperlimit", "lowerlimit" }, "stockname=? or stockcode=?", new String[] { stockName, String.valueOf(stockCode) }, null, null, null);
		// These are the defaults used when no row matches: the caller's stock type, and -1 for
		// both limits, which means no alert threshold is set.
		int aStockType = stockType;
		float upperLimit = -1;
		float lowerLimit = -1;
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			aStockType = cursor.getInt(cursor.getColumnIndex("stocktype"));
			upperLimit = cursor.getFloat(cursor.getColumnIndex("upperlimit"));
			lowerLimit = cursor.getFloat(cursor.getColumnIndex("lowerlimit"));
		} else {
			// The first cursor is closed here because the variable is about to be reassigned.
			cursor.close();
			// 如果在数据库中查不到，尝试从autoreport中取信息
			cursor = DMStockDbHelper.getInstance(this).getArStocks(this);
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				do {
					String name = cursor.getString(cursor.getColumnIndex("stockname"));
					// The fallback compares names ignoring all whitespace and case, so "A b"
					// matches "ab"; the first match wins.
					if (stockName.replaceAll("\\s", "").equalsIgnoreCase(name.replaceAll("\\s", ""))) {
						aStockType = cursor.getInt(cursor.getColumnIndex("stocktype"));
						upperLimit = cursor.getFloat(cursor.getColumnIndex("upperlimit"));
						lowerLimit = cursor.getFloat(cursor.getColumnIndex("lowerlimit"));
						break;
					}
				} while (cursor.moveToNext());
			}
		}
		// Closes whichever cursor is current, either the stocktable query or the autoreport list.
		cursor.close();
		
		// 未设置预报值，或已触及预报值时才播报
		if ((upperLimit == -1 && lowerLimit == -1)
				|| (upperLimit != -1 && upperLimit <= currPrice)
				|| (lowerLimit != -1 && lowerLimit >= currPrice)) {
			// Speech is built only when neither limit is set, or the price is at or above the
			// upper limit, or at or below the lower limit. For example, with an upper limit of
			// 10.5, a price of 10.6 is spoken, while 10.4 with no lower limit returns "".
			ret.append(stockName).append(priceStr);
			// Stock type 4 is spoken with the unit 点; every other type uses 元.
			if (aStockType == 4) {
				ret.append("点");
			} else {
				ret.append("元");
			}
			// When the content setting is 0, the change is appended; a rate of exactly 0 reads as
			// 跌. For example, -1.254 gives ",跌1.25%。".
			if (DMStockApplication.getInstance().getAutoReportContent() == 0) {
				ret.append(currRate > 0 ? ",涨" : ",跌").append(String.format("%.2f", Math.abs(currRate))).append("%。");
			}
		}
		return ret.toString();
	}


	/**
	 * 是否处于午休时间 11:30~13:00
	 * @return true 如果是午休时间
	 */
	private boolean isLunchTime() {
		Calendar cal = Calendar.getInstance();
		int minute = cal.get(Calendar.MINUTE);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		// This covers 11:30 through 12:59 local time; 13:00 counts as trading time again.
		return hour == 12 || (hour == 11 && minute >= 30);
	}

	/**
	 * 判断当前时间是否为开市时间
	 * @return true 如果当前是交易日的交易时间（周一到周五 9:00-15:00）
	 */
	public static boolean isMarketOpen() {
		// Uses the device's default time zone and calendar; 14:59 still counts as open, and 15:00
		// does not.
		Calendar cal = Calendar.getInstance();
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int day = cal.get(Calendar.DAY_OF_WEEK);

		// 周六(7)和周日(1)休市
		if (day == Calendar.SATURDAY || day == Calendar.SUNDAY) {
			return false;
		}

		// 如果早于9:00或晚于15:00，停止播报
		return hour >= 9 && hour < 15;
	}

	/**
	 * 判断当前是否为开市时间，如果不是则停止播报
	 * @return true 如果当前是开市时间，false表示应该停止播报
	 */
	private boolean isMarketOpenAndStop() {
		// Besides returning false, a closed market triggers an announcement, switches the setting
		// off and stops the service.
		boolean isOpen = isMarketOpen();
		if (!isOpen) {
			SpeechManager.getInstance().speakDefault("不在开盘时间，播报自动关闭");
			DMStockApplication.getInstance().setAutoReport(AUTO_REPORT_OFF);
			stopSelf();
		}
		return isOpen;
	}

	private void startReport() {
		Log.i(TAG, "--- startReport 开始 ---");
		Calendar cal = Calendar.getInstance();
		// The current time is read before cal is moved to 15:00, so the difference below is the
		// time remaining today.
		long now = cal.getTimeInMillis();
		
		Log.i(TAG, "当前时间: " + cal.getTime().toString());
		
		// 设置收市时间 15:00
		cal.set(Calendar.HOUR_OF_DAY, 15);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		// For example, at 14:58:30 this gives 90 seconds; any time after 15:00 gives a zero or
		// negative value.
		long leftSeconds = (cal.getTimeInMillis() - now) / 1000;
		
		Log.i(TAG, "距离15:00还有: " + leftSeconds + " 秒");
		
		if (leftSeconds <= 0) {
			// 已过收市时间，关闭播报服务
			DMStockApplication.getInstance().setAutoReport(AUTO_REPORT_OFF);
			stopSelf();
		} else {
			// 如果还有播报的，设置一个倒计时
			stopCounDown();
			
			//使用现在时间到收市时间的毫秒数为倒计时总时长
			countDownTimer = new CountDownTimer(leftSeconds * 1000, 1000) {
				public void onTick(long millisUntilFinished) {
					// A counter of -1 means paused, either while a round runs or after a call
					// stopped the countdown.
					if (countDownInSeconds < 0) {
						return;
					} else if (countDownInSeconds == 0) {
						Log.i(TAG, "倒计时结束，开始执行播报任务");
						startReportTask();
					}
					// After firing at 0, the counter drops to -1, so no new round starts until
					// onPostExecute or the skip branch reloads it.
					countDownInSeconds--;
				}

				public void onFinish() {
					// 倒计时结束，关闭自动播报，停止服务
					DMStockApplication.getInstance().setAutoReport(AUTO_REPORT_OFF);
					// Reached at 15:00, which ends reporting for the day.
					stopSelf();
				}
			};
			
			// CountDownTimer ticks right after start, so the first round begins about five seconds
			// later.
			countDownInSeconds = 5; // 多少秒后开始第一个播报
			countDownTimer.start();
		}
	}
	/**
	 * 停止倒计时
	 */
	private void stopCounDown() {
		// Set before cancelling, so any tick still queued does nothing.
		countDownInSeconds = -1;
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
	}

	private static final String NOTIFICATION_CHANNEL_ID = "auto_report_service";
	private static final int NOTIFICATION_ID = 1;

	private class ReportTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Written by the worker thread and by the speech callback: it is set true before speaking
		 * and cleared when speech ends or the wait times out.
		 */
		private boolean isSpeaking = false;

		private final FinishCallback iDmSpeakEndListener = new FinishCallback() {
			
			@Override
			public void onFinished(int type, int listID) {
				isSpeaking = false;
			}
		};

		@Override
		protected Boolean doInBackground(Void... params) {
			Log.i(TAG, "====== ReportTask 开始执行 ======");
			try {
				List<DMStockItem> items = ARManager.getInstance().getItems();
				Log.i(TAG, "待播报股票数量: " + (items == null ? 0 : items.size()));
				
				if (items == null || items.isEmpty()) {
					return true;
				}
				
				// 使用东方财富批量接口获取所有股票数据
				List<String> secIds = new ArrayList<>();
				Map<String, Integer> secIdTypeMap = new HashMap<>();
				Map<String, EmClassifyEnum> secIdClassifyMap = new HashMap<>();
				for (DMStockItem item : items) {
					// Builds the batch id as "market.code" and uses the item's stored market code
					// when it has one.
					int emMarketCode = (item.emMarketCode != null) ? item.emMarketCode : MarketUtils.whichMarketForEastMoney(item.mStockType, item.mStockCode);
					secIds.add(emMarketCode + "." + item.mStockCode);
					// Both maps are keyed by code alone, so two items with the same code share one
					// entry and the last one wins.
					secIdTypeMap.put(item.mStockCode, item.mStockType);
					if (item.classify != null) {
						secIdClassifyMap.put(item.mStockCode, item.classify);
					}
				}
				
				// A single batch request returns quotes for every stock in this round.
				EastmoneyUlistResponse response = EastmoneyHttp.getUlistData(secIds);
				if (response == null || !response.isSuccess() || response.getData() == null) {
					Log.e(TAG, "获取股票数据失败");
				} else {
					List<EastmoneyUlistResponse.SecurityInfo> diffList = response.getData().getDiff();
					if (diffList != null && !diffList.isEmpty()) {
						// 遍历处理每个股票
						for (EastmoneyUlistResponse.SecurityInfo info : diffList) {
							String stockCode = info.getF12();
							String stockName = info.getF14();
							
							// A code missing from the map falls back to stock type 0.
							Integer mt = secIdTypeMap.get(stockCode);
							int stockType = mt != null ? mt : 0;
							Log.i(TAG, "正在获取股票数据: " + stockName + "(" + stockCode + ")");
							
							String speech = getReportStrFromULIST(info, stockType, secIdClassifyMap.get(stockCode));
							// 播放语音，并等待播报结束
							if (!TextUtils.isEmpty(speech)) {
								Log.i(TAG, "准备播报: " + speech);
								isSpeaking = true;
								// The prefix is reloaded for each stock, so preference changes
								// take effect in the middle of a round.
								InVoiceHelper.reloadPrefix(inVoicePreference);
								switch (inVoicePreference.getInVoiceEngine()) {
									case SingleVoice:
										SpeechManager.getInstance().speakWithPrefixes(InVoiceHelper.getPrefix(), null, speech, 3, iDmSpeakEndListener);
										break;
									case DoubleVoice:
										SpeechManager.getInstance().speakWithPrefixes(InVoiceHelper.getCNPrefix(), InVoiceHelper.getENPrefix(), speech, 3, iDmSpeakEndListener);
										break;
									case FollowDMVoice:
										SpeechManager.getInstance().speakWithPrefixes(null, null, speech, 3, iDmSpeakEndListener);
										break;
									case ThirdVoice:
										SpeechManager.getInstance().speakWithThirdTts(inVoicePreference.getThirdTtsName(), inVoicePreference.getThirdTtsPrefix() + speech, 3, iDmSpeakEndListener);
										break;
									case ByteDanceVoice:
										SpeechManager.getInstance().speakWithBytedance(inVoicePreference.getBytedanceTtsPrefix(), speech, 3, iDmSpeakEndListener);
										break;
								}
								// Each count is one 10 ms sleep, which allows about 0.3 s per
								// character; a 20-character line waits at most 600 counts, about 6
								// s, even if the callback never fires.
								int timer = speech.length() * 30;
								while (isSpeaking) {
									// 等待播报结束，超时则不再等待
									Thread.sleep(10);
									timer--;
									if (timer <= 0) {
										isSpeaking = false;
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				// An interrupt from cancel(true) lands here as well and ends the round early.
				Log.e(TAG, "播报任务异常", e);
				e.printStackTrace();
			}
			Log.i(TAG, "====== ReportTask 执行完成 ======");
			return true;
		}

		@Override
		protected void onPostExecute(Boolean bRet) {
			// doInBackground always returns true, so the next round starts ar_time seconds after
			// this one ends.
			countDownInSeconds = bRet ? ar_time : 1;
		}

	}
	private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		@SuppressWarnings("incomplete-switch")
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				// When a call ends, the timer is rebuilt from now until 15:00, and a round starts
				// about five seconds later.
				autoreportIson = DMStockApplication.getInstance().getAutoReport();
				startReport();
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
			case TelephonyManager.CALL_STATE_RINGING:
				// Cancels the running report round and cuts off current speech as soon as a call
				// rings or connects, and pauses the countdown. The round starts again when the
				// call ends.
				if (reportTask != null) {
					// cancel(true) interrupts the sleep in the wait loop; a cancelled AsyncTask
					// skips onPostExecute, so the counter stays at -1 until the line goes idle.
					reportTask.cancel(true);
				}
				SpeechManager.stopAudioTrack();
				// 停止倒计时
				stopCounDown();
				break;
			}
		}
	};
	
	/**
	 * 开始播报任务
	 */
	private void startReportTask() {
		Log.i(TAG, "--- startReportTask 开始 ---");
		// A round that is still running is left alone; its own onPostExecute will re-arm the
		// counter.
		if (reportTask != null && reportTask.getStatus() != AsyncTask.Status.FINISHED) {
			Log.w(TAG, "播报任务正在运行中，跳过本次执行");
			return; // 播报任务正在运行中
		}
		
		autoreportIson = DMStockApplication.getInstance().getAutoReport();
		ar_time = DMStockApplication.getInstance().getAutoReportTime();
		Log.i(TAG, "自动播报状态: " + autoreportIson + ", 播报间隔: " + ar_time + "秒");
		
		// This call may stop the service, but the remaining checks still run.
		boolean isOpen = isMarketOpenAndStop();
		boolean inLunchTime = isLunchTime();
		Log.i(TAG, "市场开盘状态: " + isOpen + ", 午休时间: " + inLunchTime);
		
		// 获取播报列表，如果不空，则有股票可以播报，才开始播报
		List<DMStockItem> stockList = ARManager.getInstance().getItems();
		Log.i(TAG, "播报股票列表: " + stockList);
		
		if (autoreportIson != AUTO_REPORT_OFF	// 自动播报已开启
				&& stockList != null && !stockList.isEmpty()	// 有股票可以播报
				&& isOpen	// 开市中（9:00-15:00，周一到周五）
				&& !inLunchTime) {	// 非午休时间
			Log.i(TAG, "开始执行播报任务...");
			reportTask = new ReportTask();
			reportTask.execute();
		}
		else {
			Log.i(TAG, "不满足播报条件，跳过本次播报: " +
				autoreportIson + " " +
				stockList + " " +
				isOpen + " " +
				inLunchTime);
			// A skipped round is retried ar_time seconds later.
			countDownInSeconds = ar_time;
		}
	}
}
