/*
 * Opens a book file, turns non-text formats into a plain .txt file beside the source, memory-maps
 * that text and paints pages onto two bitmaps shown by a page-curl view. It also feeds
 * sentence-sized text to TtsManager through getNextContent and getContentItem. Key events,
 * registered touch gestures, media buttons and broadcasts all lead into handleClick,
 * TraversalManager, the selection manager or turnPage. State shared across these paths includes
 * sIsPaused, mJustPaused, mIsAtEnd, the selection fields and mCurrentPage/mTotalPage, and mHandler
 * runs redraws and end-of-book handling on the main thread. onCreate must allocate the bitmaps and
 * page view before handleIntent, openBook, openTextFile and initPageLayout run, because
 * currentSelection and every traversal call need a built PageLayout.
 */
package com.elvator.book;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.artifex.mupdf.fitz.Document;
import com.artifex.mupdf.fitz.Page;
import com.artifex.mupdf.fitz.StructuredText;
import com.elvator.book.TraversalManager.NavType;
import com.elvator.book.interfaces.NetNovelRead;
import com.elvator.book.interfaces.BookReader;
import com.elvator.book.interfaces.ChapterHandler;
import com.elvator.common.TouchFormActivity;
import com.elvator.common.SpeakManager;
import com.elvator.common.AppContextHolder;
import com.elvator.dmbook.bean.BookInVoicePreference;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.DefaultAsyncTask;
import com.elvator.support.app.IAsyncTask;
import com.elvator.support.app.InputDialog;

import app.epub.EpubTextExtractor;
import app.ebook.EbookConverter;
import app.gesture.MotionTracker;
import app.gesture.TouchGestureHandler;
import ipc.callback.SpeakService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

/**
 * Acts as the ChapterHandler that the book readers call back for pause, resume, stop and
 * onFileReady, and as the TtsManager.ContentGetInterface that each startReading(this, this, 0)
 * call passes in so the speech side can pull text segments.
 */
@SuppressLint({ "NewApi", "WrongCall" })
public class BookContentRead extends TouchFormActivity implements ChapterHandler, TtsManager.ContentGetInterface {

	// MuPDF document that is set only while a PDF is being turned into text; loadDocument destroys
	// it and sets it back to null when it finishes or fails.
	private Document doc;
	// Static, so it is shared by every instance; -1 means the total is unknown. fetchTotalPages
	// does work only while it is -1, and openTextFile resets it to -1 before each book.
	static int mTotalPage = -1;

	// 选择功能
	private boolean mSelectionMode = false;
	// Text that getNextContent hands back instead of traversal text; showSpeakContent and
	// startSelectionSpeak fill it, and a paused read clears it after one use.
	private String mPendingText;
	// Counts repeated key-down events of the center or enter key while it is held; the tenth one
	// starts selection, and the key-up resets it.
	private int mKeyRepeatCount;
	// True while a selected range is being spoken; getNextContent keeps returning mPendingText
	// without clearing it until bookStartRunnable resets this flag.
	private boolean mSelectingSpeak = false;

	// 书本路径
	private String mBookPathName;
	// Reader for the open book; it is a BookInSelf for local books or the source passed to
	// openBookWithCallback, and getBookInSelf casts it only after isBookInSelf checks the type.
	private BookReader mBookInFile;
	// Static gate for showOnceToast; it is spoken once and then re-armed by onTouchReset at the
	// end of each touch sequence.
	private static boolean mShowLongClickHint = true;
	// Set by the screen-off broadcast; openTextFile then skips the read hint, and onResume uses it
	// to decide on the key hint before clearing it.
	public static boolean sScreenOff;
	// 随机访问文件变量，用于阅读文件
	private RandomAccessFile mRandomAccessFile = null;

	// Static so getPageView can hand the current view to other classes; each onCreate replaces it.
	private static PageCurlView mPageView;

	// 阅读当前页，下一页数据
	Bitmap mCurrentPageBitmap, mNextPageBitmap;
	// 阅读当前页，下一页和画布
	Canvas mCurrentPageCanvas, mNextPageCanvas;

	// 当前阅读的页
	private int mCurrentPage = 1;

	// 是否暂停朗读
	private static boolean sIsPaused = false;
	// 刚暂停或恢复朗读
	private boolean mJustPaused = false;
	// Set when the traversal returns no more text; handleClick then moves to the next chapter or
	// announces the end instead of toggling playback.
	private boolean mIsAtEnd = false;

	// Non-null only while a selection is being adjusted; arrow keys and drags move it first, and
	// the traversal handles them only when it is null.
	private SelectionManager mSelection;

	// Paginates the memory-mapped text and owns the page TextCursor; it stays null when
	// initPageLayout fails to map the file.
	private PageLayout mPageLayout;

	private TraversalManager mTraversal;

	private File mBookFile;
	// Charset name used for every byte-offset conversion; it comes from the book record or from
	// EncodeDetector on first open.
	private String mEncode;
	// Display size in pixels, filled by readScreenSize; it sizes both page bitmaps and the
	// PageLayout.
	int mScreenHeight;
	int mScreenWidth;

	// 从文档中提取出的文本文件
	private File sdTextFile;

	// 电话管理器
	private TelephonyManager telephonyManager = null;

	// Static handoff slot: openBookWithCallback stores the source here before starting the
	// activity, and openBook takes it when the has_novelread extra is true.
	private static BookReader sPendingBookSource;

	private final AutoPauseManager ttsController = new AutoPauseManager(this);

	// SoundPool sample ids; they stay -1 until onCreate loads the three sounds.
	private int bookNoteSoundID = -1;
	private int lineSwitchSoundID = -1;
	private int pageSwitchSoundID = -1;
	// Drag-tracking state for onTouchMove. downX/downY hold the step anchor, with (0,0) meaning
	// not yet set; touchMode is -1 for none, 1 for horizontal and 2 for vertical; stepX/stepY are
	// the pixel length of one step.
	float downX, downY;
	int touchMode = -1;
	int stepX, stepY, lastStepX, lastStepY, deltaX, deltaY;

	private final Runnable bookNextRunnable = () -> resumeReading();

	// Set by pauseReadingForCall to record what was playing, so resumeAfterCallEnds restarts only
	// speech or music that the call actually interrupted.
	private boolean resumeTtsAfterCall = false;
	private boolean resumeMusicAfterCall = false;
	// Two independent call sources: a broadcast with an incall extra and the phone listener;
	// resumption waits until both are false.
	private boolean mmqqInCall = false;
	private boolean phoneInCall = false;

