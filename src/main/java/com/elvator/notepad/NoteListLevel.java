/*
 * Shows a note list taken from a caller-supplied list, filtered to one category, and can show a
 * short text snippet around a search keyword instead of the normal row text. A long press, or a
 * long press of the center key, switches multi-select mode on or off. In that mode a select-all
 * command row sits at position 0 and the chosen rows collect in datas. A right key or right fling
 * then passes them to MultiSelectOpFragment. NoteMoveMenuFragment calls moveNote, which writes
 * sort values through ND and reloads nbs so its order follows the database. fillListView attaches
 * listeners to whichever list view the activity has, and isBackConfirm detaches them.
 */
package com.elvator.notepad;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.common.SpeakManager;
import com.elvator.common.view.FileItem;
import com.elvator.notepad.provider.DmNoteProvider;
import com.elvator.notepad.provider.ND;
import com.elvator.support.Fusion;
import com.elvator.support.auth.sync.NoteBean;
import com.elvator.support.ui.CommandListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 记事本列表
 */
public class NoteListLevel extends CommonListFragment implements FileItem.GenericFileItem, View.OnKeyListener, AdapterView.OnItemLongClickListener
{
	/**
	 * Characters treated as sentence boundaries when getItem trims the keyword snippet; each
	 * character is tested by indexOf against this string.
	 */
	private static final String SENTENCE_SPEPERATOR = "，,、。.！!？?；;：:\n";

	private PreferenceManager preferenceManager;
	private Boolean showMoveMenuHint;

	/**
	 * Holds the caller's own list reference, so reloadFromDatabase and the removal in the view
	 * callback change the caller's list as well.
	 */
	private final List<NoteBean> nbs;
	/**
	 * When null or empty, every non-deleted note is shown.
	 */
	private final String category;
	/**
	 * Null means normal rows; otherwise each row shows a snippet around the keyword and a
	 * description naming its title and group.
	 */
	private final String contentKeyword;

	public NoteListLevel(CommonListActivity commonListActivity,
			List<NoteBean> noteBeans, String category) {
		this(commonListActivity, noteBeans, category, null);
	}

	public NoteListLevel(CommonListActivity commonListActivity,
			List<NoteBean> noteBeans, String category, String contentKeyword) {
		super(commonListActivity);
		this.nbs = noteBeans;
		this.category = category;
		this.contentKeyword = contentKeyword;
	}

	/**
	 * Linear search by id; -1 means the note is not in the given list, which moveNote treats as
	 * nothing to move.
	 */
	private int indexOfNote(List<NoteBean> notes, int id) {
		for (int i = 0; i < notes.size(); i++) {
			if (notes.get(i).getId() == id) {
				return i;
			}
		}
		return -1;
	}
	
	private boolean isAllSelected() {
		List<BaseItem2> bis =  getListModel();
		// datas holds only note rows, so equal sizes mean every note row is picked; this only
		// holds while the command row exists, that is, in multi-select mode.
		return datas.size() == (bis.size() -1) ;// -1时因为有一个“全部选中”
	}
	/**
	 * Reloads the ND summary list and keeps only the ids already in nbs, in the database's order.
	 * Beans already held are updated in place with copy, so other references see the new values.
	 * Ids missing from the database drop out of nbs. If the query is empty or no id matches, nbs
	 * is left as it was.
	 */
	private void reloadFromDatabase() {
		Set<Integer> ids = new HashSet<Integer>();
		for (NoteBean nb : nbs) {
			if (nb != null) {
				ids.add(nb.getId());
			}
		}
		List<NoteBean> loaded = ND.getNoteListSummury(mActivity.getContentResolver());
		if (Fusion.isEmpty(loaded)) {
			return;
		}
		List<NoteBean> ordered = new java.util.ArrayList<NoteBean>();
		for (NoteBean nb : loaded) {
			if (nb != null && ids.contains(nb.getId())) {
				ordered.add(nb);
			}
		}
		if (ordered.isEmpty()) {
			return;
		}
		// Snapshot taken before clearing, so cached beans can still be found once nbs is empty.
		List<NoteBean> oldList = new java.util.ArrayList<NoteBean>(nbs);
		nbs.clear();
		for (NoteBean nb : ordered) {
			NoteBean existing = null;
			for (NoteBean cached : oldList) {
				if (cached != null && cached.getId() == nb.getId()) {
					existing = cached;
					break;
				}
			}
			if (existing != null) {
				existing.copy(nb);
				nbs.add(existing);
			} else {
				nbs.add(nb);
			}
		}
	}

