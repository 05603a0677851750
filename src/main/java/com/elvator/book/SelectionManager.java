/*
 * Tracks a text selection that can stretch over several reader pages by keeping one TextCursor per
 * page in selections, with currentPage as the page being extended. moveSelection moves the
 * selection edge and turns pages when the cursor cannot move further. On a page not yet held it
 * appends that page; on a page already held it drops the current one. getSelectedText,
 * findTextOffset and getSelectedByteLength read the pages in document order, and
 * updateReadPosition turns the reader back to the first page. showQuickMenu opens the actions that
 * use these values.
 */
package com.elvator.book;

import android.util.Log;

import com.elvator.book.interfaces.BookReader;
import com.elvator.common.SpeechManager;
import com.elvator.common.Util2;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;

public class SelectionManager
{
	/**
	 * Pages in the order they joined the selection, starting with the original page; the first and
	 * last start offsets decide the direction used by isAscending.
	 */
	private final List<TextCursor> selections;
	private final int pageStart; //读屏页索引
	private final int lineStart; //选择记录 属于读屏页索引的行索引
	private final int charStart; //选择记录 属于读屏页索引下 行索引的字符来源
	/**
	 * The page that moveSelection extends; it is always an element of selections.
	 */
	private TextCursor currentPage;
	final BookContentRead reader;
	final boolean allowNotes;
	
	enum MenuFun{
		RpeatReading("重复朗读"),Copy("复制"), AppendCopy("追加复制"), AddNote("添加笔记"), AddSign("添加标记"), Deselect("取消选择");
		
		final String des;

		MenuFun(String desc) {
			des = desc;
		}

		/**
		 * AddSign and AddNote appear only when allowNotes is true; every other action always
		 * shows.
		 */
		boolean isValid(boolean allowNotes){
			switch (this) {
			case AddSign:
			case AddNote:
				return allowNotes;
			default:
				return true;
			}
		}
	}
	
	/**
	 * The starting cursor's offset, paragraph and char index are kept as the fixed origin passed
	 * to each TextCursor move call.
	 */
	public SelectionManager(BookContentRead reader, TextCursor _selection, boolean allowNotes)
	{
		selections = new LinkedList<TextCursor>();
		this.reader = reader;
		pageStart = _selection.getStartOffset();
		lineStart = _selection.getParagraphIndex();
		charStart = _selection.getCharIndex();
		currentPage = TextCursor.copy(_selection);
		this.allowNotes = allowNotes;
		selections.add(currentPage);
	}
	
	private TextCursor newPageFromReader()
	{
		return TextCursor.copy(reader.currentSelection());
	}
	
	/*
	 * 根据页索引从已保存的列表中寻找相关记录；
	 * 如果查找到，返回该页的划线信息
	 * 否则返回空
	 */
	private TextCursor findSelectedPage(int seq)
	{
		Log.e("Util_", "[getSelectedPage]------selectedPage:" + selections.size());
		for(TextCursor sel : selections)
		{
			if(sel.getStartOffset() == seq)
			{
				return sel;
			}
		}
		return null;
	}
	
	/**
	 * True with a single page; with more, true only when the first page starts before the last, so
	 * offsets 200 then 100 give false.
	 */
	private boolean isAscending()
	{
		boolean ascending = true;
		if(selections.size() > 1)
		{
			TextCursor firstPage = selections.get(0);
			TextCursor lastPage = selections.get(selections.size() - 1);
			if(firstPage.getStartOffset() < lastPage.getStartOffset())
			{
				ascending = true;
			}
			else
			{
				ascending = false;
			}
		}
		return ascending;
	}
	
	/**
	 * Returns the reader to the first selected page and sets the reader's selection at that page's
	 * mark. With three pages chosen going forward the reader turns back twice; when the last page
	 * starts before pageStart it turns forward instead.
	 */
	public void updateReadPosition()
	{
		if(selections.size() == 1)
		{
			reader.selectRange(currentPage.getMarkParagraphIndex(), currentPage.getMarkCharIndex());
		}
		else if(selections.size() > 1)
		{
			TextCursor lastPage = selections.get(selections.size() - 1);
			if(lastPage.getStartOffset() < pageStart) //回读
			{
				lastPage = selections.get(0);
				for (int i = 1; i < selections.size(); ++i) 
				{
					reader.turnPageForward();
				}
			}
			else
			{
				lastPage = selections.get(0);
				for (int i = 1; i < selections.size(); ++i)
				{
					reader.turnPageBackward();
				}
			}				
			reader.selectRange(lastPage.getMarkParagraphIndex(), lastPage.getMarkCharIndex());
		}
	}
	
