/*
 * Drives a spoken list screen built as a stack of levels. Each LevelInfo in mLevelList holds one
 * level's string ids, click listener and prepare hooks, and mCurrentLevel equals the stack depth,
 * with the top level at index mCurrentLevel - 1. notifyNewLevelEnter pushes a level and
 * notifyBackToPreviousLevel pops levels. Both rebuild mItemList through setData, which binds it to
 * whichever list view onCreate found. CursorMovementConfig.isEnabled() chooses between a plain
 * CommonNormalListView and a gesture list view. Only the gesture path saves scroll positions,
 * plays effects and speaks, and onCreate leaves mListView unset in cursor mode.
 */
package com.elvator.common;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.elvator.common.view.CommonGestureListView;
import com.elvator.common.view.CommonListItem;
import com.elvator.common.view.CommonListView;
import com.elvator.common.view.CommonNormalListView;

import java.util.ArrayList;
import java.util.List;

@TargetApi(15)
public abstract class ListTouchFormActivity extends TouchFormActivity {
	/**
	 * Settings.System key that getListTheme reads when the content provider yields no positive
	 * value.
	 */
	public static final String PREKEY_LIST_THEME = "ListTouchFormSet";
	/**
	 * Static, so it holds the theme most recently applied by notifyThemeChange in any instance.
	 */
	public static int LISTTOUCHFORMTHEME = 1;
	public static int LISTTOUCHFORMTHEME_1 = 1;
	public static int LISTTOUCHFORMTHEME_2 = 2;

