/*
 * Lists a book source's explore categories after a search entry. The first fillListView finds
 * exploreKinds null and requests the source detail over HTTP, with this as the callback.
 * handleResponse parses the detail, caches it in the database and derives the categories from its
 * source JSON through LegadoBridge. onSuccess then refreshes the list, and the next fill builds
 * the items. A category tap or a search opens a NovelListFragment with the fetched detail, so both
 * rely on sourceResponse being set.
 */
package com.elvator.legado;

import android.os.Handler;
import android.text.InputType;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvator.book.R;
import com.elvator.book.post.HttpMethods;
import com.elvator.common.BaseItem2;
import com.elvator.dmbook.bean.DataResponse;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.evlelix.legado.booksource.LegadoBridge;
import com.evlelix.legado.booksource.api.ExploreKind;

import java.util.List;

import app.booksource.BookSourceDetail;
import app.booksource.BookSourceItem;
import app.booksource.SearchBookItem;
import cache.BookSourceCache;
import app.novel.db.BookSourceEntity;

/**
 * 书源发现列表
 */
public class ExploreKindsFragment extends CommonListFragment implements AsyncPostDialog.IAsyncPostTask {
    /**
     * Stays null until a response is handled, and while it is null each fill sends the request
     * again.
     */
    private List<ExploreKind> exploreKinds;
    private DataResponse<BookSourceDetail> sourceResponse;
    /**
     * Created on the constructing thread and used only to delay opening search results.
     */
    private Handler handler = new Handler();
    private BookSourceItem bookSource;

    public ExploreKindsFragment(CommonListActivity activity, BookSourceItem bookSource) {
        super(activity);
        this.bookSource = bookSource;
    }

    /**
     * 缓存书源数据到数据库
     */
    private void cacheBookSource(BookSourceDetail sourceDetail) {
        // Failures are only logged, so a caching error never stops the categories from loading.
        try {
            BookSourceCache dao = BookSourceCache.getInstance(mActivity);

            // 直接使用sourceDetail的属性创建BookSourceEntity
            BookSourceEntity entity = new BookSourceEntity();
            entity.setId(sourceDetail.getId());
            entity.setName(sourceDetail.getName());
            entity.setRemark(sourceDetail.getRemark());
            entity.setSortOrder(sourceDetail.getSortOrder());
            entity.setOfficialUrl(sourceDetail.getOfficialUrl());
            // The boolean enabled flag is stored as 1 or 0.
            entity.setEnabled(sourceDetail.isEnabled() ? 1 : 0);
            entity.setSourceJson(sourceDetail.getSourceJson());
            entity.setCdate(sourceDetail.getCdate());
            entity.setVs(sourceDetail.getVs());
            dao.save(entity);

            Log.e("cacheBookSourceToDatabase: 数据源缓存成功 - " + sourceDetail.getName());

        } catch (Exception e) {
            Log.e("cacheBookSourceToDatabase: 缓存失败", e.getMessage());
        }
    }

    @Override
    public void fillListView(List<BaseItem2> items) {
        // While loading, no items are added, so the list stays empty until onSuccess refreshes it.
        if (exploreKinds == null) {
            HttpMethods.queryLegadoBookSourceDetail(mActivity, String.valueOf(bookSource.getId()), this);
        } else {
            SearchBookItem searchBook = new SearchBookItem();
            // The search entry always comes first, and categories follow in exploreKinds order.
            // onDataItemClicked tells the entry apart through isSearch.
            searchBook.setSearch(true);
            searchBook.setTitle(mActivity.getString(R.string.search_books));
            items.add(searchBook);

            for (ExploreKind exploreKind : exploreKinds) {
                SearchBookItem book = new SearchBookItem();
                book.setTitle(exploreKind.getTitle());
                // A null category URL becomes "". The style, when present, is stored as text in
                // the sourceName field.
                book.setUrl(exploreKind.getUrl() != null ? exploreKind.getUrl() : "");
                if (exploreKind.getStyle() != null) {
                    book.setSourceName(exploreKind.getStyle().toString());
                }
                items.add(book);
            }
        }
    }

    @Override
    public String getPromptText() {
        return "分类列表界面";
    }

    @Override
    public int handleResponse(String response) throws Exception {
        Log.i("handleResponse: ", response);
        JSONObject json = JSON.parseObject(response);
        // Code and result are set before the detail is parsed, so onFail can still speak the
        // result message if a later step throws.
        sourceResponse = new DataResponse<>(json.getIntValue("code"), json.getString("result"));

        // Expects an "object" member. Without it, sourceDetailJson is null and the next call
        // throws out of handleResponse.
        JSONObject sourceDetailJson = json.getJSONObject("object");
        BookSourceDetail sourceDetail = new BookSourceDetail();
        sourceDetail.setId(sourceDetailJson.getIntValue("id"));
        sourceDetail.setName(sourceDetailJson.getString("name"));
        sourceDetail.setRemark(sourceDetailJson.getString("remark"));
        sourceDetail.setSortOrder(sourceDetailJson.getIntValue("sortOrder"));
        sourceDetail.setOfficialUrl(sourceDetailJson.getString("officialUrl"));
        sourceDetail.setEnabled(sourceDetailJson.getBooleanValue("enabled"));
        sourceDetail.setSourceJson(sourceDetailJson.getString("sourceJson"));
        sourceDetail.setCdate(sourceDetailJson.getLongValue("cdate"));
        sourceDetail.setVs(sourceDetailJson.getIntValue("vs"));
        sourceResponse.setObject(sourceDetail);
        Log.i("sourceDetailResponse: ", sourceResponse.toString());

        // 缓存书源数据到数据库
        cacheBookSource(sourceResponse.getObject());

        // Categories come from the source's own JSON rule text and are stored only after the
        // caching attempt.
        List<ExploreKind> exploreKinds = LegadoBridge.exploreKindsSync(sourceResponse.getObject().getSourceJson());
        this.exploreKinds = exploreKinds;
        Log.i("exploreKinds: ", exploreKinds.toString());
        return sourceResponse.getCode();
    }

    @Override
    public void onDataItemClicked(BaseItem2 item) {
        SearchBookItem book = (SearchBookItem) item;
        if (book.isSearch()) {
            // A submitted keyword opens the results through the handler after a 50 ms delay.
            InputDialog.openInput(mActivity, "请输入搜索关键字", null, null, InputType.TYPE_CLASS_TEXT, InputDialog.DefaultValidator, content -> postSearchDelayed(content));
        } else {
            // A category tap passes the item with a null keyword, while a search passes a null
            // item with the keyword.
            mActivity.enter(new NovelListFragment(mActivity, bookSource, book, null, sourceResponse.getObject()));
        }
    }

    private void postSearchDelayed(String content) {
        handler.postDelayed(() -> openSearchResults(content), 50);
    }

    private void openSearchResults(String content) {
        mActivity.enter(new NovelListFragment(mActivity, bookSource, null, content, sourceResponse.getObject()));
    }

    @Override
    public boolean onFail() {
        try {
            // Without any response, nothing is spoken and false is returned. The finally block
            // still goes back in every case.
            if (sourceResponse == null) {
                return false;
            }
            Fusion.syncTTS(sourceResponse.getResult());
        } finally {
            mActivity.back();
        }
        return true;
    }

    @Override
    public boolean onSuccess() {
        // Refreshing calls fillListView again, now with exploreKinds set, which builds the list.
        Fusion.syncTTS("加载成功");
        refreshListView();
        return true;
    }
}
