/*
 * Activity that receives shared text and opens it in the note editor as a new note. Empty extras
 * or empty text end it with a spoken message; longer text is cut and a missing subject is given a
 * default title.
 */
package com.elvator.notepad;

import android.content.Intent;
import android.os.Bundle;

import com.elvator.support.Fusion;
import com.elvator.support.auth.sync.NoteBean;
import com.elvator.support.ui.CommonListActivity;

/**
 * 分享页面
 */
public class NotepadShare extends CommonListActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mEnterString = "分享到" + "示例记事" + " ";
        final Bundle extras = this.getIntent().getExtras();
        if (extras == null) {
            Fusion.syncForceTTS("您要分享的内容为空或者不是文本内容");
            this.finish();
            return;
        }

        String content = extras.getString(Intent.EXTRA_TEXT);
        String title = extras.getString(Intent.EXTRA_SUBJECT);

        if (Fusion.isEmpty(content)) {
            Fusion.syncForceTTS("您要分享的内容为空或者不是文本内容");
            this.finish();
            return;
        }

        // 作为分享的内容我们限制1500字符
        if (content.length() > 1500) {
            // Keeps the first 1500 characters; a 2000-character share is stored as characters 0 to
            // 1499.
            content = content.substring(0, 1500);
        }

        if (Fusion.isEmpty(title)) {
            title = "来自分享内容";
        }

        // The note gets a fixed "from share" category and is passed to NoteEditLevel to be edited
        // before it is saved.
        final NoteBean nb = new NoteBean();
        nb.setTitle(title);
        nb.setCategory("来自" + "分享");
        nb.setContent(content);
        this.enter(new NoteEditLevel(this, nb));
    }

}
