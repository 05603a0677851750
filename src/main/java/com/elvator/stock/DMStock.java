/*
 * Runs the stock section's top-level spoken list menu and hands off to feature screens. onCreate
 * seeds the voice settings on first run, registers for preference changes, binds the speech
 * service through the shared mConnection, may start the auto-report service, then pushes the
 * twelve-item entrance level and checks for data migration. Item clicks either enter a fragment or
 * push a nested rank-type level, and onBackPressed pops levels until level 1 is left. Migration
 * launches the separate stock package's export screen for request 2000, copies the returned URI
 * into a cache zip, restores it, and then offers to uninstall that package.
 */
package com.elvator.stock;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.alibaba.fastjson.JSON;
import com.elvator.common.Config;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.SelectableAdapter;
import com.elvator.common.SpeakManager;
import com.elvator.common.DeviceInfo2;
import com.elvator.stock.common.DelMenuCommonListActivity;
import com.elvator.stock.db.MyStockGroupEntity;
import com.elvator.stock.fragment.ConditionScreenFragment;
import com.elvator.stock.fragment.EastmoneySuggestSearchFragment;
import com.elvator.stock.fragment.StockRankListFragment;
import com.elvator.stock.fragment.ar.AutoReportStockFragment;
import com.elvator.stock.fragment.bk.HsbkFragment;
import com.elvator.stock.fragment.international.InternationalMarketFragment;
import com.elvator.stock.fragment.market.IndexSelectFragment;
import com.elvator.stock.fragment.market.MarketSelectFragment;
import com.elvator.stock.fragment.market.MarketStockListFragment;
import com.elvator.stock.fragment.my.MyStockFragment;
import com.elvator.stock.fragment.news.FinancialNewsFragment;
import com.elvator.stock.fragment.statistics.MarketStatisticsFragment;
import com.elvator.stock.net.EastmoneyHttp;
import com.elvator.stock.syncv1.StockSync;
import com.elvator.stock.syncv1.Syncv1Activity;
import com.elvator.stock.utils.EmClassifyEnum;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.DefaultAsyncTask;
import com.elvator.support.app.InputDialog;
import com.elvator.support.auth.IDAuthTask;
import com.elvator.support.auth.NewDAuth;
import com.elvator.support.tts.InVoiceEngine;
import com.elvator.support.tts.InVoiceHelper;
import com.elvator.support.tts.InVoicePreference;

import ipc.callback.SpeakService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Implements the preference listener so that a change to any key in the default shared preferences
 * reloads the voice prefix; registration happens in onCreate and is undone in onDestroy.
 */
public class DMStock extends DelMenuCommonListActivity implements SharedPreferences.OnSharedPreferenceChangeListener  {
	/**
	 * Static and shared by every instance; it holds null until the asynchronous bind in onCreate
	 * reaches onServiceConnected, and it returns to null on disconnect.
	 */
	public static SpeakService mService;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 初始化实例并检查数据库新建
		DMStockDbHelper.getInstance(this).getReadableDatabase().close();
		inVoicePreference = new InVoicePreference(this, false);
		// -1 is the sentinel for an ordinal that was never written; the defaults below are seeded
		// only when that read returns -1, so later launches keep whatever values are stored.
		int iniPref = inVoicePreference
				.getInt(inVoicePreference.PRE_INVOICE_ORDINAL, -1);
		if (iniPref == -1) {
			// 初始化InVoice参数，设置默认值
			int speed = Config.getInstance().GInt("IvTTSSPEEDValue_b", 6);
			int volume = Config.getInstance().GInt("IvTTSVOLUMEValue_b", 8);
			int pitch = Config.getInstance().GInt("IvTTSPITCHValue_b", 4);
			int readDigit = Config.getInstance().GInt("IvTTSREADDIGIT_b", 0);
			int readWord = Config.getInstance().GInt("IvTTSREADWORD_b", 0);
			int vemode = Config.getInstance().GInt("IvTTSVEMODE_b", 0);
			int role = Config.getInstance().GInt("IvTTSROLEValue_b", 3);
			int speakStyle = Config.getInstance().GInt("IvTTSSPEAKSTYLE_b", 1);
			
			inVoicePreference.setInVoiceEngine(InVoiceEngine.SingleVoice);
			inVoicePreference.putInt(inVoicePreference.PRE_ROLE, role);
			// The speed value is stored under the PRE_SEED key.
			inVoicePreference.putInt(inVoicePreference.PRE_SEED, speed);
			inVoicePreference.putInt(inVoicePreference.PRE_VOLUME, volume);
			inVoicePreference.putInt(inVoicePreference.PRE_PITCH, pitch);
			inVoicePreference.putInt(inVoicePreference.PRE_NUMBER, readDigit);
			inVoicePreference.putInt(inVoicePreference.PRE_WORD, readWord);
			inVoicePreference.putInt(inVoicePreference.PRE_STYLE, speakStyle);
			inVoicePreference.putInt(inVoicePreference.PRE_EFFECT, vemode);
		}
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        defaultPrefs.registerOnSharedPreferenceChangeListener(this);
		DeviceInfo2.initDevice(this);
		DeviceInfo2.initPreferences(this);

