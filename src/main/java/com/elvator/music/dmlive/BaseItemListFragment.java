/*
 * Shows a paged list of items fetched by id, layer and method, and plays the one chosen. The first
 * fill finds no items and calls loadPage(1). Each completed page is appended to items, pagination
 * is replaced and the list model is rebuilt, with a load-more command added while a next page
 * exists. Clicking an item with a layer opens a nested list. Otherwise playItem fetches a missing
 * link, then passes all items and a BaseItemPlaylist to MusicSessionManager before starting
 * playback.
 */
package com.elvator.music.dmlive;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.music.MusicApi;
import com.elvator.music.MusicCommonListActivity;
import com.elvator.music.MusicPlayMenu;
import com.elvator.music.MusicPlayService;
import com.elvator.music.MusicSessionManager;
import com.elvator.music.NetMusicActivity;
import com.elvator.music.R;
import com.elvator.music.entity.BaseItem;
import com.elvator.book.entity.LiveUrlData;
import com.elvator.news.entity.Pagination;
import com.elvator.music.post.QueryResponse;
import com.elvator.music.post.QueryResponseIAsyncPostTask;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 分页加载并播放条目的列表界面。
 */
public class BaseItemListFragment extends MusicCommonListActivity.MusicCommonListFragment {

    /**
     * All pages loaded so far, in order; view positions match indexes here because fillListView
     * adds these rows before the load-more command.
     */
    private final List<BaseItem> items = new ArrayList<>();

    /**
     * Stays null until a page loads, unless restored from a playlist; a load failure leaves the
     * screen only while it is null.
     */
    private Pagination pagination;

    private final String title;
    private final String id;
    private final Integer layer;
    private final String method;
    private boolean isSearch;

    /**
     * Index of the last clicked item; clicking the same index again may reopen the play screen
     * instead of restarting playback.
     */
    private int lastClickedIndex = -1;

    public BaseItemListFragment(CommonListActivity activity, String title, String id, Integer layer, String method) {
        this(activity, title, id, layer, method, false);
    }

    //播放指定条目，没有播放链接时先获取
    private void playItem(BaseItem item, int index, boolean autoPlay) {
        if (TextUtils.isEmpty(item.getDownloadUrl())) {
            // The link query completes asynchronously; on success playItem runs again with the
            // same arguments and then takes the else branch.
            MusicApi.querySourceDetailSilent(item, new QueryResponseIAsyncPostTask<LiveUrlData>() {
                @Override
                public void onJsonParse(String result) {
                    response = JSON.parseObject(
                            result,
                            new TypeReference<QueryResponse<LiveUrlData>>() {
                            });
                }

                @Override
                public void onComplete() {
                    item.setDatas(response.getItems());
                    if (!TextUtils.isEmpty(item.getDownloadUrl())) {
                        playItem(item, index, autoPlay);
                    } else {
                        Fusion.syncTTS("获取链接失败");
                    }
                }
            });
        } else {
            //把播放列表数据传入Session Manager
            MusicSessionManager.getInstance().setPlaylistInfo(items, -2l, index, NetMusicActivity.lastSelectedTitle, title);

            // Without pagination the list is described as one page holding everything, e.g. 12
            // items give page 1, total 1, page size 12, so hasMore() is false.
            BaseItemPlaylist playlist;
            if (pagination != null) {
                playlist = new BaseItemPlaylist(id, layer, method, pagination.getPage(), pagination.getTotal(), pagination.getPageSize(), NetMusicActivity.lastSelectedTitle, title);
            } else {
                playlist = new BaseItemPlaylist(id, layer, method, 1, 1, items.size(), NetMusicActivity.lastSelectedTitle, title);
            }
            MusicSessionManager.getInstance().setPlaylist(playlist);
            // A click passes true and starts the service at the index; a right fling passes false
            // and opens the play menu instead.
            if (autoPlay) MusicPlayService.start(mActivity, index);
            else MusicPlayMenu.start(mActivity, index);
        }
    }

