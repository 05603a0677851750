package com.elvator.support.ui;

import android.content.Intent;

import com.elvator.common.ListTouchFormActivity;

public class CommonListLevel extends ListTouchFormActivity.LevelInfo {
    public interface ActivityResultHandler {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    private final CommonListFragment page;

    public CommonListLevel(CommonListFragment page) {
        // The fragment is click listener, preparer on enter and on back, and gives prompt and help.
        super(null, page, page, page);
        this.setStrings(page.getPromptText(), page.getHelpText());
        this.page = page;
    }

    public CommonListFragment getCurrentPage() {
        return page;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        page.onActivityResult(requestCode, resultCode, intent);
    }
}
