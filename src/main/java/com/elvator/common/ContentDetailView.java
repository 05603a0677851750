/*
 * Shows text passed in the launching intent and lets the user move a cursor through it by
 * character or by line, with swipes or direction keys, speaking each step through SpeakManager.
 * onCreate strips [=Xn] markers from the raw text to get contentText, and collectSpecialMarks maps
 * each character that preceded a marker to its marked form, so speech can say the marker. Each
 * move calls speakCharacter or speakLine. These highlight the cursor and widen an inclusive word
 * range selectStart..selectEnd when the word looks like a phone number, email or URL. A long press
 * or a held center key runs beginSelection, which sets the copy anchor selectionStart or opens an
 * action menu whose ids are dispatched to the copy, dial, mail and browse methods. GestureHandler
 * carries the delayed long-press and single-tap messages that the touch listener schedules and
 * cancels.
 */
package com.elvator.common;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.elvator.common.view.CommonGestureListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * mContext, points, point2s, the key-code getters and commonMotionEventHandled are used here but
 * not declared, so they come from the TouchFormActivity superclass chain.
 */
public class ContentDetailView extends TouchFormActivity {
	/**
	 * Latest ACTION_MOVE coordinates, compared with downX/downY to pick the scroll axis and the
	 * step count.
	 */
	private int moveY;
	private int moveX;
	private int cursorIndex;	//当前光标位置
	private int downX, downY;	//触屏按下时（或上次移动光标后）的坐标
	/**
	 * Start of the detected word around the cursor; selectEnd is its inclusive end. When both are
	 * equal (0,0 after a reset, or a one-char word), selectEnd-selectStart>0 is false and callers
	 * treat it as "no word".
	 */
	private int selectStart;
	/**
	 * One instance per colour, so removeSpan can clear the previous highlight before a new one is
	 * set.
	 */
	private final BackgroundColorSpan redSpan = new BackgroundColorSpan(Color.RED);
	private final BackgroundColorSpan greenSpan = new BackgroundColorSpan(0xFF00CC00);
	/**
	 * Filled by collectSpecialMarks: key is the CJK character that preceded a marker, value is
	 * that character plus the marker, e.g. '字' -> "字[=File1]". A later marker on the same
	 * character overwrites the earlier one.
	 */
	private Map<Character,String> charReplacements = new HashMap<Character,String>();
	/**
	 * Static menus whose CommandItem ids are the codes switched on in showActionMenu; the phone,
	 * mail and web menus share ids 4, 5, 6 and 10, so those handlers work on the detected word
	 * range.
	 */
	public static final List<CommandItem> selectionMenu = new ArrayList<CommandItem>(4);
	public static final List<CommandItem> phoneMenu = new ArrayList<CommandItem>(6);
	public static final List<CommandItem> mailMenu = new ArrayList<CommandItem>(5);
	public static final List<CommandItem> webMenu = new ArrayList<CommandItem>(5);
	static {
		// Shown by beginSelection only when a copy anchor is already set.
		selectionMenu.add(new CommandItem(0,"替换复制所选内容"));
		selectionMenu.add(new CommandItem(1,"追加复制所选内容"));
		selectionMenu.add(new CommandItem(2,"取消选择"));
		selectionMenu.add(new CommandItem(13, "全部复制"));
		selectionMenu.add(new CommandItem(3,"取消"));
		// Chosen by beginSelection when the word range under the cursor matches isPhoneNumber,
		// isEmail, or neither.
		phoneMenu.add(new CommandItem(7,"拨打电话"));
		phoneMenu.add(new CommandItem(11,"发送短信"));
		phoneMenu.add(new CommandItem(4,"替换复制电话号码"));
		phoneMenu.add(new CommandItem(5,"追加复制电话号码"));
		phoneMenu.add(new CommandItem(6,"设为起始点"));
		phoneMenu.add(new CommandItem(10,"取消"));
		mailMenu.add(new CommandItem(8,"发送邮件"));
		mailMenu.add(new CommandItem(4,"替换复制邮件地址"));
		mailMenu.add(new CommandItem(5,"追加复制邮件地址"));
		mailMenu.add(new CommandItem(6,"设为起始点"));
		mailMenu.add(new CommandItem(10,"取消"));
		webMenu.add(new CommandItem(9,"浏览网页"));
		webMenu.add(new CommandItem(4,"替换复制网页地址"));
		webMenu.add(new CommandItem(5,"追加复制网页地址"));
		webMenu.add(new CommandItem(6,"设为起始点"));
		webMenu.add(new CommandItem(10,"取消"));
	}
	
