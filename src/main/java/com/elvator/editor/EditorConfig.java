package com.elvator.editor;

import android.content.Context;
import android.os.Handler;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.elvator.common.CommandItem;
import com.elvator.common.DeviceInfo2;
import com.elvator.common.SpeechManager;
import com.elvator.support.Fusion;
import com.elvator.support.tts.InVoicePreference;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The editor's settings (text size, empty lines, split modes, teleprompter delay), kept in the
 * speech service's remote settings like the file history, and the text segmentation that the
 * editor and the teleprompter read by.
 */
public class EditorConfig {

	public static InVoicePreference voicePreference;
	public static InVoicePreference voiceSettings;

	private static final String KEY_TEXT_SIZE = "supperedit_text_size";
	private static final String KEY_HIDE_EMPTY_LINES = "supperedit_hide_empty_lines";
	private static final String KEY_TELEPROMPTER_DELAY = "supperedit_teleprompter_delay";
	private static final String KEY_SPLIT_MODES = "supperedit_split_modes";
	private static final String KEY_SPLIT_MODE = "supperedit_split_mode";

	private static final Pattern WORD_CHAR = Pattern.compile("[A-Za-z0-9@._:/?%#&=+\\-]");

	private int textSize;
	private boolean hideEmptyLines;
	private int teleprompterDelay;
	private List<SplitMode> splitModes;
	private int splitMode;

	/**
	 * settings is true for the settings screen, which edits the voice preference afresh.
	 */
	public EditorConfig(boolean settings) {
		SpeechManager sm = SpeechManager.getInstance();
		textSize = sm.getIntSetting(KEY_TEXT_SIZE, 14);
		hideEmptyLines = sm.getIntSetting(KEY_HIDE_EMPTY_LINES, 0) == 1;
		teleprompterDelay = sm.getIntSetting(KEY_TELEPROMPTER_DELAY, 0);
		String modes = sm.getStringRemote(KEY_SPLIT_MODES, null);
		splitModes = modes == null ? null : JSON.parseArray(modes, SplitMode.class);
		if (splitModes == null || splitModes.isEmpty()) {
			splitModes = new ArrayList<SplitMode>();
			splitModes.add(new SplitMode("按句", "。！!？?；;", true));
			splitModes.add(new SplitMode("按行", "\n", true));
			splitModes.add(new SplitMode("按分句", "，,、。！!？?；;：:", true));
		}
		splitMode = Math.min(sm.getIntSetting(KEY_SPLIT_MODE, 1), splitModes.size() - 1);
		if (settings || voicePreference == null) {
			voicePreference = new InVoicePreference(DeviceInfo2.appContext.getSharedPreferences("dmeditor", Context.MODE_PRIVATE));
			voiceSettings = voicePreference;
		}
	}

	public void save() {
		SpeechManager sm = SpeechManager.getInstance();
		sm.setIntSetting(KEY_TEXT_SIZE, textSize);
		sm.setIntSetting(KEY_HIDE_EMPTY_LINES, hideEmptyLines ? 1 : 0);
		sm.setIntSetting(KEY_TELEPROMPTER_DELAY, teleprompterDelay);
		sm.setStringRemote(KEY_SPLIT_MODES, JSON.toJSONString(splitModes, SplitMode.PROPERTY_FILTER));
		sm.setIntSetting(KEY_SPLIT_MODE, splitMode);
	}

	public int getTextSize() {
		return textSize;
	}

	public void setTextSize(int size) {
		textSize = size;
		save();
	}

	public boolean isHideEmptyLines() {
		return hideEmptyLines;
	}

	public void toggleHideEmptyLines() {
		hideEmptyLines = !hideEmptyLines;
		save();
	}

	public int getTeleprompterDelay() {
		return teleprompterDelay;
	}

	public void setTeleprompterDelay(int level) {
		teleprompterDelay = level;
		save();
	}

	/**
	 * Each level of the teleprompter delay is 300 ms.
	 */
	public String getDelayName(int level) {
		if (level == 0) {
			return "0级，无间隔";
		}
		return level + "级，间隔" + String.format("%.1f", level * 0.3f) + "秒";
	}

	public int getPlayInterval() {
		return teleprompterDelay * 300;
	}

	public List<SplitMode> getSplitModes() {
		return splitModes;
	}

	public SplitMode getCurrentSplitMode() {
		return splitModes.get(splitMode);
	}

	public void setSplitMode(int index) {
		splitMode = index;
		SpeechManager.getInstance().setIntSetting(KEY_SPLIT_MODE, splitMode);
	}