	public String getSelectedText()
	{
		StringBuilder text = new StringBuilder();
		// Pages are joined in document order, so a selection that grew backwards is read from the
		// end of the list.
		if(isAscending())
		{
			for(int i = 0; i < selections.size(); i++)
			{
				text.append(selections.get(i).getSelectedText());
			}
		}
		else
		{
			for(int i = selections.size() - 1; i >= 0; i--)
			{
				text.append(selections.get(i).getSelectedText());
			}
		}
		return text.toString();
	}
	
	public int getSelectedByteLength(String encoding)
	{
		String selectedText = getSelectedText();
		// Stays -1 when the encoding name is not supported; otherwise, for example, "书" in UTF-8
		// gives 3.
		int length = -1;
		try 
		{
			length = selectedText.getBytes(encoding).length;
		}
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}
		return length;
	}
	
	public int findTextOffset(String encoding)
	{
		int index = 0;
		// The earliest page in the document is the first element when ascending and the last
		// otherwise, and that page's byte offset is returned.
		if(isAscending() == false)
		{
			index = selections.size() - 1;
		}
		TextCursor selectedPage =  selections.get(index);
		return selectedPage.getByteOffset(encoding);
	}
	
	/*
	 * 用户选择的页可能属于原始页面，属于原始页面
	 * 的下一页，属于原始页面的上一页；
	 * 默认情况下，当前页指当前读屏页
	 */
	public TextCursor moveSelection(boolean space, boolean forward)
	{
		Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
		// With space set, the paragraph-level move calls run and whole paragraphs are spoken;
		// otherwise single characters are moved and spoken.
		if (space)
		{
			if (forward)
			{
				// A false result means the cursor reached the page edge, so the reader turns a
				// page and the selection continues there.
				if(!currentPage.moveForwardMarkAndSpeak(pageStart, lineStart, charStart))
				{
					if(reader.turnPageForward() == false)
					{
						BookContentRead.showOnceToast("已到文件尾");
					}
					else
					{
						TextCursor sel = newPageFromReader();
						// Finding the page already in the list means the move re-enters a page
						// passed earlier, so the selection shrinks: currentPage is removed and the
						// stored page carries on.
						TextCursor selectedPage = findSelectedPage(sel.getStartOffset());
						if(selectedPage == null)
						{
							// The mark keeps its character column but is clamped to the first
							// paragraph: column 12 on a 5-character paragraph becomes 5.
							int endSelectedOffset = Math.min(currentPage.getMarkCharIndex(), sel.getParagraphLength(0));
							sel.setMarkCharIndex(endSelectedOffset);
							SpeechManager.getInstance().speakDefault(sel.getMarkParagraph());
							selections.add(sel);
						}
						else
						{
							selectedPage.setCharIndex(Math.min(currentPage.getCharIndex(), sel.getParagraphLength(0) - 1));
							SpeechManager.getInstance().speakDefault(selectedPage.getParagraphAtCursor());
							selections.remove(currentPage);
							sel = selectedPage;
						}
						currentPage = sel;
					}
				}
			}
			else
			{
				if(!currentPage.moveBackwardMarkAndSpeak(pageStart, lineStart, charStart))
				{
					if(reader.turnPageBackward() == false)
					{
						BookContentRead.showOnceToast("已到文件首");
					}
					else
					{
						TextCursor sel = newPageFromReader();
						TextCursor selectedPage = findSelectedPage(sel.getStartOffset());
						if(selectedPage == null)
						{
							// A new earlier page starts its selection in the last paragraph, with
							// the cursor column clamped to that paragraph's last index and the
							// mark at its end.
							int startSelectedOffset = Math.min(currentPage.getCharIndex(), sel.getParagraphLength(sel.getParagraphCount() - 1) - 1);
							sel.setParagraphIndex(sel.getParagraphCount() - 1);
							sel.setCharIndex(startSelectedOffset);
							sel.setMarkParagraphIndex(sel.getParagraphCount() - 1);
							sel.setMarkCharIndex(sel.getParagraphLength(sel.getParagraphCount() - 1));

							SpeechManager.getInstance().speakDefault(sel.getParagraphAtCursor());
							selections.add(sel);
						}
						else
						{
							selectedPage.setMarkCharIndex(Math.min(currentPage.getMarkCharIndex(), sel.getParagraphLength(sel.getParagraphCount() - 1)));
							SpeechManager.getInstance().speakDefault(selectedPage.getMarkParagraph());
							selections.remove(currentPage);
							sel = selectedPage;
						}
						currentPage = sel;
					}
				}
			}
		}
		else
		{
			if (forward)
			{
				if(!currentPage.moveForwardAndSpeak(pageStart, lineStart, charStart))
				{
					if(reader.turnPageForward() == false)
					{
						BookContentRead.showOnceToast("已到文件尾");
					}
					else
					{
						TextCursor sel = newPageFromReader();
						TextCursor selectedPage = findSelectedPage(sel.getStartOffset());
						if(selectedPage == null)
						{
							int lineIndex = 0;
							// Entering a new page forward selects one character: the mark goes to
							// 1, or to 0 if the first paragraph is empty.
							int selectedOffset = 1;
							int offset = sel.getParagraphLength(lineIndex);
							int selectedEndOffset = Math.min(selectedOffset, offset);
							sel.setMarkCharIndex(selectedEndOffset);
								
							ReadingSession.speakCharacter(sel.getMarkChar());
							selections.add(sel);
						}
						else
						{
							selectedPage.setCharIndex(Math.min(0, sel.getParagraphLength(0) - 1));
							ReadingSession.speakCharacter(selectedPage.getCharAtCursor());
							selections.remove(currentPage);
							sel = selectedPage;
						}
						currentPage = sel;
					}
				}
			}
			else
			{
				if(!currentPage.moveBackwardAndSpeak(pageStart, lineStart, charStart))
				{
					if(reader.turnPageBackward() == false)
					{
						BookContentRead.showOnceToast("已到文件首");
					}
					else
					{
						TextCursor sel = newPageFromReader();
						TextCursor selectedPage = findSelectedPage(sel.getStartOffset());
						if(selectedPage == null)
						{
							// Going back onto a new page selects its final character, with the
							// cursor at length-1 and the mark at length.
							int lineIndex = sel.getParagraphCount() - 1;
							int startSelectedOffset = sel.getParagraphLength(lineIndex) - 1;
							sel.setParagraphIndex(lineIndex);
							sel.setCharIndex(startSelectedOffset);
							sel.setMarkParagraphIndex(lineIndex);
							sel.setMarkCharIndex(sel.getParagraphLength(lineIndex));
							
							ReadingSession.speakCharacter(sel.getCharAtCursor());
							selections.add(sel);
						}
						else
						{
							selectedPage.setMarkCharIndex(sel.getParagraphLength(sel.getParagraphCount() - 1));
							ReadingSession.speakCharacter(selectedPage.getMarkChar());
							selections.remove(currentPage);
							sel = selectedPage;
						}
						currentPage = sel;
					}
				}
			}
		}
		// The reader's live selection is overwritten with currentPage's cursor and mark so that
		// the displayed selection follows the move.
		TextCursor selectedPage = reader.currentSelection();
		selectedPage.setMarkParagraphIndex(currentPage.getMarkParagraphIndex());
		selectedPage.setMarkCharIndex(currentPage.getMarkCharIndex());
		selectedPage.setParagraphIndex(currentPage.getParagraphIndex());
		selectedPage.setCharIndex(currentPage.getCharIndex());
		return currentPage;
	}
	
	public void showQuickMenu(final BookReader bookEnv, final String encoding)
	{
		// The callback keeps this manager, so the quick actions act on the current multi-page
		// selection.
		NavigableListDialog.open(reader, "快捷操作", new QuickMenuCallback(this,bookEnv,encoding));
	}
	
}