	private boolean isMultiSelectMode = false;
	/**
	 * A row built from a copy of a note. It reads isMultiSelectMode and contentKeyword from the
	 * enclosing fragment, so its selectability and speech follow the current mode without
	 * rebuilding the row.
	 */
	class MultiSelectedItem extends NoteBean {
		@Override
		protected String getDescription() {
			if (contentKeyword == null) {
				return super.getDescription();
			} else {
				return "来源：" + getTitle() + "，所属分组：" + getCategory();
			}
		}

		@Override
		public boolean isLongClickable() {
			return true;
		}

		@Override
		public boolean isMultiSelectable() {
			return true;
		}

		@Override
		public boolean isSelectable() {
			return isMultiSelectMode;
		}

		@Override
		public boolean isSelected() {
			return isMultiSelected();
		}

		@Override
		protected String getItem() {
			if (contentKeyword == null) {
				return super.getItem();
			} else {
				// Extends up to 10 characters each side of the first match and stops at a
				// separator, keeping the right-hand separator but not the left-hand one. Example:
				// content "ab。cdKEYef，gh" with keyword "KEY" gives hit=5 and end=8. The left scan
				// stops at '。', so start=3. The right scan reaches '，' at 10, so end=11. The
				// result is "cdKEYef，".
				String content = getContent();
				int hit = content.indexOf(contentKeyword);
				int end = hit + contentKeyword.length();
				int start = hit;
				for (int i = hit - 1; i >= Math.max(0, hit - 10); i--) {
					if (SENTENCE_SPEPERATOR.indexOf(content.charAt(i)) == -1) {
						start = i;
					} else {
						break;
					}
				}
				for (int i = end, limit = Math.min(end + 10, content.length()); i < limit; i++) {
					end = i + 1;
					if (SENTENCE_SPEPERATOR.indexOf(content.charAt(i)) != -1) {
						break;
					}
				}
				return content.substring(start, end);
			}
		}

		@Override
		public String getSpeakString() {
			// In multi-select mode the spoken text is prefixed with the row's selected or
			// unselected state.
			if (isMultiSelectMode) {
				return (isMultiSelected() ? "已选中" : "未选中")
						+ super.getSpeakString();
			} else {
				return super.getSpeakString();
			}
		}
	}

	/**
	 * Rows picked in multi-select mode. These are MultiSelectedItem copies, not the beans in nbs,
	 * which is why the onRightFling callback matches them by id.
	 */
	private List<NoteBean> datas = new ArrayList<NoteBean>();