		SpeakManager.getInstance().initAccessibility(this);
		// The bind completes later through mConnection, so code running in the rest of onCreate
		// cannot rely on mService being set.
		SpeakManager.getInstance().bindSpeakService(this, mConnection);

		// The auto-report service is started on every launch while AUTO_REPORT_ON is set.
		if (AUTO_REPORT_ON == DMStockApplication.getInstance().getAutoReport()) {
			Intent intent = new Intent(DMStock.this, DMStockAutoReport.class);
			startService(intent);
		}
		
		// The spoken description must name the entries in the same order as items, twelve in both;
		// onItemClick maps a position straight into items, so reordering one without the other
		// makes the description wrong.
		ListTouchFormActivity.LevelInfo levelInfo = new ListTouchFormActivity.LevelInfo(
				items, DMStockEntranceOnItemClickerListener, null, null);
		levelInfo.setStrings(getString(R.string.stock_w), getString(R.string.stock_w) + "，该界面是个列表界面，自上而下排布的是" + 
						"股票查询、我的股票、A股、港股、大盘统计、沪深板块、个股排行、大盘指数、条件筛选、财经资讯、自动播报股票和云同步" + 
				"共十二个列表项。选中并单击，进入对应的信息界面");
		notifyNewLevelEnter(this, levelInfo);

