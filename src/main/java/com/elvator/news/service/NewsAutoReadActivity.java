/*
 * Reads news aloud in a full-screen activity that shows the current item's title above a list of
 * its content lines, with swipes, taps and keys for moving between items. onCreate sets up views,
 * gesture and key actions, and call-state listeners, then creates an AutoReadService and connects
 * NewsServiceHelper; onConnectionChanged leads to initData, sometimes after a voice-library
 * dialog. Service callbacks onItemsReady and onIndexChanged become Messages that the handler
 * applies to the adapter and title. Static state on AutoReadService (currentItem, readItems,
 * currentIndex, needNextSource and the shared crawl fields) is read and reset here. A ringing or
 * active call stops speech, and pausedByCall makes idle resume it.
 */
package com.elvator.news.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.elvator.common.SpeakManager;
import com.elvator.common.TouchFormActivity;
import com.elvator.common.Util2;
import com.elvator.news.NewsOperationActivity;
import com.elvator.news.NewsServiceHelper;
import com.elvator.news.R;
import com.elvator.news.chanel.BeanListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.tts.InVoiceEngine;

import app.autoplay.SpeechManager;
import app.autoplay.TtsSettings;
import app.gesture.MotionTracker;
import app.gesture.TouchGestureHandler;
import storage.KeyEventHelper;
import config.CallReadConfig;
import reading.ArticleListAdapter;

import java.util.List;

public class NewsAutoReadActivity extends TouchFormActivity implements AutoReadService.AutoReadListener, KeyEventHelper.KeyEventListener, NewsServiceHelper.ConnectionListener {
	private TextView titleView;
	private ListView contentList;

	/**
	 * url and title are filled by initView from AutoReadService.currentItem, and source by
	 * onContentReady; all three are passed to NewsOperationActivity.launch.
	 */
	private String url;
	private String title;
	private String source;

	/**
	 * Receives raw key down/up events from onKeyDown and onKeyUp, and reports taps back through
	 * onKeyTap.
	 */
	private KeyEventHelper keyHelper = new KeyEventHelper();

	private ArticleListAdapter adapter;
	/**
	 * Stays null until late in onCreate, and stays null for good if onCreate returns early, so the
	 * gesture actions check it first.
	 */
	private AutoReadService webReadService;
	/**
	 * Shown by movePage and cancelled when handler message 2 runs.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Registered as gesture 4 and also fired by the right key; opens the operation screen for the
	 * current url, title and source.
	 */
	private final TouchGestureHandler.GestureAction gotoCurrent = new TouchGestureHandler.GestureAction() {
		@Override
		public void onTouchActionPerformed(MotionEvent ev, MotionTracker.MotionSnapshot lastSnapshot) {
			NewsOperationActivity.launch(NewsAutoReadActivity.this, url, title, source);
		}
	};

	/**
	 * Registered as gesture 3 and fired by the left key; it simply runs the normal back handling.
	 */
	private final TouchGestureHandler.GestureAction backListener = new TouchGestureHandler.GestureAction() {
		@Override
		public void onTouchActionPerformed(MotionEvent ev, MotionTracker.MotionSnapshot lastSnapshot) {
			NewsAutoReadActivity.this.onBackPressed();
		}
	};

	/**
	 * Removing pending message 2 first means several quick moves load content only once, for the
	 * last position, when the ThirdVoice delay is in use. Nothing is spoken when moveToNext
	 * returns false.
	 */
	private final TouchGestureHandler.GestureAction nextItemListener = new TouchGestureHandler.GestureAction() {
		@Override
		public void onTouchActionPerformed(MotionEvent ev, MotionTracker.MotionSnapshot lastSnapshot) {
			if (webReadService != null) {
				handler.removeMessages(2);
				if (webReadService.moveToNext()) {
					movePage();
				}
			}
		}
	};

	/**
	 * Same pattern as nextItemListener, except a false moveToPrevious speaks a notice that this is
	 * already the first item.
	 */
	private final TouchGestureHandler.GestureAction prevItemListener = new TouchGestureHandler.GestureAction() {
		@Override
		public void onTouchActionPerformed(MotionEvent ev, MotionTracker.MotionSnapshot lastSnapshot) {
			if (webReadService != null) {
				handler.removeMessages(2);
				if (webReadService.moveToPrevious()) {
					movePage();
				} else {
					SpeakManager.getInstance().speakDefault("已是第一个了！");
				}
			}
		}
	};

