package com.elvator.book.post;

import android.app.Activity;

import com.elvator.support.app.AsyncPostDialog;

/**
 * The request dialog of the book's server queries.
 */
public class BookAsyncPostDialog extends AsyncPostDialog {
    public BookAsyncPostDialog(Activity activity, String title, String content) {
        super(activity, title, content);
    }
}