	@Override
	public void fillListView(List<BaseItem2> list) {
		// Adds a row for each non-deleted note in the category. If none match, it falls back to
		// every non-deleted note.
		boolean groupEmpty = true;
		for (NoteBean nb : this.nbs) {
			if (nb != null && nb.getDelete() == 0
					&& (Fusion.isEmpty(category) || category.equals(nb.getCategory()))) {
				MultiSelectedItem msi = new MultiSelectedItem();
				msi.copy(nb);
				list.add(msi);
				groupEmpty = false;
			}
		}
		if (groupEmpty) {
			for (NoteBean nb : this.nbs) {
				if (nb != null && nb.getDelete() == 0) {
					MultiSelectedItem msi = new MultiSelectedItem();
					msi.copy(nb);
					list.add(msi);
				}
			}
		}
		mActivity.getListAdapter().notifyDataSetChanged();

		// A null mListView means the plain list view is in use and gets the standard long-click
		// listener. The other view gets a long-key listener plus a center-key gesture that also
		// toggles the mode.
		if (mActivity.mListView == null) {
			mActivity.mNormalListView.setLongClickable(true);
			mActivity.mNormalListView.setOnItemLongClickListener(this);
			mActivity.mNormalListView.setOnKeyListener(this);
		} else {
			mActivity.mListView.setLongClickable(true);
			mActivity.mListView.setOnKeyLongPressedListener(this);
			mActivity.mListView.setOnKeyListener(this);
			mActivity.mListView.setGestureAction(KeyEvent.KEYCODE_DPAD_CENTER,
					(event, item) -> selectModeTransition());
		}

		// The -1 passed here is the id that onCmdItemClicked checks for select-all;
		// updateAllSelectedItem then sets its label.
		if (isMultiSelectMode) {
			// 在多选时可进行全部选中功能
			int cmdStr = -1;
			list.add(0, new CommandListItem(cmdStr, ""));
			updateAllSelectedItem();
		} else {
			// Outside multi-select mode the selection is dropped and every row is unmarked, which
			// also clears any selection left from a previous mode.
			datas.clear();
			setDefaultSelect(list);
		}
	}

	@Override
	public String getHelpText() {
		return "请选择一项笔记进入或者创建一个笔记";
	}

	@Override
	public String getPromptText() {
		return "笔记列表界面，长按进行多选或取消多选";
	}

	/**
	 * Uses the same filter and fallback as fillListView but returns the beans in nbs.
	 * NoteMoveMenuFragment and moveNote take positions from it, so it must stay in step with
	 * fillListView.
	 */
	public List<NoteBean> getVisibleNotes() {
		List<NoteBean> result = new ArrayList<NoteBean>();
		for (NoteBean nb : this.nbs) {
			if (nb != null && nb.getDelete() == 0
					&& (Fusion.isEmpty(category) || category.equals(nb.getCategory()))) {
				result.add(nb);
			}
		}
		if (result.isEmpty()) {
			for (NoteBean nb : this.nbs) {
				if (nb != null && nb.getDelete() == 0) {
					result.add(nb);
				}
			}
		}
		return result;
	}

