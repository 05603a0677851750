/*
 * A voice settings screen for one book. launch passes the book id, and onCreate loads the main
 * voice, two sub-voice configurations, their enable flags and the breath-enhancement flag from
 * BookPreferences. The root list offers two choices. One clears every voice setting for the book.
 * The other turns any voice that is Off into a default single voice and opens nested fragments for
 * the main voice, the two roles and enhancement. Each later change is saved to BookPreferences and
 * passed straight to ReadingSession.applyPreference, so the reading in progress picks it up.
 */
package com.elvator.book;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.dmbook.bean.BookInVoicePreference;
import com.elvator.support.Fusion;
import com.elvator.support.tts.InVoiceEngine;
import com.elvator.support.tts.InVoiceEngineSettingsFragment;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class VoiceSettingsActivity extends CommonListActivity {

	/**
	 * Stays -1 until the user picks a root command; the three change callbacks return early while
	 * it is -1, so earlier changes are neither saved nor applied.
	 */
	private int selectedCommandId = -1;

	/**
	 * Book id from the launch intent; every per-book read and write below is keyed by it.
	 */
	private int bookId;
	private BookInVoicePreference mainVoicePreference;
	private boolean breathEnhanceEnabled;
	private BookInVoicePreference subVoice0Preference;
	private boolean subVoice0Enabled;
	private BookInVoicePreference subVoice1Preference;
	private boolean subVoice1Enabled;

	/**
	 * 启动语音个性化配置界面
	 * @param context
	 * @param bookId
	 */
	public static void launch(Context context, int bookId) {
		Intent intent = new Intent(context, VoiceSettingsActivity.class);
		intent.putExtra("extra_bookid", bookId);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// -1 when the activity is started without the extra.
		bookId = getIntent().getIntExtra("extra_bookid", -1);

		// 主配置
		String voiceStr = BookPreferences.getBookString(this, "voice", bookId);
		// Each voice is built from its stored string plus a callback that saves and applies later
		// changes to it.
		mainVoicePreference = new BookInVoicePreference(this, voiceStr,
				b -> onMainVoiceChanged(b));

		// 子配置0
		voiceStr = BookPreferences.getBookString(this, "voice_sub0", bookId);
		subVoice0Preference = new BookInVoicePreference(this, voiceStr,
				b -> onSubVoice0Changed(b));

		// 子配置1
		voiceStr = BookPreferences.getBookString(this, "voice_sub1", bookId);
		subVoice1Preference = new BookInVoicePreference(this, voiceStr,
				b -> onSubVoice1Changed(b));

		subVoice0Enabled = BookPreferences.getBookBoolean(this, "voice_sub0_enable", bookId);
		subVoice1Enabled = BookPreferences.getBookBoolean(this, "voice_sub1_enable", bookId);
		breathEnhanceEnabled = BookPreferences.isReadEnhancementOn(this, bookId);

		enter(new CommonListFragment(this) {

			@Override
			public String getPromptText() {
				return "语音个性化配置界面";
			}

			@Override
			public void fillListView(List<BaseItem2> items) {
				items.add(new CommandItem(0, "跟随系统配置"));
				items.add(new CommandItem(1, "使用个性化配置"));
			}

			@Override
			public void onCmdItemClicked(CommandItem tag) {
				// Recorded before acting, so from now on the change callbacks save and apply.
				selectedCommandId = tag.cmdStrId;
				if (tag.cmdStrId == 0) {
					// 清理所有配置
					BookPreferences.updateBookString(VoiceSettingsActivity.this, "voice", bookId, "");
					BookPreferences.updateBookString(VoiceSettingsActivity.this, "voice_sub0", bookId, "");
					BookPreferences.updateBookString(VoiceSettingsActivity.this, "voice_sub1", bookId, "");
					BookPreferences.updateBookBoolean(VoiceSettingsActivity.this, "voice_sub0_enable", bookId, false);
					BookPreferences.updateBookBoolean(VoiceSettingsActivity.this, "voice_sub1_enable", bookId, false);

					// ReadingSession is applied with its own current static settings rather than
					// this screen's objects, and then the screen closes.
					ReadingSession.applyPreference(ReadingSession.prefs, ReadingSession.sub0Conf,
							ReadingSession.sub0Enabled, ReadingSession.sub1Conf, ReadingSession.sub1Enabled, ReadingSession.readEnhancement);
					Fusion.syncForceTTS("设置成功");
					VoiceSettingsActivity.this.finish();
				} else {
					// Any voice whose engine is Off is switched to the default single-voice setup
					// before all three voices are applied.
					applyDefaultVoice(mainVoicePreference);
					applyDefaultVoice(subVoice0Preference);
					applyDefaultVoice(subVoice1Preference);
					// 当前配置生效
					ReadingSession.applyPreference(mainVoicePreference, subVoice0Preference, subVoice0Enabled,
							subVoice1Preference,subVoice1Enabled, breathEnhanceEnabled);
					// The main voice's engine fragment gets two extra rows: command 100 opens the
					// role settings and command 101 toggles breath enhancement. All other commands
					// use the base handling.
					VoiceSettingsActivity.this.enter(new InVoiceEngineSettingsFragment(mActivity, mainVoicePreference) {

						private void openMultiRoleSettings() {
							VoiceSettingsActivity.this.enter(new CommonListFragment(mActivity) {
								@Override
								public void fillListView(List<BaseItem2> items) {
									// Each row shows whether the role is on, plus its engine name,
									// read from the activity fields on every fill.
									items.add(new CommandItem(0, "角色1", (subVoice0Enabled ? "启用，" : "停用，") + subVoice0Preference.getInVoiceEngine().getName()));
									items.add(new CommandItem(1, "角色2", (subVoice1Enabled ? "启用，" : "停用，") + subVoice1Preference.getInVoiceEngine().getName()));
								}

								@Override
								public String getPromptText() {
									return "多角色朗读设置界面";
								}

								@Override
								public void onCmdItemClicked(CommandItem sub) {
									// Command 0 picks role 1 (sub-voice 0); any other id picks
									// role 2.
									boolean isSub0 = sub.cmdStrId == 0;
									BookInVoicePreference target = isSub0 ? subVoice0Preference : subVoice1Preference;
									VoiceSettingsActivity.this.enter(new InVoiceEngineSettingsFragment(mActivity, target) {
										// A local copy of the role's enable flag, taken once when
										// the fragment is created and written back to the activity
										// field on each toggle.
										boolean isEnabled = isSub0 ? subVoice0Enabled : subVoice1Enabled;

										@Override
										public void onCmdItemClicked(CommandItem tag) {
											// 100 is the toggle row that fillListView puts first.
											// A toggle saves the flag, applies all voices again,
											// speaks "已" plus the row label, and redraws. Example:
											// an enabled role shows "停用"; picking it sets false
											// and speaks "已停用".
											if (tag.cmdStrId == 100) {
												isEnabled = !isEnabled;
												if (isSub0) {
													subVoice0Enabled = isEnabled;
													BookPreferences.updateBookBoolean(mActivity, "voice_sub0_enable", bookId, isEnabled);
												} else {
													subVoice1Enabled = isEnabled;
													BookPreferences.updateBookBoolean(mActivity, "voice_sub1_enable", bookId, isEnabled);
												}

												// 当前配置生效
												ReadingSession.applyPreference(mainVoicePreference, subVoice0Preference, subVoice0Enabled,
														subVoice1Preference, subVoice1Enabled, breathEnhanceEnabled);
												Fusion.syncForceTTS("已" + tag.cmdStr);
												refreshFragment();
											} else {
												super.onCmdItemClicked(tag);
											}
										}

										@Override
										public void fillListView(List<BaseItem2> items) {
											super.fillListView(items);
											// Inserted at index 0, so the toggle sits above the
											// base engine rows.
											items.add(0, new CommandItem(100, isEnabled ? "停用" : "启用"));
										}
									});
								}
							});
						}

						@Override
						public void fillListView(List<BaseItem2> items) {
							super.fillListView(items);
							// Appended after the base rows; onCmdItemClicked below catches exactly
							// these two ids.
							items.add(new CommandItem(100, "多角色朗读"));
							items.add(new CommandItem(101, "自然语音呼吸感增强", breathEnhanceEnabled ? "开启" : "关闭"));
						}

						@Override
						public void onCmdItemClicked(CommandItem tag) {
							if (tag.cmdStrId == 100) {
								openMultiRoleSettings();
							} else if (tag.cmdStrId == 101) {
								// The toggle applies at once and is announced, then stored with
								// setReadEnhancementFlag; the redraw shows the new state in row
								// 101.
								breathEnhanceEnabled = !breathEnhanceEnabled;
								// 当前配置生效
								ReadingSession.applyPreference(mainVoicePreference, subVoice0Preference,
										subVoice0Enabled, subVoice1Preference,subVoice1Enabled, breathEnhanceEnabled);
								Fusion.syncForceTTS("已" + (breathEnhanceEnabled ? "开启" : "关闭"));
								BookPreferences.setReadEnhancementFlag(mActivity, bookId, breathEnhanceEnabled);
								refreshFragment();
							} else {
								super.onCmdItemClicked(tag);
							}
						}
					});
				}
			}

		});
	}

	/**
	 * Changes only a voice that is Off; a configured voice keeps its values.
	 */
	private void applyDefaultVoice(BookInVoicePreference voicePreference) {
		if (voicePreference.getInVoiceEngine() == InVoiceEngine.Off) {
			// 如果为关闭则修改成默认的声音配置
			voicePreference.setInVoiceEngine(InVoiceEngine.SingleVoice);
			voicePreference.putInt(voicePreference.PRE_ROLE, 3);
			voicePreference.putInt(voicePreference.PRE_SEED, 6);
			voicePreference.putInt(voicePreference.PRE_VOLUME, 8);
			voicePreference.putInt(voicePreference.PRE_PITCH, 5);
			voicePreference.putInt(voicePreference.PRE_NUMBER, 0);
			voicePreference.putInt(voicePreference.PRE_WORD, 0);
			voicePreference.putInt(voicePreference.PRE_EFFECT, 0);
			voicePreference.putInt(voicePreference.PRE_STYLE, 1);
		}
	}

	//region ** settings callbacks
	private void onMainVoiceChanged(Object ignored) {
		// Ignores changes until a root command has been chosen. After that it stores the main
		// voice's serialized configuration under "voice" and applies all three voices with the
		// current flags.
		if ((mainVoicePreference == null) || (selectedCommandId == -1)) return;
		// 保存配置
		BookPreferences.updateBookString(this, "voice", bookId, mainVoicePreference.getReadConf());
		// 当前配置生效
		ReadingSession.applyPreference(mainVoicePreference, subVoice0Preference, subVoice0Enabled,
				subVoice1Preference,subVoice1Enabled, breathEnhanceEnabled);
	}

	private void onSubVoice0Changed(Object ignored) {
		// Same as the main voice callback, but it stores sub-voice 0 under "voice_sub0".
		if ((subVoice0Preference == null) || (selectedCommandId == -1)) return;
		// 保存配置
		BookPreferences.updateBookString(this, "voice_sub0", bookId, subVoice0Preference.getReadConf());
		// 当前配置生效
		ReadingSession.applyPreference(mainVoicePreference, subVoice0Preference, subVoice0Enabled,
				subVoice1Preference,subVoice1Enabled, breathEnhanceEnabled);
	}

	private void onSubVoice1Changed(Object ignored) {
		// Same as the main voice callback, but it stores sub-voice 1 under "voice_sub1".
		if ((subVoice1Preference == null) || (selectedCommandId == -1)) return;
		// 保存配置
		BookPreferences.updateBookString(this, "voice_sub1", bookId, subVoice1Preference.getReadConf());
		// 当前配置生效
		ReadingSession.applyPreference(mainVoicePreference, subVoice0Preference, subVoice0Enabled,
				subVoice1Preference,subVoice1Enabled, breathEnhanceEnabled);
	}
	//endregion

}
