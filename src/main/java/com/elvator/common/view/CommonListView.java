/*
 * Speech-driven list view that keeps its own selected position, highlights and speaks the selected
 * row through SpeechManager, and navigates by keys, touch drags and timed flings. Every selection
 * change goes through setSelectedPositionInternal, which swaps row backgrounds, notifies the
 * SelectionStateListener and decides whether to play tones or speak. A fling runs as a FlingTask
 * that sleeps on a worker thread and publishes fixed offsets that onProgressUpdate applies on the
 * main thread. Each key press, drag or adapter change replaces lockToken, which makes a running
 * fling stop. Key handling starts in handleKeyDown and handleKeyUp, which onKeyDown and onKeyUp
 * call only when extendsTouchForm is false; otherwise a hosting activity is expected to call them.
 */
package com.elvator.common.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.common.DensityUtil;
import com.elvator.common.DeviceInfo2;
import com.elvator.common.FinishCallback;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.R;
import com.elvator.common.SpeechManager;
import com.elvator.common.TouchFormActivity;
import com.elvator.common.Util2;
import storage.KeyEventHelper;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 通用的列表。<br>
 */
public class CommonListView extends ListView
		implements storage.KeyEventHelper.KeyEventListener {
	/**
	 * True when the reported device model equals one of a fixed set of model strings, or the
	 * device is a keypad device; computed once when the class loads. It switches speech tips to
	 * key wording and turns on digit-key selection in onKeyTap.
	 */
	public static final boolean isSpecialDevice = DeviceInfo2
			.getDeviceModel().equals("NOAIN_NOAIN X7-C_NOAIN_X7-C")
			|| DeviceInfo2
					.getDeviceModel().equals("N11_N11_N11")
			|| DeviceInfo2
					.getDeviceModel().equals("alps_HT-F8_HT-F8")
			|| DeviceInfo2.getDeviceModel()
					.equals("alps_HT-F8_full_nx35asm")
			|| DeviceInfo2.getDeviceModel().equals(
					"alps_MY-2016_MY-2016")
			|| DeviceInfo2.getDeviceModel().equals(
					"alps_DM-2016_DM-2016")
			|| DeviceInfo2.getDeviceModel()
					.equals("SPRD_NOAIN F2016_sp9830aef_5m_volte_cmcc")
			|| DeviceInfo2.isKeypadDevice();

	/**
	 * Receives selection changes; withFling is the flinging flag as it was when the change
	 * started, so listeners can tell a quick pass during a fling or key repeat from a settled
	 * selection.
	 */
	public interface SelectionStateListener {
		public void onItemSelected(CommonListView parent, int position,
				View view, boolean withFling);

		public void onItemDeselected(CommonListView parent, int position,
				View view, boolean withFling);
	}

	public interface FlingStopListener {
		public void onFlingStopped(int first, int last);
	}

	public interface ScrollToEndListener {
	}

	/**
	 * Listener is only stored and returned by this class; nothing here calls onShowing.
	 */
	public interface ShowingListener {
		public void onShowing(int position, boolean isCancel);
	}

	/**
	 * Fling that runs without a touch scroller: a worker thread ticks every 10 ms and publishes a
	 * fixed offset, and the main thread scrolls by it until the time runs out, an edge is reached,
	 * or lockToken changes.
	 */
	private class FlingTask extends AsyncTask<Integer, Integer, Boolean> {
		/**
		 * 创建任务时的锁标识，与CommonListView当前的锁标识不同时说明该滚动任务已被取代
		 */
		final Object token = newLockToken();

		private volatile boolean edgeReached = false;

		public FlingTask() {
		}

		/**
		 * The argument is a signed velocity in dp per second. Returns true when the fling should
		 * be settled by finishFling, and false only when a newer token replaced this task while
		 * another task is the current flingTask.
		 */
		@Override
		protected Boolean doInBackground(Integer... pixelsPerSecond) {
			int dir = pixelsPerSecond[0];
			int sign = dir > 0 ? 1 : -1;

			int absPixelsPerSecond = Math.abs(dir);
			// Speeds above 2000 dp/s lengthen and speed up the fling. Example: 3000 gives x =
			// 1000, duration = min(2000, 250 + 500) = 750 ms, p2 = min(8, 5 + 0) = 5, so 75 ticks
			// of 25 px. 10000 gives 2000 ms at 64 px per tick.
			int x = absPixelsPerSecond - 2000;
			// Slow flings shrink and can reach zero: 1000 dp/s gives 250 ms, 0 gives 0 ms, and
			// then no offset is published at all.
			int duration = Math.min(2000, x / 4 + 500);

			double p2 = Math.min(8, 5 + x / 1100);
			int acceleration = sign * (int) Math.pow(p2, 2);

			for (int t = 0; t < duration; t += 10) {
				synchronized (lock) {
					// A changed token means a key, drag or adapter change took over; the task ends
					// without more offsets.
					if (this.token != lockToken) {
						return flingTask == this;
					}
				}

				// The edges are checked on the main thread in onProgressUpdate, which sets
				// edgeReached when the fling has hit one.
				if (edgeReached) {
					return true;
				}
				publishProgress(acceleration);

				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return true;
		}

		/**
		 * canScroll is reset even for a superseded task, because chimeWithSpeech may have cleared
		 * it when the fling hit an edge.
		 */
		@Override
		protected void onPostExecute(Boolean success) {
			if (success) {
				finishFling();
			}
			canScroll = true;
		}

		/**
		 * Runs on the main thread under the same lock as the token check, so an offset is never
		 * applied after newLockToken has replaced the token.
		 */
		@Override
		protected void onProgressUpdate(Integer... y) {
			synchronized (lock) {
				if (this.token != lockToken || edgeReached) {
					return;
				}
				// The sign of the offset matches dir. Positive moves content down and is
				// stopped by the top edge. Negative is stopped by the bottom edge.
				int edgeState = getEdgeState(y[0]);
				if (edgeState != 0) {
					edgeReached = true;
					chimeEdge(edgeState == 1, true);
					return;
				}
				scrollByOffset(y[0]);
				// The first fully visible row becomes the selection as the content moves, passed
				// with a tone but no speech because flinging is true.
				scheduleSyncSelection(false);
			}
		}
	}

	/**
	 * Installed on keyDispatcher in initView. The outside listener gets the long press first; only
	 * if it declines does Enter or centre on a selected row fire the list's own long click.
	 */
	private class KeyLongPressForwarder
			implements
				KeyDispatcher.KeyLongPressListener {
		@Override
		public boolean onKeyLongPress(int keyCode, KeyEvent event) {
			// 首先对外部监听器转发
			if ((keyLongPressListener != null)
					&& keyLongPressListener.onKeyLongPress(keyCode, event)) {
				return true;
			} else if (((keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
					|| (keyCode == KeyEvent.KEYCODE_ENTER))
					&& (selectedPosition != -1)) {
				// triggerLongClick records longClickHandled, which makes the next Enter or centre
				// key up restore the background instead of clicking.
				triggerLongClick();
			}
			return false;
		}
	}

	/**
	 * Static so that a toast opened by one list is cancelled by any other list before a new one
	 * appears.
	 */
	private static Toast lastToast = null;
	/**
	 * Stored in place of a missing background so that the restore paths always have a drawable to
	 * put back.
	 */
	private static final Drawable transparentBackground = new ColorDrawable(
			Color.TRANSPARENT);

	/**
	 * Original background of the row showing the pressed colour; null when no press highlight is
	 * active. Separate from savedItemBackground, which belongs to the selection highlight.
	 */
	private Drawable savedSelectedBackground;
	/**
	 * Only one saved background exists, so the selected row must be unselected
	 * (setToUnselectedView) before another row is selected.
	 */
	private Drawable savedItemBackground;
	/**
	 * Adapter index of the selected row, or -1 for none; rows are found through getChildViewAt, so
	 * the selected row may have no view while off screen.
	 */
	private int selectedPosition = -1;

	private Drawable pressedBackground, selectedBackground;
	/**
	 * Guards lockToken and the FlingTask checks, shared by the worker and main threads.
	 */
	private final Object lock = new byte[0];
	private Object lockToken;
	/**
	 * Set on any unconsumed key down and cleared on key up; with lastKeyTime it blocks drags,
	 * flings and idle actions for up to 2 s after a press.
	 */
	private boolean keyDown = false;
	private long lastKeyTime = 0;
	/**
	 * True during a touch fling and also during repeated key navigation, where it suppresses
	 * speech until navigation ends.
	 */
	private boolean flinging = false;

	private FlingTask flingTask;
	private BaseAdapter observedAdapter;
	private DataSetObserver dataSetObserver;
	/**
	 * Counts navigation key downs since the last endKeyNavigation; a second press without a key up
	 * means the key is repeating.
	 */
	private int keyRepeatCount = 0;
	private boolean longClickHandled = false;
	private KeyDispatcher keyDispatcher = new KeyDispatcher();
	// 最近一次操作来自按键时为真，触摸时为假
	public static boolean keyboardMode = false;

	private KeyDispatcher.KeyLongPressListener keyLongPressListener;
	private KeyEventHelper touchHelper = new KeyEventHelper();

	private SelectionStateListener selectionListener;
	private FlingStopListener flingStopListener;
	private OnItemLongClickListener longClickListener;

	/**
	 * Rows per page for left and right keys; setAdapter sets it to -1 and onDraw fills it from the
	 * child count of the first drawn frame.
	 */
	private int itemsPerPage = 10;
	/**
	 * Index of the last page, counting from 0, not the number of pages.
	 */
	private int pageCount = 10;
	/**
	 * Adapter index of the first row on the last page.
	 */
	private int lastPageStart = 10;
	private boolean enterPromptEnabled = true;
	private boolean extendsTouchForm = true;

	private Context context;

	private final Handler handler = new Handler();

	/**
	 * Shows the detailed intro of the row selected when it runs; posted 1 s after speaking at tip
	 * level 2 and removed by cancelToast.
	 */
	private final Runnable speakDetailRunnable = new Runnable() {
		public void run() {
			BaseItem2 item = getSelectedListItem();
			if (item != null) {
				showToast(item.getDetailedIntro());
			}
		}
	};

	/**
	 * Matches text of the form [kNAME,true]A；B with a full-width semicolon; resolveConditionalText
	 * returns A or B by the boolean setting NAME.
	 */
	private Pattern bracketPattern = java.util.regex.Pattern
			.compile("^\\[k(.+),(true|false)\\](.+)；(.+)$");

	/**
	 * True only while the operation tip queued by speakItemListener is being spoken, so
	 * stopSpeaking interrupts only that speech.
	 */
	private boolean speaking = false;

	/**
	 * Id of the last item speech that carries a tip; -1 when the last speech had no tip.
	 */
	private int speakId = -1;

	private String speakText;

	private final FinishCallback clearSpeakingListener = new FinishCallback() {
		public void onFinished(int id, int resultCode) {
			speaking = false;
		}
	};

	/**
	 * Called when the row text finishes; the tip in speakText is spoken only for the latest
	 * request and only when speech ended with result 0.
	 */
	private final FinishCallback speakItemListener = new FinishCallback() {
		public void onFinished(int id, int resultCode) {
			if (speakId == id) {
				// 成功
				if (resultCode == 0) {
					if (!TextUtils.isEmpty(speakText)) {
						speaking = true;
						SpeechManager.getInstance().speakDefault(0,
								speakText, clearSpeakingListener);
					}
				}
			}
		}
	};

	/**
	 * Cleared when a fling hits an edge while edge speech is ready, and set back when the fling
	 * ends or key navigation ends.
	 */
	private boolean canScroll = true;

	// 边界提示语音播报完成前不再重复播报
	private boolean edgeSpeechReady = true;

	public void setOnItemShowingListener(ShowingListener l) {
		this.showingListener = l;
	}

	public ShowingListener getOnItemShowingListener() {
		return this.showingListener;
	}

	private ShowingListener showingListener;

	/**
	 * Returns "" when nothing is selected. The numbering text gets the 1-based position and the
	 * count: row 2 of 10 gives 3 and 10.
	 */
	public String getSelectedItemSpeakString() {
		String speakString = "";
		if (selectedPosition != -1) {
			boolean numReport = SpeechManager.getInstance()
					.isSerialNumberPromptEnabled();
			boolean numReportAtFirst = SpeechManager.getInstance()
					.isSerialNumberPromptAtFirst();
			int selectItem = selectedPosition;
			CommonListAdapter adapter = (CommonListAdapter) this.getAdapter();
			int maxNumber = adapter.getCount();
			BaseListItem listItem = adapter.getItem(selectedPosition);
			Resources resources = getContext().getResources();
			String text = String.format(
					resources.getString(R.string.clv_serial_num_report),
					selectItem + 1, maxNumber);
			text = resources.getString(R.string.num_report_mode_value) + text;
			String auto = resources.getString(R.string.num_report_mode_auto);
			// Items can opt out of numbering even when numbering is turned on.
			if (listItem.notToReportSerialNum()) {
				numReport = false;
			}
			speakString = listItem.getCommonSpeakString(getContext());
			// The mode label from num_report_mode_auto always goes right before the item text; the
			// numbering goes first or last as the speech setting asks.
			if (speakString != null && numReport) {
				if (numReportAtFirst) {
					speakString = text + auto + speakString;
				} else {
					speakString = auto + speakString + text;
				}
			}
		}
		return speakString;
	}

	/**
	 * The absolute difference also covers a clock moved backwards.
	 */
	private boolean isRecentKeyPress() {
		return this.keyDown
				&& Math.abs(System.currentTimeMillis() - this.lastKeyTime) < 2000L;
	}

	private boolean isRepeating() {
		return this.keyRepeatCount > 1;
	}

	/**
	 * Uses the adapter id of the selected row; with no listener, longClickHandled keeps its
	 * previous value.
	 */
	private void triggerLongClick() {
		if (longClickListener != null) {
			longClickHandled = longClickListener.onItemLongClick(this,
					getMySelectedView(), selectedPosition,
					getAdapter().getItemId(selectedPosition));
		}
	}

	/**
	 * Also clears a stale selection when the adapter became empty, as a side effect of the check.
	 */
	private boolean hasItems() {
		if (getAdapter() == null) {
			return false;
		}
		if (getAdapter().getCount() > 0) {
			return true;
		}
		// 当前对象状态是selected，但是列表已经没有数据了
		this.setSelectedPosition(-1);
		return false;
	}

	/**
	 * Edge chimes need an adapter; a null adapter makes this a no-op. allowFlingInto is not read
	 * by chimeWithSpeech.
	 */
	private void chimeEdge(boolean up, boolean allowFlingInto) {
		if (getAdapter() == null)
			return;
		chimeWithSpeech(up, allowFlingInto, null);
	}

	// 到达列表边界时播放提示音，并可附带朗读提示文本
	private void chimeWithSpeech(boolean up, boolean allowFlingInto,
			String text) {
		if (up) {
			SpeechManager.getInstance().playSoundEffect(
					Util2.EffectType.EFFECT_TYPE_TB_CHIME_UP, true);
		} else {
			SpeechManager.getInstance().playSoundEffect(
					Util2.EffectType.EFFECT_TYPE_TB_CHIME_DOWN, true);
		}
		// Edge speech runs only once until its callback sets edgeSpeechReady again. With no text,
		// as from chimeEdge, the flag is reset at once, so only canScroll changes.
		if (canScroll && edgeSpeechReady) {
			edgeSpeechReady = false;
			if (text != null) {
				SpeechManager.getInstance().speakWithCallback(text,
						new Runnable() {
							public void run() {
								edgeSpeechReady = true;
							}
						});
			} else {
				edgeSpeechReady = true;
			}
			// Stops edge chimes from repeating during a fling; FlingTask.onPostExecute or
			// endKeyNavigation turns scrolling back on.
			if (flinging) {
				canScroll = false;
			}
		}
	}

	/**
	 * Returns 2 at the bottom when moving content up (d < 0), 1 at the top when moving it down (d
	 * > 0), else 0. The bottom wins if both hold, as in a list that fits the screen.
	 */
	private int getEdgeState(int d) {
		if (getAdapter() == null) {
			return 0;
		}
		// 检测是否到尾
		if (getLastVisiblePosition() == getAdapter().getCount() - 1) {
			View lastChild = getChildAt(getChildCount() - 1);
			if ((lastChild != null) && lastChild.getBottom() <= getHeight()
					&& d < 0)
				return 2;
		}
		// 检测是否到头
		if (getFirstVisiblePosition() == 0) {
			View firstChild = getChildAt(0);
			if ((firstChild != null) && firstChild.getTop() >= 0 && d > 0) {
				return 1;
			}
		}
		return 0;
	}

	/**
	 * Child views exist only for visible rows, so rows outside the visible range map to null.
	 */
	private View getChildViewAt(int position) {
		return getChildAt(position - getFirstVisiblePosition());
	}

	/**
	 * Clicks only if the selection took effect; an index past the adapter leaves selectedPosition
	 * unchanged and nothing is clicked.
	 */
	private void selectAndActivate(int position) {
		selectPosition(position);
		if (selectedPosition == position) {
			performSelect();
		}
	}

	/**
	 * Scrolling waits for a posted runnable so that the layout settles first.
	 */
	private void selectPosition(int position) {
		setSelectedPosition(position);
		scrollIntoViewLater(selectedPosition);
	}

	/**
	 * Moves forward with wrap-around: with 5 items, 4 becomes 0 and the edge chime plays first; -1
	 * becomes 0.
	 */
	private boolean selectNextInternal() {
		if (!hasItems()) {
			return false;
		}

		if (getAdapter() == null) {
			return false;
		}

		int adapterCount = getAdapter().getCount();
		int pos = (selectedPosition + 1) % adapterCount;

		// The chime sounds when wrapping from last to first.
		if (selectedPosition == adapterCount - 1) {
			chimeEdge(true, false);
		}
		selectPosition(pos);
		return true;
	}

	/**
	 * From 0 it wraps to the last row; with no selection (-1) it picks 0. No chime is played here.
	 */
	private boolean selectPreviousInternal() {
		if (!hasItems())
			return false;

		if (getAdapter() == null)
			return false;

		int adapterCount = getAdapter().getCount();
		int pos = 0;
		if (selectedPosition == 0) {
			pos = adapterCount - 1;
		} else if (selectedPosition > 0) {
			pos = selectedPosition - 1;
		}

		selectPosition(pos);
		return true;
	}

	/**
	 * With no selection it speaks a fixed notice instead. The scroll is scheduled only when a
	 * click listener exists.
	 */
	private void performSelect() {
		if (this.selectedPosition == -1) {
			SpeechManager.getInstance().speakDefault("没有选中项");
			return;
		}
		stopSpeaking();
		Util2.playEffect(Util2.EffectType.EFFECT_TYPE_TB_VIEW_CLICKED);
		AdapterView.OnItemClickListener clickListener = getOnItemClickListener();
		if (clickListener != null) {
			clickListener.onItemClick(this, getMySelectedView(),
					this.selectedPosition,
					this.getAdapter().getItemId(this.selectedPosition));
			// 确定项目后设置滚动
			scrollIntoViewLater(this.selectedPosition);
		}
	}

	/**
	 * Takes away the pressed colour now and clicks on the next loop pass, so the restored
	 * background shows before the click handler runs.
	 */
	private void performDelayedClick() {
		restoreSelectedBackground();
		handler.post(new Runnable() {
			public void run() {
				performSelect();
			}
		});
	}

	/**
	 * Page index of the current row plus one. Example with 8 rows per page and 30 items: pageCount
	 * 3, lastPageStart 24; row 20 goes to page 3 (row 24); row 26 asks for page 4, chimes and goes
	 * back to 24; row 24 only chimes.
	 */
	private void pageDown() {
		int pos = selectedPosition / itemsPerPage + 1;
		if (pos > pageCount) {
			chimeEdge(false, false);
			if (selectedPosition != lastPageStart) {
				pos = pageCount;
			}
		}
		if (pos <= pageCount) {
			scrollToPage(pos);
		}
	}

	/**
	 * Mirrors pageDown: a row on page 0 chimes, then goes to row 0 unless already there.
	 */
	private void pageUp() {
		int pos = selectedPosition / itemsPerPage - 1;
		if (pos < 0) {
			chimeEdge(true, false);
			if (selectedPosition != 0) {
				pos = 0;
			}
		}
		if (pos >= 0) {
			scrollToPage(pos);
		}
	}

	/**
	 * Selects the first row of the page with tone and speech, then places it 3 px below the top.
	 */
	private void scrollToPage(int pageNumber) {
		setSelectedPositionInternal(pageNumber * itemsPerPage, true, true);
		setSelectionFromTop(selectedPosition, 3);
	}

	/**
	 * Runs after the scroll has laid out, then moves the selection to the first fully visible row
	 * with a scroll tone. The chime argument is not read.
	 */
	private void scheduleSyncSelection(final boolean chime) {
		handler.post(new Runnable() {
			public void run() {
				int newSelectedPosition = getFirstFullyVisiblePosition();
				if (newSelectedPosition != selectedPosition) {
					playScrollTone();
					setSelectedPositionInternal(newSelectedPosition,
							newSelectedPosition != selectedPosition, false);
				}
			}
		});
	}

	/**
	 * Returns -1 when nothing is selected. A first child scrolled partly above the top gives the
	 * next row: first visible 4 with top -12 gives 5.
	 */
	private int getFirstFullyVisiblePosition() {
		if (selectedPosition == -1)
			return -1;
		int position = getFirstVisiblePosition();
		View headerView = getChildViewAt(position);
		// 首个childview可见的数量决定是选中当前项目，还是选中下一项目
		if (headerView == null || headerView.getTop() < 0) {
			return position + 1;
		}
		return position;
	}

	/**
	 * Drag entry point; returns true only when the list moved. Any movement first selects row 0 if
	 * nothing is selected.
	 */
	public boolean scrollByDelta(int dx, int dy) {
		if (getAdapter() == null) {
			return false;
		}

		boolean result = false;
		if ((this.selectedPosition == -1) && (getAdapter().getCount() > 0)
				&& ((dx != 0) || (dy != 0))) {
			selectPosition(0);
		}

		// 最近有按键操作时不滚动
		if (!isRecentKeyPress() && dy != 0) {
			// 按Y轴滚动
			newLockToken();
			// The new token stops a running fling, so a drag takes over from it.
			result = scrollInternal(dx, dy);
			scheduleSyncSelection(true);
		}
		return result;
	}

	/**
	 * 到达边界时提示并返回false，否则按dy滚动
	 * 
	 * @param dx
	 * @param dy
	 * @return
	 */
	protected boolean scrollInternal(int dx, int dy) {
		// At an edge the list does not move and false is returned.
		int state = getEdgeState(dy);
		if (state != 0) {
			// 只有以竖直方向滑动为主时才提示到达边界
			if (Math.abs(dy) > Math.abs(dx)) {
				chimeEdge(state == 1, true);
			}
			return false;
		}
		scrollByOffset(dy);
		return true;
	}

	/**
	 * 按偏移量滚动列表
	 * 
	 * @param offset
	 */
	protected void scrollByOffset(int offset) {
		// The reference child is the one that stays on screen as content moves: the first for
		// positive offsets, the last for negative ones. setSelectionFromTop then shifts it by
		// offset, so 25 moves its top from 40 to 65.
		int position;
		if (offset > 0) {
			// 以第一个可见子视图为基准
			position = this.getFirstVisiblePosition();
		} else {
			// 以最后一个可见子视图为基准
			position = this.getLastVisiblePosition();
		}

		// 子视图可能不存在
		if (getChildViewAt(position) != null)
			this.setSelectionFromTop(position,
					getChildViewAt(position).getTop() + offset);
	}

	/**
	 * 首次绘制时按可见子视图数计算分页
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// Paging waits for the first frame that has children, because rows per page come from the
		// number of drawn children.
		super.onDraw(canvas);

		if ((itemsPerPage < 0) && (getChildCount() > 0)) // setAdapter之后为-1
		{
			itemsPerPage = getChildCount();
			int count = this.getAdapter().getCount();
			pageCount = (count - 1) / itemsPerPage;
			lastPageStart = pageCount * itemsPerPage;
		}
	}

	/**
	 * Key presses within 2 s cancel the fling, though row 0 may still be selected first.
	 */
	public void startFling(float yVelocity) {
		if (getAdapter() == null) {
			return;
		}

		if ((this.selectedPosition == -1) && (getAdapter().getCount() > 0)) {
			selectPosition(0);
		}
		if (isRecentKeyPress())
			return;

		this.flinging = true;
		// 惯性触发时，停止朗读当前的项目
		SpeechManager.getInstance().resetService();

		// FlingTask's thresholds are in dp per second, so the velocity is converted first.
		int mVelocity = DensityUtil.pxToDp(getContext(), (int) yVelocity);

		// Each fling creates a new cached thread pool to run its task.
		this.flingTask = new FlingTask();
		this.flingTask.executeOnExecutor(Executors.newCachedThreadPool(),
				mVelocity);
	}

	/**
	 * 惯性结束后，选中第一个完全可见的项目并通知监听器。
	 */
	private void finishFling() {
		// Only acts once per fling; later tasks that end for a stale token see flinging false and
		// do nothing.
		if (flinging) {
			flinging = false;
			int position = this.getFirstFullyVisiblePosition();
			// During the fling the background was not applied and speech was skipped; clearing
			// selectedPosition makes setSelectedPosition treat the same row as new, so it is
			// highlighted and spoken.
			if (position == selectedPosition) {
				setToUnselectedView(getMySelectedView());
				selectedPosition = -1;
			}
			this.setSelectedPosition(position);
			if (this.flingStopListener != null) {
				flingStopListener.onFlingStopped(this.getFirstVisiblePosition(),
						this.getLastVisiblePosition());
			}
		}
	}

	/**
	 * Ends repeat mode. Page keys pass true to jump to the start of the current page; up and down
	 * re-select the same row, which changes no views but plays the tone and speaks, since flinging
	 * is now false.
	 */
	private void endKeyNavigation(boolean scroll) {
		if (flinging) {
			flinging = false;
			canScroll = true;
			if (scroll) {
				scrollToPage(selectedPosition / itemsPerPage);
			} else {
				setSelectedPosition(selectedPosition);
			}
			if (this.flingStopListener != null) {
				flingStopListener.onFlingStopped(this.getFirstVisiblePosition(),
						this.getLastVisiblePosition());
			}
		}
		keyRepeatCount = 0;
	}

	/**
	 * The first press leaves repeat mode off; the second press before a key up turns flinging on
	 * and resets speech, so the rows passed are not spoken.
	 */
	private void beginKeyNavigation() {
		if (selectedPosition == -1) {
			return;
		}

		keyRepeatCount++;
		if (!flinging && isRepeating()) {
			flinging = true;
			SpeechManager.getInstance().resetService();
		}
	}

	/**
	 * Replacing the object makes every FlingTask that holds the old token stop at its next check.
	 */
	private Object newLockToken() {
		synchronized (this.lock) {
			this.lockToken = new byte[0];
			return this.lockToken;
		}
	}

	/**
	 * Cancels any earlier toast and pending detail runnable before showing a new long toast with
	 * the conditional text resolved.
	 */
	private void showToast(final String text) {
		cancelToast();
		if (TextUtils.isEmpty(text))
			return;

		lastToast = Toast.makeText(this.getContext(), resolveConditionalText(text), 1);

		lastToast
				.show();
	}

	/**
	 * Also removes a pending detail runnable so that a late toast never shows for a row that is no
	 * longer selected.
	 */
	private void cancelToast() {
		handler.removeCallbacks(speakDetailRunnable);
		if (lastToast != null) {
			lastToast.cancel();
			lastToast = null;
		}
	}

	/**
	 * Example: "[kfoo,false]on；off" returns "off" while setting foo, default false, is false. Text
	 * not matching the pattern is returned unchanged.
	 */
	private String resolveConditionalText(String text) {
		if (TextUtils.isEmpty(text)) {
			return text;
		}
		Matcher m = bracketPattern.matcher(text);
		if (m.find()) {
			String name = m.group(1);
			boolean def = Boolean.valueOf(m.group(2));
			String first = m.group(3);
			String second = m.group(4);
			if (!SpeechManager.getInstance().getBooleanSetting(name, def)) {
				return second;
			}
			return first;
		}
		return text;
	}

	// 取消选中时恢复背景
	void setToUnselectedView(View selectedView) {
		// Puts the saved background back; the adapter is told about the deselection even when no
		// view is on screen.
		if ((selectedView != null) && (this.savedItemBackground != null))
			selectedView.setBackgroundDrawable(this.savedItemBackground);
		this.savedItemBackground = null;

		if (selectedView != null) {
			selectedView.setSelected(false);
		}
		((CommonListAdapter) this.getAdapter()).onItemDeselected(getContext(),
				this.selectedPosition, selectedView);
	}

	// 选中时保存原背景并设置选中背景
	void setToSelectedView(View attachToView) {
		((CommonListAdapter) this.getAdapter()).onItemSelected(getContext(),
				this.selectedPosition, attachToView);
		// The adapter hears about the selection before the highlight is applied. A missing
		// background is stored as transparent so that deselecting always has a drawable to
		// restore.
		if (attachToView != null) {
			this.savedItemBackground = attachToView.getBackground();
			this.savedItemBackground = (this.savedItemBackground == null
					? transparentBackground
					: this.savedItemBackground);
			attachToView.setBackgroundDrawable(this.selectedBackground);
			attachToView.setSelected(true);
		}
	}

	/**
	 * Sets the selection colour only for the two known themes; any other theme leaves the colour
	 * unchanged.
	 */
	public void initTheme() {
		if (ListTouchFormActivity.LISTTOUCHFORMTHEME == ListTouchFormActivity.LISTTOUCHFORMTHEME_1) {
			selectedBackground = new ColorDrawable(getResources()
					.getColor(R.color.common_list_item_bg_selected));
		} else if (ListTouchFormActivity.LISTTOUCHFORMTHEME == ListTouchFormActivity.LISTTOUCHFORMTHEME_2) {
			selectedBackground = new ColorDrawable(getResources()
					.getColor(R.color.common_list_item_bg_selected_2));
		}
	}

	/**
	 *  更新列表的选中项，以及选中状态的背景
	 */
	public void setSelectedPositionInternal(final int position, boolean scroll,
			boolean playToneAndSpeech) {
		// Flinging is captured first so that listeners and the background rule see the same value
		// for this call.
		boolean fling = flinging;

		int old = this.selectedPosition;
		SelectionStateListener listener = this.selectionListener;
		Context context = this.context;
		DeviceInfo2.refresh(context);
		// Accepts -1 only when there is no adapter or it is empty; with items, -1 fails here and
		// is handled by the next branch.
		if (isValidPosition(position)) {
			if (old != position) {
				if (old != -1) {
					View oldSelectedView = getMySelectedView();
					setToUnselectedView(oldSelectedView);
					if (listener != null) {
						listener.onItemDeselected(this, old, oldSelectedView,
								fling);
					}
				}
				this.selectedPosition = position;
				if (this.selectedPosition != -1) {
					View newSelectedView = getMySelectedView();
					// During a fling, rows passed are not highlighted; during key repeat they are.
					if (!fling || isRepeating()) {
						setToSelectedView(newSelectedView);
					}
					if (listener != null) {
						listener.onItemSelected(this, this.selectedPosition,
								newSelectedView, fling);
					}
				}
			}
			if (playToneAndSpeech) {
				if (selectedPosition != -1) {
					Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
				}
			}
			// Speech needs scroll true and no fling or key repeat; a tone alone plays when only
			// playToneAndSpeech is set.
			if (scroll && !flinging) {
				speakSelectedItem();
			}
		} else if (position == -1) {
			if (old != -1) {
				View oldSelectedView = getMySelectedView();
				setToUnselectedView(oldSelectedView);
				if (listener != null) {
					listener.onItemDeselected(this, old, oldSelectedView, fling);
				}
			}
			this.selectedPosition = position;
		}
	}

	/**
	 * Valid means a real index in range, or -1 when there is no adapter or the adapter is empty.
	 */
	private boolean isValidPosition(int position) {
		Adapter adapter = getAdapter();
		return (((adapter == null) && (position == -1))
				|| ((adapter != null) && (position >= 0)
						&& (position < adapter.getCount())))
				|| ((adapter != null) && (adapter.getCount() == 0)
						&& (position == -1));
	}

	/**
	 * 没有近期按键且没有惯性滚动时，高亮选中项并延迟执行单击动作。
	 */
	public void scheduleDelayedClick() {
		// Touch tap entry point: shows the pressed colour for 100 ms, then restores it and clicks.
		if ((isRecentKeyPress()) || (flinging) || (!hasItems())) {
			return;
		}
		applySelectedBackground();
		handler.postDelayed(new Runnable() {
			public void run() {
				performDelayedClick();
			}
		}, 100);
	}

	/**
	 * Returns false without moving while a key was pressed in the last 2 s or a fling is active.
	 */
	public boolean selectNextIfIdle() {
		if (!isRecentKeyPress() && !flinging)
		{
			return selectNextInternal();
		}
		return false;
	}

	/**
	 * Ignored under the same conditions as selectNextIfIdle.
	 */
	public void selectPositionIfIdle(int position) {
		if ((isRecentKeyPress()) || (flinging)) {
			return;
		}
		selectPosition(position);
	}

	public boolean selectPreviousIfIdle() {
		if (!isRecentKeyPress() && !flinging)
			return selectPreviousInternal();
		return false;
	}

	/**
	 * 停止朗读<br>
	 * 1.打断正在朗读的操作提示<br>
	 * 2.取消详细介绍的提示<br>
	 */
	public void stopSpeaking() {
		// The short pause speech cuts off the tip only if one is playing; otherwise only the toast
		// is cancelled.
		if (speaking) {
			speaking = false;
			SpeechManager.getInstance().speakDefault("[p50]");
		}
		cancelToast();
	}

	/**
	 * 没有近期按键、没有惯性滚动且存在选中项时，恢复选中项的背景。
	 */
	public void clearSelectedBackground() {
		// No-op while keys or a fling are active, or when nothing is selected.
		if ((isRecentKeyPress()) || (flinging) || (selectedPosition == -1)) {
			return;
		}
		restoreSelectedBackground();
	}

	/**
	 * 按下时给选中的列表项设置按下背景<br>
	 * set catched click event item background color
	 */
	private void applySelectedBackground() {
		// Saves the original only when no press highlight is active, so a second press does not
		// store the pressed colour as the original.
		View listItem = getMySelectedView();
		if ((listItem != null) && (savedSelectedBackground == null)) {
			savedSelectedBackground = listItem.getBackground();
			savedSelectedBackground = savedSelectedBackground == null
					? transparentBackground
					: savedSelectedBackground;
			listItem.setBackgroundDrawable(this.pressedBackground);
		}
	}

	/**
	 * Clears the saved drawable even when the row has no view, so the next press saves afresh.
	 */
	private void restoreSelectedBackground() {
		View listItem = getMySelectedView();
		if (listItem != null && savedSelectedBackground != null)
			listItem.setBackgroundDrawable(savedSelectedBackground);
		savedSelectedBackground = null;
	}

	/**
	 * Only rows at or past the edges of the visible range are moved; the top limit is 3 px inside
	 * the top padding and the bottom limit 3 px inside the bottom padding.
	 */
	private void scrollItemIntoView(int position) {
		int firstPosition = getFirstVisiblePosition();
		int lastPosition = getLastVisiblePosition();

		if (!isValidPosition(position)) {
			return;
		}

		if ((position <= firstPosition) || (position >= lastPosition)) {
			View item = getChildViewAt(position);
			int scrollTop = this.getPaddingTop() + 3;
			int maxTop = this.getHeight() - 3 - this.getPaddingBottom();

			// 当前位置的前一位，可见性判断
			if ((position < firstPosition) || (item != null)
					&& ((item.getTop() < scrollTop) || (item.getHeight() > maxTop - this.getPaddingTop()))) {
				// Rows above the view, clipped at the top or taller than the space are pinned to
				// the top limit.
				this.setSelectionFromTop(position, scrollTop);
			} else if (position > lastPosition) {
				// A row below the view is placed near the bottom and checked again on the next
				// pass, once it has a child view.
				this.setSelectionFromTop(position, maxTop);
				this.scrollIntoViewLater(position);
			} else if (item.getBottom() > maxTop) {
				this.setSelectionFromTop(position, maxTop - item.getHeight());
			}
		}
	}

	/**
	 * Posted so that it runs after pending layout; scrollItemIntoView may post itself again.
	 */
	public void scrollIntoViewLater(final int position) {
		handler.post(new Runnable() {
			public void run() {
				scrollItemIntoView(position);
			}
		});
	}

	/**
	 * Touch long press entry point, ignored under the same conditions as scheduleDelayedClick.
	 */
	public void triggerLongClickLater() {
		if ((isRecentKeyPress()) || (flinging) || (!hasItems())) {
			return;
		}

		restoreSelectedBackground();
		handler.post(new Runnable() {
			public void run() {
				triggerLongClick();
			}
		});
	}

	/**
	 * 朗读选中项，按设置附带操作提示
	 */
	public void speakSelectedItem() {
		BaseItem2 item = getSelectedListItem();
		if((item != null) && (item instanceof CommandItem)) {
			CommandItem command = (CommandItem) item;
		}

		// Row text is spoken first; the operation tip follows only if the row speech finishes with
		// result 0.
		cancelToast();
		String speakString = getSelectedItemSpeakString();
		if (speakString != null) {
			// Level 0 speaks the row alone; level 2 also adds the detailed intro and shows it as a
			// toast after 1 s.
			int reportTipLevel = SpeechManager.getInstance()
					.getIntSetting("ReportOperateTipLevel", 0);
			if (reportTipLevel != 0 && isEnterPromptEnabled() && item != null
					&& item.isClickable()) {
				StringBuilder message = new StringBuilder();
				// Digit hints match onKeyTap: rows 0 to 8 say digits 1 to 9, row 9 says 0, and
				// later rows mention only the confirm key.
				if (isSpecialDevice) {
					if (selectedPosition < 10) {
						int pos = selectedPosition == 9 ? 0
								: selectedPosition + 1;
						message.append("按数字").append(pos).append("键或确认键");
					} else {
						message.append("按确认键");
					}
				} else {
					if (SpeechManager.getInstance()
							.getBooleanSetting("pref_single_tap", false)) {
						message.append("点击");
					} else {
						message.append("双击");
					}
				}
				if (item.isSwitchOnOff()) {
					if (item.isSelected()) {
						message.append("关闭");
					} else {
						message.append("打开");
					}
				} else if (item.isSwitchable()) {
					message.append("切换");
				} else if (item.isSelectable()) {
					if (item.isSelected()) {
						message.append("取消选中");
					} else {
						message.append("选中");
					}
				} else {
					message.append("激活");
				}
				if (item.isLongClickable()) {
					if (isSpecialDevice) {
						message.append("，按住确认键");
					} else {
						message.append("，长按");
					}

					if (item.isMultiSelectable()) {
						if (item.isInMultiMode()) {
							message.append("退出多选模式");
						} else {
							message.append("进入多选模式");
						}
					} else {
						message.append("弹出更多操作");
					}
				}
				// The detail toast is posted only when the detail text is non-empty after
				// resolving the conditional format.
				if (reportTipLevel == 2) {
					String detail = resolveConditionalText(
							item.getDetailedIntro());
					if (!TextUtils.isEmpty(detail)) {
						message.append(",").append(detail);
						handler.postDelayed(speakDetailRunnable, 1000);
					}
				}
				// The tip waits in speakText for speakItemListener; speakId ties it to this
				// request so a later speech discards it.
				speakText = message.toString();
				speakId = SpeechManager.getInstance().speakDefault(0,
						speakString + "[p500]", speakItemListener);
			} else {
				// -1 makes speakItemListener ignore any callback still pending for earlier speech.
				speakId = -1;
				SpeechManager.getInstance().speakDefault(speakString);
			}
		}
	}

	/**
	 * Null when the selection is -1 or scrolled out of view.
	 */
	public View getMySelectedView() {
		return getChildViewAt(selectedPosition);
	}

	/**
	 * Null when nothing is selected or the index is past the adapter; requires a
	 * CommonListAdapter.
	 */
	public BaseItem2 getSelectedListItem() {
		CommonListAdapter adapter = (CommonListAdapter) this
				.getAdapter();
		if (adapter == null)
			return null;
		return (selectedPosition >= 0) && (selectedPosition < adapter.getCount())
				? (BaseItem2) adapter.getItem(selectedPosition) : null;
	}

	/**
	 * Returns 0 when nothing is selected or the item is not a CommandItem.
	 */
	public int getSelectedHelperId() {
		CommonListAdapter adapter = (CommonListAdapter) this
				.getAdapter();
		if ((selectedPosition >= 0)
				&& (selectedPosition < adapter.getCount())) {
			BaseItem2 item = (BaseItem2) adapter.getItem(selectedPosition);
			if (item instanceof CommandItem) {
				return ((CommandItem) item).cmdStrId;
			}
		}
		return 0;
	}

	/**
	 * 返回当前选中项的位置，没有选中项时为-1。
	 */
	public int getSelectedPosition() {
		return this.selectedPosition;
	}

	@Override
	public View getSelectedView() {
		return getChildViewAt(this.selectedPosition);
	}

	public CommonListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context, attrs);
	}

	public CommonListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context, attrs);
	}

	/**
	 * Theme colours and the pressed background are set only when XML attributes are present; a
	 * null attrs leaves both null.
	 */
	private void initView(Context context, AttributeSet attrs) {
		this.context = context;
		keyDispatcher.setKeyLongPressListener(new KeyLongPressForwarder());
		touchHelper.setKeyEventListener(this);
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs,
					R.styleable.CommonListView);
			Resources res = getResources();
			initTheme();
			Drawable pressedBg = a
					.getDrawable(R.styleable.CommonListView_pressed_item_bg);
			pressedBackground = pressedBg != null ? pressedBg
					: new ColorDrawable(
							res.getColor(R.color.common_list_item_bg_pressed));
			a.recycle();
		}

		// A transparent selector hides the platform highlight, since this view paints selection
		// through row backgrounds.
		setSelector(new ColorDrawable(getResources().getColor(R.color.transparent)));
	}

	/**
	 * Pitch rises with position: row 5 of 10 gives 0.5 + 0.5 = 1.0, and row 0 gives 0.5.
	 */
	private void playScrollTone() {
		if (getAdapter() == null) {
			return;
		}

		float ratio = (float) selectedPosition / getAdapter().getCount();
		ratio = 0.5f + 1f * ratio;

		// pitch max is 0.5+1=1.5
		SpeechManager.getInstance().playEffect(
				Util2.EffectType.EFFECT_TYPE_TB_VIEW_SCROLLED_TONE, 1f, ratio, true);
	}

	/**
	 * Public path: scroll and tone flags are both on, so a changed selection also speaks.
	 */
	public void setSelectedPosition(int position) {
		setSelectedPositionInternal(position, true, true);
	}

	public void setItemsData(int[] textIds) {
		setAdapter(new CommonListItemAdapter(getContext(), textIds));
	}

	public void setItemsData(List<? extends BaseItem2> objects) {
		setAdapter(new CommonListItemAdapter(getContext(), objects));
	}

	@Override
	public void setOnItemLongClickListener(OnItemLongClickListener listener) {
		this.longClickListener = listener;
	}

	public void setOnListFlingStopedListener(FlingStopListener listener) {
		this.flingStopListener = listener;
	}

	public void setOnScrollToEndListener(ScrollToEndListener listener) {
	}

	/**
	 * 设置选中状态变化的监听器
	 */
	public void setOnSelectionStateListener(SelectionStateListener listener) {
		this.selectionListener = listener;
	}

	@Override
	public void setOnKeyListener(OnKeyListener l) {
		keyDispatcher.setOnKeyListener(l);
	}

	public void setOnKeyLongPressedListener(KeyDispatcher.KeyLongPressListener l) {
		keyLongPressListener = l;
	}

	// 只接受CommonListAdapter类型的适配器
	@Override
	public final void setAdapter(ListAdapter adapter) {
		// Only a CommonListAdapter, or null, is accepted; other adapters throw.
		if ((adapter != null) && (!(adapter instanceof CommonListAdapter))) {
			throw new IllegalArgumentException();
		}
		// The new token stops any fling running over the old content.
		newLockToken();
		if (observedAdapter != null) {
			observedAdapter.unregisterDataSetObserver(dataSetObserver);
			observedAdapter = null;
		}
		super.setAdapter(adapter);
		// -1 marks paging as unknown until onDraw measures the new rows.
		this.itemsPerPage = -1;
		this.selectedPosition = -1;

		if (adapter != null) {
			setSelectedPosition(-1);
			final ListAdapter adapterFinal = adapter;
			dataSetObserver = new DataSetObserver() {
				// On each data change the page limits are recomputed, and a selection that is now
				// past the end goes back to row 0 without speech or tone.
				public void onChanged() {
					int count = adapterFinal.getCount();
					pageCount = ((count - 1) / itemsPerPage);
					lastPageStart = (pageCount * itemsPerPage);
					// An empty list clears the selection.
					if (count == 0) {
						selectedPosition = -1;
						setSelectedPosition(-1);
					} else if (selectedPosition > --count) { 
						// selectedPosition is set to -1 first so that the old row, which may no
						// longer exist, is not deselected.
						selectedPosition = -1;
						setSelectedPositionInternal(0, false, false);
					}
				}
			};
			// The observer is kept so that the next setAdapter call can unregister it.
			observedAdapter = (BaseAdapter) adapter;
			observedAdapter.registerDataSetObserver(dataSetObserver);
		} else {
			setSelectedPosition(-1);
		}
	}

	public void setExtendsTouchFormActivity(boolean extendsFormActivity) {
		this.extendsTouchForm = extendsFormActivity;
	}

	public void setEnterPromtEnabled(boolean enterPromptEnabled) {
		this.enterPromptEnabled = enterPromptEnabled;
	}

	public boolean isEnterPromptEnabled() {
		return this.enterPromptEnabled;
	}

	public boolean isFlinging() {
		return this.flinging;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In a touch form activity the host sends keys to handleKeyDown, so the view's own
		// callback does nothing.
		if (!extendsTouchForm) {
			return handleKeyDown(keyCode, event);
		}
		return false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Any touch down switches the shared mode flag back to touch.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			keyboardMode = false;
		}
		return super.dispatchTouchEvent(event);
	}

	/**
	 * The new token stops any fling first; keyDispatcher may consume the key before the list
	 * treats it as navigation.
	 */
	public final boolean handleKeyDown(int keyCode, KeyEvent event) {
		newLockToken();
		keyboardMode = true;
		touchHelper.onKeyDown(keyCode, event);

		if (this.keyDispatcher.dispatchKeyDown(this, keyCode, event)) {
			return true;
		}

		// 记录按键按下的状态
		this.keyDown = true;
		// Starts the 2 s window in which drags, flings and idle actions are ignored.
		this.lastKeyTime = System.currentTimeMillis();

		// Each navigation key counts toward repeat mode before moving the selection.
		if (keyCode == TouchFormActivity.getUpKeyCodeStatic()) {
			beginKeyNavigation();
			selectPreviousInternal();
		} else if (keyCode == TouchFormActivity.getDownKeyCodeStatic()) {
			beginKeyNavigation();
			selectNextInternal();
		} else if (keyCode == TouchFormActivity.getLeftKeyCodeStatic()) {
			beginKeyNavigation();
			pageUp();
		} else if (keyCode == TouchFormActivity.getRightKeyCodeStatic()) {
			beginKeyNavigation();
			pageDown();
		} else if ((keyCode == TouchFormActivity.getEnterKeyCodeStatic()) || (keyCode == TouchFormActivity.getCenterKeyCodeStatic())) {
			// Enter or centre only shows the pressed colour here; the click happens on key up.
			if (hasItems()) {
				endKeyNavigation(false);
				applySelectedBackground();
			}
		} else {
			return false;
		}
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// In a touch form activity only the centre key on one device model is handled here, sent
		// to the host activity when it is a ListTouchFormActivity.
		if (extendsTouchForm) {
			if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) && "SPRD_NOAIN F2016_sp9830aef_5m_volte_cmcc".equals(DeviceInfo2.getDeviceModel())) {
				if (context instanceof ListTouchFormActivity) {
					((ListTouchFormActivity) context).onKeyUp(keyCode, event);
				} else {
					return this.handleKeyUp(keyCode, event);
				}
			}
			return false;
		}
		return handleKeyUp(keyCode, event);
	}

	/**
	 * Key up ends navigation: up and down settle on the current row, left and right align to the
	 * page start.
	 */
	public final boolean handleKeyUp(int keyCode, KeyEvent event) {
		newLockToken();
		touchHelper.onKeyUp(keyCode, event);

		if (keyDispatcher.dispatchKeyUp(this, keyCode, event)) {
			return true;
		}

		this.keyDown = false;
		if ((keyCode == TouchFormActivity.getUpKeyCodeStatic())
				|| (keyCode == TouchFormActivity.getDownKeyCodeStatic())) {
			endKeyNavigation(false);
		} else if ((keyCode == TouchFormActivity.getLeftKeyCodeStatic())
				|| (keyCode == TouchFormActivity.getRightKeyCodeStatic())) {
			endKeyNavigation(true);
		} else if ((keyCode == TouchFormActivity.getEnterKeyCodeStatic())
				|| (keyCode == TouchFormActivity.getCenterKeyCodeStatic())) {

			// A long press handled during the hold turns the key up into only a background
			// restore.
			if (this.selectedPosition != -1) {
				if (!longClickHandled) {
					performDelayedClick();
				} else {
					restoreSelectedBackground();
				}
			}

			longClickHandled = false;
		} else {
			return false;
		}
		return true;
	}

	@Override
	public boolean onKeyTap(int keyCode) {
		// Returns true only for a digit key on a special device. Example: KEYCODE_3 selects and
		// clicks row 2.
		int position = -1;
		// 数字键选中并激活对应项，数字键0对应第10项
		if (isSpecialDevice && keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
			// Digit 1 selects item 0 and digit 0 selects item 9.
			if (keyCode == KeyEvent.KEYCODE_0) {
				position = 9;
			} else {
				position = keyCode - KeyEvent.KEYCODE_1;
			}
			// Position 9 on a list with fewer than 10 rows is rejected by the validity check, so
			// nothing is clicked.
			selectAndActivate(position);
		}
		return position != -1;
	}
}
