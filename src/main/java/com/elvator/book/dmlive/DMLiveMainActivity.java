/*
 * Shows a list of FM stations fetched from the server, or opens one station's part list directly
 * when the launching intent carries that station as JSON. The station list is an anonymous
 * fragment that loads the index once, keeps only FM entries in subItems, and fills the list from
 * that cache afterwards. Tapping an entry opens a PartListFragment for that station.
 */
package com.elvator.book.dmlive;

import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.book.entity.SubItem;
import com.elvator.book.post.HttpMethods;
import com.elvator.book.post.QueryResponse;
import com.elvator.book.post.QueryResponseIAsyncPostTask;
import com.elvator.common.BaseItem2;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.List;

import ui.browse.PartListFragment;

public class DMLiveMainActivity extends CommonListActivity {
    private void enterStationList() {
        enter(
                new CommonListFragment(this) {
                    // Cache of FM stations. Null means the index has not loaded yet, which is what
                    // makes fillListView start the request.
                    private List<SubItem> subItems = null;

                    @Override
                    public void fillListView(List<BaseItem2> items) {
                        // The first fill adds nothing, because the request runs asynchronously.
                        // onComplete sets subItems and then calls refreshListView, so any later
                        // fill takes the else branch and copies the cache.
                        if (subItems == null) {
                            HttpMethods.queryIndex(mActivity, new QueryResponseIAsyncPostTask<SubItem>() {
                                @Override
                                public void onComplete() {
                                    List<SubItem> siList = response.getItems();
                                    subItems = new ArrayList<>();
                                    for (SubItem item : siList) {
                                        if (TextUtils.equals(item.getSourceType(), "FM")) { // 限FM
                                            subItems.add(item);
                                        }
                                    }
                                    refreshListView();
                                }

                                @Override
                                public boolean onFail() {
                                    // A failed load leaves the screen instead of staying on an
                                    // empty list.
                                    mActivity.back();
                                    return false;
                                }

                                @Override
                                public void onJsonParse(String jsonStr) {
                                    // The TypeReference keeps the generic item type, so
                                    // response.getItems() in onComplete yields SubItem objects.
                                    response = JSON.parseObject(jsonStr, new TypeReference<QueryResponse<SubItem>>() {
                                    });
                                }
                            });
                        } else {
                            items.addAll(subItems);
                        }
                    }

                    @Override
                    public String getPromptText() {
                        return "网络电台界面";
                    }

                    @Override
                    public void onDataItemClicked(BaseItem2 item) {
                        // The cast holds because only entries from subItems are ever added to this
                        // list.
                        SubItem subItem = (SubItem) item;
                        DMLiveMainActivity.this.enter(new PartListFragment(mActivity, subItem.getId(), subItem.getTitle()));
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The station extra is a SubItem serialized as JSON. Its prompt is spoken before the
        // fragment is entered, and the station list is skipped.
        if (getIntent().hasExtra("station")) {
            SubItem subItem = JSON.parseObject(getIntent().getStringExtra("station"), SubItem.class);
            PartListFragment fragment = new PartListFragment(this, subItem.getId(), subItem.getTitle());
            Fusion.syncForceTTS(fragment.getPromptText());
            enter(fragment);
        } else {
            enterStationList();
        }
    }
}
