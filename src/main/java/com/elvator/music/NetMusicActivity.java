/*
 * Shows the network music index as a single list page that loads once and then serves from a
 * cache. The first fillListView starts an asynchronous index query and leaves the list empty. On
 * completion, the sorted music entries plus one FM entry are cached and the fragment is refreshed,
 * and later fills copy the cache. Tapping an entry stores its title in the static
 * lastSelectedTitle and starts DMLiveMainActivity with it.
 */
package com.elvator.music;

import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.BaseItem2;
import com.elvator.music.dmlive.DMLiveMainActivity;
import com.elvator.music.entity.SubItem;
import com.elvator.music.post.QueryResponse;
import com.elvator.music.post.QueryResponseIAsyncPostTask;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NetMusicActivity extends CommonListActivity {
	public static String lastSelectedTitle = null;
	
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		enter(new CommonListFragment(this) {
			
			private List<SubItem> cachedItems = null;
			
			@Override
			public void fillListView(List<BaseItem2> itemList) {
				if (cachedItems == null) {
					MusicApi.queryIndex(mActivity, new QueryResponseIAsyncPostTask<SubItem>() {

						@Override
						public void onJsonParse(String response) {
							this.response = JSON.parseObject(response,
									new TypeReference<QueryResponse<SubItem>>(){});
						}

						@Override
						public boolean onFail() {
							// A failed query backs out of this screen instead of leaving an empty
							// list.
							mActivity.back();
							return false;
						}

						@Override
						public void onComplete() {
							List<SubItem> items = response.getItems();
							cachedItems = new ArrayList<>();
							SubItem himalaya = null;
							// Keeps entries whose source type is Music, plus the one FM entry
							// whose title equals a fixed name, which is appended last. All other
							// entries are dropped.
							for (SubItem it: items) {
								if (TextUtils.equals(it.getSourceType(), "Music")) {
									cachedItems.add(it);
								} else if (TextUtils.equals(it.getSourceType(), "FM")) {
									if (TextUtils.equals("喜马拉雅", it.getTitle())) {
										himalaya = it;
									}
								}
							}
							
							// Orders by lv descending, e.g. levels 3, 7, 5 become 7, 5, 3.
							Collections.sort(cachedItems, (a, b) -> b.getLv()-a.getLv());
							
							if (himalaya != null)
								cachedItems.add(himalaya);
							
							refreshFragment();
							Fusion.syncTTS("加载成功");
						}
					});
				} else {
					itemList.addAll(cachedItems);
				}
			}

			@Override
			public String getPromptText() {
				return NetMusicActivity.this.getString(R.string.netmusicview);
			}

			@Override
			public void onDataItemClicked(BaseItem2 item) {
				SubItem it = (SubItem) item;
				lastSelectedTitle = it.getTitle();
				DMLiveMainActivity.startWithStation(NetMusicActivity.this, it);
			}
		});
	}
}