	/**
	 * Has no fallback, unlike getVisibleNotes: it is true only when a category is set and at least
	 * one non-deleted note belongs to it.
	 */
	public boolean hasNotesInCategory() {
		if (Fusion.isEmpty(category)) {
			return false;
		}
		for (NoteBean nb : this.nbs) {
			if (nb != null && nb.getDelete() == 0 && category.equals(nb.getCategory())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Detaches the listeners set in fillListView before leaving, so the shared list view stops
	 * calling back into this fragment.
	 */
	@Override
	public boolean isBackConfirm() {
		if (mActivity.mListView == null) {
			mActivity.mNormalListView.setLongClickable(false);
			mActivity.mNormalListView.setOnItemLongClickListener(null);
			mActivity.mNormalListView.setOnKeyListener(null);
		} else {
			mActivity.mListView.setLongClickable(false);
			mActivity.mListView.setOnKeyLongPressedListener(null);
			mActivity.mListView.setOnKeyListener(null);
		}
		return super.isBackConfirm();
	}

	/**
	 * Returns false when the note is not visible, is already at the requested edge, or cmdId
	 * matches none of the four moves. Top writes the first visible note's effective sort plus one,
	 * for example 7 becomes 8. Bottom writes the last note's sort minus one. nbs is reloaded only
	 * when a write succeeded.
	 */
	public boolean moveNote(int id, int cmdId) {
		List<NoteBean> visible = getVisibleNotes();
		int idx = indexOfNote(visible, id);
		if (idx < 0) {
			return false;
		}
		ContentResolver resolver = mActivity.getContentResolver();
		boolean ok = false;
		if (cmdId == NoteMoveMenuFragment.CMD_MOVE_TOP) {
			if (idx == 0) {
				return false;
			}
			ok = ND.updateSort(resolver, id, ND.effectiveSort(visible.get(0)) + 1);
		} else if (cmdId == NoteMoveMenuFragment.CMD_MOVE_BOTTOM) {
			if (idx == visible.size() - 1) {
				return false;
			}
			int last = ND.effectiveSort(visible.get(visible.size() - 1));
			ok = ND.updateSort(resolver, id, last - 1);
		} else if (cmdId == NoteMoveMenuFragment.CMD_MOVE_UP) {
			if (idx == 0) {
				return false;
			}
			ok = swapSort(resolver, visible.get(idx), visible.get(idx - 1), true);
		} else if (cmdId == NoteMoveMenuFragment.CMD_MOVE_DOWN) {
			if (idx == visible.size() - 1) {
				return false;
			}
			ok = swapSort(resolver, visible.get(idx), visible.get(idx + 1), false);
		}
		if (ok) {
			reloadFromDatabase();
		}
		return ok;
	}

	/**
	 * Exchanges the two effective sorts. If they are equal, a swap would change nothing, so only
	 * current is moved one above or below. Example: both 3 and moving up writes 4. With && the
	 * neighbor is written only after current's update succeeds.
	 */
	private boolean swapSort(ContentResolver resolver, NoteBean current, NoteBean neighbor, boolean moveToAboveNeighbor) {
		int currentEffective = ND.effectiveSort(current);
		int neighborEffective = ND.effectiveSort(neighbor);
		if (currentEffective == neighborEffective) {
			int target = moveToAboveNeighbor ? neighborEffective + 1 : neighborEffective - 1;
			return ND.updateSort(resolver, current.getId(), target);
		}
		return ND.updateSort(resolver, current.getId(), neighborEffective)
				&& ND.updateSort(resolver, neighbor.getId(), currentEffective);
	}

	@Override
	public void onCmdItemClicked(CommandItem cmdItem) {
		// A new note gets id 0 and the list's category before the editor opens.
		if (cmdItem.cmdStrId == R.string.item_add_note) {
			NoteBean nb = new NoteBean();
			nb.setId(0);
			nb.setTitle("新笔记");
			nb.setCategory(category);
			mActivity.enter(new NoteEditLevel(mActivity, nb));
		} else if (cmdItem.cmdStrId == -1 && isMultiSelectMode) {
			boolean selectAll = !isAllSelected();
			Fusion.syncTTS("已" + cmdItem.cmdStr);
			datas.clear();
			for (BaseItem2 bi : getListModel()) {
				if (bi instanceof NoteBean) {
					bi.setMultiSelected(selectAll);
					if (selectAll) {
						datas.add((NoteBean) bi);
					}
				}
			}
			updateAllSelectedItem();
			refreshModel();
		}

	}

	@Override
	public void onDataItemClicked(BaseItem2 item) {
		// Toggles the row and keeps datas in step; removal finds the row in datas through its
		// equals.
		if (isMultiSelectMode) {
			if (item.isMultiSelected()) {
				item.setMultiSelected(false);
				datas.remove(item);
			} else {
				item.setMultiSelected(true);
				datas.add((NoteBean)item);
			}
			updateAllSelectedItem();
			refreshModel();
			Fusion.syncTTS((item.isMultiSelected() ? "已选中" : "未选中") + item.getCommonTitle().toString());
		} else if (item instanceof NoteBean) {
			// Re-reads the note by id from the provider before opening the viewer, so it shows
			// stored content. If the cursor is null or has no row, nothing opens.
			NoteBean note = (NoteBean) item;
			ContentResolver cr = mActivity.getContentResolver();
			Uri uri = DmNoteProvider.CONTENT_URI;
			String[] selectionArgs = { String.valueOf(note.getId()) };
			String order = "mdate";
			Cursor c = cr.query(uri, null, "id=? ", selectionArgs, order);
			if (c != null) {
				if (c.moveToNext()) {
					note.copy(NoteBean.fromCursor(c));
					mActivity.enter(new NoteViewFragment(mActivity, note, this, new RefreshRequestHandler() {
						@Override
						public void onRefreshRequest(Object data) {
							// Copies changed fields onto the matching bean in nbs and drops it if
							// it was deleted. The break right after the removal stops the for-each
							// before it touches the changed list again. An empty list sends the
							// user back.
							NoteBean newNb = (NoteBean) data;
							for (NoteBean nb : nbs) {
								if (nb.getId() != newNb.getId()) {
									continue;
								}
								nb.setDelete(newNb.getDelete());
								nb.setTitle(newNb.getTitle());
								nb.setCategory(newNb.getCategory());
								nb.setContent(newNb.getContent());
								nb.setCommon(newNb.getCommon());
								if (nb.getDelete() == 1) {
									nbs.remove(nb);
								}
								break;
							}
							if (nbs.isEmpty()) {
								mActivity.back();
							}
						}
					}));
				}
				c.close();
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		selectModeTransition();
		// Returning true consumes the long click.
		return true;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// In multi-select mode every right-key event triggers a fling; otherwise only the first
		// key-down does. The key counts as consumed only when it has been held over one second.
		if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && isMultiSelectMode) {
			onRightFling();
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 0) {
			onRightFling();
		}
		return event.getEventTime() - event.getDownTime() > 1000;
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_CENTER:
				selectModeTransition();
				return true;
		}
		return false;
	}

	@Override
	public void onRightFling() {
		super.onRightFling();
		// With no selection it only prompts. Otherwise it opens the operation screen with datas.
		// Its callback copies the category and delete flag from each picked row onto the bean in
		// nbs with the same id, and goes back if no non-deleted note is left in this category.
		if (isMultiSelectMode) {
			if(datas.size() == 0) {
				Fusion.syncTTS("您当前还未选择，请继续选择");
			} else {
				mActivity.enter(new MultiSelectOpFragment(mActivity, datas,
						o -> {
							boolean refresh = true;
							for (NoteBean nb : nbs) {
								if (nb == null) {
									continue;
								}
								for (NoteBean nb2 : datas) {
									if (nb2.getId() == nb.getId()) {
										nb.setCategory(nb2.getCategory());
										nb.setDelete(nb2.getDelete());
									}
								}
								if (nb.getDelete() == 0) {
									if (Fusion.isEmpty(category) || category.equals(nb.getCategory())) {
										refresh = false;
									}
								}
							}
							if (refresh) {
								mActivity.back();
							}
						}));
				// datas is not cleared here; fillListView's non-multi-select branch clears it on
				// the next fill.
				isMultiSelectMode = false;
			}
		}
	}

	/**
	 * 切换多选模式
	 */
	private void selectModeTransition() {
		// XOR with true flips the flag.
		isMultiSelectMode ^= true;
		doSomethingWithItemList();
		mActivity.getListAdapter().notifyDataSetChanged();
		SpeakManager.getInstance().speakPriorityDefault(isMultiSelectMode ? "切换到多选模式" : "退出多选模式");
	}

	public void setDefaultSelect(List<BaseItem2> commands) {
		for (int i = 0; i < commands.size(); i++) {
			commands.get(i).setMultiSelected(false);
		}
		refreshModel();
	}

	private void updateAllSelectedItem(){
		// Row 0 is the command row only in multi-select mode; otherwise the instanceof check
		// leaves the row untouched.
		BaseItem2 bi =	getListModel().get(0);
		if (bi instanceof CommandListItem) {
			((CommandListItem) bi).cmdStr = (isAllSelected() ? "取消全部选中" : "全部选中");
		}
	}
}
