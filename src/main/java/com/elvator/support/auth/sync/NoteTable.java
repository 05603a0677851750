package com.elvator.support.auth.sync;

import android.content.Context;
import android.net.Uri;

import com.elvator.notepad.provider.DmNoteProvider;

/**
 * 记事本笔记表的地址
 */
public class NoteTable {
	public static Uri getContentUri(Context context) {
		return DmNoteProvider.CONTENT_URI;
	}
}
