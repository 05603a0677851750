/*
 * Opens the chart list for WangyiyunMusicEnum directly: simple mode is turned off before base
 * setup, the fragment's own prompt text is spoken, then the fragment is entered.
 */
package com.elvator.music.qq;

import android.os.Bundle;

import com.elvator.common.SimpleMode;
import com.elvator.music.MusicCommonListActivity;
import com.elvator.music.enumrate.OLMusicType;
import com.elvator.support.Fusion;

public class WangyiyunMusicActivity extends MusicCommonListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SimpleMode.getInstance().setEnabled(false);
		super.onCreate(savedInstanceState);
		MusicChartFragment fragment = new MusicChartFragment(this, OLMusicType.WangyiyunMusicEnum);
		Fusion.syncForceTTS(fragment.getPromptText());
		enter(fragment);
	}
}