	// Both callbacks forward the state to handleCallState.
	private PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			handleCallState(state);
		}
		public void onCallStateChangedExt(int state, String incomingNumber, int slot) {
			handleCallState(state);
		}
	};

	private MediaSession mMediaSession;

	private void handleCallState(int state) {
		// Ringing and off-hook pause reading, and idle may resume it.
		if (state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK) {
			phoneInCall = true;
			pauseReadingForCall();
		}
		else if (state == TelephonyManager.CALL_STATE_IDLE) {
			phoneInCall = false;
			// resumeAfterCallEnds still returns early while the broadcast-reported call flag is
			// set.
			resumeAfterCallEnds();
		}
	}

	// Returns true when an active selection took the move and the page was repainted; callers fall
	// back to traversal or navigation when it returns false.
	private boolean moveSelection(boolean down, boolean forward) {
		if (mSelection != null) {
			mSelection.moveSelection(down, forward);
			refreshPage();
			return true;
		} else {
			return false;
		}
	}

	// Media eject closes the reader, the app's call broadcast pauses or resumes reading, and
	// screen-off only records the flag for onResume.
	private BroadcastReceiver callStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(android.content.Context context, Intent i) {
			String action = i.getAction();
			if (action == null)
				return;
			if (action.equals(Intent.ACTION_MEDIA_EJECT))
				BookContentRead.this.finish();
			else if (action.equals("com.elvator.mmqq.callstatechanged")) {
				// A missing extra reads as false, so such a broadcast is treated as the call
				// ending.
				BookContentRead.this.mmqqInCall = i.getBooleanExtra("incall", false);
				if (mmqqInCall) {
					pauseReadingForCall();
				} else {
					resumeAfterCallEnds();
				}
			} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				sScreenOff = true;
			}
		}
	};

	// Builds a .txt path from the source name by swapping the extension, e.g. /sdcard/a/book.docx
	// becomes /sdcard/a/book.txt. A .txt left from an earlier run is opened as is. A PDF returns
	// early because a password prompt may come first, and loadDocument opens the text later.
	private void extractTextAndOpen(String strFileName, boolean autoRead) {
		// Stored in a field because the PDF path finishes later in loadDocument, which reads this
		// flag to decide on auto-reading.
		mRestoreLastRead = autoRead;
		// Callers reach here only for names ending in .pdf, .doc, .docx or .epub, so the name
		// always contains a dot.
		String txtFileName = strFileName.substring(0, strFileName.lastIndexOf("."));
		sdTextFile = new File(txtFileName + ".txt");
		String txtFilePath = sdTextFile.getAbsolutePath();
		if (sdTextFile.exists()) {
			openTextFile(txtFilePath, autoRead);
			return;
		}
		if (strFileName.endsWith(".pdf")) {
			doc = Document.openDocument(strFileName);
			if (doc.needsPassword()) {
				askPassword();
			} else {
				loadDocument();
			}
			return;
		}
		if (strFileName.endsWith(".doc")) {
			InputStream is = null;
			try {
				is = new FileInputStream(strFileName);
				POIFSFileSystem ps = new POIFSFileSystem(is);
				HWPFDocument doc;

				doc = new HWPFDocument(ps);
				String s = doc.getText().toString();
				StringBuilder sb = new StringBuilder();
				// Each carriage return in the Word text becomes a newline, so paragraphs come out
				// as separate lines in the .txt file.
				for (int i = 0; i < s.length(); ++i) {
					char c = s.charAt(i);
					if (c == '\r')
						sb.append("\n");
					else
						sb.append(c);
				}
				ReadingSession.appendToFile(sb.toString(), txtFilePath);
			} catch (Exception e) {
			} finally {
				try {
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else if (strFileName.endsWith(".docx")) {
			InputStream is = null;
			try {
				is = new FileInputStream(strFileName);
				XWPFDocument xdoc;
				xdoc = new XWPFDocument(is);
				XWPFWordExtractor extractor = new XWPFWordExtractor(xdoc);
				String strDocText = extractor.getText();
				ReadingSession.appendToFile(strDocText, txtFilePath);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else if (strFileName.endsWith(".epub")) {
			try {
				EpubTextExtractor.extractText(strFileName, sdTextFile);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		// Covers both extraction exceptions, which are caught above, and documents without text: a
		// missing or zero-length .txt makes the reader speak a message and close.
		if (sdTextFile.exists() && (sdTextFile.length() > 0)) {
			openTextFile(sdTextFile.getAbsolutePath(), autoRead);
		} else {
			SpeakManager.getInstance().speakNowToEnd(this, "文档中提取不到文字内容");
			finish();
			return;
		}

	}

	// Reading is paused before the confirm dialog opens so speech does not talk over it;
	// onBookmarkConfirmed handles the answer.
	private void showAddBookmarkDialog() {
		TtsManager.getInstance().pauseCurrentReading();
		ConfirmDialog.open(this, "确定要添加书签吗？", b -> onBookmarkConfirmed(b));
	}

	// The page total is taken from the stored book list entry whose path matches, ignoring case;
	// otherwise PageLayout.loadAsync computes it in the background.
	private void fetchTotalPages() {
		// 只有第一次打开的时候需要获取总页数
		if (mTotalPage != -1) {
			return;
		}
		// 总页数,先查表，表里有计算好的总页数，如果没有，读取界面直接算
		List<BookListItemWrap> theLastList = AppSettings.getInstance().getBookList();
		if (theLastList != null) {
			for (int i = 0; i < theLastList.size(); ++i) {
				BookListItemWrap item = theLastList.get(i);
				if (item.pathName.equalsIgnoreCase(mBookPathName)) {
					mTotalPage = item.countTotalPage;
					return;
				}
			}
		}
		mPageLayout.loadAsync(this, mBookPathName);
	}

	// Builds the spoken hint: the book name without its extension, only when the activity was
	// launched as last-read for a local book, then the current page, the total when known and a
	// key hint when a keypad exists; e.g. "novel.txt" is spoken as "novel".
	private void showReadHint() {
		StringBuilder sb = new StringBuilder();
		if (getIntent().getBooleanExtra("IsLastRead", false) && isBookInSelf()) {
			BookInSelf b = getBookInSelf();

			String strBookName = b.bookname;
			int lastDotPos = strBookName.lastIndexOf(".");
			// A dot at index 0 is left alone, so a name such as ".notes" keeps its full text.
			if ((lastDotPos != -1) && (lastDotPos > 0)) {
				strBookName = strBookName.substring(0, lastDotPos);
			}
			sb.append(strBookName);
		}
		sb.append(" [n2]阅读界面，第");
		sb.append(mCurrentPage);
		sb.append("页,");
		if (mTotalPage > 0) {
			sb.append("共");
			sb.append(mTotalPage);
			sb.append("页,请");
		}
		if (AppContextHolder.isKeyPadAvailable()) {
			sb.append("按确定键或");
		}
		sb.append("点击屏幕以开始阅读");
		SpeakManager.getInstance().speakNowToEnd(this, sb.toString());
	}

	// .azw3 and .mobi files are first converted to EPUB, and a failed conversion closes the
	// reader. A null name only speaks the hint. Otherwise the method stops the previous reading,
	// picks the reader, applies voice settings and opens the text.
	private void openBook(String fileName) {
		String fileNameLow = fileName != null ? fileName.toLowerCase() : "";
		if (fileNameLow.endsWith(".azw3") || fileNameLow.endsWith(".mobi")) {
			File converted = EbookConverter.toEpub(fileName);
			if (converted != null && converted.exists()) {
				fileName = converted.getAbsolutePath();
			} else {
				SpeakManager.getInstance().speakNowToEnd(this, "文件转换失败");
				finish();
				return;
			}
		}

		boolean autoReadNext = getIntent().getBooleanExtra("has_novelread", false);
		// A null path means no new book to open; the hint is spoken only when nothing is being
		// actively read.
		if (fileName == null) {
			if (!TtsManager.getInstance().isReading() || sIsPaused || mIsAtEnd) {
				showReadHint();
			}
			return;
		}

		// Stops current speech and the music service before switching readers, so nothing from the
		// previous book keeps playing.
		releaseReading();

		if (autoReadNext) {
			mBookInFile = sPendingBookSource;
		} else {
			mBookInFile = BookInSelf.checkBookInSelf(this, fileName);
		}

		if (isBookInSelf()) {
			BookInSelf b = getBookInSelf();
			// Per-book voice settings apply only when the main voice entry is non-empty; otherwise
			// the session-wide values are applied for all three voices and the enhancement flag.
			String pref = BookPreferences.getBookString(this, "voice", b.bookid);
			if (!TextUtils.isEmpty(pref)) {
				BookInVoicePreference prefMain = new BookInVoicePreference(this, pref, o -> onVoicePreferenceMain(o));

				String pref1 = BookPreferences.getBookString(this, "voice_sub0", b.bookid);
				BookInVoicePreference prefSub0 = new BookInVoicePreference(this, pref1, o -> onVoicePreferenceSub0(o));

				boolean flag0 = BookPreferences.getBookBoolean(this, "voice_sub0_enable", b.bookid);

				String pref2 = BookPreferences.getBookString(this, "voice_sub1", b.bookid);
				BookInVoicePreference prefSub1 = new BookInVoicePreference(this, pref2, o -> onVoicePreferenceSub1(o));

				boolean flag1 = BookPreferences.getBookBoolean(this, "voice_sub1_enable", b.bookid);

				boolean flagenhance = BookPreferences.isReadEnhancementOn(this, b.bookid);

				ReadingSession.applyPreference(prefMain, prefSub0, flag0, prefSub1, flag1, flagenhance);
			} else {
				ReadingSession.applyPreference(ReadingSession.prefs, ReadingSession.sub0Conf, ReadingSession.sub0Enabled,
						ReadingSession.sub1Conf, ReadingSession.sub1Enabled, ReadingSession.readEnhancement);
			}
		} else {
			ReadingSession.applyPreference(ReadingSession.prefs, ReadingSession.sub0Conf, ReadingSession.sub0Enabled,
					ReadingSession.sub1Conf, ReadingSession.sub1Enabled, ReadingSession.readEnhancement);
		}
		// If a call is already in progress at open time, the listener is replayed by hand so the
		// call flags and pause state match it.
		if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
			int callState = telephonyManager.getCallState();
			phoneStateListener.onCallStateChanged(callState, null);
		}

		// Always opened without auto-reading here, so the page counter starts at 1 unless
		// initPageLayout recomputes it from the saved offset.
		openTextFile(fileName, false);
	}

	private void showKeyHint() {
		StringBuilder sb = new StringBuilder(" [n2]阅读界面");
		SpeakManager.getInstance().speakNowToEnd(this, sb.toString());
	}

	// Cancels any pending auto-start. While speech is playing, it offers a bookmark instead of
	// selecting. The first call in silence enters selection mode with the mark one character after
	// the cursor; a later call opens the selection's quick menu.
	private void startSelection() {
		mHandler.removeCallbacks(bookStartRunnable);
		if (!sIsPaused && TtsManager.getInstance().isReading()) {
			showAddBookmarkDialog();
		} else {
			if (!mSelectionMode) {
				mSelectionMode = true;
				TextCursor sel = currentSelection();
				sel.setMarkParagraphIndex(sel.getParagraphIndex());
				sel.setMarkCharIndex(sel.getCharIndex() + 1);
				mSelection = new SelectionManager(this, sel, isBookInSelf());
				Fusion.syncForceTTS("设为起始点");
				refreshPage();
			} else {
				mSelection.showQuickMenu(mBookInFile, mEncode);
			}
		}
	}

	private BookInSelf getBookInSelf() {
		return (BookInSelf) mBookInFile;
	}

	// Works only for local books. Notes are looked up by the selected text and its byte offset; a
	// single note is spoken plainly, while several are numbered in turn, e.g. 笔记1:…。笔记2:…。
	private void speakBookNotes() {
		if (!isBookInSelf()) {
			return;
		}
		TextCursor sel = currentSelection();
		String strText = sel.getSelectedText();
		if (TextUtils.isEmpty(strText)) {
			return;
		}
		List<BookNote> list = getBookInSelf().getBookNotes(this,
				sel.getByteOffset(mEncode), strText, mEncode);
		if ((list == null) || list.isEmpty()) {
			Fusion.syncTTS("当前句没有笔记");
			return;
		}
		if (list.size() == 1) {
			Fusion.syncTTS(list.get(0).getNote());
		} else {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < list.size(); ++i) {
				BookNote n = list.get(i);
				sb.append("笔记");
				sb.append(i + 1);
				sb.append(":");
				sb.append(n.getNote());
				sb.append("。");
			}
			Fusion.syncTTS(sb.toString());
		}
	}

	// Makes up to three attempts, running garbage collection and finalization after each
	// OutOfMemoryError, and returns null if all fail. Each bitmap is screen-sized ARGB_8888, e.g.
	// 1080×2340×4 = 10,108,800 bytes.
	private Bitmap createBitmap() {
		Bitmap b = null;
		int tryCount = 0;
		while (b == null && tryCount++ < 3) {
			try {
				b = Bitmap.createBitmap(mScreenWidth, mScreenHeight, Bitmap.Config.ARGB_8888);
			} catch (java.lang.OutOfMemoryError ex) {
				System.gc();
				System.runFinalization();
			}
		}
		return b;
	}

	// Speaks the message only once until onTouchReset sets the flag again.
	public static void showOnceToast(String strMessage) {
		if (!mShowLongClickHint) {
			return;
		}
		mShowLongClickHint = false;
		SpeakManager.getInstance().speakPriorityDefault(strMessage);
	}

	// On API 26 and later the prebuilt AudioFocusRequest is used when it exists; otherwise the
	// listener-based call requests full focus on STREAM_MUSIC.
	private int requestAudioFocus() {
		if (Build.VERSION.SDK_INT >= 26) {
			AudioFocusRequest req = mAudioFocusRequest;
			if (req != null) {
				return mAudioManager.requestAudioFocus(req);
			}
		}
		return mAudioManager.requestAudioFocus(mAudioFocusChangeListener, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN);
	}

	public static PageCurlView getPageView() {
		return mPageView;
	}

	// Holding center or enter produces repeated key-downs, and the tenth one starts selection and
	// sets both trigger flags so the release is not treated as a click. Arrow keys are consumed
	// here and only move an active selection; with no selection, their action happens on key-up.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == getCenterKeyCode() || keyCode == getEnterKeyCode()) {
			if (++mKeyRepeatCount >= 10 && !mDownTriggered) {
				mDownTriggered = true;
				mUpTriggered = true;
				startSelection();
				return true;
			}
		} else if (keyCode == getUpKeyCode()) {
			moveSelection(true, false);
			return true;
		} else if (keyCode == getDownKeyCode()) {
			moveSelection(true, true);
			return true;
		} else if (keyCode == getLeftKeyCode()) {
			moveSelection(false, false);
			return true;
		} else if (keyCode == getRightKeyCode()) {
			moveSelection(false, true);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// Center or enter uses delayed click handling. Up and down move by traversal unit, and left
	// and right move one character only when not actively reading. Digits open the jump dialog,
	// star and pound switch the traversal unit, and delete or menu opens the reading menu; all of
	// these act only while no selection is active.
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == getCenterKeyCode() || keyCode == getEnterKeyCode()) {
			// 500ms 内再次按下确定键朗读笔记，否则视为单击
			if (mHandler.hasMessages(BOOK_CONTENT_PRESS_LEFT)) {
				mHandler.removeMessages(BOOK_CONTENT_PRESS_LEFT);
				speakBookNotes();
			} else if (!mDownTriggered) {
				mHandler.sendEmptyMessageDelayed(BOOK_CONTENT_PRESS_LEFT, 500);
			}
			mKeyRepeatCount = 0;
			mDownTriggered = false;
			mUpTriggered = false;
			return true;
		} else if (keyCode == getUpKeyCode()) {
			if (mSelection == null) {
				mTraversal.traverseUnit(false, false, mBookInFile, mPageLayout, mEncode,
						sIsPaused);
			}
			return true;
		} else if (keyCode == getDownKeyCode()) {
			if (mSelection == null) {
				mTraversal.traverseUnit(false, true, mBookInFile, mPageLayout, mEncode,
						sIsPaused);
			}
			return true;
		} else if (keyCode == getLeftKeyCode()) {
			if (mSelection == null && (sIsPaused || mIsAtEnd || !TtsManager.getInstance().isReading())) {
				mTraversal.navigate(NavType.Char, false);
			}
			return true;
		} else if (keyCode == getRightKeyCode()) {
			if (mSelection == null && (sIsPaused || mIsAtEnd || !TtsManager.getInstance().isReading())) {
				mTraversal.navigate(NavType.Char, true);
			}
			return true;
		} else if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
			// Key 0 passes null, which lets showJumpDialog jump to the next chapter for network
			// novels; other digits pass a non-null label and always get the page dialog.
			if (keyCode == KeyEvent.KEYCODE_0) {
				showJumpDialog(null);
			} else {
				String strNum = String.valueOf(event.getDisplayLabel());
				showJumpDialog(strNum);
			}
		} else if (keyCode == KeyEvent.KEYCODE_STAR || keyCode == KeyEvent.KEYCODE_POUND) {
			// Star moves the traversal unit by -1 and pound by +1.
			mTraversal.switchUnit(keyCode == KeyEvent.KEYCODE_STAR ? -1 : 1);
		} else if (keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_MENU) {
			showReadingMenu();
		}
		return super.onKeyUp(keyCode, event);
	}

	private void showReadingMenu() {
		// The menu stays closed during selection so menu actions cannot act on a half-built range.
		if (mSelectionMode) {
			return;
		}
		new ReadingMenuManager(this, mBookInFile).showReadingMenu(mPageLayout, mTraversal);
	}

	// Keeps bitmaps that already exist and allocates only the missing ones; if either allocation
	// still fails, it speaks a low-memory message and returns false, and onCreate then stops
	// setting up.
	private boolean allocateBitmaps() {
		if (mCurrentPageBitmap == null) {
			mCurrentPageBitmap = createBitmap();
		}
		if (mNextPageBitmap == null) {
			mNextPageBitmap = createBitmap();
		}
		if ((mCurrentPageBitmap == null) || (mNextPageBitmap == null)) {
			SpeakManager.getInstance().speakPriorityDefault("运行内存不足,请清理后再试");
			return false;
		}
		return true;
	}

	public static void openBook(Context context, String fileName) {
		openBookFromLastRead(context, fileName, false);
	}

	// The canvases are created once per bitmap. The file is then reopened and mapped whole and
	// read-only, and the PageLayout is built at the saved byte offset. The page number is
	// recomputed when the saved font size differs from the current one. An IOException leaves
	// mPageLayout null, which openTextFile checks.
	private void initPageLayout() {
		if (mCurrentPageCanvas == null) {
			mCurrentPageCanvas = new Canvas(mCurrentPageBitmap);
		}
		if (mNextPageCanvas == null) {
			mNextPageCanvas = new Canvas(mNextPageBitmap);
		}
		resetAtEnd();
		try {
			// The previous book's file is closed before the new mapping replaces it.
			if (mRandomAccessFile != null) {
				mRandomAccessFile.close();
				mRandomAccessFile = null;
			}
			int saved = mBookInFile.getStartPos();
			long len = mBookFile.length();
			mRandomAccessFile = new RandomAccessFile(mBookFile, "r");
			MappedByteBuffer buf = mRandomAccessFile.getChannel()
					.map(FileChannel.MapMode.READ_ONLY, 0, len);
			mPageLayout = new PageLayout(this, mScreenHeight, mScreenWidth, buf, len);
			mPageLayout.setOffset(saved);
			mPageLayout.setCharset(mEncode);
			// A different font size changes how many bytes fit on a page, so the stored page
			// number is recomputed from the saved offset.
			if (mBookInFile.getFontSize() != AppSettings.getInstance().getFontSize()) {
				int page = mPageLayout.computePageNumber(saved, mBookPathName);
				mCurrentPage = page;
			}
			mTraversal = new TraversalManager(this, isBookInSelf());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			mPageLayout = null;
		} catch (IOException e) {
			e.printStackTrace();
			mPageLayout = null;
		}
	}

	// Stores the callback statically for openBook to pick up, and adds FLAG_ACTIVITY_NEW_TASK so
	// callers outside an activity can start the reader.
	public static void openBookWithCallback(Context c, String fileName, BookReader callback) {
		if (bookExists(fileName)) {
			sPendingBookSource = callback;
			Intent i = new Intent(c, BookContentRead.class);
			i.putExtra("BookPathName", fileName);
			i.putExtra("has_novelread", true);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			c.startActivity(i);
		}
	}

	// Reads the default display metrics and also passes the width and height to
	// SpeakManager.setRateAndPitch.
	private void readScreenSize() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mScreenHeight = dm.heightPixels;
		mScreenWidth = dm.widthPixels;
		SpeakManager.getInstance().setRateAndPitch(mScreenWidth, mScreenHeight);
	}

	public static void openBookFromLastRead(Context c, String fileName, boolean lastRead) {
		if (bookExists(fileName)) {
			Intent i = new Intent(c, BookContentRead.class);
			i.putExtra("BookPathName", fileName);
			i.putExtra("IsLastRead", lastRead);
			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			c.startActivity(i);
		}
	}

	private void resetAtEnd() {
		mIsAtEnd = false;
	}

	// Resets the speech service and requests focus, retrying every 3 s through
	// requestAudioFocusRunable when denied; reading starts whether or not focus was granted. Any
	// exception speaks an error and closes the reader.
	private void startReading() {
		SpeakManager.getInstance().resetService();
		try {
			if (mAudioManager != null && mAudioFocusChangeListener != null) {
				int res = requestAudioFocus();
				Log.d("BookRead", "[BookContentRead.startRead] requestAudioFocus: " + res);
				if (res != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
					mHandler.postDelayed(requestAudioFocusRunable, 3000);
				}
			}
			TtsManager.getInstance().startReading(this, this, 0);
			ttsController.beginAutoSleepCount();
			ReadingSession.applyPlaybackState(true);
		} catch (Exception e) {
			e.printStackTrace();
			SpeakManager.getInstance().speakDefault("很抱歉读书不能继续阅读,请退出后重新打开");
			this.finish();
		}
	}

	private boolean isBookInSelf() {
		return (mBookInFile instanceof BookInSelf);
	}

	// Main open path. It restores the saved page number when auto-reading and uses 1 otherwise,
	// diverts document formats to extraction, and rejects missing or empty files. It then
	// registers this activity with the session, detects the charset, builds the layout, draws and
	// places the cursor. Finally it starts speech or speaks the hint.
	private void openTextFile(String strFileName, boolean autoRead) {
		if (autoRead) {
			mCurrentPage = mBookInFile.getPage();
		} else {
			mCurrentPage = 1;
		}
		if (strFileName.endsWith(".pdf") || strFileName.endsWith(".doc")
				|| strFileName.endsWith(".docx") || strFileName.endsWith(".epub")) {
			extractTextAndOpen(strFileName, autoRead);
			return;
		}
		mBookPathName = strFileName;
		mBookFile = new File(strFileName);
		if (!mBookFile.exists()) {
			SpeakManager.getInstance().speakNowToEnd(this, "文件不存在，请检查手机中是否插入了存储卡或者文件是否已删除");
			finish();
			return;
		} else if (mBookFile.length() == 0) {
			SpeakManager.getInstance().speakNowToEnd(this, "文件没有内容，请重新选择图书文件");
			finish();
			return;
		}
		ReadingSession.setBookContent(this);

		// The last-reading path is remembered only for local books; other sources store an empty
		// string.
		AppSettings.getInstance().setLastReadingPath(isBookInSelf() ? mBookFile.getAbsolutePath() : "");

		if (TtsManager.getInstance().getMusicPlayService() == null) {
			Intent i = new Intent();
			i.setClass(this, MusicPlayService.class);
			startService(i);
		}
		mEncode = mBookInFile.getEncode();
		// The detected charset is written back to the reader, so later opens of the same book skip
		// detection.
		if (mEncode == null) {
			mEncode = EncodeDetector.detect(mBookFile);
			mBookInFile.updateEncode(mEncode);
		}
		mIsAtEnd = false;
		mJustPaused = false;
		sIsPaused = false;
		setContentView(mPageView);
		resetAtEnd();
		initPageLayout();
		if (mPageLayout == null) {
			SpeakManager.getInstance().speakNowToEnd(this, "文档打开失败！");
			finish();
			return;
		}
		mTotalPage = -1;
		fetchTotalPages();
		// The next canvas is drawn first, then the current one, and the final setBitmaps passes
		// the current bitmap twice so the view shows a flat page with no curl.
		mPageView.setCornerForTouch(mScreenWidth / 2 + 20, mScreenHeight / 2 - 20);
		mPageView.setTouchPoint(mScreenWidth / 2 + 20, mScreenHeight / 2 - 20, true);
		mPageLayout.drawPage(mNextPageCanvas, mCurrentPage, mTotalPage);
		mPageView.setBitmaps(mCurrentPageBitmap, mNextPageBitmap);
		mPageView.setTouchPoint(mScreenWidth / 2 + 20, mScreenHeight / 2 - 20, false);
		mPageLayout.drawPage(mCurrentPageCanvas, mCurrentPage, mTotalPage);
		mPageView.setBitmaps(mCurrentPageBitmap, mCurrentPageBitmap);
		mPageView.postInvalidate();
		// A saved position inside the page moves the cursor by the relative byte count, e.g. saved
		// 5230 with page start 5000 seeks 230 bytes in.
		int saved = mBookInFile.getStartPos();
		if (saved > mPageLayout.getPageStart()) {
			TextCursor sel = currentSelection();
			sel.seekToByteOffset(saved - mPageLayout.getPageStart(), mEncode);
		}
		if (autoRead) {
			TtsManager.getInstance().startReading(this, this, 0);
		} else {
			if (!sScreenOff) {
				showReadHint();
			}
		}

	}

	// Checks only that the file exists; openTextFile separately rejects zero-length files.
	private static boolean bookExists(String strFileName) {
		File f = new File(strFileName);
		if (!f.exists()) {
			SpeakManager.getInstance().speakPriorityDefault("文件不存在或文件为空");
		}
		return f.exists();
	}

	// The bookmark uses the larger of the page start and the speech position, so a bookmark made
	// mid-page points at the text being read.
	private void onBookmarkConfirmed(boolean confirmed) {
		if (confirmed) {
			mBookInFile.addBookMark(this,
					Math.max(mPageLayout.getPageStart(), mTraversal.getSpeakPos()), mCurrentPage,
					mPageLayout.getPageText());
			Fusion.syncForceTTS("添加成功");
		}
	}

	// Cancelling the password dialog closes the reader, because the PDF cannot be opened without
	// it.
	private void onPasswordResult(InputDialog dialog, boolean confirmed) {
		if (confirmed) {
			checkPassword(dialog.getInput());
		} else {
			finish();
		}
	}

	// Mirrors requestAudioFocus, so focus is released the same way it was requested on each API
	// level.
	private int abandonAudioFocus() {
		if (Build.VERSION.SDK_INT >= 26) {
			AudioFocusRequest req = mAudioFocusRequest;
			if (req != null) {
				return mAudioManager.abandonAudioFocusRequest(req);
			}
		}
		return mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
	}

	// The 500 ms delay lets a spoken prompt finish before reading starts.
	private void postStartReading() {
		mHandler.postDelayed(bookStartRunnable, 500);
	}

	// Codes handled by mHandler; BOOK_COMPLETE is also the code that other objects given this
	// handler can send.
	private static final int BOOK_CONTENT_NEXT_PAGE_READY = 1;
	private static final int BOOK_CONTENT_UPDATE_PAGE = 2;
	private static final int BOOK_CONTENT_DRAW_PAGE = 11;
	protected static final int BOOK_COMPLETE = 12;

	// Runs page work on the main thread. NEXT_PAGE_READY redraws both pages with the selection and
	// saves the position through stop. UPDATE_PAGE repaints and saves the position. DRAW_PAGE
	// flat-draws the page after a jump. BOOK_COMPLETE handles the end of text. PRESS_LEFT is the
	// delayed single click.
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == BOOK_CONTENT_NEXT_PAGE_READY) {
				mPageView.setCornerForTouch(mScreenWidth / 2 + 20, mScreenHeight / 2 - 20);
				mPageView.setTouchPoint(mScreenWidth / 2 + 20, mScreenHeight / 2 - 20, true);
				mPageLayout.drawPage(mNextPageCanvas, mCurrentPage, mTotalPage);
				mPageView.setBitmaps(mCurrentPageBitmap, mNextPageBitmap);
				mPageView.setTouchPoint(mScreenWidth / 2 + 20, mScreenHeight / 2 - 20, false);
				mPageLayout.drawPageWithSelection(mCurrentPageCanvas, currentSelection(),
						mCurrentPage, mTotalPage);
				mPageLayout.drawPageWithSelection(mNextPageCanvas, currentSelection(),
						mCurrentPage, mTotalPage);
				mPageView.setBitmaps(mCurrentPageBitmap, mNextPageBitmap);
				mPageView.postInvalidate();
				BookContentRead.this.stop();

			} else if (msg.what == BOOK_CONTENT_UPDATE_PAGE) {
				mPageView.postInvalidate();
				mBookInFile.onPageChange(BookContentRead.this, mCurrentPage,
						Math.max(mPageLayout.getPageStart(), mTraversal.getSpeakPos()),
						mPageLayout.getTextSize());
			} else if (msg.what == BOOK_CONTENT_DRAW_PAGE) {
				mPageLayout.drawPage(mCurrentPageCanvas, mCurrentPage, mTotalPage);
				mPageView.setBitmaps(mCurrentPageBitmap, mCurrentPageBitmap);
				mPageView.postInvalidate();
				resetAtEnd();
			} else if (msg.what == BOOK_COMPLETE) {
				mBookInFile.onComplete(mContext, mPageLayout.getTextSize());
				// The next chapter opens only when auto-continue is on and the reader reports
				// another one; otherwise the end is announced and playback state is cleared.
				if (!AppSettings.getInstance().isAutoReadNext() || !mBookInFile.hasNext(BookContentRead.this)) {
					SpeakManager.getInstance().speakPriorityDefault("已阅读到文件尾,请返回重新选择书目");
					ReadingSession.applyPlaybackState(false);
				} else {
					mBookInFile.next(BookContentRead.this, BookContentRead.this);
				}
			} else if (msg.what == BOOK_CONTENT_PRESS_LEFT) {
				handleClick();
			}
		}
	};

	// Handles URIs that cannot be read as a file by copying the content into a folder on external
	// storage in the background, then opening the copy through openBook.
	private void copyToRead(final File source, final Uri uri) {
		AsyncTaskDialog.open(this, null, "读取文件", new IAsyncTask() {

			private File retFile;

			private File copyFile(Context context, Uri uri, String strFileName) {
				File file = null;
				InputStream is = null;
				FileOutputStream fos = null;
				try {
					File tempDir = new File(
							Environment.getExternalStorageDirectory(), "晨光读书下载");
					if (!tempDir.exists()) {
						tempDir.mkdirs();
					}
					file = new File(tempDir, strFileName);
					is = context.getContentResolver().openInputStream(uri);
					// An existing copy is reused when its length equals the stream's available()
					// count, so reopening the same URI skips copying.
					if (file.exists() && (is.available() == file.length())) {
						return file;
					}
					fos = new FileOutputStream(file);
					byte[] bytes = new byte[1024];
					int i;
					while ((i = is.read(bytes)) > 0) {
						fos.write(bytes, 0, i);
					}
					fos.flush();
					return file;
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				return null;
			}

			@Override
			public Integer doInBackground(AsyncTaskDialog dialog) {
				retFile = copyFile(BookContentRead.this, uri, source.getName());
				// Always reports 200; a failed copy shows up as a null retFile, which onSuccess
				// checks.
				return 200;
			}

			@Override
			public void onCanceled() {
			}

			@Override
			public boolean onFail(int ret) {
				return false;
			}

			@Override
			public boolean onSuccess() {
				if (retFile != null) {
					BookContentRead.this.openBook(retFile.getAbsolutePath());
				} else {
					Fusion.syncForceTTS("读取文件失败");
					BookContentRead.this.finish();
				}
				return true;
			}

		});
	}

	// Confirming launches an external voice activity with request code 120, and onActivityResult
	// then calls handleClick on RESULT_OK; declining starts reading with the voice already
	// available.
	private void onLoadTtsResult(boolean confirmed) {
		if (confirmed) {
			try {
				Intent intent = new Intent();
				intent.setClassName("com.elvator.phoneapp","com.bytedance.tts.ByteDanceTtsActivity");
				startActivityForResult(intent, 120);
			} catch (Exception ex) {
				ex.printStackTrace();
				Fusion.syncForceTTS("请安装最新版晨光安卓后再试！");
			}
		} else {
			startReading();
		}
	}

	private void resumeReading() {
		TtsManager.getInstance().startReading(this, this, 0);
	}

	// Gesture navigation is ignored during selection mode so it cannot move the page under the
	// selection.
	private void onNavNext(MotionEvent e, MotionTracker.MotionSnapshot snapshot) {
		if (!mSelectionMode) {
			mTraversal.traverseUnit(false, true, mBookInFile, mPageLayout, mEncode, sIsPaused);
		}
	}

	private void onNavPrevious(MotionEvent e, MotionTracker.MotionSnapshot snapshot) {
		if (!mSelectionMode) {
			mTraversal.traverseUnit(false, false, mBookInFile, mPageLayout, mEncode, sIsPaused);
		}
	}

	private void onReadSelectionOrNotes(MotionEvent e, MotionTracker.MotionSnapshot snapshot) {
		if (mSelection != null) {
			Fusion.syncTTS("您已选中:" + mSelection.getSelectedText());
		} else {
			speakBookNotes();
		}
	}

	private void onNudgeForward(MotionEvent e, MotionTracker.MotionSnapshot snapshot) {
		mTraversal.switchUnit(1);
	}

	private void onNudgeBack(MotionEvent e, MotionTracker.MotionSnapshot snapshot) {
		mTraversal.switchUnit(-1);
	}

	// mJustPaused is set so the traversal treats the next segment as the first one after a pause.
	private void resumeFromFocus() {
		sIsPaused = false;
		mJustPaused = true;
		TtsManager.getInstance().startReading(this, this, 0);
		ttsController.beginAutoSleepCount();
		ReadingSession.applyPlaybackState(true);
	}

	// A transient loss pauses speech only during continuous reading and marks
	// mPausedForAudioFocus. A permanent loss retries the focus request after 10 s, but only when
	// already paused for focus. Any gain resumes after 500 ms only when paused for focus and no
	// call is active.
	private void onAudioFocusChanged(int focusChange) {
		Log.i("onAudioFocusChange", "focusChange: " + focusChange);
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_LOSS: {
				Log.i("onAudioFocusChange", "LOSS: inReadContinuouslyState=" + TtsManager.getInstance().isReadContinuously());
				if (mPausedForAudioFocus) {
					mHandler.postDelayed(requestAudioFocusRunable, 10000);
				}
				break;
			}
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: {
				Log.i("onAudioFocusChange", "LOSS_TRANSIENT: inReadContinuouslyState=" + TtsManager.getInstance().isReadContinuously());
				if (TtsManager.getInstance().isReadContinuously()) {
					TtsManager.getInstance().pauseCurrentReading();
					mPausedForAudioFocus = true;
					Log.i("onAudioFocusChange", "LOSS_TRANSIENT: 已暂停TTS, mPausedForAudioFocus=true");
				}
				break;
			}
			case AudioManager.AUDIOFOCUS_GAIN:
			case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
			case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK: {
				Log.i("onAudioFocusChange", "GAIN: mPausedForAudioFocus=" + mPausedForAudioFocus
						+ " phoneInCall=" + phoneInCall + " mmqqInCall=" + mmqqInCall);
				if (mPausedForAudioFocus && !phoneInCall && !mmqqInCall) {
					mPausedForAudioFocus = false;
					Log.i("onAudioFocusChange", "GAIN: 延迟后通过speakNowContinuously完整恢复TTS");
					mHandler.postDelayed(() -> BookContentRead.this.resumeFromFocus(), 500);
				} else {
					Log.i("onAudioFocusChange", "GAIN: 不满足恢复条件，跳过");
				}
				break;
			}
		}
	}

	private void onTapEvent(MotionEvent e, MotionTracker.MotionSnapshot snapshot) {
		handleClick();
	}

	private void onStartSelection(MotionEvent e, MotionTracker.MotionSnapshot snapshot) {
		startSelection();
	}

	private void onBackKey(MotionEvent e, MotionTracker.MotionSnapshot snapshot) {
		onBackPressed();
	}

	private void onMenuKey(MotionEvent e, MotionTracker.MotionSnapshot snapshot) {
		showReadingMenu();
	}

	// Drags move in steps. The dominant axis decides the direction, and the anchor jumps to the
	// finger after each accepted step. Example: with stepX 20, a 45 px rightward drag gives
	// newStepX 2, deltaX becomes 2 and the selection or cursor moves right. A further 10 px gives
	// 0, which equals lastStepX and is ignored.
	private void onTouchMove(MotionEvent e, MotionTracker.MotionSnapshot snapshot) {
		if (downX == 0 && downY == 0) {
			downX = e.getX(0);
			downY = e.getY(0);
		}
		endX = e.getX(0);
		endY = e.getY(0);
		int dxX = (int) (endX - downX);
		int dxY = (int) (endY - downY);
		int newStepX = dxX / stepX;
		int newStepY = dxY / stepY;
		int nDoxX = Math.abs(dxX);
		int nDoxY = Math.abs(dxY);
		if (nDoxX >= nDoxY) {
			if (newStepX == lastStepX || newStepX - lastStepX == deltaX) {
				return;
			}
			downX = endX;
			downY = endY;
			lastStepX = 0;
			deltaX = newStepX - lastStepX;
			// Once a vertical step has happened in this touch, horizontal steps are ignored until
			// onTouchReset.
			if (touchMode == 2) {
				return;
			}
			touchMode = 1;
			if (!moveSelection(false, deltaX > 0)) {
				if (sIsPaused || mIsAtEnd || !TtsManager.getInstance().isReading()) {
					mTraversal.navigate(NavType.Char, deltaX > 0);
				}
			}
		} else {
			if (newStepY == lastStepY || newStepY - lastStepY == deltaY) {
				return;
			}
			downY = endY;
			lastStepY = 0;
			deltaY = newStepY - lastStepY;
			touchMode = 2;
			// Vertical steps move the selection, or else traverse by unit for local books or by
			// whole page for other sources.
			if (!moveSelection(true, deltaY > 0)) {
				if (isBookInSelf()) {
					mTraversal.traverseUnit(true, deltaY > 0, getBookInSelf(), mPageLayout, mEncode,
							sIsPaused);
				} else {
					mTraversal.navigate(NavType.Page, deltaY > 0);
				}
			}
		}
	}

	// Clears all drag state at the end of a touch so the next drag sets a fresh anchor, and
	// re-arms the one-time hint.
	private void onTouchReset(MotionEvent e, MotionTracker.MotionSnapshot snapshot) {
		lastStepY = 0;
		lastStepX = 0;
		deltaY = 0;
		deltaX = 0;
		downX = 0;
		downY = 0;
		touchMode = -1;
		mShowLongClickHint = true;
	}

	// Calls isSpeakAvailable and discards the result; onResume posts it 500 ms after resuming.
	private static void clearSpeaking() {
		TtsManager.getInstance().isSpeakAvailable();
	}

	// Turns the dialog's numeric text into a page for jumpToPage.
	private void jumpToPageText(String strText) {
		int page = Integer.valueOf(strText);
		jumpToPage(page);
	}

	// Change callbacks for the three per-book voice settings; they take no action.
	private static void onVoicePreferenceMain(Object o) {
	}

	private static void onVoicePreferenceSub0(Object o) {
	}

	private static void onVoicePreferenceSub1(Object o) {
	}


	// Called directly by the MediaSession callback. It acts only on key release and ignores
	// buttons during selection. Play and pause call handleClick only when that click would start
	// or stop reading, while hook and play-pause always toggle. Next and previous move a local
	// book by chapter; other sources can only go forward.
	public class MediaButtonReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
				KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
				if (keyEvent == null) {
					return;
				}
				int keyCode = keyEvent.getKeyCode();
				if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
					if (mSelectionMode) {
						return;
					}
					switch (keyCode) {
					case KeyEvent.KEYCODE_MEDIA_PLAY:
						if (!TtsManager.getInstance().isReading()) {
							BookContentRead.this.handleClick();
						}
						break;
					case KeyEvent.KEYCODE_MEDIA_PAUSE:
						if (TtsManager.getInstance().isReading()) {
							BookContentRead.this.handleClick();
						}
						break;
					case KeyEvent.KEYCODE_MEDIA_NEXT:
						if (BookContentRead.this.isBookInSelf()) {
							mTraversal.traverseChapter(true, BookContentRead.this.getBookInSelf(),
									BookContentRead.this.mPageLayout, BookContentRead.this.mEncode,
									BookContentRead.sIsPaused);
						} else {
							mBookInFile.next(BookContentRead.this, BookContentRead.this);
						}
						break;
					case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
						if (BookContentRead.this.isBookInSelf()) {
							mTraversal.traverseChapter(false, BookContentRead.this.getBookInSelf(),
									BookContentRead.this.mPageLayout, BookContentRead.this.mEncode,
									BookContentRead.sIsPaused);
						} else {
							SpeakManager.getInstance().speakDefault("网络小说不支持跳转上一章");
						}
						break;
					case KeyEvent.KEYCODE_HEADSETHOOK:
					case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
						BookContentRead.this.handleClick();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	// Runs in the background: it finds the page containing the byte offset, saves it and, when
	// continuing, places the cursor at the offset within that page. onSuccess redraws and then
	// either restarts reading after 200 ms or speaks a hint.
	public void jumpToOffset(final long readThisMuch, final boolean continueReading) {
		new AsyncTaskDialog(this, null, "跳转") {
			@Override
			public void open(String msg, IAsyncTask task) {
				super.open(msg, task);
				SpeakManager.getInstance().resetService();
			}
		}.open("", new DefaultAsyncTask() {

			@Override
			public Integer doInBackground(AsyncTaskDialog dialog) {
				try {
					mCurrentPage = mPageLayout.computePageNumberFor(BookContentRead.this,
							readThisMuch, mBookPathName);
					mPageLayout.refresh();
					mBookInFile.onPageChange(BookContentRead.this, mCurrentPage,
							mPageLayout.getPageStart(), mPageLayout.getTextSize());
					resetAtEnd();

					if (continueReading) {
						long readSize = mPageLayout.getPageStart();
						// Characters are counted down across paragraphs. Example: 120 chars into a
						// page whose paragraphs are 50 and 100 long leaves 70 and then -30, so the
						// cursor lands in paragraph 1 at char 100-30=70.
						if (readThisMuch > readSize) {
							String strPaged = mPageLayout.readText((int) readSize,
									readThisMuch - readSize);
							int readLength = strPaged.length();
							TextCursor sel = currentSelection();
							List<String> list = sel.getParagraphs();
							for (int i = 0; i < list.size(); ++i) {
								String strLine = list.get(i);
								readLength -= strLine.length();
								if (readLength < 0) {
									sel.setParagraphIndex(i);
									sel.setMarkParagraphIndex(i);
									sel.setCharIndex(strLine.length() + readLength);
									sel.setMarkCharIndex(strLine.length() + readLength);
									break;
								}
							}
						}
					}
					return 200;
				} catch (Exception e) {
					e.printStackTrace();
				}
				return -1;
			}

			@Override
			public boolean onSuccess() {
				mJustPaused = false;
				mPageLayout.drawPage(mCurrentPageCanvas, mCurrentPage, mTotalPage);
				mPageView.setBitmaps(mCurrentPageBitmap, mCurrentPageBitmap);
				mPageView.postInvalidate();
				if (continueReading) {
					mHandler.postDelayed(bookStartRunnable, 200);
				} else {
					SpeakManager.getInstance().speakDefault("跳转完成,点击屏幕继续阅读");
				}
				return true;
			}

		});
	}

	// Same steps as resumeFromFocus; it is reached through resumeAfterFocusGain's 500 ms delay.
	private void resumeReadingDelayed() {
			Log.d("BookRead", "[BookContentRead.resumeReadingAfterFocusGain.delayed] Executing resume logic");
			sIsPaused = false;
			mJustPaused = true;
			TtsManager.getInstance().startReading(this, this, 0);
			ttsController.beginAutoSleepCount();
			ReadingSession.applyPlaybackState(true);
			Log.d("BookRead", "[BookContentRead.resumeReadingAfterFocusGain.delayed] Resume logic executed");
	}

	@Override
	public void onFileReady(String outputPath) {
			// The text opens only if this activity is still the session's current reader, and
			// auto-reading is on so speech continues into the new file.
			if (ReadingSession.getBookContent() == this) {
					openTextFile(outputPath, true);
			}
	}

	// Pages of 0 or less are ignored. The page search runs on a worker thread, and -1 means it
	// failed. Drawing goes through DRAW_PAGE so it happens on the main thread.
	public void jumpToPage(final int page) {
		if(page <= 0) {
			return;
		}
		SpeakManager.getInstance().speakDefault("正在跳转");
		new Thread() {
			@Override
			public void run() {
				int foundPage = mPageLayout.seekPageFor(BookContentRead.this, page,
						mBookPathName);
				if (foundPage == -1) {
					SpeakManager.getInstance().speakPriorityDefault("跳转失败");
					return;
				}
				mCurrentPage = foundPage;
				// Landing on the total page count gets a message saying the book has only that
				// many pages.
				if (mTotalPage == mCurrentPage) {
					SpeakManager.getInstance().speakDefault("书籍只有" + mTotalPage + "页,已跳转到最后一页,点击屏幕继续阅读");
				} else {
					SpeakManager.getInstance().speakDefault("跳转完成,点击屏幕继续阅读");
				}
				mPageLayout.refresh();
				mBookInFile.onPageChange(BookContentRead.this, mCurrentPage,
						mPageLayout.getPageStart(), mPageLayout.getTextSize());
				mHandler.sendEmptyMessage(BOOK_CONTENT_DRAW_PAGE);

			}
		}.start();
	}

	// Remembers openTextFile's autoRead flag across the asynchronous PDF path for loadDocument.
	private boolean mRestoreLastRead;

	// Pauses reading first. A null key on a network novel moves to the next chapter or reports
	// that none is left; every other case opens a numeric dialog showing the current and total
	// pages.
	void showJumpDialog(final String keycode) {
		stopReading(false);
		if (keycode == null && mBookInFile instanceof NetNovelRead) {
			if (mBookInFile.hasNext(this)) {
				mBookInFile.next(this, this);
			} else {
				Fusion.syncTTS("没有更多章节啦！");
			}
		} else {
			InputDialog.openInput(this, "请输入跳转到的页数。当前" + mCurrentPage + "页，共" + mTotalPage + "页", null,
					null, InputType.TYPE_CLASS_NUMBER, InputDialog.DefaultValidator,
					str -> jumpToPageText(str));
		}
	}

	// Same bookmark position rule as onBookmarkConfirmed, without asking first.
	public void addBookmarkNow() {
		mBookInFile.addBookMark(BookContentRead.this,
				Math.max(mPageLayout.getPageStart(), mTraversal.getSpeakPos()), mCurrentPage,
				mPageLayout.getPageText());
		Fusion.syncForceTTS("添加成功");
	}

	// Plays the note chime for a segment only when a local book has a note at that position and
	// text.
	public void playNoteSound(int pageStart, String text) {
		if (mSoundPool == null) {
			return;
		}
		if (isBookInSelf() && getBookInSelf().isBookNoteExists(this, pageStart, text, mEncode)) {
			mSoundPool.play(bookNoteSoundID, 1.0f, 1.0f, 0, 0, 1.0f);
		}
	}


	// Leaves selection mode, then puts cursor and mark on the same spot, using beginIndex as the
	// paragraph index and endIndex as the char index.
	public void selectRange(int beginIndex, int endIndex) {
		mSelectionMode = false;
		mSelection = null;
		TextCursor sel = currentSelection();
		sel.setParagraphIndex(beginIndex);
		sel.setMarkParagraphIndex(beginIndex);
		sel.setCharIndex(endIndex);
		sel.setMarkCharIndex(endIndex);
		refreshPage();
	}

	public void playLineSwitch() {
		if (mSoundPool != null) {
			mSoundPool.play(lineSwitchSoundID, 1.0f, 1.0f, 0, 0, 1.0f);
		}
	}

	public void playPageSwitch() {
		if (mSoundPool != null) {
			mSoundPool.play(pageSwitchSoundID, 1.0f, 1.0f, 0, 0, 1.0f);
		}
	}

	// Paints the selection highlight on both bitmaps, then UPDATE_PAGE repaints the view and saves
	// the position.
	void refreshPage() {
		mPageLayout.drawPageWithSelection(mCurrentPageCanvas, currentSelection(), mCurrentPage,
				mTotalPage);
		mPageLayout.drawPageWithSelection(mNextPageCanvas, currentSelection(), mCurrentPage,
				mTotalPage);
		mPageView.setBitmaps(mCurrentPageBitmap, mNextPageBitmap);
		mHandler.sendEmptyMessage(BOOK_CONTENT_UPDATE_PAGE);
	}

	// Needs an active selection. A sentence end is appended to the selected text, and
	// getNextContent keeps returning it while mSelectingSpeak is true.
	public void startSelectionSpeak() {
		mSelectingSpeak = true;
		mPendingText = mSelection.getSelectedText() + "。";
		mSelection.updateReadPosition();
		TtsManager.getInstance().startReading(this, this, 0);
		ttsController.beginAutoSleepCount();
		ReadingSession.applyPlaybackState(true);
	}

	// The cursor is owned by PageLayout and changed in place by its callers; getContentItem works
	// on a copy instead.
	TextCursor currentSelection() {
		return mPageLayout.getPage();
	}

	public void scheduleStartReading() {
		mHandler.removeCallbacks(bookStartRunnable);
		// Waits 200 ms when no drag anchor is set, or 1000 ms after a drag, so reading does not
		// restart mid-gesture.
		mHandler.postDelayed(bookStartRunnable, downX == 0 ? 200 : 1000);
	}

	// Checks run in order: speaking a selection announces and restarts normal reading, and
	// selection mode starts reading from the selection. Otherwise, before the end, the click
	// toggles pause or resume, or starts fresh reading. At the end it moves to the next chapter or
	// announces the end.
	public void handleClick() {
		boolean speakAvailable = TtsManager.getInstance().isSpeakAvailable();
		mHandler.removeCallbacks(bookStartRunnable);

		if (mSelectingSpeak) {
			SpeakManager.getInstance().speakThenRun("继续朗读", () -> postStartReading());
			return;
		}
		if (mSelectionMode) {
			mSelection.updateReadPosition();
			mHandler.postDelayed(bookStartRunnable, 500);
			return;
		}
		if (!mIsAtEnd) {
			if (TtsManager.getInstance().isReading()) {
				if (sIsPaused) {
					SpeakManager.getInstance().resetService();
					Log.i("BookContentRead", "[DEBUG] handleClickEvent 恢复朗读, selection=" + currentSelection().getSelectedText());
					// Before onCreate has set up the audio manager, reading resumes without asking
					// for focus.
					if (mAudioManager == null || mAudioFocusChangeListener == null) {
						TtsManager.getInstance().resumeCurrentReading();
						ttsController.beginAutoSleepCount();
						ReadingSession.applyPlaybackState(true);
					} else {
						int result = requestAudioFocus();
						if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
							TtsManager.getInstance().resumeCurrentReading();
							mPausedForAudioFocus = false;
							ttsController.beginAutoSleepCount();
							ReadingSession.applyPlaybackState(true);
						} else {
							mHandler.postDelayed(requestAudioFocusRunable, 3000);
						}
					}
				} else {
					TtsManager.getInstance().pauseCurrentReading();
					if (mAudioManager != null && mAudioFocusChangeListener != null) {
						abandonAudioFocus();
					}
					mPausedForAudioFocus = false;
					SpeakManager.getInstance().speakPriorityDefault("暂停,[n2]当前页为第" + mCurrentPage + "页,"
							+ (mTotalPage == -1 ? "" : "共" + mTotalPage + "页"));
					ttsController.stopAutoSleepCount();
					ReadingSession.applyPlaybackState(false);
				}
			} else if (!speakAvailable) {
				startReading();
			} else {
				ConfirmDialog.open(this, "检测到自然语音库未成功加载，不加载将使用单语音替代自然语音阅读，是否去加载？", "去加载",
						b -> onLoadTtsResult(b));
			}
		} else {
			if (AppSettings.getInstance().isAutoReadNext() && mBookInFile.hasNext(BookContentRead.this)) {
				mBookInFile.next(BookContentRead.this, BookContentRead.this);
			} else {
				SpeakManager.getInstance().speakPriorityDefault("已阅读到文件尾,请返回重新选择书目");
				ReadingSession.applyPlaybackState(false);
			}
		}
	}

	// Keeps the text for getNextContent, cancels any pending start, and restarts speech after 200
	// ms, or 1000 ms after a drag.
	public void showSpeakContent(String text) {
		mPendingText = text;
		mHandler.removeCallbacks(bookStartRunnable);
		mHandler.removeCallbacks(bookNextRunnable);
		mHandler.postDelayed(bookNextRunnable, downX == 0 ? 200 : 1000);
	}

	// Pauses speech, clears playback state, stops the sleep timer, releases focus and cancels
	// pending start and hint runnables, leaving the cursor where it is.
	public void stopReading(boolean resetPaused) {
		TtsManager.getInstance().pauseCurrentReading();
		ReadingSession.applyPlaybackState(false);
		AppContextHolder.detachActivity(BookContentRead.this);
		ttsController.stopAutoSleepCount();
		mJustPaused = false;
		mIsAtEnd = false;
		if (mAudioManager != null && mAudioFocusChangeListener != null) {
			abandonAudioFocus();
		}
		mPausedForAudioFocus = false;
		if (resetPaused) {
			resetAtEnd();
		}

		mHandler.removeCallbacks(bookStartRunnable);
		mHandler.removeCallbacks(showNavigationHintRunable);
	}

	// Reads from a copy of the cursor so the page cursor does not move. When the rest of the page
	// holds less than a sentence, the first sentence of the next page is added, and null is
	// returned when there is no next page. With a sub-voice enabled, it then tracks curly quotes
	// to mark long quoted passages.
	@Override
	public NamedFlags getContentItem() {
		TextCursor sel = TextCursor.copy(currentSelection());
		boolean inQuote = mTraversal.isQuoteEnded();
		boolean inLongSentence = mTraversal.isInQuote();
		boolean setFlag = mTraversal.isQuoteClosed();
		String strText;
		if (sel.find(NavType.Sentence, true)) {
			strText = sel.getSelectedText();
		} else {
			// 当前页剩余部分不足一句时，拼接下一页的第一句
			strText = sel.getSelectedText();
			sel = mPageLayout.readNextPage();
			if (sel == null) {
				return null;
			}
			sel.find(NavType.Sentence, true);
			strText = strText + sel.getSelectedText();
		}

		boolean flag = ReadingSession.sub0Flag || ReadingSession.sub1Flag;
		if (flag) {
			if (inQuote) {
				inLongSentence = false;
				setFlag = true;
			}
			if (inLongSentence) {
				String compactText = strText.replaceAll("\\s+", "");
				// Text that starts with a closing quote followed by an opening one keeps the long
				// passage going and sets the flag.
				if (!Pattern.matches("^\u201D\u201C.+$", compactText)) {
					// A leading closing quote ends the long passage.
					if (Pattern.matches("^[ \t]*\u201D.*$", compactText)) {
						inLongSentence = false;
						setFlag = true;
					} else {
						Pattern.matches("^.+\u201D$", compactText);
						setFlag = false;
					}
				} else {
					setFlag = true;
				}
			} else {
				// Unbalanced quotes start a long passage, e.g. “第一句。 has one opening and no
				// closing quote; “你好，”他说 is balanced and changes nothing.
				if (Pattern.matches("^\u201C.+$", strText.replaceAll("\\s+", ""))) {
					int left = 0;
					int right = 0;
					Pattern pp = Pattern.compile("[\u201C\u201D]");
					Matcher m = pp.matcher(strText);
					for (; m.find(); ) {
						if (TextUtils.equals("\u201D", m.group())) {
							right++;
						} else {
							left++;
						}
					}
					if (left != right) {
						inLongSentence = true;
						setFlag = true;
					}
				}
			}

		}
		return new NamedFlags(strText, inLongSentence, setFlag);
	}

	// The current page is painted first as the curl's front. The page counter advances unless the
	// layout is already at the end, and the new position is saved. The method returns false at the
	// end of the book without drawing a next page.
	boolean turnPageForward() {
		mPageView.setCornerForTouch(mScreenWidth / 2 + 20, mScreenHeight / 2 - 20);
		mPageLayout.drawPage(mCurrentPageCanvas, mCurrentPage, mTotalPage);
		if (!mPageLayout.isAtEnd()) {
			mCurrentPage++;
		}

		mPageLayout.refresh();
		mBookInFile.onPageChange(BookContentRead.this, mCurrentPage, mPageLayout.getPageStart(),
				mPageLayout.getTextSize());
		if (mPageLayout.isEndReached()) {
			return false;
		}
		mPageView.setTouchPoint(mScreenWidth / 2 + 20, mScreenHeight / 2 - 20, true);
		mPageLayout.drawPage(mNextPageCanvas, mCurrentPage, mTotalPage);
		mPageView.setBitmaps(mCurrentPageBitmap, mNextPageBitmap);
		mPageView.setTouchPoint(mScreenWidth / 2 + 20, mScreenHeight / 2 - 20, false);
		return true;
	}

	// The dialog repeats through checkPassword until the password matches or the user cancels.
	protected void askPassword() {
		InputDialog dialog = new InputDialog(this, "请输入文档密码");
		dialog.setCancelText(null);
		dialog.setInput("");
		dialog.setValidator(InputDialog.DefaultValidator);
		dialog.setInputType(32);
		dialog.setInputNumberFirst(true);
		dialog.setOnResultListener(b -> onPasswordResult(dialog, b));
		dialog.show();
	}

	// Curls from the left edge; the page counter never drops below 1, and the method returns false
	// at the first page.
	boolean turnPageBackward() {
		mPageView.setCornerForTouch(30, mScreenHeight / 2 - 10);
		mPageLayout.drawPage(mCurrentPageCanvas, mCurrentPage, mTotalPage);
		if (!mPageLayout.isBeginning() && mCurrentPage > 1) {
			mCurrentPage--;
		}
		mPageLayout.prevPage();
		mBookInFile.onPageChange(BookContentRead.this, mCurrentPage, mPageLayout.getPageStart(),
				mPageLayout.getTextSize());
		if (mPageLayout.isFirstPage()) {
			return false;
		}
		mPageView.setTouchPoint(30, mScreenHeight / 2 - 10, true);
		mPageLayout.drawPage(mNextPageCanvas, mCurrentPage, mTotalPage);
		mPageView.setBitmaps(mCurrentPageBitmap, mNextPageBitmap);
		mPageView.setTouchPoint(30, mScreenHeight / 2 - 10, false);
		return true;
	}

	protected void checkPassword(String values) {
		if (doc.authenticatePassword(values)) {
			loadDocument();
		} else {
			Fusion.syncForceTTS("密码错误，请重新输入密码");
			askPassword();
		}
	}

	private boolean mDownTriggered;
	private boolean mUpTriggered;

	private AudioManager mAudioManager;
	private AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener;
	private AudioFocusRequest mAudioFocusRequest;

	private ComponentName mComponentName;
	private SoundPool mSoundPool;

	// Called by the speech side for each segment. Selection speech returns pending text
	// repeatedly. A paused or non-continuous read returns pending text once and clears it. At the
	// end, continuous reading is turned off and null is returned. Otherwise the traversal supplies
	// the text, the page redraws, and null marks the book complete.
	@Override
	public String getNextContent() {
		Log.i("BookContentRead", "[DEBUG] getNextContent: mIsPaused=" + sIsPaused + " mJustPaused=" + mJustPaused + " readContinuously=" + TtsManager.readContinuously + " selection=" + currentSelection().getSelectedText());
		if (mSelectingSpeak) {
			return mPendingText;
		}
		if (sIsPaused || !TtsManager.readContinuously) {
			// The finally block clears the field after its value has been returned, so a second
			// call returns null.
			try {
				return mPendingText;
			} finally {
				mPendingText = null;
			}
		}
		if (mIsAtEnd) {
			TtsManager.readContinuously = false;
			return null;
		}
		String text = mTraversal.getSpeakText(mJustPaused, mEncode);
		// mJustPaused reaches getSpeakText with the first segment after a pause or restart only.
		mJustPaused = false;
		playNoteSound(mTraversal.getSpeakPos(), text);
		refreshPage();
		if (text == null) {
			mHandler.sendEmptyMessage(BOOK_COMPLETE);
			mIsAtEnd = true;
		} else {
			ttsController.checkAutoSleepTimer();
		}
		return text;
	}

	@Override
	public void onContentReady(String segment, String contentMd5) {

	}

	@Override
	public boolean isSentenceStart() {
		return mTraversal.isQuoteClosed();
	}

	// Reflowable documents are first laid out at screen size. Each page's structured text is
	// written line by line, with a blank line after each page, to the .txt file. A page that fails
	// is logged and skipped. Afterwards the document is destroyed and the text opened, or the
	// reader closes if nothing was extracted.
	protected void loadDocument() {
		int total_pages = 0;
		try {
			if (doc.isReflowable()) {
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				doc.layout(dm.widthPixels, dm.heightPixels, 8);
			}
			total_pages = doc.countPages();
		} catch (Throwable t) {
			doc = null;
			Fusion.syncForceTTS("文档打开失败！");
			this.finish();
			return;
		}

		if (total_pages > 0) {
			for (int i = 0; i < total_pages; ++i) {
				StringBuilder sb = new StringBuilder();
				Page page = null;
				try {
					page = doc.loadPage(i);
					StructuredText st = page.toStructuredText();
					StructuredText.TextBlock[] blocks;
					try {
						blocks = st.getBlocks();
					} finally {
						// The structured text is released right after its blocks are read; the
						// Java arrays stay usable afterwards.
						st.destroy();
					}
					for (int j = 0; j < blocks.length; ++j) {
						StructuredText.TextLine[] lines = blocks[j].lines;
						for (int k = 0; k < lines.length; ++k) {
							StructuredText.TextChar[] chars = lines[k].chars;
							StringBuilder innerSb = new StringBuilder();
							for (int l = 0; l < chars.length; ++l) {
								StructuredText.TextChar textChar = chars[l];
								int c = textChar.c;
								// Each TextChar code point is narrowed to a single Java char
								// before being appended.
								char wd = (char) c;
								innerSb.append(wd);
							}
							String s = innerSb.toString();
							sb.append(s).append("\n");
						}
					}
				} catch (Throwable t) {
					Log.e("Util_", String.valueOf(t.getMessage()));
				} finally {
					if (page != null) {
						page.destroy();
					}
				}
				if (sb.length() > 0) {
					ReadingSession.appendToFile(sb.append("\n").toString(),
							sdTextFile.getAbsolutePath());
				}
			}
			doc.destroy();
			doc = null;
			if (sdTextFile.exists() && (sdTextFile.length() > 0)) {
				openTextFile(sdTextFile.getAbsolutePath(), mRestoreLastRead);
			} else {
				SpeakManager.getInstance().speakNowToEnd(this, "文档中提取不到文字内容");
				finish();
			}
		} else {
			Fusion.syncForceTTS("文档为空！");
			finish();
		}
	}

	// Applies only to network novels; reading is stopped and reset first so the new chapter starts
	// clean.
	public void nextChapter() {
		if (mBookInFile instanceof NetNovelRead) {
			stopReading(true);
			mBookInFile.next(BookContentRead.this, BookContentRead.this);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 120: {
				handleClick();
				break;
			}
			}
		}
	}

	// Unregisters from the session and stops speech and music before leaving.
	@Override
	public void onBackPressed() {
		ReadingSession.setBookContent(null);
		releaseReading();
		SpeakManager.getInstance().speakPriorityDefault("返回");
		super.onBackPressed();
	}

	// Binds the speech service only once per process through TtsManager.serviceBound. It then sets
	// up the screen, bitmaps, page view, gestures, call listener and receiver, and opens the
	// intent's book. Sounds, audio focus and the media session are set up last.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppContextHolder.attachActivity(BookContentRead.this);
		SpeakManager.getInstance().resetService();
		TtsManager.getInstance().setHandler(mHandler);
		if (!TtsManager.serviceBound) {
			AppContextHolder.registerActivity(this);
			AppContextHolder.bindActivity(BookContentRead.this);
			SpeakManager.getInstance().initAccessibility(BookContentRead.this);
			TtsManager.serviceBound = true;
		}
		mEnterString = "书目阅读界面";
		mContextHelpString = getString(R.string.reader_w)
				+ "，单击，开始阅读或暂停阅读。单指快速左滑，停止阅读，并返回到选择书目界面。";
		mContext = this;
		readScreenSize();
		if (!allocateBitmaps()) {
			return;
		}
		// One drag step is a tenth of the speech rate in pixels, e.g. a rate of 50 gives 5 px.
		stepY = stepX = SpeakManager.getInstance().getRate() / 10;
		mPageView = new PageCurlView(mContext);
		mPageView.setWidth(mScreenWidth);
		mPageView.setHeight(mScreenHeight);
		TouchGestureHandler tgh = new TouchGestureHandler(this, mPageView);
		tgh.setEnabled(false);
		tgh.setLongClickable(true);
		tgh.registerAction(20, this::onTapEvent);
		tgh.registerAction(23, this::onStartSelection);
		tgh.registerAction(3, this::onBackKey);
		tgh.registerAction(4, this::onMenuKey);

		tgh.registerAction(25, this::onTouchMove);
		tgh.registerAction(27, this::onTouchReset);
		tgh.registerAction(2, this::onNavNext);
		tgh.registerAction(1, this::onNavPrevious);
		tgh.registerAction(21, this::onReadSelectionOrNotes);
		tgh.registerAction(-10, this::onNudgeForward);
		tgh.registerAction(-11, this::onNudgeBack);
		telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.elvator.mmqq.callstatechanged");
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(callStateReceiver, filter);

		try {
			// handleIntent runs before mSoundPool and mAudioManager exist, so paths reached while
			// opening check both for null.
			handleIntent(getIntent());
		} catch (Exception e) {
			e.printStackTrace();
			SpeakManager.getInstance().speakPriorityDefault("很抱歉读书出错,请重新打开");
			this.finish();
			return;
		}
		mSoundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
		bookNoteSoundID = mSoundPool.load(this, R.raw.booknote, 1);
		lineSwitchSoundID = mSoundPool.load(this, R.raw.line_switch, 1);
		pageSwitchSoundID = mSoundPool.load(this, R.raw.page_switch, 1);
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mComponentName = new ComponentName(this, MediaButtonReceiver.class);
		final MediaButtonReceiver mediaButtonReceiver = new MediaButtonReceiver();
		mMediaSession = new MediaSession(this, "IjkPlayerActivity");
		mMediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
				| MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
		mMediaSession.setActive(true);
		// Media buttons are passed to the inner receiver and then to the default handling.
		mMediaSession.setCallback(new MediaSession.Callback() {
			@Override
			public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
				mediaButtonReceiver.onReceive(BookContentRead.this, mediaButtonIntent);
				return super.onMediaButtonEvent(mediaButtonIntent);
			}
		});
		mAudioFocusChangeListener = focusChange -> onAudioFocusChanged(focusChange);
		// Retries every 3 s until focus is granted, then hands off to resumeAfterFocusGain.
		requestAudioFocusRunable = new Runnable() {
			@Override
			public void run() {
				Log.d("BookRead", "[BookContentRead.requestAudioFocusRunable.run] Attempting to request audio focus");
				int result = requestAudioFocus();
				Log.d("BookRead", "[BookContentRead.requestAudioFocus] result=" + result + (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ? " GRANTED" : " FAILED"));
				if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
					Log.d("BookRead", "[BookContentRead.requestAudioFocus] retrying in 3s...");
					mHandler.postDelayed(this, 3000);
				} else {
					Log.d("BookRead", "[BookContentRead.requestAudioFocus] granted, trying to resume reading");
					resumeAfterFocusGain();
				}
			}
		};
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mAudioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
					.setWillPauseWhenDucked(true)
					.setOnAudioFocusChangeListener(mAudioFocusChangeListener)
					.build();
		}
	}

	// Releases resources and unregisters the receiver and listener. unbindService is wrapped
	// because it throws when the connection is not bound.
	@Override
	protected void onDestroy() {
		ReadingSession.setBookContent(null);
		releaseReading();
		if (mSoundPool != null) {
			mSoundPool.release();
		}
		if (mCurrentPageBitmap != null) {
			mCurrentPageBitmap.recycle();
		}
		if (mAudioManager != null && mAudioFocusChangeListener != null) {
			abandonAudioFocus();
			mAudioFocusChangeListener = null;
			mAudioFocusRequest = null;
		}
		if (mAudioManager != null) {
			mAudioManager.unregisterMediaButtonEventReceiver(mComponentName);
		}
		if (mMediaSession != null) {
			mMediaSession.release();
		}
		if (mNextPageBitmap != null) {
			mNextPageBitmap.recycle();
		}
		if (callStateReceiver != null) {
			unregisterReceiver(callStateReceiver);
		}
		if (telephonyManager != null) {
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
		if (mRandomAccessFile != null) {
			try {
				mRandomAccessFile.close();
				mRandomAccessFile = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			unbindService(TtsManager.serviceConnection);
		} catch (Exception e) {
		}
		TtsManager.releaseAudioResource();
		super.onDestroy();
	}

	// Posted 500 ms after a center or enter release; it runs as a single click unless a second
	// release removes it first.
	protected static final int BOOK_CONTENT_PRESS_LEFT = 13;

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new intent reopens only when it names a book by extra or by URI.
		if (intent.hasExtra("BookPathName") || (intent.getData() != null)) {
			handleIntent(intent);
		}
	}

	// Starts reading from the cursor with mJustPaused set and selection speech cleared; it does
	// nothing once the end has been reached.
	private final Runnable bookStartRunnable = new Runnable() {
		@Override
		public void run() {
			if (!mIsAtEnd) {
				sIsPaused = false;
				mJustPaused = true;
				mSelectingSpeak = false;
				TtsManager.getInstance().startReading(BookContentRead.this, BookContentRead.this, 0);
				ttsController.beginAutoSleepCount();
				ReadingSession.applyPlaybackState(true);
			}
		}

	};

	// Cancels pending runnables, stops speech and shuts down the music service so it does not
	// outlive the book.
	private void releaseReading() {
		mHandler.removeCallbacks(showNavigationHintRunable);
		mHandler.removeCallbacks(bookStartRunnable);
		TtsManager.getInstance().stopCurrentReading();
		if (TtsManager.getInstance().getMusicPlayService() != null) {
			TtsManager.getInstance().getMusicPlayService().releasePlayer();
			// 保证服务退出
			TtsManager.getInstance().getMusicPlayService().stopSelf();
			TtsManager.getInstance().setMusicPlayService(null);
		}
	}

	// Without a path extra, the URI is resolved to a file. Media URIs go through MediaStore's DATA
	// column, /external paths lose their first segment or are resolved under external storage, and
	// leading segments are then dropped until a file exists. A file that is still missing or
	// unreadable is copied instead.
	private void handleIntent(Intent intent) {
		String pathName;
		if (!intent.hasExtra("BookPathName")) {
			Uri uri = intent.getData();
			if (uri == null) {
				this.finish();
				return;
			}
			pathName = uri.getPath();
			if (TextUtils.equals(uri.getAuthority(), "media")) {
				Cursor cursor = getContentResolver().query(uri,
						new String[] { MediaStore.Audio.Media.DATA }, null, null, null);
				if (cursor != null) {
					if (cursor.moveToNext()) {
						String string = cursor.getString(0);
						File file = new File(string);
						if (file.exists()) {
							pathName = file.getAbsolutePath();
						}
					}
					cursor.close();
				}
			} else if (pathName.startsWith("/external")) {
				// Drops the first segment, e.g. /external/sdcard/a.txt becomes /sdcard/a.txt.
				int index = pathName.indexOf("/", 1);
				File file = new File(pathName.substring(index));
				if (file.exists()) {
					pathName = file.getAbsolutePath();
				} else {
					File dir = Environment.getExternalStorageDirectory();
					// Drops the 9 characters of "/external", e.g. /external/books/a.txt becomes
					// books/a.txt under the storage directory.
					file = new File(dir, pathName.substring(9));
					if (file.exists()) {
						pathName = file.getAbsolutePath();
					}
				}
			}
			// 逐级去掉路径前缀，直到找到存在的文件
			File file = new File(pathName);
			// Example: /root/storage/emulated/0/a.txt is tried as /storage/emulated/0/a.txt, then
			// /emulated/0/a.txt, and so on until a file exists or no slash remains.
			while (!file.exists()) {
				int index = pathName.indexOf("/", 1);
				if (index == -1) {
					break;
				}
				pathName = pathName.substring(index);
				file = new File(pathName);
			}
			if (!file.exists() || !file.canRead()) {
				copyToRead(file, uri);
				return;
			}
		} else {
			pathName = intent.getStringExtra("BookPathName");
		}
		openBook(pathName);
	}

	// Speaks the page position after a turn: single page, first page, last page, or the page
	// number.
	private final Runnable showNavigationHintRunable = new Runnable() {

		@Override
		public void run() {
			if (mPageLayout.isBeginning() && mPageLayout.isAtEnd()) {
				SpeakManager.getInstance().speakPriorityDefault("当前书目只有一页");
			} else if (mPageLayout.isBeginning()) {
				SpeakManager.getInstance().speakPriorityDefault("已是第一页了");
			} else if (mPageLayout.isAtEnd()) {
				SpeakManager.getInstance().speakPriorityDefault("已是最后一页了");
			} else {
				SpeakManager.getInstance().speakPriorityDefault("[n2]" + mCurrentPage + "页");
			}
		}
	};

	private Runnable requestAudioFocusRunable;
	// Set when a transient focus loss paused continuous reading; cleared on resume, manual pause
	// and stop.
	private boolean mPausedForAudioFocus;

	// Passing true turns forward. A one-page book only gets the hint. A successful turn schedules
	// the hint after 1 s and restarts reading after 2 s.
	public void turnPage(boolean left) {
		// 当前书目是否只有一页
		if (mPageLayout.isBeginning() && mPageLayout.isAtEnd()) {
			mHandler.postDelayed(showNavigationHintRunable, 1000);
			return;
		}
		boolean isTurned = left ? turnPageForward() : turnPageBackward();
		mHandler.postDelayed(showNavigationHintRunable, 1000);
		if (isTurned) {
			mHandler.postDelayed(bookStartRunnable, 2000);
		}
	}

	// Probes the speech service with isSpeaking and rebinds it when it is null or the call throws
	// RemoteException. The key hint is spoken after a screen-off only when not reading
	// continuously.
	@Override
	protected void onResume() {
		SpeakService service = TtsManager.speakService;
		if (service != null) {
			try {
				service.isSpeaking();
			} catch (RemoteException e) {
				TtsManager.bindSpeakService(this, true);
			}
		} else {
			TtsManager.bindSpeakService(this, true);
		}
		mHandler.postDelayed(() -> BookContentRead.clearSpeaking(), 500);
		super.onResume();
		if (sScreenOff && !TtsManager.getInstance().isReadContinuously()) {
			showKeyHint();
		}
		sScreenOff = false;
	}

	// Stops continuous reading and marks the pause, so the next segment reaches getSpeakText as
	// the first one after a pause.
	@Override
	public void pause() {
		Log.i("BookContentRead", "[DEBUG] pause(): 暂停时 selection="
				+ (currentSelection() != null ? currentSelection().getSelectedText() : "page=null"));
		TtsManager.readContinuously = false;
		sIsPaused = true;
		// mJustPaused goes to getSpeakText with the next segment.
		mJustPaused = true;
	}
	@Override
	public void seekTo(long offset) {

	}
	@Override
	public void resume() {
		sIsPaused = false;
		mJustPaused = true;
	}

	// Saves the position using the larger of page start and speech position.
	@Override
	public void stop() {
		mBookInFile.onPageChange(BookContentRead.this, mCurrentPage,
				Math.max(mPageLayout.getPageStart(), mTraversal.getSpeakPos()),
				mPageLayout.getTextSize());
	}

	// Skips resuming while either call flag is set; otherwise it clears the focus flag and resumes
	// after 500 ms.
	private void resumeAfterFocusGain() {
		Log.d("BookRead", "[BookContentRead.resumeReadingAfterFocusGain] phoneInCall=" + phoneInCall + " mmqqInCall=" + mmqqInCall + " inReadContinuouslyState=" + TtsManager.getInstance().isReadContinuously());
		if (phoneInCall || mmqqInCall) {
			Log.d("BookRead", "[BookContentRead.resumeReadingAfterFocusGain] 通话仍在进行中，跳过恢复 phoneInCall=" + phoneInCall + " mmqqInCall=" + mmqqInCall);
			return;
		}
		mPausedForAudioFocus = false;
		Log.d("BookRead", "[BookContentRead.resumeReadingAfterFocusGain] 延迟后通过speakNowContinuously完整恢复TTS");
		mHandler.postDelayed(() -> BookContentRead.this.resumeReadingDelayed(), 500);
	}

	// Reports the traversal's quote state as the final-segment flag.
	@Override
	public boolean isFinalSegment() {
		return mTraversal.isInQuote();
	}

	// Pauses only what is actually playing and records it, so resumeAfterCallEnds brings back
	// exactly that.
	private void pauseReadingForCall() {
		if(TtsManager.getInstance().isReadContinuously()) {
			TtsManager.getInstance().pauseCurrentReading();
			resumeTtsAfterCall = true;
		}

		if(TtsManager.getInstance().isMusicPlaying()) {
			TtsManager.getInstance().setMusicPlayState(false);
			resumeMusicAfterCall = true;
		}
	}

	// Waits for both call sources to end. It resumes recorded speech and music, also resumes
	// reading paused for focus, and then clears the records so a later call starts fresh.
	private void resumeAfterCallEnds() {
		if (phoneInCall || mmqqInCall) {
			return;
		}
		if (resumeTtsAfterCall) {
			TtsManager.getInstance().resumeCurrentReading();
		}

		if(resumeMusicAfterCall) {
			TtsManager.getInstance().setMusicPlayState(true);
		}

		if(mPausedForAudioFocus) {
			resumeAfterFocusGain();
		}

		resumeTtsAfterCall = false;
		resumeMusicAfterCall = false;
	}
}
