/*
 * Opens the novel shelf list for bookmarks (start key 1) or saved books (start key 2). If the
 * matching table is empty, it speaks a message instead and does not start the activity. onCreate
 * shows NovelShelfFragment in bookmark mode only for key 1.
 */
package com.elvator.book.records;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elvator.book.ReadingSession;
import com.elvator.book.common.BookCommonListActivity;
import com.elvator.support.Fusion;

import app.novel.ui.NovelShelfFragment;

public class RecordsListActivity extends BookCommonListActivity {
	
	public static void launch(Context context, int startKey) {
		if (startKey == 1 && !RecordProvider.hasRecords(context, RecordProvider.myRecordsUri)) {
			Fusion.syncTTS("您没有保留任何网络书签");
			return;
		}

		if (startKey == 2 && !RecordProvider.hasRecords(context, RecordProvider.myBooksUri)) {
			Fusion.syncTTS("您的网络书架没有任何小说");
			return;
		}
		Intent intent = new Intent(context, RecordsListActivity.class);
		intent.putExtra("start_key", startKey);
		context.startActivity(intent);
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra defaults to 2, the saved-books shelf.
        int startKey = getIntent().getIntExtra("start_key", 2);
       	enter(new NovelShelfFragment(this, startKey == 1));
    }

	@Override
	protected void onResume() {
		// The flag is set before super.onResume so it is in place when the base class's onResume
		// runs; it is true only while ReadingSession reports a book as opened.
		if (ReadingSession.checkBookOpened(this)) {
			ifPlayEnterStringOnResume = true;
		} else {
			ifPlayEnterStringOnResume = false;			
		}
		super.onResume();
	}

}
