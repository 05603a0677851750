/*
 * Lists the parts of one item and routes each choice onward. The first fill queries the part list
 * by itemId, drops one unwanted entry, sorts the rest and refreshes. A part with children opens
 * another PartListFragment, either from its embedded child list or by querying its sub item's id.
 * A leaf opens a BaseItemListFragment, after first asking for a keyword when its final type is
 * "search".
 */
package com.elvator.music.dmlive;

import android.text.InputType;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.BaseItem2;
import com.elvator.music.MusicApi;
import com.elvator.music.MusicCommonListActivity;
import com.elvator.music.entity.PartItem;
import com.elvator.music.post.QueryResponse;
import com.elvator.music.post.QueryResponseIAsyncPostTask;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;

import java.util.Collections;
import java.util.List;

public class PartListFragment extends MusicCommonListActivity.MusicCommonListFragment {
    public PartListFragment(CommonListActivity activity, int itemId, String title) {
        super(activity);
        this.itemId = itemId;
        this.title = title;
    }

    private int itemId;
    private final String title;
    /**
     * Null or empty means not loaded; fillListView then queries and adds nothing until the result
     * is stored.
     */
    private List<PartItem> partItems = null;

    @Override
    public void fillListView(List<BaseItem2> list) {
        if (partItems == null || partItems.isEmpty()) {
            MusicApi.queryPartList(mActivity, itemId, new QueryResponseIAsyncPostTask<PartItem>() {
                @Override
                public void onJsonParse(String result) {
                    response = JSON.parseObject(
                            result,
                            new TypeReference<QueryResponse<PartItem>>() {
                            });
                }

                @Override
                public boolean onFail() {
                    // A failed query leaves the screen, since there is no list to show.
                    mActivity.back();
                    return super.onFail();
                }

                @Override
                public void onComplete() {
                    partItems = response.getItems();
                    // 删除KuGouMusicLycSearch这一项
                    for (PartItem item : partItems) {
                        // Only the first matching entry is removed; breaking right after the
                        // removal stops the for-each loop from continuing over the list it has
                        // just changed.
                        if (TextUtils.equals(item.getMethodType(), "KuGouMusicLycSearch")) {
                            partItems.remove(item);
                            break;
                        }
                    }
                    // An empty list would query again on refresh, so it leaves the screen instead.
                    if (partItems.isEmpty()) {
                        Fusion.syncForceTTS("没有相关内容!");
                        mActivity.back();
                        return;
                    }
                    // The ordering comes from PartItem's own comparison.
                    Collections.sort(partItems);
                    refreshListView();
                }
            });
        } else {
            list.addAll(partItems);
        }
    }

    @Override
    public String getPromptText() {
        return title + "界面";
    }

    @Override
    public void onDataItemClicked(BaseItem2 listItem) {
        Fusion.syncTTS("[p500]");

        PartItem partItem = (PartItem) listItem;


        if (partItem.isHasNext()) {
            // 有下级：已带子项时直接展示，否则按子项id查询
            List<PartItem> nextPartItems = partItem.getPartItemList();
            // An empty embedded list is treated like none, so the children are fetched by the sub
            // item's id.
            if (nextPartItems != null && nextPartItems.size() > 0) {
                mActivity.enter(new PartListFragment(mActivity, nextPartItems, partItem.getTitle()));
            } else {
                mActivity.enter(new PartListFragment(mActivity, partItem.getSubItem().getId(), partItem.getTitle()));
            }
        } else {
            if ("search".equals(partItem.getFinalType())) {
                InputDialog.openInput(mActivity, "请输入搜索关键字", null, null, InputType.TYPE_CLASS_TEXT, InputDialog.DefaultValidator, new InputDialog.IInputHandler() {
                    @Override
                    public void onInput(String keyword) {
                        // The keyword is wrapped as a one-element JSON array,
                        // [{"key":"keyword","value":<input>}], which is passed as the list id with
                        // layer 1, and the result list uses the keyword as its title.
                        JSONObject searchJson = new JSONObject();
                        searchJson.put("key", "keyword");
                        searchJson.put("value", keyword);
                        JSONArray array = new JSONArray();
                        array.add(searchJson);
                        mActivity.enter(new BaseItemListFragment(mActivity, keyword, array.toJSONString(), 1, partItem.getMethodType()));
                    }
                });
            } else {
                // Without a search, the part's numeric id is passed as a string and layer is null.
                mActivity.enter(new BaseItemListFragment(mActivity, partItem.getTitle(), String.valueOf(partItem.getId()), null, partItem.getMethodType()));
            }
        }
    }

    /**
     * Builds the list from children already at hand; itemId stays 0 here, so callers pass a
     * non-empty list to avoid a query.
     */
    public PartListFragment(CommonListActivity activity, List<PartItem> partItems, String title) {
        super(activity);
        this.partItems = partItems;
        this.title = title;
    }
}