	/**
	 * Switches line reading to the next (direction 1) or previous (-1) enabled split mode.
	 */
	public void stepLine(int direction) {
		int size = splitModes.size();
		for (int i = 1; i <= size; i++) {
			int index = ((splitMode + direction * i) % size + size) % size;
			if (splitModes.get(index).isValid()) {
				setSplitMode(index);
				Fusion.syncForceTTS(splitModes.get(index).getName());
				return;
			}
		}
	}

	public boolean isSkippable(String segment) {
		return hideEmptyLines && segment.trim().isEmpty();
	}

	/**
	 * Bounds {start, end} of the segment around pos; it ends after its separator.
	 */
	private static int[] segmentAt(CharSequence text, int pos, Pattern separator) {
		int start = pos;
		while (start > 0 && !separator.matcher(text.subSequence(start - 1, start)).matches()) {
			start--;
		}
		Matcher matcher = separator.matcher(text);
		int end = matcher.find(pos) ? matcher.end() : text.length();
		return new int[] { start, end };
	}

	private Pattern currentSeparator() {
		return Pattern.compile(getCurrentSplitMode().getReg());
	}

	/**
	 * Bounds of the line holding pos, with its line break; {-1, -1} past the end.
	 */
	public int[] lineBounds(EditText editText, int pos) {
		if (pos < 0 || pos >= editText.length()) {
			return new int[] { -1, -1 };
		}
		return segmentAt(editText.getText(), pos, Pattern.compile("\n"));
	}

	/**
	 * Bounds of the run of two or more word characters (letters, digits, address signs) holding
	 * pos; {-1, -1} elsewhere.
	 */
	public int[] wordBounds(EditText editText, int pos) {
		CharSequence text = editText.getText();
		if (pos < 0 || pos >= text.length() || !isWordChar(text, pos)) {
			return new int[] { -1, -1 };
		}
		int start = pos;
		while (start > 0 && isWordChar(text, start - 1)) {
			start--;
		}
		int end = pos + 1;
		while (end < text.length() && isWordChar(text, end)) {
			end++;
		}
		return end - start < 2 ? new int[] { -1, -1 } : new int[] { start, end };
	}

	private static boolean isWordChar(CharSequence text, int index) {
		return WORD_CHAR.matcher(text.subSequence(index, index + 1)).matches();
	}

	/**
	 * Bounds of the segment after (step > 0) or before the one holding pos, in the current split
	 * mode; {-1, -1} when there is none.
	 */
	public int[] findNextSegment(EditText editText, int pos, int step) {
		CharSequence text = editText.getText();
		Pattern separator = currentSeparator();
		int[] current = segmentAt(text, Math.min(pos, text.length()), separator);
		if (step > 0) {
			return current[1] >= text.length() ? new int[] { -1, -1 } : segmentAt(text, current[1], separator);
		}
		return current[0] == 0 ? new int[] { -1, -1 } : segmentAt(text, current[0] - 1, separator);
	}

	/**
	 * The rest of the current segment when the cursor stands inside it.
	 */
	public CharSequence getRemainingText(EditText editText, int pos) {
		CharSequence text = editText.getText();
		if (pos >= text.length()) {
			return "";
		}
		int[] current = segmentAt(text, pos, currentSeparator());
		return pos > current[0] ? text.subSequence(pos, current[1]) : "";
	}

	/**
	 * Splits text in the background into CommandItems, one per non-blank segment without its line
	 * break: cmdStr is the segment, cmdStrId its offset. The handler gets the list on the main
	 * thread.
	 */
	public void split(Context context, CharSequence text, String reg,
			final CommonListFragment.RefreshRequestHandler handler) {
		final String content = text.toString();
		final Pattern separator = Pattern.compile(reg);
		final Handler mainHandler = new Handler(context.getMainLooper());
		EditorUtil.busy = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<CommandItem> items = new ArrayList<CommandItem>();
				int start = 0;
				Matcher matcher = separator.matcher(content);
				while (start < content.length()) {
					int end = matcher.find(start) ? matcher.end() : content.length();
					String segment = content.substring(start, end);
					if (segment.endsWith("\n")) {
						segment = segment.substring(0, segment.length() - 1);
					}
					if (!segment.trim().isEmpty()) {
						items.add(new CommandItem(start, segment));
					}
					start = end;
				}
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						EditorUtil.busy = false;
						handler.onRefreshRequest(items);
					}
				});
			}
		}).start();
	}
}
