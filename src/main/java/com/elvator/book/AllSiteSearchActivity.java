/*
 * Opens a list screen that searches all sites for a keyword. startSearch passes the keyword in the
 * "keyword" extra, and onCreate reads it back and hands it to an AllSiteSearchFragment.
 */
package com.elvator.book;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elvator.book.common.BookCommonListActivity;
import com.elvator.legado.AllSiteSearchFragment;

public class AllSiteSearchActivity extends BookCommonListActivity {

    public static void startSearch(Context context, String keyword) {
        Intent intent = new Intent(context, AllSiteSearchActivity.class);
        intent.putExtra("keyword", keyword);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String keyword = getIntent().getStringExtra("keyword");
        // A launch without the extra searches with an empty keyword rather than passing null to
        // the fragment.
        if (keyword == null) keyword = "";
        setPrompt("换源搜索");
        enter(new AllSiteSearchFragment(this, keyword));
    }
}
