/*
 * Builds the news settings list: voice engine, auto-read toggle, scheduled broadcast toggle,
 * broadcast time and news source. Each row's state is read from CallReadConfig whenever
 * fillListView runs. The click handler dispatches on the row's string-resource id to toggle config
 * or open sub-screens. Scheduled broadcast is handled by an external AlarmService reached through
 * explicit Intents, and the config flag changes only when that service starts. The time picker
 * returns through onActivityResult with request code 1, and selectedPosition, recorded in
 * onItemClick, restores the list selection after each refresh.
 */
package com.elvator.news;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import app.autoplay.NewsSourceFragment;
import app.autoplay.TtsSettings;
import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.common.SelectorWidget;
import com.elvator.common.SpeakManager;
import com.elvator.common.TouchFormActivity;
import com.elvator.common.Util2;
import com.elvator.support.Fusion;
import com.elvator.support.tts.InVoiceEngineSettingsFragment;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import config.CallReadConfig;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class NewsSettingsFragment extends CommonListFragment {
	
	public NewsSettingsFragment(CommonListActivity activity) {
		super(activity);
	}

	@Override
	public void fillListView(List<BaseItem2> items) {
		// 声音引擎设置
		items.add(new CommandItem(R.string.speak_voice_setting, mActivity.getString(R.string.speak_voice_setting), TtsSettings.preferences.getInVoiceEngine().getName()));
		// 自动读新闻设置
		items.add(new CommandItem(R.string.auto_speak_news, mActivity.getString(R.string.auto_speak_news), isAutoSpeakEnabled() ? "开启" : "关闭") {

			@Override
			protected String getSpeakString() {
				return cmdStr + "," + cmdDes;
			}
		
		});
		
		// 定时播报设置
		items.add(new CommandItem(R.string.clock_setting, mActivity.getString(R.string.clock_setting), isClockEnabled() ? "开启" : "关闭") {
			
			@Override
			protected String getSpeakString() {
				return cmdStr + "," + cmdDes;
			}
		
		});

		// 定时时间设置
		items.add(new CommandItem(R.string.clock_time, mActivity.getString(R.string.clock_time), getClockTimeText()));
		
		// 新闻自动播报
		items.add(new CommandItem(R.string.auto_speak_news_source, mActivity.getString(R.string.auto_speak_news_source), getNewsSourceName()));
		
	}

	@Override
	public String getPromptText() {
		return "新闻设置界面";
	}
	
	/**
	* 取消定时播报
	*/
	private boolean cancelClockService() {
		String packageName = "com.elvator.phoneapp";
		if (Util2.getVersionCode(mActivity, "com.elvator.phoneapp")<7067) {
			packageName = "com.elvator.clock";
			if (Util2.getVersionCode(mActivity, "com.elvator.clock")<3039) {
				SpeakManager.getInstance().speakDefault("您尚未安装最新版星光安卓, 请从星光市场上免费下载安装");
				return false;
			}
		}
		Intent intent = new Intent("com.elvator.news.cancleclock");
		intent.setComponent(new ComponentName(packageName, "com.elvator.clock.AlarmService"));
		return mActivity.startService(intent) != null;
	}
	
	/**
	 * Strips the crawler-name prefix from a stored source. With crawler name C, "C-a-b" becomes
	 * "a-b", "C-a-b-c" also becomes "a-b", and "C-a" becomes "a". Other values are returned
	 * unchanged.
	 */
	private String getNewsSourceName() {
		//获取新闻源
		String newsSource = CallReadConfig.getInstance().getNewsSource();
		String crawlerName = mActivity.getString(R.string.crawler_engine);
		if (!Fusion.isEmpty(newsSource) && newsSource.startsWith(crawlerName + "-")) {
			String[] datas = newsSource.split("-");
			if (datas.length >= 3)
				newsSource = datas[1] + "-" + datas[2];
			else if (datas.length >= 2)
				newsSource = datas[1];
		}
		return newsSource;
	}
	
	private String getClockTimeText() {
		return CallReadConfig.getInstance().getClockTimeText();
	}
	
	private boolean isAutoSpeakEnabled() {
		return CallReadConfig.getInstance().isAutoSpeak();
	}
	
	private boolean isClockEnabled() {
		return CallReadConfig.getInstance().isClockEnabled();
	}
	
	/**
	 * 设置定时播报
	 */
	public boolean setClockService(int hour, int minute) {
		String packageName = "com.elvator.phoneapp";
		if (Util2.getVersionCode(mActivity, "com.elvator.phoneapp")<7067) {
			packageName = "com.elvator.clock";
			if (Util2.getVersionCode(mActivity, "com.elvator.clock")<3039) {
				SpeakManager.getInstance().speakDefault("您尚未安装最新版星光安卓, 请从星光市场上免费下载安装");
				return false;
			}
		}
		Intent intent = new Intent("com.elvator.news.setclock");
		intent.setComponent(new ComponentName(packageName, "com.elvator.clock.AlarmService"));
		intent.putExtra("hours", hour);
		intent.putExtra("minutes", minute);
		return mActivity.startService(intent) != null;
	}
	
	/**
	 * Last clicked row, set in onItemClick and reapplied after the list is rebuilt.
	 */
	private int selectedPosition;
	
	private void showClockTimePicker() {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		Date curDate = cal.getTime();
		
        // Two selectors cover 0–23 and 0–59 and start at the current hour and minute. Request code
        // 1 is what onActivityResult checks.
        Intent intent = new Intent(mActivity, SelectorWidget.class);
        intent.putExtra("Selectors", 2);
        intent.putExtra("StartValue1", 0);
        intent.putExtra("EndValue1", 23);
        intent.putExtra("CurrentValue1", curDate.getHours());
        intent.putExtra("CounterPrompt1", "请设置定时播报小时时间，当前小时时间为");
        intent.putExtra("PromptSuffix1", "点");
        
        intent.putExtra("StartValue2", 0);
        intent.putExtra("EndValue2", 59);
        intent.putExtra("CurrentValue2", curDate.getMinutes());
        intent.putExtra("CounterPrompt2", "请设置定时播报分钟时间，当前分钟时间为");
        intent.putExtra("PromptSuffix2", "分");      
        
        mActivity.startActivityForResult(intent, 1);
	}

	@Override
	public void onCmdItemClicked(CommandItem item) {
		int id = item.cmdStrId;
		if (id == R.string.speak_voice_setting) {
			// Evaluation builds hear a spoken notice instead of opening the engine settings.
			if (TouchFormActivity.mStaticIsEvaluation)
				Fusion.syncTTS("此功能仅对正式版用户开放，请购买正式版后再试！");
			else
				mActivity.enter(new InVoiceEngineSettingsFragment(mActivity, TtsSettings.preferences));
		} else if (id == R.string.auto_speak_news) {
			boolean isEnabled = isAutoSpeakEnabled();
			CallReadConfig.getInstance().setAutoSpeak(!isEnabled);
			// The description shows the new state: a row that was enabled now reads closed.
			item.cmdDes = isEnabled ? "已关闭" : "已开启";
			SpeakManager.getInstance().speakDefault(item.cmdDes);
			refreshModel();
		} else if (id == R.string.auto_speak_news_source) {
			mActivity.enter(new NewsSourceFragment(mActivity, new RefreshRequestHandler() {

				@Override
				public void onRefreshRequest(Object entity) {
					// The chosen entity is stored as the source string, then the list is rebuilt
					// and the previous selection restored.
					CallReadConfig.getInstance().setNewsSource((String)entity);
					refreshListView();
					mActivity.getListView().setSelectedPosition(selectedPosition);
				}}));
			
		} else if (id == R.string.clock_setting) {
			boolean isEnabled = isClockEnabled();
			boolean isSucess = false;
			if (!isEnabled) {
				String time = CallReadConfig.getInstance().getClockTime();
				// The stored time has the form "hour-minute", so "7-30" schedules 7 and 30.
				String[] times = time.split("-");
				isSucess = setClockService(Integer.parseInt(times[0]), Integer.parseInt(times[1]));
			} else {
				isSucess = cancelClockService();
			}
			// On failure the config flag and row text stay unchanged, so the setting never records
			// a schedule that the service did not accept.
			if (!isSucess) {
				return;
			}
			CallReadConfig.getInstance().setClockEnabled(!isEnabled);
			item.cmdDes = isEnabled ? "关闭" : "开启";
			
			SpeakManager.getInstance().speakDefault(isEnabled ? "已关闭" : "已开启");
			
			refreshModel();
		} else if (id == R.string.clock_time) {
			showClockTimePicker();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
        	// -1 marks a missing extra, which the check below rejects.
        	int hour = data.getIntExtra("SelectResult1", -1);
        	int minute = data.getIntExtra("SelectResult2", -1);
        	if (hour == -1 || minute == -1) {
        		SpeakManager.getInstance().speakDefault("定时时间设置错误！");
        		return;
        	}
        	// Saved without zero padding, so 7 and 5 become "7-5", the same format the clock
        	// toggle splits on "-".
        	CallReadConfig.getInstance().setClockTime(hour + "-" + minute);
        	refreshListView();
			mActivity.getListView().setSelectedPosition(selectedPosition);
        	// 如果定时播报开启，那么需要重新定制定时
        	if (CallReadConfig.getInstance().isClockEnabled()) {
        		setClockService(hour, minute);
        	}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		super.onItemClick(parent, view, position, id);
		// Recorded after the superclass handles the click, so later refreshes can restore this
		// row.
		selectedPosition = position;
	}
}
