/*
 * Lists the items of one source level page by page and plays them as audio. Each loadPage reply
 * appends to items and replaces pagination, and the list model is then rebuilt from all loaded
 * items. A "load more" command is added while pagination reports a next page. Tapping an item that
 * has a layer opens the next level. Any other item is played: if it has no download URL, its
 * detail is fetched first. Playing hands every loaded item, plus the paging state, to the music
 * session and starts the play service at the tapped item.
 */
package ui.browse;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.book.R;
import com.elvator.book.entity.BaseItem;
import com.elvator.book.entity.LiveUrlData;
import com.elvator.book.post.HttpMethods;
import com.elvator.news.entity.Pagination;
import com.elvator.book.post.QueryResponse;
import com.elvator.book.post.QueryResponseIAsyncPostTask;
import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.music.MusicPlayService;
import com.elvator.music.MusicSessionManager;
import com.elvator.music.dmlive.BaseItemPlaylist;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.List;

public class SourceListFragment extends CommonListFragment {

    /**
     * Stays null until the first page arrives. onFail and playItem branch on that.
     */
    private Pagination pagination;
    private final String method;
    private final String title;
    private final String sourceId;
    private final Integer layer;
    /**
     * Collects items from every loaded page in order. It is never cleared, so page 2 follows page
     * 1.
     */
    private final List<BaseItem> items = new ArrayList<>();
    private boolean searchMode;

    public SourceListFragment(CommonListActivity activity, String title, String sourceId, Integer layer, String method) {
        // Delegates with searchMode false, which gives the title-based prompt.
        this(activity, title, sourceId, layer, method, false);
    }

    public SourceListFragment(CommonListActivity activity, String title, String sourceId, Integer layer, String method, boolean searchMode) {
        super(activity);
        this.title = title;
        this.sourceId = sourceId;
        this.layer = layer;
        this.method = method;
        this.searchMode = searchMode;
    }

    //把已加载的条目交给音乐播放服务，从点击的条目开始播放
    private void playItem(BaseItem entry) {
        int index = items.indexOf(entry);
        // The JSON round trip turns the loaded items into the music entity type by matching field
        // names. index marks where playback starts.
        MusicSessionManager.getInstance().setPlaylistInfo(
                JSON.parseArray(JSON.toJSONString(items), com.elvator.music.entity.BaseItem.class), -2l, index, title, title);
        if (pagination != null) {
            MusicSessionManager.getInstance().setPlaylist(new BaseItemPlaylist(sourceId, layer, method, pagination.getPage(), pagination.getTotal(), pagination.getPageSize(), title, title));
        } else {
            // Without paging data, the items are described as a single page. For example, 7 items
            // give page 1, total 1 and page size 7.
            MusicSessionManager.getInstance().setPlaylist(new BaseItemPlaylist(sourceId, layer, method, 1, 1, items.size(), title, title));
        }
        MusicPlayService.start(mActivity, index);
    }

    /**
     * 加载页面数据
     */
    private void loadPage(int page) {
        HttpMethods.querySourceList(mActivity, sourceId, page, layer, method, new QueryResponseIAsyncPostTask<BaseItem>() {

            @Override
            public void onJsonParse(String json) {
                response = JSON.parseObject(json, new TypeReference<QueryResponse<BaseItem>>() {
                });
            }

            @Override
            public void onComplete() {
                List<BaseItem> responseItems = response.getItems();
                for (BaseItem responseItem : responseItems) {
                    // Each item is tagged with the method of this screen before it is stored.
                    responseItem.setMethod(method);
                }
                items.addAll(responseItems);
                pagination = response.getPage();
                // items is only empty here when no earlier page added anything and this reply is
                // empty too. In that case the screen is left.
                if (items.isEmpty()) {
                    Fusion.syncForceTTS("没有相关内容!");
                    mActivity.back();
                } else {
                    // The model is cleared and rebuilt so it shows every accumulated item plus,
                    // when due, the load-more command.
                    getListModel().clear();
                    fillListView(getListModel());
                    refreshModel();
                }
            }

            @Override
            public boolean onFail() {
                // Leaves the screen only if no page ever loaded. A failed later page keeps the
                // current list.
                if (pagination == null) {
                    mActivity.back();
                }
                return super.onFail();
            }
        });
    }

    @Override
    public void fillListView(List<BaseItem2> list) {
        list.addAll(items);
        if (items.isEmpty()) {
            // The first fill has nothing to show, so it starts the asynchronous first page. Its
            // callback rebuilds the list.
            loadPage(1);
        }
        if (pagination != null && pagination.isHasNext()) {
            // The load-more command goes last, after all data items.
            list.add(new CommandItem(R.string.loadmore, mActivity.getString(R.string.loadmore)));
        }
    }

    @Override
    public String getPromptText() {
        if (searchMode) {
            return "搜索结果列表界面";
        } else {
            return title + "界面";
        }
    }

    @Override
    public void onCmdItemClicked(CommandItem item) {
        // pagination is non-null here, because the command is only added when it is. For example,
        // page 2 loads page 3.
        loadPage(pagination.getPage() + 1);
    }

    @Override
    public void onDataItemClicked(BaseItem2 item) {
        Fusion.syncTTS("[p500]");
        final BaseItem entry = (BaseItem) item;
        // An entry with a layer is a deeper level. Its id becomes the source id of a new list,
        // which keeps the same method.
        if (entry.getLayer() != null) {
            mActivity.enter(new SourceListFragment(mActivity, entry.getTitle(), entry.getId(), entry.getLayer(), method));
            return;
        }
        String downloadUrl = entry.getDownloadUrl();
        Log.e("Util_", "=========downloadUrl:"+downloadUrl);
        Log.e("Util_", "=========json:"+ JSON.toJSON(entry));
        // An entry without a link has its detail fetched. The reply is stored on the entry, and
        // the link is read again from it; an entry with a link is played.
        if (TextUtils.isEmpty(downloadUrl)) {
            HttpMethods.querySourceDetail(mActivity, entry, new QueryResponseIAsyncPostTask<LiveUrlData>() {

                @Override
                public void onJsonParse(String json) {
                    response = JSON.parseObject(json, new TypeReference<QueryResponse<LiveUrlData>>() {
                    });
                }

                @Override
                public void onComplete() {
                    entry.setDatas(response.getItems());
                    String downloadUrl = entry.getDownloadUrl();
                    Log.e("Util_", "====1=====downloadUrl:"+downloadUrl);
                    // The link is still empty after the detail was stored, so failure is spoken
                    // and the screen stays.
                    if (TextUtils.isEmpty(downloadUrl)) {
                        Fusion.syncTTS("获取链接失败");
                    } else {
                        playItem(entry);
                    }
                }
            });
        } else {
            playItem(entry);
        }
    }
}