	/**
	 * Clamps both ends into [0, length] and turns an empty or reversed range into the single
	 * character just before selectEnd. Example with length 10: (12, 15) clamps to (10, 10), which
	 * becomes (9, 10). Only an exact 0xFF00CC00 colour gets the green span; Color.RED or any other
	 * value gets red.
	 */
	private void highlightRange(int color, int selectStart, int selectEnd) {
		int length = contentView.getText().length();
		if (length == 0) return;
		selectStart = Math.max(0, Math.min(selectStart, length));
		selectEnd = Math.max(0, Math.min(selectEnd, length));
		if( selectStart>=selectEnd ) {
			selectStart = Math.max(0, selectEnd-1);
			selectEnd = Math.min(length, selectStart+1);
		}
		contentView.setSelection(selectStart,selectEnd);
		// Both spans are removed first so only one highlight is visible at a time.
		contentView.getText().removeSpan(redSpan);
		contentView.getText().removeSpan(greenSpan);
		if( color==0xFF00CC00 )
			contentView.getText().setSpan(greenSpan, selectStart, selectEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		else contentView.getText().setSpan(redSpan, selectStart, selectEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
	
	String detailText = null;	//原始内容（包含[=File1]标记），contentText是去掉标记后的内容
	String contentText = null;
	/**
	 * Set once in initSelection and used as the upper bound by every word scan.
	 */
	int textLength = 0;
	protected ContentTextView contentView = null;
	protected LinearLayout layout = null;
	/**
	 * Read from the "TextSize" extra; -1 keeps the layout's text size.
	 */
	float textSize = -1;
	
	/**
	 * Speaks a description from DeviceInfo2.describeChar when it has one; otherwise it sends the
	 * character to the speech service in the "speakNowWithExplanation" extra.
	 */
	private void speakChar(char c) {
		String charDescriber = DeviceInfo2.describeChar(c, true, true, true);
		if( charDescriber != null ) {
			SpeakManager.getInstance().speakDefault(charDescriber);
		}else {
			Intent startSpeak = SpeakManager.createServiceIntent();
			startSpeak.putExtra("speakNowWithExplanation", String.valueOf(c));
			startService(startSpeak);
			DeviceInfo2.stopCurrentSpeech(mContext);
		}
	}

	/**
	 * Layout.getLineEnd is exclusive, so -1 gives the line's last character index, capped at the
	 * last index of contentText. Example: a line ending at offset 12 gives 11.
	 */
	private int getLineEnd2(int line) {
		return Math.min(contentView.getLayout().getLineEnd(line)-1, contentText.length()-1);
	}
	
	/**
	 * Clamps the line start into [0, length-1] so it can be used directly as a substring start.
	 */
	private int getLineStart2(int line) {
		return Math.max(Math.min(contentText.length()-1,contentView.getLayout().getLineStart(line)),0);
	}

	/**
	 * Inclusive range between the anchor and selectionEnd, in either order; the +1 makes the end
	 * inclusive. It gives "" when an end is out of range, e.g. with an unset anchor of -1.
	 */
	private String getSelectedText() {
		return substringRange(contentText,Math.min(selectionStart, selectionEnd), Math.max(selectionStart,selectionEnd)+1);
	}

	/**
	 * Returns -1 for a zero step, otherwise the target line clamped to [0, lineCount-1]. Example:
	 * lineIndex 3, step 2, 4 lines: 5 clamps to 3, the caller sees no change and speaks nothing.
	 * At either edge it also moves cursorIndex to the same column on the edge line and speaks that
	 * character. canSpeakLine limits this to once until ACTION_UP or a left/right key re-arms it.
	 */
	private int moveLine(int lineCount) {
		int newLineIndex = -1;
		int totalLineCount = contentView.getLayout().getLineCount();
		if( lineCount != 0 ) {
			newLineIndex = lineIndex+lineCount;
			if( lineCount > 0 ){	//lineCount>0表示向下移动
				if( newLineIndex > totalLineCount-1 ) {	//已到末行
					if( canSpeakLine ) {
						canSpeakLine = false;
						cursorIndex = offsetForLine(totalLineCount-1);
						if( charReplacements.containsKey(contentText.charAt(cursorIndex)) ) {
							SpeakManager.getInstance().speakDefault(charReplacements.get(contentText.charAt(cursorIndex)));
						}
						else SpeakManager.getInstance().speakDefault(DeviceInfo2.getCharName(contentText.charAt(cursorIndex)));
					}
					newLineIndex = totalLineCount-1;
				}
			}
			else if( newLineIndex < 0 ) {	//已到首行
				if( canSpeakLine ) {
					canSpeakLine = false;
					cursorIndex = offsetForLine(0);
					if( charReplacements.containsKey(contentText.charAt(cursorIndex)) ) {
						SpeakManager.getInstance().speakDefault(charReplacements.get(contentText.charAt(cursorIndex)));
					}
					else SpeakManager.getInstance().speakDefault(DeviceInfo2.getCharName(contentText.charAt(cursorIndex)));
				}
				newLineIndex = 0;
			}
		}
		return newLineIndex;
	}

	/**
	 * 获取指定行中与当前光标横向位置对应的字符位置
	 * @param lineIndex 指定行坐标
	 * @return 字符位置
	 */
	private int offsetForLine(int lineIndex) {
		// Uses the x position of the current cursor so vertical moves keep the column. The result
		// is capped at the last index so charAt on it stays in range.
		float x = contentView.getLayout().getPrimaryHorizontal(cursorIndex);
		return Math.min(contentView.getLayout().getOffsetForHorizontal(lineIndex, x),contentText.length()-1);
	}

	/**
	 * Returns -1 for n == 0, otherwise the new cursor index. Swipes pass (dx)/80, so 170 px moves
	 * 2 characters. After an edge was reached, atFirstChar/atLastChar shorten the next opposite
	 * move by one. Example: at index 0 with atFirstChar set, moving right gives 0, and the key
	 * handler then reads character 0 instead of skipping to 1.
	 */
	private int moveChar(int n) {
		int result = -1;
		if( n!=0 ) {
			result = 0;
			if ( n>0 ) {	//n>0表示向右移动
				int tmpCursorIndex = cursorIndex + n;
				if( atFirstChar ) {
					tmpCursorIndex--;
					atFirstChar = false;
				}
				if( tmpCursorIndex > contentText.length()-1  ){
					if( canSpeakEdge ) {
						canSpeakEdge = false;
						// Announces the total length once per gesture; canSpeakEdge is re-armed on
						// ACTION_UP and by each left/right key.
						SpeakManager.getInstance().speakDefault("已到航尾,共"+contentText.length()+"个字符");
						atLastChar = true;
					}
					result = contentText.length()-1;
				}
				else result = tmpCursorIndex;
			}
			else {	//n<0表示向左移动
				int tmpCursorIndex = cursorIndex + n;
				if( atLastChar ) {
					tmpCursorIndex++;
					atLastChar = false;
				}
				// Past the start, result keeps its value of 0, so the cursor lands on the first
				// character.
				if( tmpCursorIndex < 0 ) {
					if( canSpeakEdge ) {
						canSpeakEdge = false;
						SpeakManager.getInstance().speakDefault("已到航首");
						atFirstChar = true;
					}
				}
				else result = tmpCursorIndex;
			}
		}
		return result;
	}

	/**
	 * Inclusive end of the detected word; see selectStart.
	 */
	private int selectEnd = 0;	//当前选区的结束坐标

	/**
	 * A gesture locks to the first axis that crosses the threshold; both flags are cleared on
	 * ACTION_UP.
	 */
	private boolean verticalScrolling = false;
	private boolean horizontalScrolling = false;
	private boolean canSpeakEdge = true;
	private boolean canSpeakLine = true;
	/**
	 * Set by the delayed DETECT_LONG_PRESS message or by GESTURE_LONG_HOLD, whichever comes first,
	 * so beginSelection runs only once per touch. It also stops a tap from being scheduled.
	 */
	private boolean longPressTriggered = false;
	/**
	 * Layout line of the cursor; only vertical moves update it.
	 */
	private int lineIndex = 0;
	/**
	 * 0 or 1: the first tap schedules a delayed single-tap message, and a second tap before it
	 * fires counts as a double tap.
	 */
	private int clickCount = 0;

	/**
	 * Inclusive word range; with selectStart == selectEnd == 0 it returns the first character.
	 */
	private String getSelectedWord() {
		return substringRange(contentText,selectStart,selectEnd+1);
	}

	/**
	 * Only ASCII punctuation counts, so full-width marks are not trimmed from word edges.
	 */
	public boolean isPunctuation(char c){
		String sign = "!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~";
		return sign.indexOf(c)>=0;
	}
	
	/**
	 * Gives "" instead of throwing when begin is outside 0..length.
	 */
	private String substringFrom(String s,int begin) {
		if (begin >= 0 && begin <= s.length()) {
			return s.substring(begin);
		} else {
			return "";
		}
	}

	/**
	 * Gives "" when either bound is outside 0..length.
	 */
	private String substringRange(String s,int begin,int end) {
		if (begin >= 0 && begin <= s.length() && end >= 0 && end <= s.length()) {
			return s.substring(begin, end);
		} else {
			return "";
		}
	}

	private boolean isEmail(String s) {
		Pattern p = Pattern.compile("^([\\w-])+@([\\w-])+((\\.[\\w-]{2,3}){1,3})$");
		Matcher m = p.matcher(s);
		if (m.matches()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True if any pattern matches the whole string: p1 is an 11-digit number starting 1 and then
	 * 3-9, e.g. "13812345678"; p2 is an optional 3-4 digit area code (optionally in parentheses)
	 * then 3-4 and 4-5 digit groups with optional '-' or space, e.g. "010-1234-5678"; p3 is 5 or 6
	 * bare digits.
	 */
	private boolean isPhoneNumber(String s) {
		boolean result = false;
		Pattern p1 = Pattern.compile("^(1[3-9][0-9])\\d{8}$");	//普通手机号
		Pattern p2 = Pattern.compile("^(\\(?(\\d{3,4})\\)?[- ]?)?(\\d{3,4})[- ]?(\\d{4,5})$");	//固定电话
		Pattern p3 = Pattern.compile("^\\d{5,6}$");	//5至6位短号码
		Matcher m1 = p1.matcher(s);
		Matcher m2 = p2.matcher(s);
		Matcher m3 = p3.matcher(s);
		if (m1.matches() || m2.matches() || m3.matches()) {
			result = true;
		}
		return result;
	}

	private boolean isUrl(String s){
		Pattern p = Pattern.compile("^(http://|https://|www\\.)([\\w-]+\\.)+[\\w-]+(/[\\w-./?%#&=+_]*)?$");
		Matcher m = p.matcher(s);
		if (m.matches()) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Run by long press, GESTURE_LONG_HOLD or a held center key. Without an anchor it anchors at
	 * the cursor. If a word of two or more characters is detected, it then opens the phone, mail
	 * or web menu for it; ranges that match neither the phone nor the email test get webMenu.
	 * Otherwise it marks the anchor in red. With an anchor already set, it offers the selection
	 * menu.
	 */
	private void beginSelection() {
		DeviceInfo2.stopCurrentSpeech(mContext);
		Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
		if( selectionStart == -1 ) {
			//没有标记过起始点，说明是第一次操作，视作设置复制起始点
			selectionStart = cursorIndex;
			if( selectEnd-selectStart>0 ) {
				//此时光标已经选定了一个单词
				String word = getSelectedWord();
				if( isPhoneNumber(word) ) {
					showActionMenu(phoneMenu);
				}
				else if( isEmail(word) ) {
					showActionMenu(mailMenu);
				}
				else showActionMenu(webMenu);
			}
			else {
				highlightRange(Color.RED,selectionStart,selectionStart+1);
				SpeakManager.getInstance().speakDefault("设为复制起始点");
			}
		}
		else {
			showActionMenu(selectionMenu);
		}
	}
	
	/**
	 * Lists the links Linkify found (setAutoLinkMask(Linkify.ALL) in setupTextView), skipping
	 * mailto links. Each link becomes an id-12 item whose getItem/getSpeakString drop the first
	 * "tel:" or "mailto:" scheme. cmdStr keeps the full URL that case 12 opens.
	 */
	private void showLinkMenu() {
		URLSpan[] urls = contentView.getUrls();
		List<CommandItem> list = new ArrayList<CommandItem>();
		if( urls != null ) {
			for( URLSpan span:urls ) {
				String url = span.getURL();
				//去掉mailto
				if( !url.startsWith("mailto:") ) {
					list.add(new CommandItem(12, url) {
						
						@Override
						protected String getItem() {
							return cmdStr.replaceFirst("((tel)|(mailto)):", "");
						}

						@Override
						protected String getSpeakString() {
							return getItem();
						}
					});
				}
			}
		}
		if( list.isEmpty() ) {
			SpeakManager.getInstance().speakDefault("没有找到链接或电话号码");
		}
		else {
			showActionMenu(list);
		}
	}
	
	
	/**
	 * Opens a full-screen list dialog for the given menu. A click maps the item's cmdStrId to its
	 * handler and then dismisses the dialog.
	 */
	private void showActionMenu(final List<CommandItem> items) {
		SpeakManager.getInstance().speakDefault("快捷操作列表");
		final Dialog dialog = new Dialog(this, android.R.style.Theme_NoTitleBar_Fullscreen);
		dialog.setContentView(R.layout.list);
		final CommonGestureListView list = (CommonGestureListView)dialog.findViewById(R.id.list);
		int listTheme = ListTouchFormActivity.getListTheme(this);
		if( listTheme == ListTouchFormActivity.LISTTOUCHFORMTHEME_1 ) {
			list.setBackgroundResource(R.color.common_list_bg);
			list.setDivider(getResources().getDrawable(R.color.common_list_divider));
			list.setDividerHeight(1);
		}
		else if( listTheme == ListTouchFormActivity.LISTTOUCHFORMTHEME_2) {
			list.setBackgroundResource(R.color.common_list_bg_2);
			list.setDivider(getResources().getDrawable(R.color.common_list_divider_2));
			list.setDividerHeight(1);
		}
		list.setExtendsTouchFormActivity(false);
		list.setItemsData(items);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				CommandItem item = items.get(position);
				// Ids come from the static menus and from showLinkMenu (12); unknown ids do
				// nothing but still dismiss.
				switch(item.cmdStrId) {
				case 0: //替换复制所选内容
					copySelection(mContext);
					break;
				case 1:	//追加复制所选内容
					appendCopy(mContext);
					break;
				case 2:	//取消选择
					cancelSelection(mContext);
					break;
				case 3:	//取消快捷操作列表
					cancelAction(mContext);
					break;
				case 4:	//替换复制所选记录
					copyCurrentWord(mContext);
					break;
				case 5:	//追加复制所选记录
					appendCurrentWord(mContext);
					break;
				case 6:	//设为复制起始点
					markStart(mContext);
					break;
				case 7:	//拨打电话
					dialNumber(mContext);
					break;
				case 8:	//发送邮件
					sendEmail(mContext);
					break;
				case 9:	//打开网址
					openUrl(mContext);
					break;
				case 10:	//取消复制操作（对于电话号码、邮箱地址、网页链接而言）
					cancelMark(mContext);
					break;
				case 11:	//发送短信 
					sendSms(mContext);
					break;
				case 12: 
					String u = item.cmdStr;
					// tel: links go to DeviceInfo2.dialPhone when a specific dialer package is
					// installed, otherwise to the system ACTION_DIAL screen. Other links open in a
					// specific browser package if installed, or through a chooser.
					if( u.startsWith("tel:") ) {
						String phoneNumber = item.getItem();
						if( DeviceInfo2.isPackageInstalled(mContext, "com.elvator.phonepackage") )
							DeviceInfo2.dialPhone(mContext, phoneNumber);
						else {
							Intent dial = new Intent(Intent.ACTION_DIAL);
							dial.setData(Uri.parse(u));
							startActivity(dial);
						}
					}
					else {
						Intent openUrl = new Intent(Intent.ACTION_VIEW,Uri.parse(u));
						if( DeviceInfo2.isPackageInstalled(mContext, "com.elvator.browser") ) {
							openUrl.setPackage("com.elvator.browser");
							startActivity(openUrl);
						}
						else startActivity(Intent.createChooser(openUrl, "请选择浏览应用"));
					}
					break;
				case 13:
					// Copies all of contentText, which is the text with markers already stripped.
					Util2.copyToClipboard(contentText, ContentDetailView.this);
					SpeakManager.getInstance().speakDefault("已复制");
					break;
				}
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Speaks the current line with marker replacements, then recomputes the word range around the
	 * cursor with the same rules as speakCharacter, but without speaking the word.
	 */
	private void speakLine() {
		String line = substringRange(contentText,getLineStart2(lineIndex),getLineEnd2(lineIndex)+1);
		//查找charReplacements，进行替换
		if( !charReplacements.isEmpty() ) {
			String newString = line;
			for( int i=0;i<line.length();i++ ) {
				// indexOf(...)==i limits this to the first occurrence of each character, so every
				// marked character is replaced once by replaceAll. Example: "字a字" becomes
				// "字[=File1]a字[=File1]".
				if( charReplacements.containsKey(line.charAt(i)) && line.indexOf(line.charAt(i))==i ) {
					newString = newString.replaceAll(""+line.charAt(i), charReplacements.get(line.charAt(i)));
				}
			}
			line = newString;
		}
		SpeakManager.getInstance().speakDefault(line);
		DeviceInfo2.stopCurrentSpeech(mContext);
		Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
		highlightRange(0xFF00CC00,cursorIndex,cursorIndex+1);
		char c = contentText.charAt(cursorIndex);
		// Space, control and non-ASCII characters such as CJK cannot be part of a word, so the
		// range is cleared.
		if( c <= 32 || c >= 127  || cursorIndex < 0) {
			selectStart = 0;
			selectEnd = 0;
			return;
		}
		else{
			// Walks left over printable ASCII (33..126) to the word start, then skips leading
			// punctuation except '(' so "(010)..." keeps its parenthesis.
			selectStart = cursorIndex - 1;
			//确定起始点，下面逐个判断
			while( selectStart != -1 && contentText.charAt(selectStart) > 32 && contentText.charAt(selectStart) < 127 ) {
				selectStart--;
			}
			selectStart++;
			while( selectStart<textLength && selectStart != cursorIndex && isPunctuation(contentText.charAt(selectStart)) && contentText.charAt(selectStart)!='(' ) {
				selectStart++;
			}
			//确定终止点，下面逐个判断
			selectEnd = cursorIndex + 1;  
			while( selectEnd < textLength && contentText.charAt(selectEnd) != '\0' && contentText.charAt(selectEnd) > 32 && contentText.charAt(selectEnd) < 127 ) {
				selectEnd++;
			}
			selectEnd--;
			while( selectEnd != cursorIndex && isPunctuation(contentText.charAt(selectEnd)) ) {
				selectEnd--;
			}
			//已确定光标附近的单词范围
			//检查是否为手机号码、邮箱地址、网址等特殊单词
			String word = getSelectedWord();
			if( isPhoneNumber(word) || isEmail(word) || isUrl(word) ) {
				highlightRange(0xFF00CC00,selectStart,selectEnd+1);
				return;
			}
			//光标所在处为半角数字
			if( c >= '0' && c <= '9' ) {
				selectStart = cursorIndex-1;
				// True right after a space: a single space inside a number is allowed, as in "010
				// 1234 5678", but two in a row stop the scan.
				boolean meditate = false;
				while( selectStart != -1 && ((contentText.charAt(selectStart) >= '0'&&contentText.charAt(selectStart) <= '9') || contentText.charAt(selectStart) == ' ') ) {
					if( contentText.charAt(selectStart) == ' ' ) {
						if( !meditate ) meditate = true;
						else break;
					}
					else meditate = false;
					selectStart--;
				}
				selectStart++;
				selectEnd = cursorIndex+1;
				meditate = false;
				while( selectEnd<textLength && ((contentText.charAt(selectEnd) >= '0'&&contentText.charAt(selectEnd) <= '9') || contentText.charAt(selectEnd) == ' ') ) {
					if( contentText.charAt(selectEnd) == ' ' ) {
						if( !meditate ) meditate = true;
						else break;
					}
					else meditate = false;
					selectEnd++;
				}
				selectEnd--;
				if( isPhoneNumber(getSelectedWord()) ) {
					highlightRange(0xFF00CC00,selectStart,selectEnd+1);
					return;
				}
				else {
					selectStart = 0;
					selectEnd = 0;
					return;
				}
			}
			else {
				selectStart = 0;
				selectEnd = 0;
			}
		}
	}

	/**
	 * Does nothing on empty text. It detects the word range like speakLine, then speaks the whole
	 * word only when the cursor is on its first or last character. Example: stepping onto the
	 * first '1' of "13812345678" speaks the number, and stepping onto a middle digit speaks only
	 * that digit.
	 */
	private void speakCharacter() {
		if( textLength < 1 ) {
			return;
		}
		highlightRange(0xFF00CC00,cursorIndex,cursorIndex+1);
		//先预检一下，判断单词
		char c = contentText.charAt(cursorIndex);
		if( c <= 32 || c >= 127  || cursorIndex < 0) {
			selectStart = 0;
			selectEnd = 0;
		}
		else{
			selectStart = cursorIndex - 1;
			//确定起始点，下面逐个判断
			while( selectStart != -1 && contentText.charAt(selectStart) > 32 && contentText.charAt(selectStart) < 127 ) {
				selectStart--;
			}
			selectStart++;
			while( selectStart<textLength && selectStart != cursorIndex && isPunctuation(contentText.charAt(selectStart)) && contentText.charAt(selectStart)!='(' ) {
				selectStart++;
			}
			//确定终止点，下面逐个判断
			selectEnd = cursorIndex + 1; 
			while( selectEnd < textLength && contentText.charAt(selectEnd) > 32 && contentText.charAt(selectEnd) < 127 ) {
				selectEnd++;
			}
			selectEnd--;
			while( selectEnd != cursorIndex && isPunctuation(contentText.charAt(selectEnd)) ) {
				selectEnd--;
			}
			//已确定光标附近的单词范围
			//检查是否为手机号码、邮箱地址、网址等特殊单词
			String word = getSelectedWord();
			if( isPhoneNumber(word) || isEmail(word) || isUrl(word) ) {
				highlightRange(0xFF00CC00,selectStart,selectEnd+1);
			}
			//光标所在处为半角数字
			else if( c >= '0' && c <= '9' ) {
				selectStart = cursorIndex-1;
				boolean meditate = false;
				while( selectStart != -1 && ((contentText.charAt(selectStart) >= '0'&&contentText.charAt(selectStart) <= '9') || contentText.charAt(selectStart) == ' ') ) {
					if( contentText.charAt(selectStart) == ' ' ) {
						if( !meditate ) meditate = true;
						else break;
					}
					else meditate = false;
					selectStart--;
				}
				selectStart++;
				selectEnd = cursorIndex+1;
				meditate = false;
				while( selectEnd<textLength && ((contentText.charAt(selectEnd) >= '0'&&contentText.charAt(selectEnd) <= '9') || contentText.charAt(selectEnd) == ' ') ) {
					if( contentText.charAt(selectEnd) == ' ' ) {
						if( !meditate ) meditate = true;
						else break;
					}
					else meditate = false;
					selectEnd++;
				}
				selectEnd--;
				if( isPhoneNumber(getSelectedWord()) ) {
					highlightRange(0xFF00CC00,selectStart,selectEnd+1);
				}
				else {
					selectStart = 0;
					selectEnd = 0;
				}
			}
			else {
				//既不是单词也不是电话号码，则把选区设为空
				selectStart = 0;
				selectEnd = 0;
			}
		}
		if( selectStart != selectEnd && (cursorIndex==selectStart || cursorIndex==selectEnd) ) {
			String s = getSelectedWord();
			if( s.length()>0 ) {
				SpeakManager.getInstance().speakDefault(s);
			}
		}
		else {
			// Marked characters are spoken in their marked form; the rest by the name from
			// DeviceInfo2.getCharName.
			if( charReplacements.containsKey(contentText.charAt(cursorIndex)) ) {
				SpeakManager.getInstance().speakDefault(charReplacements.get(contentText.charAt(cursorIndex)));
			}
			else SpeakManager.getInstance().speakDefault(DeviceInfo2.getCharName(contentText.charAt(cursorIndex)));
		}
		DeviceInfo2.stopCurrentSpeech(mContext);
		Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
	}
	
	/**
	 * Appends the inclusive range between the anchor and the cursor to the clipboard. Example:
	 * anchor 5 and cursor 2 give substring(2, 6), 4 characters. It then clears the anchor and goes
	 * back to the green cursor highlight.
	 */
	public void appendCopy(Context context) {
		selectionEnd = cursorIndex;
		String result = getSelectedText();
		Util2.appendToClipboard(result, context);
		SpeakManager.getInstance().speakDefault("已追加复制:"+DeviceInfo2.abbreviate(result)+" 共"+result.length()+"个字符");
		selectionStart = -1;
		selectionEnd = -1;
		highlightRange(0xFF00CC00,cursorIndex,cursorIndex+1);
	}
	
	/**
	 * Only speaks; the anchor stays set, so the next long press opens the selection menu again.
	 */
	public void cancelAction(Context context) {
		SpeakManager.getInstance().speakDefault("已取消");
	}
	
	/**
	 * Clears the anchor and the pending end, and puts the green highlight back on the cursor.
	 */
	public void cancelSelection(Context context) {
		selectionStart = -1;
		selectionEnd = -1;
		highlightRange(0xFF00CC00,cursorIndex,cursorIndex+1);
		SpeakManager.getInstance().speakDefault("已取消选择");
	}
	
	/**
	 * Sends to the detected word through a chooser of apps handling message/rfc822.
	 */
	public void sendEmail(Context context) {
		String email = getSelectedWord();
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] {email});
		startActivity(Intent.createChooser(intent, "请选择邮件应用"));
	}
	
	/**
	 * Dials the detected word, not the anchor range.
	 */
	public void dialNumber(Context context) {
		DeviceInfo2.dialPhone(context, getSelectedWord());
	}

	/**
	 * 复制所选区域的内容
	 * @param context Android Activity context
	 */
	public void copySelection(Context context) {
		selectionEnd = cursorIndex;
		String result = getSelectedText();
		Util2.copyToClipboard(result, context);
		SpeakManager.getInstance().speakDefault("已复制:"+DeviceInfo2.abbreviate(result)+" 共"+result.length()+"个字符");
		selectionStart = -1;
		selectionEnd = -1;
		highlightRange(0xFF00CC00,cursorIndex,cursorIndex+1);
	}
	
	public void sendSms(Context context) {
		DeviceInfo2.sendSms(context, getSelectedWord());
	}
	
	/**
	 * Keeps the anchor that beginSelection set and marks it red, so the next long press opens the
	 * selection menu for a range copy.
	 */
	public void markStart(Context context) {
		selectionStart = cursorIndex;
		highlightRange(Color.RED,cursorIndex,cursorIndex+1);
	}
	
	/**
	 * Appends the detected word, not the anchor range, and clears the anchor that beginSelection
	 * set.
	 */
	public void appendCurrentWord(Context context) {
		String currentWord = getSelectedWord();
		Util2.appendToClipboard(currentWord, context);
		SpeakManager.getInstance().speakDefault("已追加复制:"+DeviceInfo2.abbreviate(currentWord)+" 共"+currentWord.length()+"个字符");
		selectionStart = -1;
		selectionEnd = -1;
		highlightRange(0xFF00CC00,cursorIndex,cursorIndex+1);
	}
	
	/**
	 * Clears only the anchor that beginSelection set; the highlight is left as it is.
	 */
	public void cancelMark(Context context) {
		SpeakManager.getInstance().speakDefault("已取消");
		selectionStart = -1;
	}
	
	/**
	 * Same as appendCurrentWord but replaces the clipboard contents.
	 */
	public void copyCurrentWord(Context context) {
		String currentWord = getSelectedWord();
		Util2.copyToClipboard(currentWord, context);
		SpeakManager.getInstance().speakDefault("已复制:"+DeviceInfo2.abbreviate(currentWord)+" 共"+currentWord.length()+"个字符");
		selectionStart = -1;
		selectionEnd = -1;
		highlightRange(0xFF00CC00,cursorIndex,cursorIndex+1);
	}
	
	public void openUrl(Context context) {
		String url = getSelectedWord();
		if( url.startsWith("www.") ) url = "http://"+url;
		Intent intent= new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url));  
        startActivity(Intent.createChooser(intent, "请选择浏览应用"));
	}
	
	/**
	 * what codes for GestureHandler: DETECT_ACTION_DELAY is the pending single tap and
	 * DETECT_LONG_PRESS the pending long press.
	 */
	private static final int DETECT_ACTION_DELAY = 1;
	private static final int DETECT_LONG_PRESS = 2;
	/**
	 * Counts ACTION_DOWN repeats of the center/enter key; the 10th repeat counts as a long press
	 * and runs beginSelection once.
	 */
	private int keyHoldCount = 0;
	private boolean keyLongPressed = false;
	
	/**
	 * Called once from onCreate after setupTextView, because highlightRange reads contentView's
	 * text. The cursor is still at 0 here, so the word is scanned only forward from the cursor,
	 * and nothing is spoken.
	 */
	protected void initSelection() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		textLength = contentText.length();
		if( textLength < 1 ) {
			return;
		}
		highlightRange(0xFF00CC00,cursorIndex,cursorIndex+1);
		//先预检一下，判断单词
		char c = contentText.charAt(cursorIndex);
		// Returns without resetting, so the range keeps its earlier values (0,0 on first use).
		if( c <= 32 || c >= 127 ) {
			return;
		}
		else{
			selectStart = cursorIndex;
			//确定终止点，下面逐个判断
			selectEnd = selectStart+1; 
			while( selectEnd<textLength && contentText.charAt(selectEnd) > 32 && contentText.charAt(selectEnd) < 127 ) {
				selectEnd++;
			}
			selectEnd--;
			while( selectEnd != cursorIndex && isPunctuation(contentText.charAt(selectEnd)) ) {
				selectEnd--;
			}
			//已确定光标附近的单词范围
			//检查是否为手机号码、邮箱地址、网址等特殊单词
			String word = getSelectedWord();
			if( isPhoneNumber(word) || isEmail(word) || isUrl(word) ) {
				highlightRange(0xFF00CC00,selectStart,selectEnd+1);
				return;
			}
			//光标所在处为半角数字
			if( c >= '0' && c <= '9' ) {
				selectStart = cursorIndex;
				selectEnd = selectStart+1;
				boolean meditate = false;
				while( selectEnd<textLength && ((contentText.charAt(selectEnd) >= '0'&&contentText.charAt(selectEnd) <= '9') || contentText.charAt(selectEnd) == ' ') ) {
					if( contentText.charAt(selectEnd) == ' ' ) {
						if( !meditate ) meditate = true;
						else break;
					}
					else meditate = false;
					selectEnd++;
				}
				selectEnd--;
				if( isPhoneNumber(getSelectedWord()) ) {
					highlightRange(0xFF00CC00,selectStart,selectEnd+1);
					return;
				}
				else {
					selectStart = 0;
					selectEnd = 0;
					return;
				}
			}
			else {
				//既不是单词也不是电话号码，则把选区设为空
				selectStart = 0;
				selectEnd = 0;
			}
		}
	}
	
	@SuppressLint("NewApi")
	protected void setupTextView() {
		contentView.setCursorVisible(true);
		contentView.setAutoLinkMask(Linkify.ALL);
    	contentView.setClickable(false);
    	contentView.setText(contentText);
    	textSize = getIntent().getIntExtra("TextSize", -1);
        if( textSize != -1 ) {
        	contentView.setTextSize(textSize);
        }
        contentView.setOnTouchListener(touchListener);
        contentView.setFocusable(false);
        contentView.setFocusableInTouchMode(false);
        contentView.setOnHoverListener(new View.OnHoverListener() {
			
			@Override
			public boolean onHover(View v, MotionEvent event) {
				if( SpeakManager.getInstance().isTouchExplorationActive() ) {
					MotionEvent e = MotionEventCopier.convertHoverToTouch(event);
					boolean result = touchListener.onTouch(v, e);
					e.recycle();
					return result;
				}
				return true;
			}
		});
	};
	
    /**
     * ACTION_DOWN records the start point and schedules the 1 s long press. ACTION_MOVE steps the
     * cursor by char or line. ACTION_UP dispatches the finished gesture and resets the per-gesture
     * flags.
     */
    final View.OnTouchListener touchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if( commonMotionEventHandled(event) ) {
				return true;
			}
			switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				prepareForGesture(event);
				downX = (int) event.getX();
				downY = (int) event.getY();
				gestureHandler.scheduleLongPress();
				break;
			case MotionEvent.ACTION_MOVE:
				addForGesture(event, false);
				moveX = (int) event.getX();
				moveY = (int) event.getY();
				int gestureType = DeviceInfo2.getGestureCode(points, point2s);
				// Moving 2 px or more from the first recorded point cancels the pending long
				// press.
				if( Math.abs(points.get(0).getX()-moveX)>=2 ||
						Math.abs(points.get(0).getY()-moveY)>=2 ) {
					gestureHandler.cancelLongPress();
				}
				if( gestureType == DeviceInfo2.GESTURE_LONG_HOLD ) {
					if( longPressTriggered ) {
						break;
					}
					else {
						longPressTriggered = true;
						if( gestureType == DeviceInfo2.GESTURE_LONG_HOLD ) {
							beginSelection();
						}
					}
				}
				// The dominant axis must exceed 50 px. Steps are whole multiples of 80 px, so a 60
				// px move gives step 0, moveChar returns -1 and nothing happens. After a move,
				// downX/downY restart from the current point, so the next step is measured from
				// there.
				if( Math.abs(moveY-downY) < Math.abs(moveX-downX) && Math.abs(moveX-downX)>50 ) {
					if( verticalScrolling ) {
						break;
					}
					horizontalScrolling = true;
					int newCursorIndex = moveChar((moveX-downX)/80);
					if( newCursorIndex != -1 && newCursorIndex != cursorIndex  ) {
						cursorIndex = newCursorIndex;
						speakCharacter();
						downX = moveX;
					}
				}
				else if( Math.abs(moveY-downY) > Math.abs(moveX-downX) && Math.abs(moveY-downY)>50 ) {
					if( horizontalScrolling ) {
						break;
					}
					verticalScrolling = true;
					int newLineIndex = moveLine((moveY-downY)/80);
					if( newLineIndex != -1 && newLineIndex != lineIndex ) {
						cursorIndex = offsetForLine(newLineIndex);
						lineIndex = newLineIndex;
						speakLine();
						downY = moveY;
					}
				}
				// While an anchor is set, red covers anchor..cursor. If the cursor is back on the
				// anchor and a word was detected, the word is highlighted instead.
				if( selectionStart != -1 ) {
					if( selectionStart == cursorIndex && selectEnd-selectStart>0 ) {
						highlightRange(Color.RED,selectStart,selectEnd+1);
					}
					else highlightRange(Color.RED,Math.min(selectionStart, cursorIndex),Math.max(selectionStart, cursorIndex)+1);
				}
				break;
			case MotionEvent.ACTION_UP:
				gestureHandler.cancelLongPress();
				addForGesture(event, true);
				int gestureCode = DeviceInfo2.getGestureCode(points, point2s);
				if( gestureCode == DeviceInfo2.GESTURE_LEFT ) {
					goBack();
				} else if( gestureCode == DeviceInfo2.GESTURE_RIGHT ) {
					speakFromCursor();
				} else if( gestureCode == DeviceInfo2.GESTURE_TAP ) {
					if( clickCount==0 && !longPressTriggered ) {
						gestureHandler.scheduleKeyRepeat();
						clickCount++;
					}
					else if( clickCount>=1 ) {
						gestureHandler.cancelKeyRepeat();
						clickCount = 0;
						if( selectionStart == -1 ) {
							if( selectEnd-selectStart>0 ) {
								SpeakManager.getInstance().speakDefault(getSelectedWord());
							}
							else {
								SpeakManager.getInstance().speakDefault("您没有选择任何内容");
							}
						}
						else {
							String selectedText = substringRange(contentText,Math.min(selectionStart, cursorIndex),Math.max(selectionStart,cursorIndex)+1);
							if( !charReplacements.isEmpty() ) {
								String newString = selectedText;
								for( int i=0;i<selectedText.length();i++ ) {
									if( charReplacements.containsKey(selectedText.charAt(i)) && selectedText.indexOf(selectedText.charAt(i))==i ) {
										newString = newString.replaceAll(""+selectedText.charAt(i), charReplacements.get(selectedText.charAt(i)));
									}
								}
								selectedText = newString;
							}
							SpeakManager.getInstance().speakDefault("您已选中:"+selectedText);
						}
					}
				} else if( gestureCode == DeviceInfo2.GESTURE_SPECIAL ) {
					//短时间内重复该手势则列出所有链接
					if( gestureHandler.hasMessages(gestureCode) ) {
						showLinkMenu();
					}
					else gestureHandler.sendEmptyMessageDelayed(gestureCode, 1000);
				}
				horizontalScrolling = false;
				verticalScrolling = false;
				canSpeakEdge = true;
				canSpeakLine = true;
				longPressTriggered = false;
				break;
			}
			return true;
		}
	};
	
    /**
     * Set on the layout. ACTION_DOWN on an arrow returns false after moving, while ACTION_UP of
     * the same keys returns true. Center/enter is consumed on both.
     */
    protected final View.OnKeyListener keyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if( keyCode == getCenterKeyCode() || keyCode == getEnterKeyCode() ) {
					if( !keyLongPressed )
						keyHoldCount++;				
					if( keyHoldCount >= 10 && !keyLongPressed ) {
						keyLongPressed = true;
						beginSelection();
					}
					return true;
				}
				if (keyCode == getLeftKeyCode()) {
					// At the right edge, a left press lands back on the same index (see moveChar).
					// The flag makes the last character be spoken again instead of staying silent.
					boolean alreadyLastChar = atLastChar;
					int newCursorIndex = moveChar(-1);
					if( newCursorIndex != cursorIndex || alreadyLastChar ) {
						cursorIndex = newCursorIndex;
						speakCharacter();
					}
					// Re-armed on every horizontal press, so each press at an edge repeats the
					// announcement. Up/down do not re-arm canSpeakLine, so repeated vertical
					// presses at an edge announce once.
					canSpeakLine = true;
					canSpeakEdge = true;
				} else if (keyCode == getRightKeyCode()) {
					boolean alreadyFirstChar = atFirstChar;
					int newCursorIndex = moveChar(1);
					if( newCursorIndex != cursorIndex || alreadyFirstChar ) {
						cursorIndex = newCursorIndex;
						speakCharacter();
					}
					canSpeakLine = true;
					canSpeakEdge = true;
				} else if (keyCode == getUpKeyCode()) {
					int newLineIndex = moveLine(-1);
					if( newLineIndex != lineIndex ) {
						cursorIndex = offsetForLine(newLineIndex);
						lineIndex = newLineIndex;
						speakLine();
					}
				} else if (keyCode == getDownKeyCode()) {
					int newLineIndex = moveLine(1);
					if( newLineIndex != lineIndex ) {
						cursorIndex = offsetForLine(newLineIndex);
						lineIndex = newLineIndex;
						speakLine();
					}
				}
				if( selectionStart != -1 ) {
					if( selectionStart == cursorIndex && selectEnd-selectStart>0 ) {
						highlightRange(Color.RED,selectStart,selectEnd+1);
					}
					else highlightRange(Color.RED,Math.min(selectionStart, cursorIndex),Math.max(selectionStart, cursorIndex)+1);
				}
				// Any key other than center/enter resets the hold count.
				keyLongPressed = false;
				keyHoldCount = 0;
				return false;
			}
			else if (event.getAction() == KeyEvent.ACTION_UP) {
				boolean keyHandled = false;
				if( keyCode == getCenterKeyCode() || keyCode == getEnterKeyCode() ) {
					// After a long press the release only clears the flag; a short press speaks
					// the character under the cursor.
					if( keyLongPressed )
						keyLongPressed = false;
					else {
						speakChar(contentText.charAt(cursorIndex));
					}
					keyHoldCount = 0;
					return true;
				}
				if( keyCode == getLeftKeyCode() || 
						keyCode == getRightKeyCode() ||
						keyCode == getUpKeyCode() ||
						keyCode == getDownKeyCode() ) {
					keyHandled = true;
				}
				keyLongPressed = false;
				if( selectionStart != -1 ) {
					if( selectionStart == cursorIndex && selectEnd-selectStart>0 ) {
						highlightRange(Color.RED,selectStart,selectEnd+1);
					}
					else highlightRange(Color.RED,Math.min(selectionStart, cursorIndex),Math.max(selectionStart, cursorIndex)+1);
				}
				return keyHandled;
			}
			else return false;
		}
	};
	
	@Override
	public void onBackPressed() {
		SpeakManager.getInstance().speakPriorityDefault("返回");
		super.onBackPressed();
	}

	protected void goBack() {
		SpeakManager.getInstance().speakPriorityDefault("返回");
		finish();
	}

	/**
	 * Speaks from the cursor to the end, with each marked character replaced by its marker form as
	 * in speakLine.
	 */
	protected void speakFromCursor() {
		String s = contentText;
		if( s != null ) {
			String subString = substringFrom(s, cursorIndex);
			if( subString.length()>0 ) {
				//查找charReplacements，进行替换
				if( !charReplacements.isEmpty() ) {
					String newString = subString;
					for( int i=0;i<subString.length();i++ ) {
						if( charReplacements.containsKey(subString.charAt(i)) && subString.indexOf(subString.charAt(i))==i ) {
							newString = newString.replaceAll(""+subString.charAt(i), charReplacements.get(subString.charAt(i)));
						}
					}
					subString = newString;
				}
		        SpeakManager.getInstance().speakDefault(subString);
			}
		}
	}

	/**
	 * From the "QuitOnUserHintLeave" extra; when true, onUserLeaveHint finishes the activity.
	 */
	private boolean quitOnLeave = false;
	/**
	 * Starts true so the first rightward move reads character 0 instead of jumping to 1.
	 */
	private boolean atFirstChar = true;
	private boolean atLastChar = false;
	/**
	 * Copy anchor, -1 when unset. selectionEnd is set only while copying and is reset to -1 right
	 * after.
	 */
	private int selectionStart = -1;
	private int selectionEnd = -1;

	private void collectSpecialMarks(String content) {
		// Matches one CJK character directly followed by a marker; the character is the key and
		// the whole match the spoken value.
		Pattern p = Pattern.compile("[\u4E00-\u9FA5]\\[=[A-Za-z]{1,6}[1-4]\\]");	//找出含有[=File1]等标记的字符
		Matcher m = p.matcher(content);
		while( m.find() ) {
			String mark = m.group();
			charReplacements.put(mark.charAt(0), mark);
		}
	}


	/**
	 * Created at field initialisation, so it is bound to the Looper of the thread that constructs
	 * the activity.
	 */
	private GestureHandler gestureHandler = new GestureHandler();
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.content_detail_view);
        IntentFilter intentFilter = new IntentFilter();
        // Registered before the empty-content check, so the early finish path still has a receiver
        // for onDestroy to unregister.
        phoneReceiver = new PhoneStateReceiver2();
        intentFilter.addAction("android.intent.action.PHONE_STATE");  
        intentFilter.addAction("android.intent.action.NEW_OUTGOING_CALL");  
        //注册广播接收器
        registerReceiver(phoneReceiver, intentFilter);  
		Intent openIntent = getIntent();
		mEnterString = openIntent.getStringExtra("EnterString");
		mContextHelpString = (mEnterString == null?getString(R.string.contentdetailview_w):mEnterString)+getString(R.string.content_detail_view_help);
		if( mEnterString != null ) {
			SpeakManager.getInstance().speakPriorityDefault(mEnterString);
		}
       
        //用户离开该页面时是否结束该页面
        quitOnLeave = openIntent.getBooleanExtra("QuitOnUserHintLeave", false);


		detailText = openIntent.getStringExtra("ContentDetail");
		// Markers are removed for display and cursor indexes, while detailText keeps them for the
		// opening announcement and for collectSpecialMarks.
		contentText = detailText == null ? null : detailText.replaceAll("\\[=[A-Za-z]{1,6}[1-4]\\]","");
		if( contentText == null || contentText.length() <= 0 ) {
			SpeakManager.getInstance().speakDefault(getString(R.string.empty_content));
			finish();
			return;
		}
        else {
        	String length = ",共"+contentText.length()+"个字符";
	        // The spoken count is the length after markers are stripped, which is the range the
	        // cursor moves over.
	        SpeakManager.getInstance().speakDefault(detailText+length);
		}
        collectSpecialMarks(detailText);
        layout = (LinearLayout)findViewById(R.id.linearlayout);
        layout.setOnKeyListener(keyListener);
        layout.setFocusable(true);
        layout.setFocusableInTouchMode(true);
        contentView = (ContentTextView)findViewById(R.id.text);
        setupTextView();
        initSelection();
	}
	
	/**
	 * Calls resetService on the speech manager when an outgoing call starts or the phone starts
	 * ringing.
	 */
	private class PhoneStateReceiver2 extends BroadcastReceiver {
	    @Override
        public void onReceive(Context context, Intent intent) {
	      BaseBundle bundle = intent.getExtras();
	      String action = intent.getAction();
	      if( action == null ) return;
	      if(action.equals(Intent.ACTION_NEW_OUTGOING_CALL)){
	          //如果是去电
	    	  SpeakManager.getInstance().resetService();
	      }else if(action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)){
	          //如果是来电
	          String state = bundle.getString(TelephonyManager.EXTRA_STATE);
	          if( state == null ) return;
	          if( state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
	        	  SpeakManager.getInstance().resetService();
              }
	      }
	    }
	}
	
	private PhoneStateReceiver2 phoneReceiver = null;
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(phoneReceiver);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		gestureHandler.cancelLongPress();
		gestureHandler.cancelKeyRepeat();
		super.onPause();
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		if( quitOnLeave ) {
			finish();
		}
	}
	
	/**
	 * Delayed messages time gestures: long press after 1000 ms, single-tap confirmation after 500
	 * ms. handleMessage speaks the character when no second tap came, and runs beginSelection
	 * unless GESTURE_LONG_HOLD already did so.
	 */
	@SuppressLint("HandlerLeak")
	class GestureHandler extends Handler {
		public void cancelLongPress() {
			removeMessages(DETECT_LONG_PRESS);
		}
		
		public void cancelKeyRepeat() {
			removeMessages(DETECT_ACTION_DELAY);
		}
		
		public void scheduleLongPress() {
			Message msg = obtainMessage(DETECT_LONG_PRESS);
			sendMessageDelayed(msg, 1000);
		}
		
		public void scheduleKeyRepeat() {
			Message msg = obtainMessage(DETECT_ACTION_DELAY);
			sendMessageDelayed(msg, 500);
		}
		
		
		@Override
		public void handleMessage(Message msg) {
			if( msg.what == DETECT_ACTION_DELAY ) {
				clickCount = 0;
				speakChar(contentText.charAt(cursorIndex));
			}
			else if( msg.what == DETECT_LONG_PRESS ) {
				if( longPressTriggered ) {
					return;
				}
				else {
					longPressTriggered = true;
					beginSelection();
				}
			}
		}
	}
}
