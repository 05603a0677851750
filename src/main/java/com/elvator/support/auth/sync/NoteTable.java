package com.elvator.support.auth.sync;

import android.content.Context;
import android.net.Uri;

import com.elvator.notepad.provider.DmNoteProvider;

public class NoteTable {
	public static Uri getContentUri(Context context) {
		return DmNoteProvider.CONTENT_URI;
	}
}
