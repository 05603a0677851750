/*
 * A full-screen guide page that shows app and page names from intent extras, speaks the guide text
 * and then closes itself. For first-time guides it stores the page version in the default
 * SharedPreferences under the page id and notifies any callback stored under that id. A touch
 * dismisses guides that are not forced.
 */
package com.elvator.common.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.TextView;

import com.elvator.common.PortraitActivity;
import com.elvator.common.R;
import com.elvator.common.SpeechManager;

import java.util.HashMap;

public class CommonGuideActivity extends PortraitActivity {

	public interface GuideCallback {
		void onFinished();
	}

	/**
	 * Static and shared by all instances; entries are looked up by activityId after the speech
	 * ends and removed when the activity is destroyed.
	 */
	private static final HashMap<String, GuideCallback> guideCallbacks = new HashMap<String, GuideCallback>();

	private String	activityId;
	private int		activityVersion;
	private String	guideName;
	private boolean forced;
	private boolean showOnFirstTime;


	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0, android.R.anim.fade_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		setContentView(R.layout.common_guide_activity);
		
		TextView tvAppName = (TextView) findViewById(R.id.tv_cg_app_name); 
		TextView tvAppVer = (TextView) findViewById(R.id.tv_cg_app_version);
		TextView tvActName = (TextView) findViewById(R.id.tv_cg_act_name);
		
		Intent intent = getIntent();
		tvAppName.setText(intent.getStringExtra("paramAppName"));
		tvAppVer.setText(intent.getStringExtra("paramAppVer"));
		tvActName.setText(intent.getStringExtra("paramActName"));
		
		this.forced = intent.getBooleanExtra("paramIsForced", false);
		this.showOnFirstTime = intent.getBooleanExtra("paramIsForFirTime", true);
		this.activityId = intent.getStringExtra("paramActIden");
		// The value is -1 when the extra is absent, and that value is then stored as the version.
		this.activityVersion = intent.getIntExtra("paramActVer", -1);
		this.guideName = intent.getStringExtra("paramGuide");
	}

	@Override
	protected void onDestroy() {
		guideCallbacks.remove(activityId);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		SpeechManager.getInstance().resetService();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// A non-forced first-time guide records the version as soon as it is shown, so a touch
		// that dismisses it early still marks it as seen. A forced guide records the version only
		// after the speech ends.
		if (!this.forced) {
			// 非强制显示时，界面一显示就将该页的版本号写入配置
			if (this.showOnFirstTime) {
				prefs.edit().putInt(activityId, activityVersion).commit();
			}
		}
			// The finish call runs after the speech in every case, but the version write and the
			// callback happen only for first-time guides.
			SpeechManager.getInstance().speakThenRunAsync(guideName, new Runnable() {
				@Override
				public void run() {
					// 若设置仅应弹出一次，则播报完毕后将该页的版本号写入配置文件以备查
					if (showOnFirstTime) {
						prefs.edit().putInt(activityId, activityVersion).commit();
						// 如果有设置回调函数，就通知其弹框结束
						GuideCallback cb = guideCallbacks.get(activityId);
						if (cb != null) {
							cb.onFinished();
						}
					}
					finish();
				}
			});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Forced guides ignore touches and close only when the speech ends; returning true
		// consumes every touch either way.
		if (!forced) {
			finish();
		}
		return true;
	}

}
