/*
 * A level entry that wraps one CommonList, which serves as the click listener, as both item
 * preparers and as the handler for activity results. The prompt and help strings are copied from
 * the list once, when the level is built.
 */
package com.elvator.support;

import android.content.Intent;
import android.widget.AdapterView;

import com.elvator.common.ListTouchFormActivity;

public class CommonListLevel extends ListTouchFormActivity.LevelInfo {
    public interface ActivityResultHandler {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * Null only before the public constructor finishes, so onActivityResult skips forwarding in
     * that case.
     */
    protected ActivityResultHandler handler = null;

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (handler != null) {
            handler.onActivityResult(requestCode, resultCode, intent);
        }
    }


    private CommonListLevel(int[] additionalRes, AdapterView.OnItemClickListener itemClickListener,
                            ListTouchFormActivity.ItemListPreparer jumpPreparer, ListTouchFormActivity.ItemListPreparer preparer) {
        super(additionalRes, itemClickListener, jumpPreparer, preparer);
    }
    
    public CommonListLevel(CommonList itemListPreparer) {
        this(null, itemListPreparer, itemListPreparer, itemListPreparer);
        // Later changes to the list's prompt or help text are not seen by this level.
        this.setStrings(itemListPreparer.getPromptText(), itemListPreparer.getHelpText());
        handler = itemListPreparer;
    }
}