	/**
	 * Registered for gesture 22, and also fired by a long press on the center key.
	 */
	private final TouchGestureHandler.GestureAction longPressListener = new TouchGestureHandler.GestureAction() {
		@Override
		public void onTouchActionPerformed(MotionEvent ev, MotionTracker.MotionSnapshot lastSnapshot) {
			NewsOperationActivity.launch(NewsAutoReadActivity.this, url, title, source);
		}
	};

	/**
	 * Registered as gesture 20 and fired by a tap on the enter or center key; the change itself
	 * happens inside TtsSettings.toggle.
	 */
	private final TouchGestureHandler.GestureAction speakToggleListener = new TouchGestureHandler.GestureAction() {
		@Override
		public void onTouchActionPerformed(MotionEvent ev, MotionTracker.MotionSnapshot lastSnapshot) {
			TtsSettings.toggle();
		}
	};

	/**
	 * Created with no Looper argument while the activity is being built, so it runs on the main
	 * thread and applies all view changes there. Message 0 carries new content lines, message 1 a
	 * selected index, and message 2 asks for the current item's content.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				// The unchecked cast relies on onItemsReady being the only sender of message 0.
				// initView runs afterwards so the title follows AutoReadService.currentItem.
				List<String> webContent = (List<String>) msg.obj;
				adapter.setItems(webContent);
				adapter.notifyDataSetChanged();
				initView();
				break;
			case 1:
				int index = (Integer) msg.obj;
				// An index of -1 marks the title as the part in focus: the title takes the
				// selected colour, no row is highlighted and the list scrolls to the top. Any
				// other index puts the title back to its normal colour and highlights and scrolls
				// to that row.
				if (index == -1) {
					titleView.setTextColor(getResources().getColor(R.color.read_text_select));
					adapter.setSelectedIndex(-1);
					contentList.setSelection(0);
				} else {
					titleView.setTextColor(getResources().getColor(R.color.read_title));
					adapter.setSelectedIndex(index);
					contentList.setSelection(index);
				}

				break;
			case 2:
				if (progressDialog != null) {
					progressDialog.cancel();
				}

				// Only movePage sends message 2, so a load starts after each move to the previous
				// or next item.
				webReadService.loadCurrentContent();
				break;
			}
		};
	};

	private TelephonyManager telephonyManager = null;
	/**
	 * Set from the "clockRead" intent extra each time setClockRead runs, and later decides both
	 * how reading starts and whether onDestroy unbinds the service.
	 */
	private boolean clockRead = false;
	
	private PhoneStateListener phoneStateListener;
	private BroadcastReceiver callStateReceiver;
	{
		// The standard onCallStateChanged callback does nothing here; the state reaches
		// handleCallState only through onCallStateChangedExt.
		phoneStateListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
			}

