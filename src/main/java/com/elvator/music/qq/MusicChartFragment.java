/*
 * Shows the chart or category entries for one online music type, fetching them the first time the
 * list is filled and opening a song list for the chosen entry. fillListView adds rows only once
 * items holds entries; until then it calls loadItems, whose callback stores the parsed entries and
 * calls refreshListView. The constructor sets which query runs: a positive songListId asks for the
 * sub-categories under that id, otherwise the main categories for musicType and mainType are asked
 * for. An empty result speaks a notice and leaves the screen.
 */
package com.elvator.music.qq;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.BaseItem2;
import com.elvator.music.MusicApi;
import com.elvator.music.entity.PartItem;
import com.elvator.music.enumrate.OLMusicType;
import com.elvator.music.enumrate.YcMainType;
import com.elvator.music.post.BeanListItem;
import com.elvator.music.post.QueryResponse;
import com.elvator.music.post.QueryResponseIAsyncPostTask;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.List;

public class MusicChartFragment extends CommonListFragment {

    private OLMusicType musicType;

    private List<PartItem> items;

    /**
     * Zero, left by the constructors that don't take it, selects the main-category query in
     * loadItems.
     */
    private int songListId;

    private YcMainType mainType;

    public MusicChartFragment(CommonListActivity m, OLMusicType musicType) {
        super(m);
        this.musicType = musicType;
    }

    public MusicChartFragment(CommonListActivity m, OLMusicType musicType, YcMainType ycMainType) {
        super(m);
        this.musicType = musicType;
        this.mainType = ycMainType;
    }

    public MusicChartFragment(CommonListActivity m, int songListId, OLMusicType musicType) {
        super(m);
        this.musicType = musicType;
        this.songListId = songListId;
    }

    @Override
    public void fillListView(List<BaseItem2> itemList) {
        // Null or empty items means nothing has loaded yet, so a query starts and no rows are
        // added on this pass.
        if (Fusion.isEmpty(items)) {
            loadItems();
        } else {
            List<BeanListItem> mdata = new ArrayList<BeanListItem>();
            for (PartItem item : items) {
                mdata.add(new BeanListItem(item.getTitle(), item));
            }
            itemList.addAll(mdata);
        }
    }

    private void loadItems() {
        items = new ArrayList<>();
        if (songListId > 0) {
            MusicApi.queryCategoryByPreId(mActivity, songListId, loadCallback);
        } else {
            MusicApi.queryMainCategory(mActivity, musicType, mainType, loadCallback);
        }
    }

    QueryResponseIAsyncPostTask<PartItem> loadCallback = new QueryResponseIAsyncPostTask<PartItem>(mActivity) {
        @Override
        public void onComplete() {
            // The response's list replaces items; a null or empty list is treated as a failed
            // load.
            items = response.getItems();
            if (Fusion.isEmpty(items)) {
                Fusion.syncTTS("没有获取到排行榜列表！");
                MusicChartFragment.this.mActivity.back();
            } else {
                refreshListView();
            }
        }

        @Override
        public void onJsonParse(String jsonData) {
            // The TypeReference keeps the generic PartItem element type, so fastjson builds
            // PartItem objects instead of plain maps.
            response = JSON.<QueryResponse<PartItem>>parseObject(jsonData, new TypeReference<QueryResponse<PartItem>>() {
            });
        }
    };

    @Override
    public String getPromptText() {
        return musicType.getDescription() + "界面";
    }

    @Override
    public void onDataItemClicked(BaseItem2 listItem) {
        // Rows built in fillListView wrap each PartItem in a BeanListItem, which both casts rely
        // on.
        final PartItem item = (PartItem) ((BeanListItem) listItem).getEntity();
        // The entry id is passed on as text, together with its title and the same musicType.
        mActivity.enter(new SongListFragment(mActivity, item.getTitle(), String.valueOf(item.getId()), 0, musicType));
    }

}