	/**
	 * Returns the provider's positive count, otherwise the system setting, which defaults to 1
	 * when absent. A value other than 1 or 2 is returned unchanged, and notifyThemeChange then
	 * changes no colours.
	 */
	public static int getListTheme(Context context) {
		ContentResolver contentResolver = context.getContentResolver();
		//先从内容提供者里取，否则从系统设置里取
		int result = 0;
		try {
			// update() is used as a query and its returned count is the theme number. A result of
			// 0 or less falls back to the system setting. On an exception the result stays
			// 0, so the system setting is read.
			result = contentResolver.update(Uri.parse("content://com.elvator.phoneapp/get_list_theme"), new ContentValues(), "1=1", null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (result <= 0) {
			result = Settings.System.getInt(contentResolver, PREKEY_LIST_THEME, LISTTOUCHFORMTHEME_1);
		}
		return result;
	}
	public CommonGestureListView mListView;
	public CommonNormalListView mNormalListView;
	/**
	 * Rebuilt in place by setData and handed to the list view. Items flagged isDummy are filled in
	 * later through updateItems.
	 */
	public List<BaseItem2> mItemList = new ArrayList<BaseItem2>();
	public BaseAdapter mListAdapter;
	public DeviceInfo2.GestureListener gestureListener;
	protected String mPrefixStr = null;
	protected String mSuffixStr = null;
	/**
	 * When false, onResume skips the entry prompt.
	 */
	public boolean ifPlayEnterStringOnResume = true;
	/**
	 * Updates the single dummy item at index when called with showedOrNot false. index must lie
	 * within mItemList.
	 */
	CommonListView.ShowingListener onItemShowingListener = new CommonListView.ShowingListener() {

		@Override
		public void onShowing(int index, boolean showedOrNot) {
			if (showedOrNot == false) {
				if (mItemList.get(index).isDummy) {
					updateItems(index, index + 1);
				}
			}
		}
	};

	CommonListView.FlingStopListener onListFlingStopedListener = new CommonListView.FlingStopListener() {

		@Override
		public void onFlingStopped(int firstShowingIndex, int lastShowingIndex) {
			// Only indices inside mItemList are touched, and each dummy item is updated on its
			// own. For example, a range of 3..6 with items 4 and 5 dummy calls updateItems(4,5)
			// and updateItems(5,6), then notifies the adapter once.
			boolean hasUpdate = false;
			for (int i = firstShowingIndex; i <= lastShowingIndex; ++i) {
				if (i >= 0 && i < mItemList.size() && mItemList.get(i).isDummy) {
					updateItems(i, i + 1);
					hasUpdate = true;
				}
			}

			if (hasUpdate) {
				mListAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 *  for updating dummy items
	 * @param startIndex
	 * @param endIndex
	 */
	protected void updateItems(int startIndex, int endIndex) {
	}

	/**
	 * Runs just before setData when a level is entered (idsPrepareEnter) or returned to
	 * (idsPrepareBack). For a level whose ids is null, setData keeps mItemList as it is, so this
	 * hook is where such a level fills the list.
	 */
	public interface ItemListPreparer {
		void doSomethingWithItemList();
	}

	public interface ItemListCallback extends ItemListPreparer {
	}

	/**
	 * savedItemIndex and savedDistanceFromTop start at -1, meaning nothing is saved.
	 * notifyNewLevelEnter fills them when a deeper level is pushed, and notifyBackToPreviousLevel
	 * restores them only when both are non-negative.
	 */
	public static class LevelInfo {
		int[] ids;
		public String enterString;
		String contextHelpString;
		int[] descriptionStrIds;
		AdapterView.OnItemClickListener listener;
		ItemListPreparer idsPrepareEnter, idsPrepareBack;
		int savedItemIndex, savedDistanceFromTop;

		public LevelInfo(int[] ids, AdapterView.OnItemClickListener listener,
				ItemListPreparer idsPrepareEnter,
				ItemListPreparer idsPrepareBack) {
			this.ids = ids;
			this.listener = listener;
			this.idsPrepareEnter = idsPrepareEnter;
			this.idsPrepareBack = idsPrepareBack;
			savedItemIndex = -1;
			savedDistanceFromTop = -1;
		}

		/**
		 * enterString is spoken when the level is entered or returned to. contextHelpString is
		 * read by getContextHelpString.
		 */
		public void setStrings(String enterString, String contextHelpString) {
			this.enterString = enterString;
			this.contextHelpString = contextHelpString;
		}

		public LevelInfo(int[] ids, int[] descriptionStrIds,
				AdapterView.OnItemClickListener listener,
				ItemListPreparer idsPrepareEnter,
				ItemListPreparer idsPrepareBack) {
			this.ids = ids;
			this.descriptionStrIds = descriptionStrIds;
			this.listener = listener;
			this.idsPrepareEnter = idsPrepareEnter;
			this.idsPrepareBack = idsPrepareBack;
			savedItemIndex = -1;
			savedDistanceFromTop = -1;
		}
	}
	
	/**
	 * Checks in order: the top level's help, then the first level's help, then mContextHelpString,
	 * then a fixed text. Cursor mode always gets an empty string. For example, at level 3 with no
	 * help there but help on level 1, the level 1 text is returned.
	 */
	@Override
	protected String getContextHelpString() {
		if (CursorMovementConfig.isEnabled()) {
			return "";
		}
		if (mCurrentLevel > 0) {
			if (mLevelList.size() > mCurrentLevel - 1) {
				String contextHelpString = mLevelList.get(mCurrentLevel - 1).contextHelpString;
				if (contextHelpString != null) {
					return contextHelpString;
				}
			}
			if (mLevelList.size() > 0) {
				String contextHelpString = mLevelList.get(0).contextHelpString;
				if (contextHelpString != null) {
					return contextHelpString;
				}
			}
		}

		if (mContextHelpString != null) {
			return mContextHelpString;
		}

		return "此界面尚未提供帮助信息";
	}

	public int mCurrentLevel = 0;
	protected ArrayList<String> mEnterStrList = new ArrayList<String>();
	protected ArrayList<String> mContextHelpStrList = new ArrayList<String>();
	protected ArrayList<LevelInfo> mLevelList = new ArrayList<LevelInfo>();

	/**
	 * Needs mCurrentLevel of at least 1; at 0 the get(-1) call throws.
	 */
	public AdapterView.OnItemClickListener getCurrentLevelListener() {
		return mLevelList.get(mCurrentLevel - 1).listener;
	}

	/**
	 * The spoken count comes from mItemList.size(), not from the visible-item arguments. It is
	 * spoken as screenName + ",共" + count + countUnit.
	 */
	public void listReportTemplate(int firstVisibleItem, int visibleItemCount,
								   int totalItemCount, String screenName, String countUnit) {
		SpeakManager.getInstance().speakNow(this, screenName+",共" + mItemList.size() + countUnit);
	}

	public void notifyBackToPreviousLevel(ListTouchFormActivity activity) {
		notifyBackToPreviousLevel(activity, 1);
	}

	/**
	 * Pops backLevelNum levels only when at least one level stays below them. With mCurrentLevel
	 * 3, backLevelNum 2 pops down to level 1, while backLevelNum 3 returns without change.
	 */
	public void notifyBackToPreviousLevel(ListTouchFormActivity activity, int backLevelNum) {
		if (CursorMovementConfig.isEnabled()) {
			if(mCurrentLevel < backLevelNum+1){
				return;
			}
			for (int i = 0; i < backLevelNum; i++) {
				// The pre-decrement turns the old depth into the index of the last entry, so
				// mLevelList's size keeps matching mCurrentLevel.
				mLevelList.remove(--mCurrentLevel);
			}
			LevelInfo previousLevel = mLevelList.get(mCurrentLevel - 1);
			if (previousLevel.idsPrepareBack != null) {
				previousLevel.idsPrepareBack.doSomethingWithItemList();
			}
			if (previousLevel.ids != null) {
				// The level stack changed here belongs to this instance, while the list that is
				// rebuilt belongs to activity.
				activity.setData(activity.mContext, previousLevel.ids,
						previousLevel.descriptionStrIds, previousLevel.listener);
			} else {
				activity.setData(activity.mContext, null, null, previousLevel.listener);
			}
		} else {
			if(mCurrentLevel < backLevelNum+1){
				return;
			}
			mListView.stopSpeaking();
			Util2.playEffect(Util2.EffectType.EFFECT_TYPE_BACK_TO_PREVIOUS_LEVEL);
			for (int i = 0; i < backLevelNum; i++) {
				mLevelList.remove(--mCurrentLevel);
			}
			LevelInfo previousLevel = mLevelList.get(mCurrentLevel - 1);
			if (previousLevel.idsPrepareBack != null) {
				previousLevel.idsPrepareBack.doSomethingWithItemList();
			}
			if (previousLevel.ids != null) {
				activity.setData(activity.mContext, previousLevel.ids,
						previousLevel.descriptionStrIds, previousLevel.listener);
			} else {
				activity.setData(activity.mContext, null, null, previousLevel.listener);
			}
			// Puts back the selection and its pixel offset saved when this level was left. A level
			// that was never left for a deeper one still holds -1 and keeps the position setData
			// gives it.
			if (previousLevel.savedItemIndex >= 0 && previousLevel.savedDistanceFromTop >= 0) {
				mListView.setSelectedPositionInternal(previousLevel.savedItemIndex, false, false);
				mListView.setSelectionFromTop(previousLevel.savedItemIndex,
						previousLevel.savedDistanceFromTop);
			}

			// Speaks the returned level's enter string followed by the selected item. The first
			// level without an enter string gets the normal entry prompt through postOnCreate
			// instead.
			if (previousLevel.enterString != null) {
				SpeakManager.getInstance().speakDefault(previousLevel.enterString +
						mListView.getSelectedItemSpeakString());
			} else if (mCurrentLevel == 1) {
				postOnCreate();
			}
		}
	}

	public void notifyNewLevelEnter(ListTouchFormActivity activity, LevelInfo level) {
		notifyNewLevelEnter(activity, level, null);
	}

	public void notifyNewLevelEnter(ListTouchFormActivity activity, LevelInfo level, CommandItem.TouchAction action) {
		if (CursorMovementConfig.isEnabled()) {
			mCurrentLevel++;
			mLevelList.add(level);

			if (level.idsPrepareEnter != null) {
				level.idsPrepareEnter.doSomethingWithItemList();
			}
			if (level.ids != null) {
				activity.setData(activity.mContext, level.ids, level.descriptionStrIds, level.listener, action);
			} else {
				activity.setData(activity.mContext, null, null, level.listener, action);
			}
		} else {
			mListView.stopSpeaking();
			// Records the current level's selected position, plus the selected view's top offset
			// when a view exists. Restoring later needs both values to be non-negative.
			if (mCurrentLevel > 0) {
				LevelInfo currentLevel = mLevelList.get(mCurrentLevel - 1);
				currentLevel.savedItemIndex = mListView.getSelectedPosition();
				View view = mListView.getMySelectedView();
				if (view != null) {
					currentLevel.savedDistanceFromTop = view.getTop();
				}
			}
			mCurrentLevel++;
			mLevelList.add(level);

			if (level.idsPrepareEnter != null) {
				level.idsPrepareEnter.doSomethingWithItemList();
			}
			if (level.ids != null) {
				activity.setData(activity.mContext, level.ids, level.descriptionStrIds, level.listener, action);
			} else {
				activity.setData(activity.mContext, null, null, level.listener, action);
			}

			// The first level is not announced here. Each deeper level with an enter string plays
			// the effect and then speaks that string alone.
			if (mCurrentLevel != 1 && null != level.enterString) {
				Util2.playEffect(Util2.EffectType.EFFECT_TYPE_BACK_TO_PREVIOUS_LEVEL);
				SpeakManager.getInstance().speakDefault(level.enterString);
			}
		}
	}

	/**
	 * Returns at once in cursor mode because only the gesture list is themed. Themes 1 and 2
	 * choose a background and divider pair. Any other value keeps the current colours, but item
	 * backgrounds are still reset and the list is reinitialised.
	 */
	public void notifyThemeChange() {
		if (CursorMovementConfig.isEnabled()) {
			return;
		}

		LISTTOUCHFORMTHEME = ListTouchFormActivity.getListTheme(this);
		if (LISTTOUCHFORMTHEME == ListTouchFormActivity.LISTTOUCHFORMTHEME_1) {
			mListView.setBackgroundResource(R.color.common_list_bg);
			mListView.setDivider(getResources().getDrawable(R.color.common_list_divider));
			mListView.setDividerHeight(1);
		} else if (LISTTOUCHFORMTHEME == ListTouchFormActivity.LISTTOUCHFORMTHEME_2) {
			mListView.setBackgroundResource(R.color.common_list_bg_2);
			mListView.setDivider(getResources().getDrawable(R.color.common_list_divider_2));
			mListView.setDividerHeight(1);
		}
        CommonListItem.resetDefBackground();
        mListView.initTheme();
        if (mListAdapter != null) {
        	mListAdapter.notifyDataSetChanged();
        }
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the default R.layout.list is swapped in cursor mode. A layout set through
		// setmListLayout is used as given, so its list id must be the view type the mode casts to.
		if (CursorMovementConfig.isEnabled() && mListLayout == R.layout.list) {
			setContentView(R.layout.normal_list);
		} else {
			setContentView(mListLayout);
		}

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		
		mCurrentLevel = 0;
		mEnterStrList.clear();
		mContextHelpStrList.clear();

		if (CursorMovementConfig.isEnabled()) {
			mNormalListView = (CommonNormalListView) findViewById(R.id.list);
			mNormalListView.setFadingEdgeLength(0);
			mNormalListView.setVerticalFadingEdgeEnabled(true);
		} else {
			mListView = (CommonGestureListView) findViewById(R.id.list);
			mListView.setFadingEdgeLength(0);
			mListView.setVerticalFadingEdgeEnabled(true);
			mListView.setOnListFlingStopedListener(onListFlingStopedListener);

			// During touch exploration, hovers are replayed as touch events through the activity,
			// and each converted event is recycled after dispatch. Otherwise returning true
			// consumes the hover.
			mListView.setOnHoverListener(new View.OnHoverListener() {
				@Override
				public boolean onHover(View v, MotionEvent event) {
					if (SpeakManager.getInstance().isTouchExplorationActive()) {
						MotionEvent nEvent = HoverEventHelper.convertHoverToTouch(event);
						boolean b = dispatchTouchEvent(nEvent);
						nEvent.recycle();

						return b;
					} else {
						return true;
					}
				}
			});
		}

		// On API 30 and later, the bottom padding equals the navigation bar inset, and the other
		// three sides are set to 0. For example, a 48 px bar gives padding (0,0,0,48). The
		// runnable reposts itself every 100 ms until insets are available.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			if (mListView != null) {
				// 为底部导航栏留出空间，窗口尚未附着时稍后重试
				mHandler.postDelayed(new Runnable() {
					@SuppressLint("ResourceAsColor")
					@Override
					public void run() {
						WindowInsets windowInsets = mListView.getRootWindowInsets();
						if (windowInsets != null) {
							int btmHeight = windowInsets.getInsets(WindowInsets.Type.navigationBars()).bottom;
							mListView.setPadding(0, 0, 0, btmHeight);
						} else {
							mHandler.postDelayed(this, 100);
						}
					}
				}, 100);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The gesture list sees each key first. super always receives the event as well.
		if (!CursorMovementConfig.isEnabled()) {
			mListView.handleKeyDown(keyCode, event);
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (!CursorMovementConfig.isEnabled()) {
			mListView.handleKeyUp(keyCode, event);
		}
		
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// mListView is null in cursor mode, so the guard is needed.
		if (null != mListView) {
			mListView.stopSpeaking();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (ifPlayEnterStringOnResume) {
			this.postOnCreate();
		}

		// Runs on every resume, so a theme changed elsewhere is applied when the screen comes
		// back.
		notifyThemeChange();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (!CursorMovementConfig.isEnabled()) {
			if (hasFocus) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			}
		}
	}

	protected void postOnCreate() {
		this.promptAtSituation(0, 0, 0);
	}

	/**
	 * Prefers the top level's non-empty enter string followed by the selected item. Otherwise it
	 * speaks mEnterString, a comma and the selected item. When levels exist, mCurrentLevel must be
	 * at least 1.
	 */
	protected void promptAtSituation(int touchAction, int touchStage,
									 int touchTarget) {
		if (!CursorMovementConfig.isEnabled()) {
			boolean skip = false;
			if (mLevelList.size() > 0) {
				LevelInfo levelInfo = mLevelList.get(mCurrentLevel - 1);
				if (levelInfo.enterString != null && levelInfo.enterString.length() > 0) {
	
					String selectItem = mListView.getSelectedItemSpeakString();
	
					SpeakManager.getInstance().speakNow(this, levelInfo.enterString
							+ selectItem);
	
					skip = true;
				}
			}
	
			if (!skip) {
				if (mEnterString != null && mEnterString.length() > 0) {
					SpeakManager.getInstance().speakNow(this,
							mEnterString + "," + mListView.getSelectedItemSpeakString());
				}
			}
		}
	}

	protected void setData(Context context, int[] ids,
			AdapterView.OnItemClickListener listener) {
		setData(context, ids, null, listener);
	}

	protected void setData(Context context, int[] ids, int[] descriptionStrIds,
						   AdapterView.OnItemClickListener listener) {
		setData(context, ids, descriptionStrIds, listener, null);
	}

	/**
	 * A null ids leaves mItemList untouched and only rebinds the view and listener. Each item's
	 * label is context.getString(id). descriptionStrIds may be shorter than ids: with 3 ids and 2
	 * descriptions, the third item has a label only.
	 */
	protected void setData(Context context, int[] ids, int[] descriptionStrIds,
						   AdapterView.OnItemClickListener listener, CommandItem.TouchAction action) {
		if (ids != null) {
			mItemList.clear();
			if (descriptionStrIds != null) {
				for (int i = 0; i < ids.length; i++) {
					if (action == null) {
						if (i < descriptionStrIds.length) {
							mItemList.add(new CommandItem(ids[i], context
									.getString(ids[i]), context
									.getString(descriptionStrIds[i])));
						} else {
							mItemList.add(new CommandItem(ids[i], context
									.getString(ids[i])));
						}
					} else {
						CommandItem item = null;
						if (i < descriptionStrIds.length) {
							item = new CommandItem(ids[i],
									context.getString(ids[i]),
									context.getString(descriptionStrIds[i]));
						} else {
							item = new CommandItem(ids[i],
									context.getString(ids[i]));
						}
						mItemList.add(item);
					}
				}
			} else {
				if (action == null) {
					for (int i = 0; i < ids.length; i++) {
						mItemList.add(new CommandItem(ids[i], context
								.getString(ids[i])));
					}
				} else {
					for (int i = 0; i < ids.length; i++) {
						CommandItem item = new CommandItem(ids[i],
								context.getString(ids[i]));
						mItemList.add(item);
					}
				}
			}
		}
		// mListAdapter is read again after each bind, because the fling listener and
		// notifyThemeChange call notifyDataSetChanged on it.
		if (CursorMovementConfig.isEnabled()) {
			mNormalListView.setItemsData(mItemList);
			mListAdapter = (BaseAdapter) mNormalListView.getAdapter();
			mNormalListView.setOnItemClickListener(listener);
		} else {
			mListView.setItemsData(mItemList);
			mListView.setOnItemShowingListener(onItemShowingListener);
			mListAdapter = (BaseAdapter) mListView.getAdapter();
			mListView.setOnItemClickListener(listener);
		}
	}

	/**
	 * Read in onCreate, so setmListLayout has to be called before this class's onCreate runs.
	 */
	private int mListLayout = R.layout.list;


	protected final void setmListLayout(int mListLayout) {
		this.mListLayout = mListLayout;
	}
}