		ARManager.getInstance().init(this);
		// Runs after the speech and level setup because it may launch another activity or show a
		// dialog.
		checkConfigTransfer();
		EastmoneyHttp.init(getApplicationContext());
	}

	/**
	 * The standalone com.elvator.stock package exports its data through its Syncv1Activity, and
	 * the reply arrives as request 2000. If that launch throws, the uninstall prompt is offered
	 * with the wording that does not claim success. update is assigned only in the else branch, so
	 * the request 1000 handler relies on that branch having run.
	 */
	private void checkConfigTransfer() {
		if (DeviceInfo2.isAppInstalled(this, "com.elvator.stock")) {
			try {
				Intent intent = new Intent("action.transfer");
				intent.setClassName("com.elvator.stock", "com.elvator.stock.syncv1.Syncv1Activity");
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivityForResult(intent, 2000);
			} catch (Exception e) {
				uninstallDmStock(false);
			}
		} else {
			(update = new SelectableAdapter("云帆工具箱", "toolbox", this)).checkUpdate();
		}
	}
	
	private SelectableAdapter update;

	/**
	 * The task returns 200 only when StockSync.restore reports true; any exception during the copy
	 * or restore is printed and yields -1.
	 */
	private void configTransfer(final Uri uri) {
		AsyncTaskDialog.open(this, null, "迁移数据", new DefaultAsyncTask() {
			@Override
			public Integer doInBackground(AsyncTaskDialog task) {
				// A fixed name in the cache directory, so FileOutputStream truncates and
				// overwrites the previous backup on each run.
				File f = new File(mContext.getCacheDir(), "stockbackup.zip");
				boolean ret = false;
				InputStream in = null;
				FileOutputStream out = null;
				try {
		    		in = mContext.getContentResolver().openInputStream(uri);
		    		out = new FileOutputStream(f);
		    		
		    		byte[] buff = new byte[1024];
		    		int len;
		    		// read returns -1 at end of stream and never 0 for a non-empty buffer, so the
		    		// loop copies the stream in chunks of up to 1024 bytes.
		    		while ((len = in.read(buff)) > 0) {
		    			out.write(buff, 0, len);
		    		}
		    		// The streams are closed before restore so that the zip is complete on disk;
		    		// the finally block closes them only when an exception skipped these lines.
		    		out.flush();
		    		out.close();
		    		in.close();

		    		ret = StockSync.restore(DMStock.this, f);
				} catch (Exception e) { e.printStackTrace(); }
				finally {
					try { if (out != null) out.close(); } catch (Exception e) { }
					try { if (in != null) in.close(); } catch (Exception e) { }
				}
				
				return ret ? 200 : -1;
			}
			@Override
			public boolean onSuccess() {
				uninstallDmStock(true);
				return true;
			}
		});
	}

	/**
	 * Guards the prompt so it appears at most once per activity instance, whichever of the failure
	 * or success paths calls first.
	 */
	private boolean showUninstall = true;
	private void uninstallDmStock(final boolean isSuccess) {
		if (!showUninstall) return;
		showUninstall = false;

		// The prompt is posted 500 ms later; declining does nothing, and confirming opens the
		// system uninstall screen for the separate stock package.
		mHandler.postDelayed(() -> {
			ConfirmDialog.open(DMStock.this, isSuccess ? "原云帆股票数据已成功迁移至云帆工具箱-股票中，为了节省您的存储空间，建议卸载云帆股票。" : "原云帆股票迁移至云帆工具箱-股票中，为了节省您的存储空间，建议卸载云帆股票。", "卸载", confirm -> {
				if (confirm) {
					Uri packageUri = Uri.parse("package:com.elvator.stock");
					Intent uninstallIntent =
							new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri);
					startActivity(uninstallIntent);
				}
			});
		}, 500);
	}

	/**
	 * Static so that onSharedPreferenceChanged and other code reload from the same preference
	 * object that onCreate seeded.
	 */
	static InVoicePreference inVoicePreference;
	private SharedPreferences defaultPrefs;
	
	/**
	 * Both callbacks pass the current service, or null after a disconnect, to SpeakManager so it
	 * can track availability.
	 */
	public static ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = SpeakService.Stub.asInterface(service);			
			SpeakManager.getInstance().initialize(mService, DeviceInfo2.context, mConnection);
		}
		
		public void onServiceDisconnected(ComponentName className) {
			mService = null;
			SpeakManager.getInstance().initialize(mService, DeviceInfo2.context, mConnection);
		}		
	};

	/**
	 * Order defines list positions in the entrance level; branches in onItemClick compare resource
	 * ids, not positions.
	 */
	private int[] items = { R.string.searchstock, R.string.mystock,
					R.string.a_stock, R.string.international_category_hk, R.string.market_statistics,
					R.string.hsbk,
					R.string.stock_rank, R.string.marketindex,
					R.string.condition_screen, R.string.financial_news,
					R.string.arstock, R.string.item_sync };
	AdapterView.OnItemClickListener DMStockEntranceOnItemClickerListener =
			new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			int item = items[position];
			if (item == R.string.mystock) {
				// Evaluation builds show a dialog instead of opening this entry; the auto-report
				// entry below does the same.
				if(mIsEvaluationVersion) {
					DeviceInfo2.showEvaluationDialog(DMStock.this);
			       return;
				}
				// The cursor is used only for its row count and is closed on both paths; an empty
				// list is announced and nothing is entered.
				Cursor c = DMStockDbHelper.getInstance(DMStock.this).getMyStocks(DMStock.this);
		    	if (c.getCount() == 0) {
		    		c.close();
		    		SpeakManager.getInstance().speakPriorityDefault("我的股票列表为空");
		    		return;
		    	}
				c.close();
				SpeakManager.getInstance().speakPriorityDefault(getString(R.string.enter));
				// Reads the preferred group as JSON; when none is stored, the fallback object has
				// id -1 and the title "全部", meaning all groups.
				MyStockGroupEntity group = JSON.parseObject(DMStockApplication.getInstance().getString(DMStockApplication.PREFERRED_GROUP, 
						"{\"id\":-1, " + "\"title\":\"" + "全部" + "\"}"), MyStockGroupEntity.class);
                enter(new MyStockFragment(DMStock.this, group));
			} else if (item == R.string.arstock) {
				if(mIsEvaluationVersion) {
					DeviceInfo2.showEvaluationDialog(DMStock.this);
				     return;
				}
				// An empty auto-report list is announced instead of opening an empty screen.
				if (ARManager.getInstance().getItems().isEmpty()) {
					SpeakManager.getInstance().speakPriorityDefault("播报股票列表为空");
					return;
				}
				SpeakManager.getInstance().speakPriorityDefault("进入");
                enter(new AutoReportStockFragment(DMStock.this));
			} else if (item == R.string.a_stock) {
				SpeakManager.getInstance().speakPriorityDefault(
						getString(R.string.enter));
                enter(new MarketSelectFragment(DMStock.this));
			} else if (item == R.string.hsbk) {
				SpeakManager.getInstance().speakPriorityDefault(
						getString(R.string.enter));
                enter(new HsbkFragment(DMStock.this));
			} else if (item == R.string.stock_rank) {
				SpeakManager.getInstance().speakPriorityDefault(
						getString(R.string.enter));
                // Stock ranking opens no fragment here; it pushes a second list level backed by
                // rankTypeItems, whose seven entries must match the spoken description's order.
                ListTouchFormActivity.LevelInfo levelInfo = new ListTouchFormActivity.LevelInfo(
                		rankTypeItems, rankTypeClickListener, null, null);
                levelInfo.setStrings(getString(R.string.stock_rank_w), 
                		getString(R.string.stock_rank_w) + "，该界面是个列表界面，自上而下排布的是" + 
                "涨幅榜、跌幅榜、换手率榜、量比榜、成交额榜、涨速榜和跌速榜共七个列表项。选中并单击，进入对应的排行数据界面");
                notifyNewLevelEnter(DMStock.this, levelInfo);
			} else if (item == R.string.marketindex) {
				SpeakManager.getInstance().speakPriorityDefault(
						getString(R.string.enter));
                enter(new IndexSelectFragment(DMStock.this));
			} else if (item == R.string.searchstock) {
				enterStockSearch();
			} else if (item == R.string.item_sync) {
				// runAfter does no work and returns 200; postTask opens the sync screen on status
				// 200 and otherwise speaks msg when it is non-empty.
				NewDAuth.getInstance().loginCloud(DMStock.this, getPackageName(), new IDAuthTask() {
					@Override
					public void postTask(Context context, int status, String msg) {
						if (status == 200) {
							context.startActivity(new Intent(context, Syncv1Activity.class));
						} else {
							if (!Fusion.isEmpty(msg))
								Fusion.syncForceTTS(msg);
						}
					}
					@Override
					public int runAfter(Context context, AsyncTaskDialog task, String data) {
						return 200;
					}
				});
			} else if (item == R.string.international_market) {
				SpeakManager.getInstance().speakPriorityDefault(getString(R.string.enter));
                enter(new InternationalMarketFragment(DMStock.this));
			} else if (item == R.string.international_category_hk) {
				SpeakManager.getInstance().speakPriorityDefault(getString(R.string.enter));
                // Opens the shared market-list fragment with a fixed filter string, the Hong Kong
                // title and the HK classification.
                enter(new MarketStockListFragment(DMStock.this, "m:128+t:3,m:128+t:4,m:128+t:1,m:128+t:2", getString(R.string.international_category_hk), EmClassifyEnum.HK));
			} else if (item == R.string.financial_news) {
				SpeakManager.getInstance().speakPriorityDefault(getString(R.string.enter));
				enter(new FinancialNewsFragment(DMStock.this));
			} else if (item == R.string.condition_screen) {
				SpeakManager.getInstance().speakPriorityDefault(getString(R.string.enter));
				enter(new ConditionScreenFragment(DMStock.this));
			} else if (item == R.string.market_statistics) {
				SpeakManager.getInstance().speakPriorityDefault(getString(R.string.enter));
				enter(new MarketStatisticsFragment(DMStock.this));
			}
		}
	};
	
	
	/**
	 * Positions here feed rankTypeClickListener, and the order must match the seven names spoken
	 * when this level is entered.
	 */
	int[] rankTypeItems = {R.string.rank_up, R.string.rank_down, R.string.rank_turnover, R.string.rank_volume_ratio,
			R.string.rank_amount, R.string.rank_speed_up, R.string.rank_speed_down};
	
	AdapterView.OnItemClickListener rankTypeClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Maps the resource id to a ranking key plus its display text, for example position 2
			// gives rank_turnover with the key "turnover"; an unknown id returns without speaking.
			int item = rankTypeItems[position];
			String key;
			String value;
			if (item == R.string.rank_up) { 
				value = getString(R.string.rank_up);
				key = "up"; 
			} else if (item == R.string.rank_down) { 
				value = getString(R.string.rank_down);
				key = "down"; 
			} else if (item == R.string.rank_turnover) { 
				value = getString(R.string.rank_turnover);
				key = "turnover"; 
			} else if (item == R.string.rank_volume_ratio) { 
				value = getString(R.string.rank_volume_ratio);
				key = "volumeRatio"; 
			} else if (item == R.string.rank_amount) { 
				value = getString(R.string.rank_amount);
				key = "amount"; 
			} else if (item == R.string.rank_speed_up) { 
				value = getString(R.string.rank_speed_up);
				key = "speedUp"; 
			} else if (item == R.string.rank_speed_down) { 
				value = getString(R.string.rank_speed_down);
				key = "speedDown"; 
			} else {
				return;
			}

			SpeakManager.getInstance().speakPriorityDefault(getString(R.string.enter));
            enter(new StockRankListFragment(DMStock.this, key, value));
		}
	};
	

	/**
	 * Unbinds whether or not a service is connected, since the binding from onCreate stays
	 * registered before connection and after a disconnect.
	 */
	protected void onDestroy() {
		try { unbindService(mConnection); } catch (IllegalArgumentException e) { }
		// Paired with the registration in onCreate so the activity is not kept as a listener after
		// it is destroyed.
		defaultPrefs.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Deprecated
	private void stockSearch(String input) {

	}
	/**
	 * Removes Unicode punctuation and symbols from the input and trims it, so "ab-c " becomes
	 * "abc". The emptiness test checks the raw input, so input made only of punctuation or spaces
	 * still enters the search with an empty keyword.
	 */
	private void enterStockSearch() {
        InputDialog.openInput(DMStock.this, "请输入要查找的股票代码、名称或拼音", null,
                null, 1,
                InputDialog.DefaultValidator, new InputDialog.IInputHandler() {
            @Override
            public void onInput(String input) {
			String keyword = input;
			if (input != null) {
				keyword = input.replaceAll("[\\p{P}\\p{S}]", "");//去除标点符号
			}

			if (!TextUtils.isEmpty(input)) {
				keyword = keyword.trim();
				enter(new EastmoneySuggestSearchFragment(DMStock.this, keyword));
			}
		}
	});
	}

	@Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    	// Reloads for every key, whichever preference changed.
    	InVoiceHelper.reloadPrefix(inVoicePreference);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 1000 is the update result and 2000 the migration result. For 2000, RESULT_OK carries the
		// backup URI in data. Any other result still shows the uninstall prompt, without the
		// success wording.
		if (requestCode == 1000) {			
			if (resultCode == RESULT_OK) {
				// update is applied only when the update screen returns RESULT_OK.
				update.applyUpdate();
			}
		} else if (requestCode == 2000) {
			if (resultCode == RESULT_OK) {
				// On RESULT_OK the intent's data URI points to the exported backup that
				// configTransfer copies and restores.
				configTransfer(data.getData());
			} else {
				uninstallDmStock(false);
			}
		}

        super.onActivityResult(requestCode, resultCode, data);
	}

	static final int AUTOREPORT_REFRESH = 1;

	/**
	 * Compared with DMStockApplication.getAutoReport, whose stored default is 0, so the service
	 * starts only after the value is set to 1.
	 */
	static final int AUTO_REPORT_OFF = 0;
	static final int AUTO_REPORT_ON = 1;

	public void onBackPressed() {
		// Level 1 is the entrance list; leaving it announces the return, closes and resets the
		// database helper, then finishes, while deeper levels pop a single level.
		if (mCurrentLevel == 1) {
			SpeakManager.getInstance().speakPriorityDefault("返回");
			DMStockDbHelper.closeAndReset();
			super.onBackPressed();
		} else {
			notifyBackToPreviousLevel(this);
		}
	}
}