			public void onCallStateChangedExt(int state, String incomingNumber, int subId) {
				handleCallState(state);
			}
		};

		/**
		 * 监听去电、电话状态及MMQQ通话状态的变化
		 */
		callStateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Three broadcasts are mapped onto TelephonyManager call states. An outgoing call
				// counts as RINGING so reading stops. The MMQQ broadcast gives RINGING when its
				// "incall" extra is true and IDLE otherwise. A phone-state broadcast uses
				// EXTRA_STATE, and an unknown value gives -1, which handleCallState ignores.
				String action = intent.getAction();
				int state = TelephonyManager.CALL_STATE_IDLE;
				
				if (action.equals(Intent.ACTION_NEW_OUTGOING_CALL)) { // 去电话
					state = TelephonyManager.CALL_STATE_RINGING;
				} else if (action.equals("com.elvator.mmqq.callstatechanged")) { // MMQQ上电话状态改变
					state = intent.getBooleanExtra("incall", false) ? TelephonyManager.CALL_STATE_RINGING : TelephonyManager.CALL_STATE_IDLE;
				} else { // 电话状态改变
					String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
					if (TelephonyManager.EXTRA_STATE_RINGING.equals(phoneState)) { // 振铃
						state = TelephonyManager.CALL_STATE_RINGING;
					} else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(phoneState)) { // 摘机（接电话），包含呼出去，和来电接听
						state = TelephonyManager.CALL_STATE_OFFHOOK;
					} else if (TelephonyManager.EXTRA_STATE_IDLE.equals(phoneState)) { // 挂机
						state = TelephonyManager.CALL_STATE_IDLE;
					} else {
						state = -1;
					}
					
				}
				
				handleCallState(state);
			}
		};
	}
	
	/**
	 * 跳转到阅读页面
	 * @param context
	 */
	public static void launchReader(Activity context) {
		Log.d("NewsAutoReadActivity", "intentActivity called");
		// On the first use a help dialog is shown, and the activity starts only if it is
		// confirmed. Only then is the flag cleared, so declining starts nothing and the help
		// appears again next time.
		boolean isFirstAutoReadHelp = CallReadConfig.getInstance().isFirstAutoReadHelp();
		Log.d("NewsAutoReadActivity", "isFirstAutoReadHelp: " + isFirstAutoReadHelp);
		if (isFirstAutoReadHelp) {
			Log.d("NewsAutoReadActivity", "Showing first time help dialog");
			String helpWords = "新闻阅读界面，单击屏幕暂停或者继续朗读，上下滑动切换到上一条或下一条新闻，长按屏幕或者右滑进入新闻操作界面，左滑退出阅读界面，确定现在开始阅读吗";
			ConfirmDialog.open(context, helpWords, new FullScreenDialog.onResultListener() {
				@Override
				public void onResult(boolean value) {
					Log.d("NewsAutoReadActivity", "Help dialog result: " + value);
					if (value) {
						CallReadConfig.getInstance().setFirstAutoReadHelp(Boolean.FALSE);
						Intent intent = new Intent(context, NewsAutoReadActivity.class);
						context.startActivity(intent);
					}
				}
			});
		} else {
			Log.d("NewsAutoReadActivity", "Starting NewsAutoReadActivity directly");
			Intent intent = new Intent(context, NewsAutoReadActivity.class);
			context.startActivity(intent);
		}
	}
	
	/**
	 * 判断是否需要重新设置定时抓取参数
	 */
	private void applyPendingCrawlParams() {
		Log.d("NewsAutoReadActivity", "applyPendingCrawlParams called");
		// Runs only when the service exists and sharedCrawlRule is set. The other three shared
		// fields are copied as they are, even when null, and the request type is forced to the
		// crawler engine.
		if (webReadService != null && AutoReadService.sharedCrawlRule != null) {
			Log.d("NewsAutoReadActivity", "Applying pending crawler params");
			// 使用之前设置的爬取参数
			webReadService.setCrawlRule(AutoReadService.sharedCrawlRule);
			webReadService.setCrawlManager(AutoReadService.sharedCrawlManager);
			webReadService.setCrawlCategoryLink(AutoReadService.sharedSourceSpec);
			webReadService.setCrawlSourceName(AutoReadService.sharedSourceUrl);
			webReadService.setRequestType(R.string.crawler_engine);
			
			// 清除静态引用
			AutoReadService.sharedCrawlRule = null;
			AutoReadService.sharedCrawlManager = null;
			AutoReadService.sharedSourceSpec = null;
			AutoReadService.sharedSourceUrl = null;
			Log.d("NewsAutoReadActivity", "Pending crawler params applied and cleared");
		} else {
			Log.d("NewsAutoReadActivity", "No pending crawler params to apply");
		}
	}
	
	/**
	 * 读取是否为定时朗读，定时朗读开关关闭时结束页面
	 * @return 是否继续
	 */
	private boolean setClockRead() {
		// Called from both onCreate and initData, so in clock mode the reset below happens at each
		// call. A false result means finish() has already been called, and the caller must stop
		// right away.
		clockRead = this.getIntent().getBooleanExtra("clockRead", false);
		Log.d("NewsAutoReadActivity", "setClockRead: isClockRead = " + clockRead);
		if (clockRead) {
			if (!CallReadConfig.getInstance().isClockReadEnabled()) {
				Log.d("NewsAutoReadActivity", "Clock read switch is off, cancelling stale clock alarm");
				cancelClockAlarm();
				finish();
				return false;
			}

			// 定时朗读时清除已读的网页列表，重置当前播放索引，设置需要获取下一个数据源的标志
			Log.d("NewsAutoReadActivity", "Clock read is enabled, clearing readWebUrls, resetting currentPlayIndex and setting needNextSource to true");
			Log.d("NewsAutoReadActivity", "readWebUrls size before clear: " + AutoReadService.readItems.size());
			
			// A clock run starts fresh: the read list is emptied, the index goes back to 0 and the
			// service is told to fetch the next source.
			AutoReadService.readItems.clear();
			AutoReadService.currentIndex = 0;
			AutoReadService.needNextSource = true;
			
			Log.d("NewsAutoReadActivity", "readWebUrls size after clear: " + AutoReadService.readItems.size());
			Log.d("NewsAutoReadActivity", "currentPlayIndex set to: " + AutoReadService.currentIndex);
			Log.d("NewsAutoReadActivity", "needNextSource set to: " + AutoReadService.needNextSource);
		}
		
		return true;
	}
	
	/**
	 * 取消时钟服务中的新闻定时闹钟
	 */
	private void cancelClockAlarm() {
		// Picks which package gets the cancel request. The first package is used if its version
		// code is at least 7067. Otherwise the fallback package is used if its version is at least
		// 3039, and if neither qualifies nothing is sent. For example, versions 7000 and 3040 send
		// the request to the fallback package.
		String packageName = "com.elvator.phoneapp";
		if (Util2.getVersionCode(NewsAutoReadActivity.this, packageName) < 7067) {
			packageName = "com.elvator.clock";
			if (Util2.getVersionCode(NewsAutoReadActivity.this, packageName) < 3039) {
				Log.d("NewsAutoReadActivity", "No compatible Chenguang Android found, cannot cancel clock alarm");
				return;
			}	
		}

		try {
			Intent intent = new Intent("com.elvator.news.cancleclock");
			// Both packages are sent to the same service class name; any failure to start it is
			// only logged.
			intent.setComponent(new ComponentName(packageName, "com.elvator.clock.AlarmService"));
			startService(intent);
			Log.d("NewsAutoReadActivity", "Clock alarm cancel request sent to " + packageName);

		} catch (Exception ex) {
			Log.e("NewsAutoReadActivity", "Failed to cancel clock alarm", ex);
		}
	}

	/**
	 * 检查当前通话状态
	 */
	private void checkCurrentCallState() {
		// Only a non-idle state is forwarded, so an idle phone at start leaves pausedByCall
		// untouched. telephonyManager is set in onCreate, which runs before initData reaches this
		// point.
		if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
			int currentCallState = telephonyManager.getCallState();
			handleCallState(currentCallState);
		}
	}
	
	/**
	 * 根据通话状态暂停或恢复朗读
	 * @param state
	 */
	private void handleCallState(int state) {
		// RINGING and OFFHOOK both stop active speech and set pausedByCall. IDLE resumes speech
		// only if a call paused it, then clears the flag. Any other value, such as -1 from the
		// receiver, changes nothing. For example, ringing then answering: the first state stops
		// speech and sets the flag, the second finds speech inactive and leaves the flag set, and
		// hanging up resumes once.
		Log.d("NewsAutoReadActivity", "onCallStateChanged called with state: " + state + ", inReadContinuouslyState: " + SpeechManager.getInstance().isActive());
		if (state == TelephonyManager.CALL_STATE_RINGING) {
			if (SpeechManager.getInstance().isActive()) {
				SpeechManager.getInstance().stop();
				pausedByCall = true;
				Log.d("NewsAutoReadActivity", "Paused reading due to ringing call");
			}
		} else if (state == TelephonyManager.CALL_STATE_OFFHOOK) { 
			if (SpeechManager.getInstance().isActive()) {
				SpeechManager.getInstance().stop();
				pausedByCall = true;
				Log.d("NewsAutoReadActivity", "Paused reading due to ongoing call");
			}
		} else if (state == TelephonyManager.CALL_STATE_IDLE) {
			if (pausedByCall) {
				SpeechManager.getInstance().resume();
				Log.d("NewsAutoReadActivity", "Resumed reading after call ended");
			}
			pausedByCall = false;
		}
	}
	
	/**
	 * 显示当前新闻标题
	 * @return 是否有可播放的新闻
	 */
	private boolean initView() {
		Log.d("NewsAutoReadActivity", "initView called, isClockRead: " + clockRead);
		// Outside clock mode, each call clears needNextSource, including the calls made when
		// message 0 arrives.
		if (!clockRead) {
			AutoReadService.needNextSource = false;
			Log.d("NewsAutoReadActivity", "Set needNextSource to false for non-clock read");
		}
		BeanListItem item = AutoReadService.currentItem;
		if (item == null) {
			Log.d("NewsAutoReadActivity", "BeanListItem is null, returning false");
			return false;
		}
		title = item.getItem();
		// The entity is cast straight to String, so currentItem's entity must hold the page URL.
		url = (String) item.getEntity();
		Log.d("NewsAutoReadActivity", "Setting web title: " + title + " and URL: " + url);
		titleView.setText(title);
		return true;
	}
	
	/**
	 * 启动网络服务，请求新闻数据
	 */
	protected void initData() {
		// Runs in this order: clear leftover speech, re-check clock mode (which may finish the
		// activity), apply any current call state, require a current item unless in clock mode,
		// then start reading.
		Log.d("NewsAutoReadActivity", "initData called");
		SpeakManager.getInstance().resetService();
		Log.d("NewsAutoReadActivity", "Cleared remaining speak items in initData");
		
		if (!setClockRead()) {
			Log.d("NewsAutoReadActivity", "Clock read config invalid, activity finishing in initData");
			return;
		}
		Log.d("NewsAutoReadActivity", "Clock read set again in initData, isClockRead: " + clockRead);

		// 初始化通话状态
		checkCurrentCallState();
		Log.d("NewsAutoReadActivity", "Call status initialized");

		// Clock mode continues even without a current item, because it requests its sources
		// itself.
		if (!initView() && !clockRead) {
			Log.d("NewsAutoReadActivity", "No news to play after initView check, finishing activity");
			SpeakManager.getInstance().speakPriorityDefault("没有可播放的新闻！");
			finish();
			return;
		}

		Log.d("NewsAutoReadActivity", "Proceeding with webReadService processing");
		if (webReadService != null) {
			// The suspended flag is cleared before either start path, so SpeechManager is not left
			// suspended.
			SpeechManager.getInstance().setSuspended(false);
			Log.d("NewsAutoReadActivity", "Set exit flag to false");
			if (clockRead) {
				Log.d("NewsAutoReadActivity", "Starting clock auto read");
				beginClockAutoRead();
			} else {
				Log.d("NewsAutoReadActivity", "Requesting web news abstract content");
				webReadService.loadContent(true);
			}
		} else {
			Log.e("NewsAutoReadActivity", "webReadService is null, cannot proceed");
		}
	}
	
	/**
	 * 请求新闻数据
	 */
	private void beginClockAutoRead() {
		// Speaks the opening announcement, then Thread.sleep blocks the calling thread for 500 ms
		// before source data is requested. An interrupt is only logged and the request still goes
		// out.
		Log.d("NewsAutoReadActivity", "beginClockAutoRead called");
		SpeakManager.getInstance().speakDefault("晨光新闻为您播报:");
		try {
			Log.d("NewsAutoReadActivity", "Sleeping for 500ms before requesting source data");
			Thread.sleep(500);
		} catch (InterruptedException e) {
			Log.e("NewsAutoReadActivity", "Interrupted while sleeping", e);
			e.printStackTrace();
		}

		Log.d("NewsAutoReadActivity", "Requesting source data for clock read");
		webReadService.requestSourceData();
	}
	
	/**
	 * 服务连接回调，检查自然语音库后初始化数据
	 * @param isSuccess
	 */
	@Override
	public void onConnectionChanged(boolean isSuccess) {
		// isSuccess is only logged. When checkEngineReady returns true, a dialog offers to load
		// the natural voice library; otherwise initData runs at once.
		Log.d("NewsAutoReadActivity", "connectionSuccess called with isSuccess: " + isSuccess);
		boolean isBdvoiceInitialized = SpeechManager.getInstance().checkEngineReady();
		Log.d("NewsAutoReadActivity", "BD voice initialized check: " + isBdvoiceInitialized);
		if (isBdvoiceInitialized) {
			Log.d("NewsAutoReadActivity", "Opening BD voice load dialog");
			ConfirmDialog.open(this, "检测到自然语音库未成功加载，不加载将使用单语音替代自然语音阅读，是否去加载？", "去加载", confirmed -> onBdVoiceResult(confirmed));
		} else {
			Log.d("NewsAutoReadActivity", "BD voice already initialized, initializing data");
			initData();
		}
	}
	
	/**
	 * 是否跳转去加载自然语音库
	 * @param result 确认结果
	 */
	private void onBdVoiceResult(boolean result) {
		// Confirming launches the voice activity of another package with request code 120, and
		// onActivityResult continues only on RESULT_OK. If the launch throws, a notice is spoken
		// and the activity finishes. Declining goes straight to initData.
		Log.d("NewsAutoReadActivity", "BD voice dialog result: " + result);
		if (result) {
			try {
				Intent intent = new Intent();
				intent.setClassName("com.elvator.phoneapp", "com.bytedance.tts.ByteDanceTtsActivity");
				startActivityForResult(intent, 120);
			} catch (Exception e) {
				Log.e("NewsAutoReadActivity", "Error starting BD TTS activity", e);
				e.printStackTrace();
				Fusion.syncForceTTS("请安装最新版晨光安卓后再试！");
				finish();
			}
		} else {
			Log.d("NewsAutoReadActivity", "User declined to load BD voice, initializing data");
			initData();
		}
	}
	
	/**
	 * 切换到上一条或下一条新闻后加载内容
	 */
	public void movePage() {
		// Stops speech, plays the page sound and shows the loading dialog, then queues message 2.
		// With the ThirdVoice engine the message waits 1000 ms, and with any other engine it is
		// queued at once.
		Log.d("NewsAutoReadActivity", "movePage called");
		TtsSettings.stopSpeech();
		TtsSettings.playPageSound();
		progressDialog = TtsSettings.showProgressDialog(this, "正在加载新闻~", true);
		Log.d("NewsAutoReadActivity", "Showed progress dialog");
		
		if (TtsSettings.engine == InVoiceEngine.ThirdVoice) {
			Log.d("NewsAutoReadActivity", "Using ThirdVoice engine, sending delayed message");
			handler.sendEmptyMessageDelayed(2, 1000);
		} else {
			Log.d("NewsAutoReadActivity", "Using non-ThirdVoice engine, sending immediate message");
			handler.sendEmptyMessage(2);
		}
	}
	
	@Override
	public void onIndexChanged(int index) {
		Message msg = new Message();
		msg.obj = index;
		msg.what = 1;
		handler.sendMessage(msg);
	}
	
	@Override 
	public void onItemsReady(List<String> items) {
		Message msg = new Message();
		msg.obj = items;
		msg.what = 0;
		handler.sendMessage(msg);
	}
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK && requestCode == 120) {
			initData();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("NewsAutoReadActivity", "onCreate called");
		super.onCreate(savedInstanceState);
		// Views and the adapter come first because initView and the handler use them.
		setContentView(R.layout.news_auto_read_activity);
		
		mEnterString = "";
		
		titleView = (TextView) findViewById(R.id.webTitle);
		contentList = (ListView) findViewById(R.id.webContentList);
		Log.d("NewsAutoReadActivity", "Views initialized");

		adapter = new ArticleListAdapter(this);
		contentList.setAdapter(adapter);
		Log.d("NewsAutoReadActivity", "Adapter set");

		// 清除残余朗读状态
		SpeakManager.getInstance().resetService();
		Log.d("NewsAutoReadActivity", "Cleared remain speak items");
		
		// An early return here or after initView happens before any listener or receiver is
		// registered; onDestroy allows for this.
		if (!setClockRead()) {
			Log.d("NewsAutoReadActivity", "Clock read config invalid, activity finishing");
			return; 
		}
		Log.d("NewsAutoReadActivity", "Clock read set, isClockRead: " + clockRead);
		
		if (!initView() && !clockRead) {
			Log.d("NewsAutoReadActivity", "No news to play, finishing activity");
			SpeakManager.getInstance().speakPriorityDefault("没有可播放的新闻！");
			finish();
			return;
		}
		Log.d("NewsAutoReadActivity", "initView successful");

		// Each gesture code links a gesture recognized by TouchGestureHandler to one of the
		// actions above. Keys reach the same actions through onKeyUp, onKeyTap and onKeyLongPress.
		TouchGestureHandler observer = new TouchGestureHandler(this, contentList);
		observer.setLongClickable(true);
		observer.registerAction(22, longPressListener);
		observer.registerAction(3, backListener);
		observer.registerAction(4, gotoCurrent);
		observer.registerAction(1, prevItemListener);
		observer.registerAction(2, nextItemListener);
		observer.registerAction(20, speakToggleListener);
		Log.d("NewsAutoReadActivity", "Touch observers registered");

		keyHelper.setKeyEventListener(this);
		Log.d("NewsAutoReadActivity", "Key event observer set");
		
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		Log.d("NewsAutoReadActivity", "Telephony manager registered");

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
		intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		intentFilter.addAction("com.elvator.mmqq.callstatechanged"); // MMQQ电话状态

		registerReceiver(callStateReceiver, intentFilter);
		Log.d("NewsAutoReadActivity", "Broadcast receiver registered");
		
		// This activity is passed for both constructor arguments.
		webReadService = new AutoReadService(this, this);
		Log.d("NewsAutoReadActivity", "NewsAutoReadService created");
		
		// Must come after the service is created, because it writes the pending crawl settings
		// onto webReadService.
		applyPendingCrawlParams();

		// Reading starts only once onConnectionChanged is called, because that callback leads to
		// initData.
		NewsServiceHelper.getInstance().connect(this);
		Log.d("NewsAutoReadActivity", "NewsApp params initialized");
	}

	@Override
	protected void onDestroy() {
		Log.d("NewsAutoReadActivity", "onDestroy called");
		super.onDestroy();

		// telephonyManager is still null if onCreate returned early.
		if (telephonyManager != null) {
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
		Log.d("NewsAutoReadActivity", "Unregistered phone state listener");
		
		try {
			// Unregistering throws IllegalArgumentException when onCreate finished early before
			// registering; that case is only logged.
			unregisterReceiver(callStateReceiver);
		} catch (IllegalArgumentException e) {
			Log.e("NewsAutoReadActivity", "Call state receiver not registered", e);
		}
		Log.d("NewsAutoReadActivity", "Unregistered call state changed receiver");
		
		// 关闭网络服务
		if (clockRead) {
			Log.d("NewsAutoReadActivity", "Unbinding service for clock read");
			try {
				if (null != NewsServiceHelper.getInstance().remoteService) {
					unbindService(NewsServiceHelper.getInstance().serviceConnection);
				}
			} catch (IllegalArgumentException ex) {
				Log.e("NewsAutoReadActivity", "Error unbinding service", ex);
			}
		}

		TtsSettings.suspend();
		Log.d("NewsAutoReadActivity", "Released speak resources");
	}
	
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The key helper sees every key down so it can detect taps, and the event still goes on to
		// the superclass.
		keyHelper.onKeyDown(keyCode, event);
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		if (keyCode == getCenterKeyCode()) {
			longPressListener.onTouchActionPerformed(null, null);
		}
		return super.onKeyLongPress(keyCode, event);
	}

	@Override
	public boolean onKeyTap(int keyCode) {
		// Returns false after toggling, whichever key was tapped.
		if (keyCode == getEnterKeyCode() || keyCode == getCenterKeyCode()) {
			speakToggleListener.onTouchActionPerformed(null, null);
		}
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Up and down move to the previous and next item, left goes back and right opens the
		// operation screen. The actions get null event and snapshot arguments, which none of them
		// read.
		keyHelper.onKeyUp(keyCode, event);

		if (keyCode == getUpKeyCode()) {
			prevItemListener.onTouchActionPerformed(null, null);
		} else if (keyCode == getDownKeyCode()) {
			nextItemListener.onTouchActionPerformed(null, null);
		} else if (keyCode == getLeftKeyCode()) {
			backListener.onTouchActionPerformed(null, null);
		} else if (keyCode == getRightKeyCode()) {
			gotoCurrent.onTouchActionPerformed(null, null);
		}
		
		return super.onKeyUp(keyCode, event);
	}
	
	/**
	 * Set only by handleCallState, and read there to decide whether idle should resume speech.
	 */
	private boolean pausedByCall = false;

	@Override
	protected void onResume() {
		Log.d("NewsAutoReadActivity", "onResume called, speakStop: " + NewsOperationActivity.finishing);
		super.onResume();
		// A set NewsOperationActivity.finishing flag is cleared and causes exactly one
		// TtsSettings.toggle call on this resume.
		if (NewsOperationActivity.finishing) {
			Log.d("NewsAutoReadActivity", "Changing speak status due to speakStop flag");
			NewsOperationActivity.finishing = false;
			TtsSettings.toggle();
		}
	}

	@Override
	public void onContentReady(String item) {
		// Null becomes an empty string, so the operation screen always gets a non-null source.
		source = item == null ? "" : item;
	}
	
}
