/*
 * Shows the note groups for a list of notes and lets the user open one group, all notes or a
 * keyword search, and rename or delete a custom group. fillListView builds the rows from ND's
 * category counts and sets this fragment as the key listener. onKey and onRightFling open
 * TagOpMenuFragment for the selected group, and that menu calls back into renameGroup or
 * deleteGroup. Both of those rewrite the category of each live matching note in noteBeans through
 * ND.saveNote. The row id in cmdStrId picks the action: 0 is a group, 1 is all notes and 2 is
 * search.
 */
package com.elvator.notepad;

import android.content.ContentResolver;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.common.view.CommonListView;
import com.elvator.notepad.provider.ND;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.InputValidator;
import com.elvator.support.auth.sync.NoteBean;
import com.elvator.support.ui.CommandListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Group list screen. The delete key opens the same group menu as a right fling. Its key listener
 * is attached in fillListView and removed in isBackConfirm and before entering another screen.
 */
public class TagListFragment extends CommonListFragment implements View.OnKeyListener {
	/**
	 * The screens entered from here get this same list, and renames and deletes change the
	 * category on these NoteBean objects before saving them.
	 */
	private final List<NoteBean> noteBeans;

	public TagListFragment(CommonListActivity activity, List<NoteBean> notes) {
		super(activity);

		noteBeans = notes;
	}

	/**
	 * Only live notes count, so a name whose notes are all deleted is treated as free.
	 */
	private boolean categoryExists(final String category) {
		return getCategoryNoteCount(category) > 0;
	}

	private void doRenameGroup(final String oldName, final String newName) {
		moveCategoryNotes(oldName, newName);
		Fusion.syncTTS("修改成功");
		mActivity.back();
	}

	/**
	 * Skips null entries and notes whose getDelete() is not 0; TextUtils.equals is used, so a null
	 * category matches only a null argument.
	 */
	private int getCategoryNoteCount(final String category) {
		int count = 0;
		for (NoteBean note : noteBeans) {
			if (note == null) {
				continue;
			}
			if (note.getDelete() == 0 && TextUtils.equals(note.getCategory(), category)) {
				++count;
			}
		}
		return count;
	}

	/**
	 * Returns -1 when the activity has no list view, and onRightFling treats that as no selection.
	 */
	private int getSelectedPosition() {
		CommonListView listView = mActivity.getListView();
		return (listView == null) ? -1 : listView.getSelectedPosition();
	}

	/**
	 * Picks the view the same way fillListView does (mListView when present, else
	 * mNormalListView), so the listener is removed from the view it was set on.
	 */
	private void detachKeyListener() {
		if (mActivity.mListView == null) {
			mActivity.mNormalListView.setOnKeyListener(null);
		} else {
			mActivity.mListView.setOnKeyListener(null);
		}
	}

	/**
	 * Example: with three live notes and one deleted note in "Work", moving to "Home" saves three
	 * notes and returns 3, while the deleted note keeps "Work".
	 */
	private int moveCategoryNotes(final String oldCategory, final String newCategory) {
		ContentResolver resolver = mActivity.getContentResolver();
		int count = 0;
		for (NoteBean note : noteBeans) {
			if (note == null) {
				continue;
			}
			if (note.getDelete() == 0 && TextUtils.equals(note.getCategory(), oldCategory)) {
				note.setCategory(newCategory);
				ND.saveNote(resolver, note, false);
				++count;
			}
		}
		return count;
	}

	void deleteGroup(final String group) {
		// Counted before the dialog opens so the prompt can say how many notes will move to the
		// uncategorized group.
		final int moveCount = getCategoryNoteCount(group);
		ConfirmDialog.open(mActivity, "确定删除分组\"" + group + "\"吗?组内" + moveCount + "篇笔记将移动到未分组", yes -> {
			if (yes) {
				moveCategoryNotes(group, mActivity.getString(R.string.note_uncategory));
				Fusion.syncTTS("分组删除成功");
				mActivity.back();
			}
		});
	}

	@Override
	public void fillListView(List<BaseItem2> listItems) {
		CommandListItem item;
		CommandListItem customGroup = null, fileGroup = null;

		listItems.add(new CommandListItem(2, "搜索"));

		// ND.TotalCount and ND.Categories are read only after parseCategory has run over
		// noteBeans.
		ND.parseCategory(noteBeans);
		listItems.add(new CommandListItem(1, "全部笔记", "共有" + ND.TotalCount + "篇笔记"));
		final String uncategory = mActivity.getString(R.string.note_uncategory);
		final String filecategory = mActivity.getString(R.string.note_filecategory);
		for (String category : ND.Categories.keySet()) {
			final int count = ND.Categories.get(category);
			if (count > 0) {
				item = new CommandListItem(0, category, "含有" + count + "篇笔记");
				if (TextUtils.equals(uncategory, category)) {
					customGroup = item;
				} else if (TextUtils.equals(filecategory, category)) { // 文件分组
					fileGroup = item;
				} else {
					listItems.add(item); // 自定义分组
				}
			}
		}
		// Inserting at index 1 puts it between search and all notes. The final order is search,
		// uncategorized, all notes, custom groups in ND.Categories key order, then the file group
		// last.
		if (customGroup != null) {
			listItems.add(1, customGroup);
		}
		if (fileGroup != null) {
			listItems.add(fileGroup);
		}

		// Set here so the delete key works on this screen; isBackConfirm and the paths below that
		// enter another screen remove it first.
		if (mActivity.mListView == null) {
			mActivity.mNormalListView.setOnKeyListener(this);
		} else {
			mActivity.mListView.setOnKeyListener(this);
		}
	}

