/*
 * Wraps the note provider in static helpers for loading, saving, deleting and re-sorting notes
 * through a ContentResolver. Both list loaders sort by effective order, newest first, then call
 * parseCategory. parseCategory rebuilds the shared static Categories map and TotalCount from the
 * loaded list, so they only describe the most recent load. sort orders Categories by the pinyin of
 * each name's first character. saveNote stamps the dates and chooses insert or update by the
 * note's id.
 */
package com.elvator.notepad.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import pinyin.PinyinUtil;

import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.auth.sync.NoteBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ND {
	/**
	 * Category name to note count; shared static state, overwritten by each parseCategory call and
	 * kept in pinyin order by sort.
	 */
	public static final LinkedHashMap<String, Integer> Categories = new LinkedHashMap<String, Integer>();
	public static int TotalCount = 1;

	public static boolean commonAddEnable(ContentResolver en) {
		String where = "del=? and common=?";
		String[] whereArgs = { "0", "1" };
		Cursor c = en.query(DmNoteProvider.CONTENT_URI, null, where, whereArgs, null);
		int count = c.getCount();
		c.close();
		// Limits common notes to 10 undeleted ones; adding another is allowed only while the count
		// is 9 or less.
		return count < 10;
	}

	public static boolean delete(ContentResolver ct, NoteBean note) {
		// Ids at or below 0 mean the note was never stored. Otherwise it returns true whether or
		// not a row was removed.
		if (note.getId() <= 0)
			return false;
		String where = "id=? ";
		String[] whereArgs = { String.valueOf(note.getId()) };
		ct.delete(DmNoteProvider.CONTENT_URI, where, whereArgs);
		return true;
	}

	/**
	 * A note with sorder 0 or null sorts by its modify date; otherwise sorder wins. Newest comes
	 * first.
	 */
	public static final String ORDER_BY_SORT = "CASE WHEN sorder IS NULL OR sorder=0 THEN mdate ELSE sorder END desc";
	public static int effectiveSort(NoteBean n) {
		if (n == null)
			return 0;
		
		// Java version of ORDER_BY_SORT; for example, sorder 0 and mdate 1700 gives 1700, and
		// sorder 1800 gives 1800.
		return (n.getSorder() != 0) ? n.getSorder() : n.getModifyDate();
	}

	public static List<NoteBean> getNoteListCommon(ContentResolver en) {
		List<NoteBean> list = new ArrayList<NoteBean>();
		String where = "del=? and common=?";
		String[] columns = new String[] { "id", "title",
				"cdate", "del", "content", "category", "mdate", "common", "sorder" };
		String[] whereArgs = { "0", "1" };
		Cursor c = en.query(DmNoteProvider.CONTENT_URI, columns, where,
				whereArgs, ORDER_BY_SORT);
		if (c != null) {
			Log.d("查询到" + c.getCount());
			while (c.moveToNext()) {
				NoteBean note = NoteBean.fromCursor(c);
				Log.d(note.toString());
				list.add(note);
			}
			c.close();
			parseCategory(list);
		}
		return list;
	}

	public static List<NoteBean> getNoteListSummury(ContentResolver en) {
		List<NoteBean> list = new ArrayList<NoteBean>();
		String where = "del=? ";
		String[] columns = new String[] { "id", "title",
				"cdate", "del", "content", "category", "mdate", "common", "sorder" };
		String[] whereArgs = { "0" };
		Cursor c = en.query(DmNoteProvider.CONTENT_URI, columns, where,
				whereArgs, ORDER_BY_SORT);
		if (c != null) {
			Log.d("查询到" + c.getCount());
			while (c.moveToNext()) {
				NoteBean note = NoteBean.fromCursor(c);
				Log.d(note.toString());
				list.add(note);
			}
			c.close();
			parseCategory(list);
		}
		return list;
	}

	public static boolean noteExists(ContentResolver en, String title) {
		String where = "del=? and title=?";
		String[] whereArgs = { "0", title };
		Cursor c = en.query(DmNoteProvider.CONTENT_URI, null, where, whereArgs, null);
		int count = c.getCount();
		c.close();
		if (count > 0)
			return true;
		return false;
	}

	public static void parseCategory(List<NoteBean> list) {
		// Counts only notes with del 0. The loaders already filter on del=0, so TotalCount equals
		// the list size for their lists.
		Categories.clear();
		TotalCount = 0;
		for (NoteBean n : list) {
			if (n.getDelete() == 0) {
				String categoryName = n.getCategory();
				if (Categories.containsKey(categoryName)) {
					Categories.put(categoryName,
							Categories.get(categoryName) + 1);
				} else {
					Categories.put(categoryName, 1);
				}
				TotalCount++;
			}
		}
		sort();
	}

	public static void saveNote(ContentResolver ct, NoteBean note, boolean toast) {
		//更新修改时间
		int now = (int) (new Date().getTime() / 1000);
		note.setModifyDate(now);
		// Setting sorder to the new modify date moves a saved note to the top of ORDER_BY_SORT.
		note.setSorder(note.getModifyDate());
		// The create date is stamped only once, on the first save.
		if(note.getCreateDate()==0){
			note.setCreateDate(now);
		}

		ContentValues values = note.getContentValues();
		// Id 0 means a new note and is inserted; any other id updates that row. The toast flag
		// only controls whether a spoken message follows.
		if (note.getId() == 0) {
			ct.insert(DmNoteProvider.CONTENT_URI, values);
			if(toast){
				Fusion.syncForceTTS("保存笔记成功");
			}
		} else {
			String where = "id =? ";
			String[] whereArgs = { String.valueOf(note.getId()) };
			int ret = ct.update(DmNoteProvider.CONTENT_URI, values, where,
					whereArgs);
			if (ret > 0 && toast)
				Fusion.syncForceTTS("更新笔记成功");
		}
	}

	public static void sort() {
		List<Map.Entry<String, Integer>> mappingList = null;

		// 直接将map.entrySet()转换为list
		mappingList = new ArrayList<Map.Entry<String, Integer>>(Categories.entrySet());
		// 通过比较器实现比较排序
		Collections.sort(mappingList, new PinyinComparator());
		// Rebuilding the LinkedHashMap in sorted order is what makes the order stick, since that
		// map iterates in insertion order.
		Categories.clear();
		for (Map.Entry<String, Integer> mapping : mappingList) {
			Categories.put(mapping.getKey(), mapping.getValue());
		}
	}

	/**
	 * Despite the name, this reloads cdate, content and mdate from the stored row into the bean,
	 * and still returns true if no row was found.
	 */
	public static boolean update(ContentResolver ct, NoteBean note) {
		if (note.getId() <= 0)
			return false;

		Cursor c = null;
		String[] columns = new String[] { "cdate", "content", "mdate" };
		String where = "id=? ";
		String[] whereArgs = { String.valueOf(note.getId()) };

		c = ct.query(DmNoteProvider.CONTENT_URI, columns, where, whereArgs, null);
		if (c != null) {
			if (c.moveToNext()) {
				note.setCreateDate(c.getInt(0));
				note.setContent(c.getString(1));
				note.setModifyDate(c.getInt(2));
			}
			c.close();
		}
		return true;
	}
	
	/**
	 * Writes only the sort column; returns false for unsaved ids or when no row was changed.
	 */
	public static boolean updateSort(ContentResolver ct, int id, int sorder) {
		if (id <= 0)
			return false;

		ContentValues values = new ContentValues();
		values.put("sorder", sorder);
		String where = "id =? ";
		String[] whereArgs = { String.valueOf(id) };
		int ret = ct.update(DmNoteProvider.CONTENT_URI, values, where,
				whereArgs);
		if (ret > 0) {
			return true;
		}
		return false;
	}

	public static class PinyinComparator implements Comparator<Map.Entry<String, Integer>> {

		/*
		 * 将字符串数组转换为字符串
		 */
		private String concatPinyinStringArray(String[] pinyinArray) {
			StringBuffer pinyinStrBuf = new StringBuffer();
			if (null != pinyinArray && pinyinArray.length > 0) {
				for (int i = 0; i < pinyinArray.length; i++) {
					pinyinStrBuf.append(pinyinArray[i]);
				}
			}
			return pinyinStrBuf.toString();
		}

		@Override
		public int compare(Map.Entry<String, Integer> c1, Map.Entry<String, Integer> c2) {
			// Empty names sort first; two empty names also return -1.
			if(Fusion.isEmpty(c1.getKey())) {
				return -1;
			}
			
			if(Fusion.isEmpty(c2.getKey())) {
				return 1;
			}
			
			// Only the first character is compared. Names whose first characters have the same
			// pinyin keep their original order, because Collections.sort is stable.
			char ch1 = c1.getKey().charAt(0);
			char ch2 = c2.getKey().charAt(0);
			
			String pinyin1 = concatPinyinStringArray(PinyinUtil.toPinyinArray(ch1));
			String pinyin2 = concatPinyinStringArray(PinyinUtil.toPinyinArray(ch2));
			
            return pinyin1.compareTo(pinyin2);
		}
	}
}
