/*
 * Tracks a selection over a list of paragraph strings: a cursor (paragraphIndex, charIndex) points
 * at the first selected character, and a mark (markParagraphIndex, markCharIndex) sits just after
 * the last one. Character and paragraph moves step either end, then hand the character or
 * paragraph at that end to ReadingSession.speakCharacter or SpeakManager's speakDefault. The
 * forward finders pin the cursor to the mark and push the mark to the next regex break whose span
 * keeps some \p{Alnum} character; searchBackward does the same with the cursor moving back.
 * getSelectedText joins the span between the two ends. getByteOffset and seekToByteOffset convert
 * positions to and from byte counts in a named charset.
 */
package com.elvator.book;

import android.text.TextUtils;

import com.elvator.common.SpeakManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextCursor {
	
	// 构造函数传入
	private int startOffset;
	/**
	 * Paragraph texts in order; positions index into these strings, and selected text joins them
	 * with no separator added.
	 */
	private final List<String> paragraphs = new ArrayList<String>();
	/**
	 * Cached size of paragraphs, set only by the constructor, copy and load; the movement and
	 * search methods bound their loops with it.
	 */
	private int paragraphCount;
	
	// 初始化设置
	private int paragraphIndex;
	/**
	 * Cursor column: the index of the first selected character, kept in 0..length-1 by the
	 * character moves.
	 */
	private int charIndex;
	
	// 数据更新
	private int markParagraphIndex;
	/**
	 * Mark column: an exclusive end, kept in 1..length by the mark moves, so the mark's own
	 * character is at markCharIndex - 1.
	 */
	private int markCharIndex;
	
	/**
	 * Steps the cursor one character forward, wrapping to index 0 of the next paragraph; returns
	 * false at the last character of the last paragraph, leaving the cursor unchanged.
	 */
	private boolean nextChar() {
		int paragraphLength = getParagraphLength(paragraphIndex);
		if (charIndex < paragraphLength - 1) {
			charIndex++;
			return true;
		} else if (nextParagraph()) {
			charIndex = 0;
			return true;
		}
		return false;
	}
	
	/**
	 * Steps the cursor one character back, wrapping to the last index of the previous paragraph;
	 * for an empty paragraph that index is -1.
	 */
	private boolean prevChar() {
		if (charIndex > 0) {
			charIndex--;
			return true;
		} else if (prevParagraph()) {
			int paragraphLength = getParagraphLength(paragraphIndex);
			charIndex = paragraphLength - 1;
			return true;
		}
		return false;
	}
	
	/**
	 * Moves the cursor to the next paragraph and clamps charIndex to its last index, so a column
	 * past a shorter paragraph's end lands on its final character; prevParagraph mirrors this
	 * backward.
	 */
	private boolean nextParagraph() {
		if (paragraphIndex < paragraphCount - 1) {
			paragraphIndex++;
			int paragraphLength = getParagraphLength(paragraphIndex);
			charIndex = Math.min(charIndex, paragraphLength - 1);
			return true;
		}
		return false;
	}
	
	private boolean prevParagraph() {
		if (paragraphIndex > 0) {
			paragraphIndex--;
			int paragraphLength = getParagraphLength(paragraphIndex);
			charIndex = Math.min(charIndex, paragraphLength - 1);
			return true;
		}
		return false;
	}
	
	/**
	 * Swaps cursor and mark when the cursor is at or past the mark, so the cursor ends up first,
	 * and returns true only when it swapped. Example: cursor (2,5) with mark (2,3) becomes cursor
	 * (2,3) with mark (2,5).
	 */
	private boolean normalizeRange() {
		int paraIndex = paragraphIndex;
		int pChar = charIndex;
		if (paraIndex > markParagraphIndex || (paraIndex == markParagraphIndex && pChar >= markCharIndex)) {
			paragraphIndex = markParagraphIndex;
			charIndex = markCharIndex;
			markParagraphIndex = paraIndex;
			markCharIndex = pChar;
			return true;
		}
		return false;
	}
	
	/**
	 * Moves the cursor back to just after the previous break matched by regex, with the mark fixed
	 * at the cursor's old spot, so the selection is the text between; returns false with the
	 * cursor at (0,0) when nothing qualifies.
	 */
	private boolean searchBackward(String regex) {
		markParagraphIndex = paragraphIndex;
		markCharIndex = charIndex;
		// A mark at column 0 is first pulled to the end of the previous paragraph so the span has
		// text; at the first paragraph this fails and the search stops.
		if (markCharIndex == 0) {
			if (!prevMarkChar()) {
				return false;
			}
		}
		
		boolean isStartAt = isCursorAt(0, 0);
		if (isStartAt) return false;
		
		if (TextUtils.isEmpty(regex)) {
			return prevChar();
		}
		
		// Scans paragraphs from the cursor's backward; in the cursor's own paragraph only the text
		// before charIndex is searched, and that paragraph is skipped when charIndex is 0.
		for (int i = paragraphIndex; i >= 0; i--) {
			String paragraph = paragraphs.get(i);
			int startIndex = 0;
			if (i == paragraphIndex) {
				if (charIndex <= 0) {
					continue;
				}
				paragraph = paragraph.substring(0, charIndex);
			}
			for (int j = paragraph.length() - 1; j >= startIndex; j--) {
				String tmpString = paragraph.substring(j, j + 1);
				// Each character is tested alone with Pattern.matches, so only one-character
				// alternatives of the pattern can match here.
				if (Pattern.matches(regex, tmpString)) {
					paragraphIndex = i;
					charIndex = j + 1;
					// A break only counts when the span from just after it to the mark still holds
					// a \p{Alnum} character; otherwise the scan continues further back.
					tmpString = getSelectedText().replaceAll("\\P{Alnum}+", "");
					if (!TextUtils.isEmpty(tmpString)) {
						return true;
					}
				}
			}
		}
		paragraphIndex = 0;
		charIndex = 0;
		return false;
	}
	
	/**
	 * Advances the mark one character, up to the paragraph's length, then wraps to column 1 of the
	 * next paragraph so its first character is selected; returns false at the end of the last
	 * paragraph.
	 */
	private boolean nextMarkChar() {
		int paragraphLength = getParagraphLength(markParagraphIndex);
		if (markCharIndex < paragraphLength) {
			markCharIndex++;
			return true;
		} else if (nextMarkParagraph()) {
			markCharIndex = 1;
			return true;
		}
		return false;
	}
	
	/**
	 * Moves the mark back while it stays at 1 or more, otherwise to the end of the previous
	 * paragraph.
	 */
	private boolean prevMarkChar() {
		if (markCharIndex > 1) {
			markCharIndex--;
			return true;
		} else if (prevMarkParagraph()) {
			int paragraphLength = getParagraphLength(markParagraphIndex);
			markCharIndex = paragraphLength;
			return true;
		}
		return false;
	}
	
	/**
	 * Moves the mark to the next paragraph, clamping markCharIndex to that paragraph's length;
	 * prevMarkParagraph mirrors it backward.
	 */
	private boolean nextMarkParagraph() {
		if (markParagraphIndex < paragraphCount - 1) {
			markParagraphIndex++;
			int paragraphLength = getParagraphLength(markParagraphIndex);
			markCharIndex = Math.min(markCharIndex, paragraphLength);
			return true;
		}
		return false;
	}
	
	private boolean prevMarkParagraph() {
		if (markParagraphIndex > 0) {
			markParagraphIndex--;
			int paragraphLength = getParagraphLength(markParagraphIndex);
			markCharIndex = Math.min(markCharIndex, paragraphLength);
			return true;
		}
		return false;
	}
	
	public boolean isMarkAt(int markParagraphIndex, int markCharIndex) {
		return this.markParagraphIndex == markParagraphIndex && markCharIndex == this.markCharIndex;
	}
	
	public boolean isCursorAt(int paragraphIndex, int charIndex) {
		return this.paragraphIndex == paragraphIndex && charIndex == this.charIndex;
	}
	
	/**
	 * Paragraph version of moveBackwardAndSpeak: the same offset branches choose between mark and
	 * cursor, but each step is a whole paragraph and the full paragraph at that end is passed to
	 * speakDefault.
	 */
	public boolean moveBackwardMarkAndSpeak(int offset, int paragraph, int myChar) {
		boolean result = false, selectedText = true;
		if (startOffset == offset) {
			if (isCursorAt(paragraph, myChar)) {
				result = prevMarkParagraph();
				if (result) {
					selectedText = !normalizeRange();
				}
			} else {
				result = prevParagraph();
				selectedText = false;
			}
		} else if (startOffset > offset) {
			result = prevMarkParagraph();
		} else {
			result = prevParagraph();
			selectedText = false;
		}
		
		if (result) {
			SpeakManager.getInstance().speakDefault(selectedText ? getMarkParagraph() : getParagraphAtCursor());
		}
		return result;
	}
	
	/**
	 * Paragraph version of moveForwardAndSpeak, with the same branches and the mark's or cursor's
	 * whole paragraph spoken.
	 */
	public boolean moveForwardMarkAndSpeak(int offset, int paragraph, int myChar) {
		boolean result = false, selectedText = true;
		if (startOffset == offset) {
			if (isCursorAt(paragraph, myChar)) {
				result = nextMarkParagraph();
			} else {
				result = nextParagraph();
				if (result) {
					selectedText = normalizeRange();
				}
			}
		} else if (startOffset > offset) {
			result = nextMarkParagraph();
		} else {
			result = nextParagraph();
			selectedText = false;
		}
		
		if (result) {
			SpeakManager.getInstance().speakDefault(selectedText ? getMarkParagraph() : getParagraphAtCursor());
		}
		return result;
	}
	
	/**
	 * For Char, a selection longer than one character is shrunk to the character at the cursor and
	 * true is returned without searching; otherwise regex stays null and the search moves by one
	 * character. Sentence and Paragraph choose a break pattern; any other type also searches with
	 * null.
	 */
	public boolean find(TraversalManager.NavType type, boolean isForward) {
		String regex = null;
		switch (type) {
		case Char:
			String text = getSelectedText();
			if (text.length() > 1) {
				setMarkParagraphIndex(getParagraphIndex());
				setMarkCharIndex(getCharIndex() + 1);
				return true;
			}
			break;
		case Sentence:
			// The line breaks of the Paragraph pattern plus punctuation and runs of repeated
			// characters; the sentence finders below use the same pattern.
			regex = "(\n|\r|\r\n|!|;|\\?|\u3002|\uff01|\uff1f|\uff1b|,|\uff0c|\u3001|:|\uff1a|\t|\\.{3,}|\u00a0{4}|\u3000{2}|\u2026{2})";
			break;
		case Paragraph:
			regex = "(\n|\r|\r\n)";
			break;
		default:
			break;
		}
		
		if (isForward) {
			return findNextMatch(regex);
		} else {
			return searchBackward(regex);
		}
	}
	
	public TextCursor() {
		
	}
	
	/**
	 * Copies the list's elements into this cursor's own list, so later changes to the passed list
	 * do not reach it.
	 */
	public TextCursor(int startOffset, int paragraphIndex, int charIndex,
			int markParagraphIndex, int markCharIndex, List<String> list) {
		this.startOffset = startOffset;
		this.paragraphIndex = paragraphIndex;
		this.charIndex = charIndex;
		this.markParagraphIndex = markParagraphIndex;
		this.markCharIndex = markCharIndex;
		this.paragraphs.addAll(list);
		this.paragraphCount = list.size();
	}
	
	/**
	 * Builds a separate cursor with the same positions and its own list of the same strings, so
	 * moving one leaves the other as it was.
	 */
	public static TextCursor copy(TextCursor textCursor) {
		TextCursor myTextCursor = new TextCursor();
		myTextCursor.startOffset = textCursor.startOffset;
		myTextCursor.paragraphIndex = textCursor.paragraphIndex;
		myTextCursor.charIndex = textCursor.charIndex;
		myTextCursor.markParagraphIndex = textCursor.markParagraphIndex;
		myTextCursor.markCharIndex = textCursor.markCharIndex;
		myTextCursor.paragraphs.addAll(textCursor.paragraphs);
		myTextCursor.paragraphCount = textCursor.paragraphCount;
		return myTextCursor;
	}
	
	/**
	 * Replaces the paragraphs and resets cursor and mark to (0,0), an empty selection at the
	 * start.
	 */
	public void load(int startOffset, List<String> list) {
		this.startOffset = startOffset;
		this.paragraphIndex = this.charIndex = 0;
		this.markParagraphIndex = markCharIndex = 0;
		this.paragraphs.clear();
		this.paragraphs.addAll(list);
		this.paragraphCount = list.size();
	}
	
	public void setMarkParagraphIndex(int markParagraphIndex) {
		this.markParagraphIndex = markParagraphIndex;
	}
	
	public void setMarkCharIndex(int markCharIndex) {
		this.markCharIndex = markCharIndex;
	}
	
	public void setParagraphIndex(int paragraphIndex) {
		this.paragraphIndex = paragraphIndex;
	}
	
	public void setCharIndex(int charIndex) {
		this.charIndex = charIndex;
	}
	
	/**
	 * Compares the caller's offset with startOffset. If they are equal and the cursor is at
	 * (paragraph, myChar), the mark moves back; if that puts it at or before the cursor,
	 * normalizeRange swaps them and the cursor's character is spoken. Equal offsets otherwise, or
	 * a larger offset, move the cursor back; a smaller offset moves the mark. Nothing is spoken
	 * when the move fails.
	 */
	public boolean moveBackwardAndSpeak(int offset, int paragraph, int myChar) {
		boolean result = false, selectedText = true;
		if (startOffset == offset) {
			if (isCursorAt(paragraph, myChar)) {
				result = prevMarkChar();
				if (result) {
					selectedText = !normalizeRange();
				}
			} else {
				result = prevChar();
				selectedText = false;
			}
		} else if (startOffset > offset) {
			result = prevMarkChar();
		} else {
			result = prevChar();
			selectedText = false;
		}
		
		if (result) {
			ReadingSession.speakCharacter(selectedText ? getMarkChar() : getCharAtCursor());
		}
		return result;
	}
	
	/**
	 * Forward counterpart of moveBackwardAndSpeak with the same offset branches; after a cursor
	 * move in the equal-offset case, the mark's character is spoken only if the cursor reached the
	 * mark and normalizeRange swapped them.
	 */
	public boolean moveForwardAndSpeak(int offset, int paragraph, int myChar) {
		boolean result = false, selectedText = true;
		if (startOffset == offset) {
			if (isCursorAt(paragraph, myChar)) {
				result = nextMarkChar();
			} else {
				result = nextChar();
				if (result) {
					selectedText = normalizeRange();
				}
			}
		} else if (startOffset > offset) {
			result = nextMarkChar();
		} else {
			result = nextChar();
			selectedText = false;
		}
		
		if (result) {
			ReadingSession.speakCharacter(selectedText ? getMarkChar() : getCharAtCursor());
		}
		return result;
	}
	
	/**
	 * Pins the cursor to the mark and pushes the mark to just after the next match whose span
	 * keeps a \p{Alnum} character. Example: mark (0,2) in "ab,cd,ef" with the Sentence pattern:
	 * the first comma gives the span ",", which is rejected; the second gives ",cd,", so the mark
	 * ends at (0,6).
	 */
	public boolean findNextMatch(String regex) {
		paragraphIndex = markParagraphIndex;
		charIndex = markCharIndex;
		int paragraphLength = getParagraphLength(paragraphIndex);
		// With the mark at a paragraph's end, the cursor goes to the next paragraph's start; the
		// mark stays, and the loop skips its paragraph.
		if (paragraphLength == markCharIndex) {
			if (!nextChar()) {
				return false;
			}
		}
		if (isMarkAt(paragraphCount - 1, getParagraphLength(paragraphCount - 1))) {
			return false;
		}
		// With no pattern, the selection grows by one character instead.
		if (TextUtils.isEmpty(regex)) {
			return nextMarkChar();
		}
		Pattern pattern = Pattern.compile(regex);
		for (int i = markParagraphIndex; i < paragraphCount; i++) {
			String paragraph = paragraphs.get(i);
			int startIndex = 0;
			if (i == markParagraphIndex) {
				if (markCharIndex >= paragraph.length())
					continue;
				paragraph = paragraph.substring(markCharIndex);
				startIndex = markCharIndex;
			}
			Matcher matcher = pattern.matcher(paragraph);
			while (matcher.find()) {
				markParagraphIndex = i;
				// Matcher offsets are relative to the substring, so startIndex turns matcher.end()
				// back into a column of the full paragraph.
				markCharIndex = startIndex + matcher.end();
				String tmpString = getSelectedText();
				String tmpString2 = tmpString.replaceAll("\\P{Alnum}+", "");
				if (!TextUtils.isEmpty(tmpString2)) {
					return true;
				} else if (ReadingSession.sub0Flag || ReadingSession.sub1Flag) {
					boolean isEOFS = Pattern.matches("^.+”$", tmpString);
					if (isEOFS) {
						return true;
					}
				}
			}
		}
		// On failure the mark is parked at the end of the last paragraph, so the next call returns
		// false early.
		markParagraphIndex = paragraphCount - 1;
		markCharIndex = getParagraphLength(markParagraphIndex);
		return false;
	}
	
	// 目标：即使以段落进行分割，尽可能的以标点符号方式进行断句分成小段
	public boolean findNextSentence(boolean isQuotesSetence, boolean isEndsWithQuotes){
		
		// 内部的标点符号索引计数器
		paragraphIndex = markParagraphIndex;
		// Pins the cursor to the mark and advances the mark to the next acceptable break, as
		// findNextMatch does; the pattern depends on the two flags and on how much text has been
		// scanned.
		charIndex = markCharIndex;
		// 以下处理返回假的情况，
		int paragraphLength = getParagraphLength(paragraphIndex);
		if (paragraphLength == markCharIndex) {
			// 不是最后一段
			if (!nextChar()) {
				return false;
			}
		}
		
		if (isMarkAt(paragraphCount - 1, getParagraphLength(paragraphCount - 1))) {
			return false;
		}
		
		// Sentence pattern, compiled only once a scan passes the 450-character threshold.
		Pattern tempPattern = null;
		
		//如果是引号内容
		if(isQuotesSetence){
			//保存起始位置，用于回退
			int myMarkParagraphIndex = markParagraphIndex;
			int myMarkCharIndex = markCharIndex;
			
			//如果以引号“”结尾
			if(isEndsWithQuotes){
				// Here only line breaks and ” end a span, and a span is rejected while it contains
				// “, so an opened quote is read through to its close.
				Pattern pattern1 = Pattern.compile("(\n|\r|\r\n|”)");
				for (int i = markParagraphIndex; i < paragraphCount; i++) {
					String paragraph = paragraphs.get(i);
					int startIndex = 0;
					if (i == markParagraphIndex) {
						if (markCharIndex >= paragraph.length())
							continue;
						paragraph = paragraph.substring(markCharIndex);
						startIndex = markCharIndex;
					}
					Matcher matcher = pattern1.matcher(paragraph);
					while (matcher.find()) {
						markParagraphIndex = i;
						markCharIndex = startIndex + matcher.end();
						String tmpString = getSelectedText();
						String tmpString2 = tmpString.replaceAll("\\P{Alnum}+", "");
						if (!TextUtils.isEmpty(tmpString2) && !tmpString.contains("“")) {
							return true;
						}
					}
				}
			}//end（“引号是否符合”）
			else{
				Pattern pattern2 = Pattern.compile("(\n|\r|\r\n)");
				int myLength = 0;
				for (int i = markParagraphIndex; i < paragraphCount; i++) {
					String paragraph = paragraphs.get(i);
					int startIndex = 0;
					if (i == markParagraphIndex) {
						if (markCharIndex >= paragraph.length())
							continue;
						paragraph = paragraph.substring(markCharIndex);
						startIndex = markCharIndex;
					}
					
					myLength +=paragraph.length();
					Matcher matcher;
					// Below 450 characters, counted over whole paragraphs from the mark, only line
					// breaks end a span; from the paragraph that reaches 450 on, punctuation does
					// too. Example: from (0,0) with paragraphs of 300 and 200 characters, the
					// first uses line breaks only and the second (total 500) the sentence pattern.
					if(myLength >= 450){
						if(tempPattern==null){
							tempPattern = Pattern.compile("(\n|\r|\r\n|!|;|\\?|\u3002|\uff01|\uff1f|\uff1b|,|\uff0c|\u3001|:|\uff1a|\t|\\.{3,}|\u00a0{4}|\u3000{2}|\u2026{2})");
						}
						matcher = tempPattern.matcher(paragraph);
					}
					else{
						matcher = pattern2.matcher(paragraph);
					}
					
					
					while (matcher.find()) {
						markParagraphIndex = i;
						markCharIndex = startIndex + matcher.end();
						String tmpString = getSelectedText();
						String tmpString2 = tmpString.replaceAll("\\P{Alnum}+", "");
						if (!TextUtils.isEmpty(tmpString2) && !tmpString.contains("“")) {
							return true;
						}
					}
				}
			}//end (没带”符号)
			
			//未找到合适的断句位置，进行默认读法
			markParagraphIndex = myMarkParagraphIndex;
			// Neither quote scan found a break, so the mark returns to its start and the text is
			// split by the sentence pattern without the quote check.
			markCharIndex = myMarkCharIndex;
			
			Pattern pattern2 = Pattern.compile("(\n|\r|\r\n|!|;|\\?|\u3002|\uff01|\uff1f|\uff1b|,|\uff0c|\u3001|:|\uff1a|\t|\\.{3,}|\u00a0{4}|\u3000{2}|\u2026{2})");
			for (int i = markParagraphIndex; i < paragraphCount; i++) {
				String paragraph = paragraphs.get(i);
				int startIndex = 0;
				if (i == markParagraphIndex) {
					if (markCharIndex >= paragraph.length())
						continue;
					paragraph = paragraph.substring(markCharIndex);
					startIndex = markCharIndex;
				}
				Matcher matcher = pattern2.matcher(paragraph);
				while (matcher.find()) {
					markParagraphIndex = i;
					markCharIndex = startIndex + matcher.end();
					String tmpString = getSelectedText();
					String tmpString2 = tmpString.replaceAll("\\P{Alnum}+", "");
					if (!TextUtils.isEmpty(tmpString2)) {
						return true;
					}
				}
			}
		}//end （引号内容）
		else{
			// Without quote handling the same 450-character rule applies, and any span with a
			// \p{Alnum} character is accepted.
			Pattern pattern2 = Pattern.compile("(\n|\r|\r\n)");
			int myLength = 0;
			for (int i = markParagraphIndex; i < paragraphCount; i++) {
				String paragraph = paragraphs.get(i);
				int startIndex = 0;
				if (i == markParagraphIndex) {
					if (markCharIndex >= paragraph.length())
						continue;
					paragraph = paragraph.substring(markCharIndex);
					startIndex = markCharIndex;
				}
				myLength +=paragraph.length();
				Matcher matcher;
				if(myLength >= 450){
					if(tempPattern==null){
						tempPattern = Pattern.compile("(\n|\r|\r\n|!|;|\\?|\u3002|\uff01|\uff1f|\uff1b|,|\uff0c|\u3001|:|\uff1a|\t|\\.{3,}|\u00a0{4}|\u3000{2}|\u2026{2})");
					}
					matcher = tempPattern.matcher(paragraph);
				}
				else{
					matcher = pattern2.matcher(paragraph);
				}
				
				while (matcher.find()) {
					markParagraphIndex = i;
					markCharIndex = startIndex + matcher.end();
					String tmpString = getSelectedText();
					String tmpString2 = tmpString.replaceAll("\\P{Alnum}+", "");
					if (!TextUtils.isEmpty(tmpString2)) {
						return true;
					}
				}
			}
		}
		
		// Failure parks the mark at the end of the last paragraph, as in findNextMatch.
		markParagraphIndex = paragraphCount - 1;
		markCharIndex = getParagraphLength(markParagraphIndex);
		return false;
	}
	
	/**
	 * 寻找句子通用接口
	 * 
	 * @param isQuotesSetence
	 *            是否把引号也作为断句符号
	 * @param isEndsWithQuotes
	 *            为真时以后引号”断句，否则以前引号“断句
	 * @return 是否找到下一个句子
	 */
	public boolean findSentenceBoundary(boolean isQuotesSetence,
			boolean isEndsWithQuotes) {
		// 内部的标点符号索引计数器
		paragraphIndex = markParagraphIndex;
		// Single-scan variant: the sentence pattern, plus the quote character chosen by
		// isEndsWithQuotes, is scanned from the mark, and the end found is then nudged so a
		// closing quote stays with its sentence and an opening quote starts the next.
		charIndex = markCharIndex;

		int paragraphLength = getParagraphLength(paragraphIndex);
		if (paragraphLength == markCharIndex) {
			// 不是最后一段
			if (!nextChar()) {
				return false;
			}
		}

		if (isMarkAt(paragraphCount - 1, getParagraphLength(paragraphCount - 1))) {
			return false;
		}

		String re = null;
		if (isQuotesSetence) {
			if (isEndsWithQuotes) {
				re = "(\n|\r|\r\n|!|;|\\?|\u3002|\uff01|\uff1f|\uff1b|,|\uff0c|\u3001|:|\uff1a|\t|\\.{3,}|\u00a0{4}|\u3000{2}|\u2026{2}|\u201d)";
			} else {
				re = "(\n|\r|\r\n|!|;|\\?|\u3002|\uff01|\uff1f|\uff1b|,|\uff0c|\u3001|:|\uff1a|\t|\\.{3,}|\u00a0{4}|\u3000{2}|\u2026{2}|\u201c)";
			}
		} else {
			re = "(\n|\r|\r\n|!|;|\\?|\u3002|\uff01|\uff1f|\uff1b|,|\uff0c|\u3001|:|\uff1a|\t|\\.{3,}|\u00a0{4}|\u3000{2}|\u2026{2})";
		}

		Pattern pattern2 = Pattern.compile(re);
		for (int i = markParagraphIndex; i < paragraphCount; i++) {
			String paragraph = paragraphs.get(i);
			int startIndex = 0;
			if (i == markParagraphIndex) {
				if (markCharIndex >= paragraph.length())
					continue;
				paragraph = paragraph.substring(markCharIndex);
				startIndex = markCharIndex;
			}

			Matcher matcher = pattern2.matcher(paragraph);
			while (matcher.find()) {
				markParagraphIndex = i;
				markCharIndex = startIndex + matcher.end();
				String tmpString = getSelectedText();
				String tmpString2 = tmpString.replaceAll("\\P{Alnum}+", "");
				if (!TextUtils.isEmpty(tmpString2)) {
					if (isQuotesSetence) {
						if (isEndsWithQuotes) {
							String currentPara = paragraphs.get(i);
							// A ” right after the break joins the span when at least two
							// characters follow the mark; otherwise a ” leading the next paragraph
							// moves the mark to (i+1, 1).
							if ((currentPara.length()-1) > markCharIndex) {
								char qChar = currentPara.charAt(markCharIndex);
								if ('”' == qChar) {
									markCharIndex++;// 多找一个字符
								}
							}//否则，去下一段判断
							else{
								if ((i+1) < paragraphCount) {
									String nextPara = paragraphs.get(i + 1);
									if (!TextUtils.isEmpty(nextPara)) {
										char qChar = nextPara.charAt(0);
										if ('”' == qChar) {
											// 如果符合规则，进入下一段落
											markParagraphIndex = i + 1;
											markCharIndex = 1;
										}
									}
								}										
							}
							
						}
						// 开头引号的情况
						else {
							// When the span ends with the opening quote, the mark steps back one
							// so that quote begins the next sentence.
							if (tmpString.endsWith("“")) {
								// 如果是结束点，往前移动一格
								if (markCharIndex > 0) {
									markCharIndex--;
								}
							}
						}
					}

					return true;
				} else {
					// 如果查到连续的引号位置，说明还是引号内的内容，应该停顿到句子
					if (isQuotesSetence) {
						boolean isEOFS = Pattern.matches("^.+”$", tmpString);// 严格的引号结尾，否则默认终止到下一个符号
						if (isEOFS) {
							return true;
						}
					}
				}
			}
		}

		markParagraphIndex = paragraphCount - 1;
		markCharIndex = getParagraphLength(markParagraphIndex);
		return false;
	}
	
	/**
	 * Returns the last selected character, just before the mark; null when markCharIndex is 0 or
	 * any index is out of range, since every exception is swallowed.
	 */
	public Character getMarkChar() {
		try {
			String paragraph = paragraphs.get(markParagraphIndex);
			return paragraph.charAt(markCharIndex - 1);
		} catch (Exception e) {
		}
		return null;
	}
	
	public String getMarkParagraph() {
		return paragraphs.get(markParagraphIndex);
	}
	
	/**
	 * Returns -1 for an index outside 0..paragraphCount-1 instead of throwing.
	 */
	public int getParagraphLength(int paragraphIndex) {
		if (paragraphIndex >= 0 && paragraphIndex < paragraphCount) {
			String paragraph = paragraphs.get(paragraphIndex);
			return paragraph.length();
		}
		return -1;
	}
	
	public int getParagraphCount() {
		return paragraphCount;
	}
	
	/**
	 * Returns the internal list itself; paragraphCount is not recomputed if a caller changes it.
	 */
	public List<String> getParagraphs() {
		return paragraphs;
	}
	
	public int getStartOffset() {
		return startOffset;
	}
	
	/**
	 * Joins the tail of the cursor's paragraph, the whole paragraphs between and the head of the
	 * mark's paragraph. It is empty when the cursor is after the mark; an out-of-range index stops
	 * it with the text gathered so far.
	 */
	public String getSelectedText() {
		StringBuilder result = new StringBuilder();
		try {
			for (int i = paragraphIndex; i <= markParagraphIndex; i++) {
				String paragraph = paragraphs.get(i);
				if (i == paragraphIndex) {
					if (paragraphIndex == markParagraphIndex) {
						if (charIndex < markCharIndex)
							result.append(paragraph.substring(charIndex, markCharIndex));
					} else {
						if (charIndex < paragraph.length()) {
							result.append(paragraph.substring(charIndex));
						}					
					}
				} else if (i == markParagraphIndex) {
					if (markCharIndex > 0) {
						result.append(paragraph.substring(0, markCharIndex));
					}						
				} else {
					result.append(paragraph);
				}
			} 
		} catch (Exception e) {
		}
		
		return result.toString();
	}
	
	/**
	 * Byte position of the cursor: startOffset plus the length in myCharset of all text before the
	 * cursor. Example: startOffset 100, paragraphs "ab" and "cd", cursor (1,1), UTF-8: the text is
	 * "abc", 3 bytes, giving 103. An unsupported charset gives startOffset.
	 */
	public int getByteOffset(String myCharset) {
		if (paragraphIndex == 0 && charIndex == 0) return startOffset;
		StringBuilder result = new StringBuilder();
		try {
			for (int i = 0; i <= paragraphIndex; i++) {
				String paragraph = paragraphs.get(i);
				if (i == paragraphIndex) {
					String myParagraph = paragraph.substring(0, charIndex);
					result.append(myParagraph);
				} else
					result.append(paragraph);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			int beginByteOffset = startOffset;
			byte[] bytes = result.toString().getBytes(myCharset);
			beginByteOffset += bytes.length;
			return beginByteOffset;
		} catch (Exception e) {
		}
		return startOffset;
	}
	
	/**
	 * Returns the first selected character, at the cursor, or null when the position is out of
	 * range.
	 */
	public Character getCharAtCursor() {
		try {
			String paragraph = paragraphs.get(paragraphIndex);
			return paragraph.charAt(charIndex);
		} catch (Exception e) {
		}
		return null;
	}
	
	public String getParagraphAtCursor() {
		return paragraphs.get(paragraphIndex);
	}
	
	public int getMarkParagraphIndex() {
		return markParagraphIndex;
	}
	
	public int getMarkCharIndex() {
		return markCharIndex;
	}
	
	public int getParagraphIndex() {
		return paragraphIndex;
	}
	
	public int getCharIndex() {
		return charIndex;
	}
	
	/**
	 * Moves the mark, not the cursor, to a byte offset counted from the first paragraph's start,
	 * ignoring startOffset; an offset of 0 or less, or past all text, changes nothing.
	 */
	public void seekToByteOffset(int byteOffset, String myCharset) {
		if (byteOffset <= 0) return;
		try {
			int pos = 0;
			for (int i = 0; i < paragraphs.size(); i++) {
				String paragraph = paragraphs.get(i);
				
				byte[] bytes;
				bytes = paragraph.getBytes(myCharset);
				
				pos += bytes.length;
				if (pos >= byteOffset) {
					markParagraphIndex = i;
					int remainLength = pos - byteOffset;
					// 段落末尾超出目标位置的部分
					String remainText = new String(bytes, bytes.length - remainLength, remainLength, myCharset);
					markCharIndex = paragraph.length() - remainText.length();
					
					break;
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
}