    private void loadPage(int page) {
        MusicApi.querySourceList(mActivity, id, page, layer, method, new QueryResponseIAsyncPostTask<BaseItem>() {
            @Override
            public void onJsonParse(String result) {
                response = JSON.parseObject(
                        result,
                        new TypeReference<QueryResponse<BaseItem>>() {
                        });
            }

            // A failure leaves the screen only when no page has loaded; a failed load-more keeps
            // the pages already shown.
            @Override
            public boolean onFail() {
                if (pagination == null) {//没有加载到任何一页
                    mActivity.back();
                }
                return super.onFail();
            }

            @Override
            public void onComplete() {
                List<BaseItem> baseItems = response.getItems();
                for (BaseItem item : baseItems) item.setMethod(method);
                items.addAll(baseItems);
                pagination = response.getPage();

                // Checked after appending, so it fires only when the first page is empty;
                // returning matters because fillListView would otherwise find no items and request
                // page 1 again.
                if(items.isEmpty()){
                    Fusion.syncForceTTS("没有相关内容!");
                    mActivity.back();
                    return;
                }

                getListModel().clear();
                fillListView(getListModel());
                refreshModel();
            }
        });
    }

    @Override
    public void fillListView(List<BaseItem2> list) {
        list.addAll(items);
        if(items.isEmpty()){
            loadPage(1);
        }
        // The load-more row is only added once pagination is known, which lets onCmdItemClicked
        // read it without a null check.
        if (pagination != null && pagination.isHasNext()) {
            list.add(new CommandItem(R.string.loadmore, mActivity.getString(R.string.loadmore)));
        }
    }

    @Override
    public String getPromptText() {
        return isSearch ? "搜索结果列表界面" : title + "界面";
    }

    @Override
    public void onCmdItemClicked(CommandItem commandItem) {
        // Requests the page after the last one loaded, e.g. page 2 shown leads to page 3, appended
        // below the existing rows.
        loadPage(pagination.getPage() + 1);
    }

    //有下级时进入下级列表，否则播放点击的条目
    @Override
    public void onDataItemClicked(BaseItem2 listItem) {
        Fusion.syncTTS("[p500]");
        BaseItem item = (BaseItem) listItem;
        // A non-null layer marks an item with children; the child list keeps this list's method
        // but takes the item's id, layer and title.
        if (item.getLayer() != null) {
            mActivity.enter(new BaseItemListFragment(mActivity, item.getTitle(), item.getId(), item.getLayer(), method));
        } else {
            int index = items.indexOf(item);

            // openPlayUiIfPlaying is asked only on a repeat click of the same index; if it returns
            // false the item is played afresh.
            if (lastClickedIndex != index || !((MusicCommonListActivity) mActivity).openPlayUiIfPlaying()) {
                playItem(item, index, true);
            }
            lastClickedIndex = index;
        }
    }

    @Override
    public void onRightFling() {
        List<BaseItem2> mItems = mActivity.mItemList;
        if (mItems.isEmpty() || !(mItems.get(0) instanceof BaseItem)) {
            return;
        }

        int index = mActivity.mListView.getSelectedPosition();
        // Index -1 means no row is selected, and the load-more row is not a BaseItem; both get the
        // spoken prompt.
        if (index != -1 && mItems.get(index) instanceof BaseItem) {
            BaseItem item = (BaseItem) mItems.get(index);
            if (item.getLayer() != null) {
                super.onRightFling();
            } else {
                playItem(item, index, false);
            }
        } else {
            Fusion.syncTTS("请先选择一首歌曲，再右滑操作！");
        }
    }

    public BaseItemListFragment(CommonListActivity activity, String title, String id, Integer layer, String method, boolean isSearch) {
        super(activity);
        this.title = title;
        this.id = id;
        this.layer = layer;
        this.method = method;
        this.isSearch = isSearch;
    }

    /**
     * Restores a list from a playlist the player already holds: items are preloaded so no page 1
     * query runs, and load-more appears if the playlist reports more pages.
     */
    public BaseItemListFragment(CommonListActivity activity, List<BaseItem> datas, BaseItemPlaylist playlist) {
        super(activity);
        this.isSearch = false;
        this.title = playlist.getAlbum();
        this.id = playlist.getId();
        this.layer = playlist.getLayer();
        this.method = playlist.getMethod();
        this.pagination = new Pagination();
        pagination.setPage(playlist.getPage());
        pagination.setPageSize(playlist.getPageSize());
        pagination.setTotal(playlist.getTotal());
        pagination.setHasNext(playlist.hasMore());
        items.addAll(datas);
    }
}