	@Override
	public String getHelpText() {
		return "在此界面选择需要的分组,笔记是按照分组进行分类的,在具体分组上右滑可修改或删除该分组";
	}

	@Override
	public String getPromptText() {
		return "笔记分组列表界面";
	}

	@Override
	public boolean isBackConfirm() {
		if (mActivity.mListView == null) {
			mActivity.mNormalListView.setOnKeyListener(null);
		} else {
			mActivity.mListView.setOnKeyListener(null);
		}
		return super.isBackConfirm();
	}

	@Override
	public void onCmdItemClicked(CommandItem cmdItem) {
		switch (cmdItem.cmdStrId) {
		case 0: // 分类
			// Collects the notes whose category equals the row's name; an empty result is
			// announced instead of opening an empty list.
			List<NoteBean> tl = new ArrayList<>();
			for (NoteBean note : noteBeans) {
				if (note.getCategory().equals(cmdItem.cmdStr)) {
					tl.add(note);
				}
			}
			if (!Fusion.isEmpty(tl)) {
				detachKeyListener();
				mActivity.enter(new NoteListLevel(mActivity, tl, cmdItem.cmdStr));
			} else {
				Fusion.syncTTS("获取笔记列表出现错误,没有输入此组的笔记");
			}
			break;
		case 1: // 全部笔记
			if (ND.TotalCount == 0) {
				Fusion.syncTTS("此分类下还没有笔记");
			} else {
				detachKeyListener();
				mActivity.enter(new NoteListLevel(mActivity, noteBeans, null));
			}
			break;
		case 2: // 搜索
			InputDialog.openInput(this, "请输入搜索关键字", null, null, InputType.TYPE_CLASS_TEXT,
					InputDialog.DefaultValidator, new InputDialog.IInputHandler() {

						@Override
						public void onInput(final String text) {
							detachKeyListener();
							mActivity.enter(new CommonListFragment(mActivity) {

								@Override
								public void fillListView(List<BaseItem2> listItems) {
									listItems.add(new CommandItem(1, "按标题搜索"));
									listItems.add(new CommandItem(0, "按内容搜索"));
								}

								@Override
								public String getPromptText() {
									return "搜索方式选择界面";
								}

								@Override
								public void onCmdItemClicked(CommandItem cmdItem) {
									// Goes back from this search-method screen before scanning
									// noteBeans for the keyword.
									mActivity.back();
									boolean searchTitle = (cmdItem.cmdStrId == 1);

									List<NoteBean> searchResults = new ArrayList<>();
									for (NoteBean note : noteBeans) {
										if (searchTitle) {
											if (note.getTitle().contains(text)) {
												searchResults.add(note);
											}
										} else if (note.getContent().contains(text)) {
											searchResults.add(note);
										}
									}

									if (!Fusion.isEmpty(searchResults)) {
										detachKeyListener();
										// A title search passes null as the last NoteListLevel
										// argument, while a content search passes the keyword
										// itself.
										mActivity.enter(new NoteListLevel(mActivity, searchResults, null,
												searchTitle ? null : text));
									} else {
										Fusion.syncForceTTS("搜索不到相关笔记");
									}
								}
							});
						}
					});

			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// 删除键与右滑相同，打开分组操作菜单
		if (keyCode == KeyEvent.KEYCODE_DEL) {
			// Acts only on the first down event, so holding the key or releasing it does not open
			// the menu again.
			if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
				onRightFling();
			}
		}
		// Applies to every key: the event is consumed only when more than 1000 ms have passed
		// since its down time, so short presses still reach the list view.
		return (event.getEventTime() - event.getDownTime()) > 1000;
	}

	@Override
	public void onRightFling() {
		List<BaseItem2> listItems = mActivity.getListItems();
		int position = getSelectedPosition();
		if (position < 0 || position >= listItems.size()) {
			Fusion.syncTTS("请先选中要操作的分组");
		} else {
			BaseItem2 listItem = listItems.get(position);
			if (listItem instanceof CommandListItem) {
				CommandListItem item = (CommandListItem) listItem;
				// Only group rows (id 0) qualify; the search and all-notes rows fall through to
				// the hint below.
				if (item.cmdStrId == 0) {
					String group = item.cmdStr;
					// The uncategorized and file groups are built in, so they get no rename or
					// delete menu.
					if (!TextUtils.equals(group, mActivity.getString(R.string.note_uncategory))
							&& !TextUtils.equals(group, mActivity.getString(R.string.note_filecategory))) {
						detachKeyListener();
						mActivity.enter(new TagOpMenuFragment(mActivity, this, group));
						return;
					} else {
						Fusion.syncTTS("该分组不支持修改或删除");
						return;
					}
				}
			}
			Fusion.syncTTS("请在具体分组上右滑,打开分组操作菜单");
		}
	}

	void renameGroup(final String oldName) {
		InputDialog.openInput(this, "请输入新的分组名称", oldName, InputType.TYPE_CLASS_TEXT,
				new InputValidator(2, 15, false), new InputDialog.IInputHandler() {

					@Override
					public void onInput(final String value) {
						// The old name, or a name already held by live notes, is refused without
						// saving, so a rename cannot merge two groups; any other name goes to
						// doRenameGroup.
						if (TextUtils.equals(value, oldName)) {
							Fusion.syncTTS("分组名称未发生变化");
							mActivity.back();
						} else if (categoryExists(value)) {
							Fusion.syncTTS("已存在同名分组");
							mActivity.back();
						} else {
							doRenameGroup(oldName, value);
						}
					}
				});

	}
}
