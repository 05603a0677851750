package com.elvator.support.tts;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.speech.tts.TextToSpeech;
import android.text.InputType;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

/**
 * Voice settings of one InVoicePreference: the engines (item id = engine ordinal, the chosen one
 * selected), then speed, volume and pitch of the chosen engine (ids from PARAM_ID), each 0 to 10.
 */
public class InVoiceEngineSettingsFragment extends CommonListFragment {
	private static final int PARAM_ID = 200;
	private static final String[] PARAM_NAMES = {"语速", "音量", "音调"};

	protected final InVoicePreference preference;

	public InVoiceEngineSettingsFragment(CommonListActivity activity, InVoicePreference preference) {
		super(activity);
		this.preference = preference;
	}

	/**
	 * The keys of the speed, volume and pitch rows of the chosen engine, with their labels.
	 */
	private String[][] params() {
		switch (preference.getInVoiceEngine()) {
			case SingleVoice:
				return new String[][] {{"语速", preference.PRE_SEED}, {"音量", preference.PRE_VOLUME}, {"音调", preference.PRE_PITCH}};
			case DoubleVoice:
				return new String[][] {{"中文语速", preference.cnKeys[1]}, {"中文音量", preference.cnKeys[2]}, {"中文音调", preference.cnKeys[3]},
						{"英文语速", preference.enKeys[1]}, {"英文音量", preference.enKeys[2]}, {"英文音调", preference.enKeys[3]}};
			case ThirdVoice:
				return keys("thirdTtsSpeed", "thirdTtsVolume", "thirdTtsPitch");
			case ByteDanceVoice:
				return keys("bd_engine_speed", "bd_engine_volume", "bd_engine_pitch");
			case VivoVoice:
				return keys("vv_engine_speed", "vv_engine_volume", "vv_engine_pitch");
			default:
				return new String[0][];
		}
	}

	private static String[][] keys(String speed, String volume, String pitch) {
		return new String[][] {{PARAM_NAMES[0], speed}, {PARAM_NAMES[1], volume}, {PARAM_NAMES[2], pitch}};
	}

	/**
	 * The value of param row i as the engine reads it: the built-in voices default to the values
	 * of their speech prefixes, the others to 5.
	 */
	private int value(int i) {
		InVoiceEngine engine = preference.getInVoiceEngine();
		boolean builtIn = engine == InVoiceEngine.SingleVoice || engine == InVoiceEngine.DoubleVoice;
		return preference.getInt(params()[i][1], builtIn ? InVoicePreference.DEFAULTS[1 + i % 3] : 5);
	}

	private boolean offered(InVoiceEngine engine) {
		if (engine == InVoiceEngine.FollowDMVoice) return preference.followMainSupported;
		if (engine == InVoiceEngine.ByteDanceVoice || engine == InVoiceEngine.VivoVoice) return preference.onlineSupported;
		return true;
	}

	@Override
	public void fillListView(List<BaseItem2> items) {
		InVoiceEngine current = preference.getInVoiceEngine();
		InVoiceEngine[] engines = InVoiceEngine.values();
		for (int i = 0; i < engines.length; i++) {
			if (!offered(engines[i])) continue;
			CommandItem item = new CommandItem(i, engines[i].getName(), engines[i] == current ? "已选中" : "未选中");
			item.detailedIntro = engines[i].getDesc();
			items.add(item);
		}
		String[][] params = params();
		for (int i = 0; i < params.length; i++) {
			items.add(new CommandItem(PARAM_ID + i, params[i][0], String.valueOf(value(i))));
		}
	}

	@Override
	public void onCmdItemClicked(CommandItem item) {
		final int id = item.cmdStrId;
		InVoiceEngine[] engines = InVoiceEngine.values();
		if (id >= 0 && id < engines.length) {
			if (engines[id] == InVoiceEngine.ThirdVoice) {
				chooseThirdEngine();
				return;
			}
			preference.setInVoiceEngine(engines[id], null);
			Fusion.syncForceTTS("已选择" + engines[id].getName());
			refreshFragment();
		} else if (id >= PARAM_ID && id < PARAM_ID + params().length) {
			final String[] param = params()[id - PARAM_ID];
			InputDialog.openInput(this, "请输入" + param[0], String.valueOf(value(id - PARAM_ID)),
					InputType.TYPE_CLASS_NUMBER, RANGE, text -> {
						preference.putInt(param[1], Integer.parseInt(text));
						refreshFragment();
					});
		}
	}

	/**
	 * The installed speech engines; the chosen one becomes the third-party engine.
	 */
	private void chooseThirdEngine() {
		PackageManager pm = mActivity.getPackageManager();
		final List<ResolveInfo> services = pm.queryIntentServices(new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), 0);
		if (services.isEmpty()) {
			Fusion.syncForceTTS("没有安装第三方语音引擎");
			return;
		}
		mActivity.enter(new CommonListFragment(mActivity) {
			@Override
			public void fillListView(List<BaseItem2> items) {
				for (int i = 0; i < services.size(); i++) {
					ResolveInfo info = services.get(i);
					items.add(new CommandItem(i, String.valueOf(info.loadLabel(mActivity.getPackageManager())), info.serviceInfo.packageName));
				}
			}

			@Override
			public String getPromptText() {
				return "第三方语音引擎选择界面";
			}

			@Override
			public void onCmdItemClicked(CommandItem item) {
				preference.setInVoiceEngine(InVoiceEngine.ThirdVoice, services.get(item.cmdStrId).serviceInfo.packageName);
				Fusion.syncForceTTS("已选择" + item.cmdStr);
				mActivity.back();
			}
		});
	}

	private static final Validator RANGE = new Validator() {
		@Override
		public String isValid(String text) {
			try {
				int value = Integer.parseInt(text);
				return value >= 0 && value <= 10 ? null : "请输入0到10的数字";
			} catch (NumberFormatException e) {
				return "请输入0到10的数字";
			}
		}

		@Override
		public boolean isMultiLine() {
			return false;
		}

		@Override
		public int getMaxLength() {
			return 2;
		}

		@Override
		public String getLimitString() {
			return "范围为0到10";
		}
	};

	@Override
	public String getPromptText() {
		return "语音设置界面";
	}

	@Override
	public String getHelpText() {
		return "选择朗读使用的语音引擎，并设置它的语速、音量和音调";
	}
}
