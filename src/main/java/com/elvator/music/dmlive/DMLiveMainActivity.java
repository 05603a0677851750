/*
 * Opens the network radio section either straight at one station or at a list of FM stations.
 * startWithStation puts the station as JSON under the "station" extra. onCreate parses that extra
 * back into a SubItem and enters the station's PartListFragment. Without the extra, an inline list
 * fragment queries the index, keeps only items whose source type is "FM", and opens a
 * PartListFragment for the one clicked.
 */
package com.elvator.music.dmlive;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.BaseItem2;
import com.elvator.music.MusicApi;
import com.elvator.music.MusicCommonListActivity;
import com.elvator.music.entity.SubItem;
import com.elvator.music.post.QueryResponse;
import com.elvator.music.post.QueryResponseIAsyncPostTask;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.List;

public class DMLiveMainActivity extends MusicCommonListActivity {

    private void showFmStationList() {
        enter(new CommonListFragment(this) {
            // Null means the index has not loaded; after loading it is set even when no station
            // matches, so an empty result shows an empty list instead of querying again.
            private List<SubItem> stations = null;

            @Override
            public void fillListView(List<BaseItem2> list) {
                // The first fill starts the query and adds no rows; once stations is set, later
                // fills take the else branch.
                if (stations == null) {
                    MusicApi.queryIndex(mActivity, new QueryResponseIAsyncPostTask<SubItem>() {
                        @Override
                        public void onJsonParse(String result) {
                            response = JSON.parseObject(
                                    result,
                                    new TypeReference<QueryResponse<SubItem>>() {
                                    });
                        }

                        @Override
                        public boolean onFail() {
                            // Leaves the screen, since without the index there is nothing to list.
                            mActivity.back();
                            return false;
                        }

                        @Override
                        public void onComplete() {
                            List<SubItem> items = response.getItems();
                            stations = new ArrayList<>();
                            for (SubItem item : items) {
                                // if FM
                                if (TextUtils.equals(item.getSourceType(), "FM")){
                                    stations.add(item);
                                }
                            }
                            refreshListView();
                        }
                    });
                } else {
                    list.addAll(stations);
                }
            }

            @Override
            public void onDataItemClicked(BaseItem2 baseItem) {
                SubItem subItem = (SubItem) baseItem;
                // The station's id and title become the part list's query id and heading.
                DMLiveMainActivity.this.enter(new PartListFragment(mActivity, subItem.getId(), subItem.getTitle()));
            }

            @Override
            public String getPromptText() {
                return "网络电台界面";
            }
        });

    }

    /**
     * 直接打开指定电台
     *
     * @param activity 当前activity
     * @param item     电台
     */
    public static void startWithStation(Activity activity, SubItem item) {
        Intent intent = new Intent(activity, DMLiveMainActivity.class);
        // The station travels as a JSON string and is rebuilt with the same fastjson mapping in
        // onCreate.
        intent.putExtra("station", JSON.toJSONString(item));
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 传入了电台时直接进入该电台
        if (getIntent().hasExtra("station")) {
            String stationString = getIntent().getStringExtra("station");
            SubItem item = JSON.parseObject(stationString, SubItem.class);
            PartListFragment listFragment = new PartListFragment(this, item.getId(), item.getTitle());
            Fusion.syncForceTTS(listFragment.getPromptText());
            enter(listFragment);
        } else {
            showFmStationList();
        }
    }
}
