/*
 * Holds the query parameters and paging position of a playing list so further pages can be fetched
 * away from the list screen. loadMore requests the page after page through one shared task. When
 * that task completes and a handler has been set, page advances and the new items, tagged with
 * method, go to the handler.
 */
package com.elvator.music.dmlive;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.music.MusicApi;
import com.elvator.music.entity.BaseItem;
import com.elvator.music.post.QueryResponse;
import com.elvator.music.post.QueryResponseIAsyncPostTask;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class BaseItemPlaylist {
    private String id;

    private Integer layer;
    private String method;

    //本页码
    private int page;
    //总页数
    private int total;

    private int pageSize;

    private String website;

    private String album;

    /**
     * Receives each page from loadMore; while it is null, completed loads are dropped and page
     * does not advance.
     */
    private CommonListFragment.RefreshRequestHandler mHandler;

    public BaseItemPlaylist() {
    }

    public BaseItemPlaylist(String id, Integer layer, String method, int page, int total, int pageSize, String website, String album) {
        this.id = id;
        this.layer = layer;
        this.method = method;
        this.page = page;
        this.total = total;
        this.pageSize = pageSize;
        this.website = website;
        this.album = album;
    }

    public String getAlbum() {
        return album;
    }

    public String getId() {
        return id;
    }

    public Integer getLayer() {
        return layer;
    }

    public String getMethod() {
        return method;
    }

    public int getPage() {
        return page;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getTotal() {
        return total;
    }

    public String getWebsite() {
        return website;
    }

    public boolean hasMore() {
        // Treats total as a page count, as its field comment says: page 2 of total 3 gives true,
        // page 3 of 3 gives false.
        return total > page;
    }

    public void loadCurPage(Activity activity, QueryResponseIAsyncPostTask<BaseItem> queryResponseIAsyncPostTask) {
        // Re-queries the current page through the caller's task, leaving page unchanged.
        MusicApi.querySourceList(activity, id, page, layer, method, queryResponseIAsyncPostTask);
    }

    private final QueryResponseIAsyncPostTask<BaseItem> queryResponseIAsyncPostTask = new QueryResponseIAsyncPostTask<BaseItem>() {
        @Override
        public boolean onFail() {
            return true;
        }

        @Override
        public void onComplete() {
            if (mHandler != null) {
                // page only advances here, after a load that completes with a handler set, so a
                // failed load-more can be retried with the same page number.
                ++page;
                List<BaseItem> items = response.getItems();
                for (BaseItem item : items) item.setMethod(method);
                mHandler.onRefreshRequest(items);
            }
        }

        @Override
        public void onJsonParse(String result) {
            response = JSON.parseObject(result, new TypeReference<QueryResponse<BaseItem>>() {
            });
        }
    };

    public void loadMore() {
        // Asks for page + 1, e.g. 2 while page is 1; page itself changes only when the result
        // arrives.
        MusicApi.querySourceListSilent(id, page + 1, layer, method, queryResponseIAsyncPostTask);
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public void setHandler(CommonListFragment.RefreshRequestHandler mHandler) {
        this.mHandler = mHandler;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLayer(Integer layer) {
        this.layer = layer;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setWebsite(String website) {
        this.website = website;
    }
}
