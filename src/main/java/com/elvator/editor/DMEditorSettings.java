/*
 * Editor settings screens, built as fragments pushed onto the list activity; every change goes
 * through the EditorConfig created in onCreate and is written by config.save() or a config setter.
 * onCreate opens either the general list or, when the TeleprompterSettings extra set by start is
 * true, the teleprompter list directly. The general list sends clicks through handleSettingClick
 * to the split-mode, empty-line, teleprompter and font screens. Split modes lead to an options
 * screen and then to SeperatorsEditor, which edits a mode's separator string and saves it on a
 * right fling.
 */
package com.elvator.editor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.common.DeviceInfo2;
import com.elvator.common.SelectorWidget;
import com.elvator.support.Fusion;
import com.elvator.support.tts.InVoiceEngineSettingsFragment;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class DMEditorSettings extends CommonListActivity {

	/**
	 * Created in onCreate, so every screen here assumes onCreate has run before it is entered.
	 */
	protected EditorConfig config;

	private void enterSplitSettings() {
		enter(new CommonListFragment(this) {

			class SeperatorsEditor extends CommonListFragment {
				/**
				 * Working copy of the mode's separators; nothing reaches the mode until
				 * onRightFling succeeds.
				 */
				private String selectedSeparators;
				final private String allSeparators = "，,、。.！!？?；;：:—“”\"《》<>·`（）()【】[]{}~@#$￥%^&*/\\_=\n \u3000+-©…";
				final static int length = 53;
				final SplitMode mode;

				SeperatorsEditor(CommonListActivity a, SplitMode mode) {
					super(a);
					this.mode = mode;
					selectedSeparators = mode.getSeperator();
				}

				private boolean isAllSelected() {
					// Judges a full selection by length alone; the toggles below add a character
					// only when it is absent.
					return selectedSeparators.length() == length;
				}

				@Override
				public void fillListView(List<BaseItem2> list) {
					// Row -1 is the select-all switch; rows 0 onward index into allSeparators, so
					// cmdStrId is also the character position.
					list.add(new CommandItem(-1, isAllSelected() ? "取消全部选中" : "全部选中"));
					for (int i = 0; i < length; i++) {
						final char s = allSeparators.charAt(i);
						list.add(new CommandItem(i, DeviceInfo2.getCharName(s), selectedSeparators.contains(String.valueOf(s)) ? "已选中" : "未选中"));
					}
				}

				@Override
				public String getPromptText() {
					return "拆分方案编辑界面，请选择拆分标点右滑保存";
				}

				@Override
				public void onCmdItemClicked(CommandItem ci) {
					final int cmdStrId = ci.cmdStrId;
					if (cmdStrId == -1) {
						final boolean allSelected = isAllSelected();
						// The spoken text uses the label from before the switch, e.g. 全部选中 yields
						// 已全部选中. The whole list is then rebuilt so the header and every row status
						// follow the new state.
						Fusion.syncTTS("已" + ci.cmdStr);
						selectedSeparators = allSelected ? "" : allSeparators;
						List<BaseItem2> listModel = getListModel();
						listModel.clear();
						fillListView(listModel);
						refreshModel();
					} else {
						final char s = allSeparators.charAt(cmdStrId);
						if (selectedSeparators.contains(String.valueOf(s))) {
							// replace drops every occurrence of the character, so a toggle leaves
							// none behind.
							selectedSeparators = selectedSeparators.replace(String.valueOf(s), "");
							ci.cmdDes = "未选中";
						} else {
							selectedSeparators += s;
							ci.cmdDes = "已选中";
						}
						Fusion.syncForceTTS(ci.cmdDes);
						refreshModel();
					}
				}

				@Override
				public void onRightFling() {
					// An empty selection is refused and the screen stays open; otherwise the mode
					// is updated, saved, and the screen is popped.
					if (TextUtils.isEmpty(selectedSeparators)) {
						Fusion.syncTTS("您至少需要选中1个符号！");
					} else {
						mode.setSeperator(selectedSeparators);
						config.save();
						Fusion.syncForceTTS("设置成功");
						mActivity.back();
					}
				}
			}

			private void showSplitOptions(final SplitMode mode) {
				mActivity.enter(new CommonListFragment(mActivity) {
					@Override
					public void fillListView(List<BaseItem2> list) {
						// The label is fixed when the list is filled; option 0 pops back right
						// after toggling, so the stale label is never shown.
						list.add(new CommandItem(0, mode.isValid() ? "停用" : "启用"));
						list.add(new CommandItem(1, "编辑"));
					}

					@Override
					public String getPromptText() {
						return "拆分方案操作界面";
					}

					@Override
					public void onCmdItemClicked(CommandItem ci) {
						switch (ci.cmdStrId) {
							case 0:
								final boolean flag = !mode.isValid();
								mode.setValid(flag);
								config.save();
								Fusion.syncForceTTS(flag ? "已启用" : "已停用");
								mActivity.back();
								break;
							case 1:
								editSeparators(mode);
								break;
						}
					}
				});
			}

			private void editSeparators(SplitMode mode) {
				mActivity.enter(new SeperatorsEditor(mActivity, mode));
			}

			@Override
			public void fillListView(List<BaseItem2> list) {
				// Items are added as SplitMode objects, which onDataItemClicked relies on when it
				// casts.
				list.addAll(config.getSplitModes());
			}

			@Override
			public String getPromptText() {
				return "拆分设置界面";
			}

			@Override
			public void onDataItemClicked(BaseItem2 item) {
				showSplitOptions((SplitMode) item);
			}
		});
	}

	/**
	 * The boolean becomes the TeleprompterSettings extra that onCreate reads to pick the first
	 * screen.
	 */
	public static void start(Activity from, boolean teleprompterSettings) {
		final Intent intent = new Intent(from, DMEditorSettings.class);
		intent.putExtra("TeleprompterSettings", teleprompterSettings);
		from.startActivity(intent);
	}

	protected void enterSettings() {
		enter(new CommonListFragment(this) {
			@Override
			public void fillListView(List<BaseItem2> list) {
				list.add(new CommandItem(R.string.split_settings, DMEditorSettings.this.getString(R.string.split_settings)));
				list.add(new CommandItem(R.string.hide_empty_lines, DMEditorSettings.this.getString(R.string.hide_empty_lines),
						config.isHideEmptyLines() ? "开启" : "关闭"));
				// 提词器设置
				list.add(new CommandItem(R.string.teleprompter_settings,
						DMEditorSettings.this.getString(R.string.teleprompter_settings)));
				// The description comes from fontSizeName, e.g. a stored 14 is shown as 标准.
				final int size = config.getTextSize();
				list.add(new CommandItem(R.string.text_size_settings,
						DMEditorSettings.this.getString(R.string.text_size_settings), fontSizeName(size)));
			}

			@Override
			public String getPromptText() {
				return "超级编辑器设置界面";
			}

			@Override
			public void onCmdItemClicked(CommandItem ci) {
				handleSettingClick(this, ci);
			}
		});
	}

	protected void handleSettingClick(final CommonListFragment fragment, final CommandItem item) {
		int cmdStrId = item.cmdStrId;
		if (cmdStrId == R.string.split_settings) {
			enterSplitSettings();
		} else if (cmdStrId == R.string.hide_empty_lines) {
			config.toggleHideEmptyLines();
			// Updates the clicked row's description in place and refreshes, instead of rebuilding
			// the list.
			item.cmdDes = config.isHideEmptyLines() ? "开启" : "关闭";
			Fusion.syncForceTTS("已" + item.cmdDes);
			fragment.refreshModel();
		} else if (cmdStrId == R.string.teleprompter_settings) {
			// 跳转到提词器设置界面
			enterTeleprompterSettings();
		} else if (cmdStrId == R.string.text_size_settings) {
			enterFontSettings();
		}
	}

	// 提词器设置界面
	private void enterTeleprompterSettings() {
		enter(new CommonListFragment(this) {
			// 设置跟读间隔时长
			public CommandItem teleprompterDelayItem = new CommandItem(R.string.teleprompter_delay_setting,
					DMEditorSettings.this.getString(R.string.teleprompter_delay_setting)) {
				@Override
				protected String getDescription() {
					return config.getDelayName(config.getTeleprompterDelay());
				}
			};

			@Override
			public void fillListView(List<BaseItem2> list) {
				// 语音设置放在最前面
				list.add(new CommandItem(R.string.voice_vol_settings, mActivity.getString(R.string.voice_vol_settings),
						EditorConfig.voiceSettings.getInVoiceEngine().getName()) {
					@Override
					public boolean isSwitchOnOff() { return false; }
				});
				// 提词器跟读间隔时长设置
				list.add(teleprompterDelayItem);
			}

			@Override
			public String getPromptText() {
				return "提词器设置界面";
			}

			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data) {
				switch (requestCode) {
					case 1:
						if (resultCode == RESULT_OK) {
							// Request code 1 matches the selector started below. A missing
							// SelectResult1 yields -1 and leaves the stored delay unchanged,
							// though success is still spoken.
							final int c = data.getIntExtra("SelectResult1", -1);
							if (c != -1) {
								config.setTeleprompterDelay(c);
							}
							Fusion.syncForceTTS("设置成功");
							refreshModel();
						} else {
							Fusion.syncForceTTS("取消设置");
						}
						break;
					default:
						break;
				}
			}

			@Override
			public void onCmdItemClicked(CommandItem item) {
				int cmdStrId = item.cmdStrId;
				if (cmdStrId == R.string.voice_vol_settings) {
					// 语音设置界面
					DMEditorSettings.this.enter(new InVoiceEngineSettingsFragment(mActivity, EditorConfig.voiceSettings));
				} else if (cmdStrId == R.string.teleprompter_delay_setting) {
					// 提词器跟读时长的设置窗口
					final Intent intent = new Intent(getApplication(), SelectorWidget.class);
					// Configures one selector ranging from 0 to 30, starting at the stored delay;
					// its result returns to onActivityResult with request code 1.
					intent.putExtra("Selectors", 1);
					intent.putExtra("StartValue1", 0);
					intent.putExtra("EndValue1", 30);
					intent.putExtra("CurrentValue1", config.getTeleprompterDelay());
					intent.putExtra("CounterPrompt1", "请设置跟读间隔，当前等级为");
					DMEditorSettings.this.startActivityForResult(intent, 1);
					SelectorWidget.setValueListener(new SelectorWidget.ValueListener() {
						@Override
						public void onValueChanged(int num) {
							// Previews each value as it changes: the level times 300 is placed in
							// every [p…] mark between the sample lines, e.g. level 2 puts 600 in
							// each mark.
							final int delay = num * 300;
							Fusion.syncTTS(config.getDelayName(num) + "：锄禾日当午，[p" + delay + "]汗滴禾下土，[p" + delay + "]谁知盘中餐，[p" + delay + "]粒粒皆辛苦。");
						}
					});
				}
			}
		});
	}

	private void enterFontSettings() {
		enter(new CommonListFragment(this) {
			@Override
			public void fillListView(List<BaseItem2> list) {
				// Each row's cmdStrId is the size itself, so the click handler stores ci.cmdStrId
				// directly.
				final int[] fontSize = { 14, 32, 48 };
				for (int size : fontSize) {
					list.add(new CommandItem(size, fontSizeName(size)));
				}
			}

			@Override
			public String getPromptText() {
				return "字体设置界面";
			}

			@Override
			public void onCmdItemClicked(CommandItem ci) {
				config.setTextSize(ci.cmdStrId);
				Fusion.syncForceTTS("设置成功!");
				mActivity.back();
			}
		});
	}

	protected String fontSizeName(int size) {
		// Only 32 and 48 have their own names; any other size, including 14, reads as 标准.
		switch (size) {
		case 32:
			return "大字体";
		case 48:
			return "超大字体";
		}
		return "标准";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be created before either screen is entered, because both fill their rows from it.
		config = new EditorConfig(true);
		if (getIntent().getBooleanExtra("TeleprompterSettings", false))
			enterTeleprompterSettings();
		else
			enterSettings();
	}
}
