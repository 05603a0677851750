/*
 * Shows a spoken list of part items for a book source. The items are either handed in ready-made
 * or fetched from the server by source id. The fetch callback filters and sorts the reply into the
 * parts field, which the next fillListView call then reads. Tapping an item opens a nested
 * PartListFragment if it has children. A leaf item opens a SourceListFragment instead; a search
 * leaf first asks for a keyword.
 */
package ui.browse;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.elvator.book.entity.PartItem;
import com.elvator.book.post.HttpMethods;
import com.elvator.book.post.QueryResponse;
import com.elvator.book.post.QueryResponseIAsyncPostTask;
import com.elvator.common.BaseItem2;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.Collections;
import java.util.List;

public class PartListFragment extends CommonListFragment {

    /**
     * Read only when parts is null or empty, as the id sent to queryPartList.
     */
    private int sourceId;
    private final String title;
    /**
     * Starts as the handed-in list, or as null, and is replaced by the fetched items. Once it
     * holds items, fillListView stops querying and shows them.
     */
    private List<PartItem> parts = null;

    public PartListFragment(CommonListActivity activity, List<PartItem> parts, String title) {
        super(activity);
        this.parts = parts;
        this.title = title;
    }

    public PartListFragment(CommonListActivity activity, int sid, String title) {
        super(activity);
        this.sourceId = sid;
        this.title = title;
    }

    @Override
    public void fillListView(List<BaseItem2> list) {
        // While the query is running the list stays empty. The reply fills parts and asks for a
        // refresh.
        if (parts == null || parts.isEmpty()) {
            HttpMethods.queryPartList(mActivity, sourceId, new QueryResponseIAsyncPostTask<PartItem>() {

                @Override
                public void onJsonParse(String json) {
                    response = JSON.parseObject(json, new TypeReference<QueryResponse<PartItem>>(){});
                }

                @Override
                public void onComplete() {
                    parts = response.getItems();
                    for (PartItem item : parts) {
                        // Removes only the first item with this method type. The break is needed,
                        // because going on with the for-each after a remove would throw
                        // ConcurrentModificationException.
                        if (TextUtils.equals(item.getMethodType(), "KuGouMusicLycSearch")) {
                            parts.remove(item);
                            break;
                        }
                    }
                    // An empty list would query again on refresh, so it leaves the screen instead.
                    if (parts.isEmpty()) {
                        Fusion.syncForceTTS("没有相关内容!");
                        mActivity.back();
                        return;
                    }
                    // The order comes from PartItem's own comparison.
                    Collections.sort(parts);
                    refreshListView();
                }

                @Override
                public boolean onFail() {
                    // Leaves the screen before the default failure handling runs.
                    mActivity.back();
                    return super.onFail();
                }
            });
        } else {
            list.addAll(parts);
        }
    }

    @Override
    public String getPromptText() {
        // For example, the title "小说" gives the prompt "小说界面".
        return title+"界面";
    }

    @Override
    public void onDataItemClicked(BaseItem2 item) {
        Fusion.syncTTS("[p500]");
        final PartItem part = (PartItem) item;
        if (part.isHasNext()) {
            List<PartItem> list = part.getPartItemList();
            // Children that are already loaded are shown directly. Otherwise the child screen
            // queries by the id of the sub item.
            if (list != null && list.size() > 0) {
                mActivity.enter(new PartListFragment(mActivity, list, part.getTitle()));
            } else {
                mActivity.enter(new PartListFragment(mActivity, part.getSubItem().getId(), part.getTitle()));
            }
        } else {
            if ("search".equals(part.getFinalType())){
                InputDialog.openInput(mActivity, "请输入搜索关键字", null, null, 1, InputDialog.DefaultValidator, new InputDialog.IInputHandler() {
                    @Override
                    public void onInput(String text) {
                        // The keyword is wrapped as [{"key":"keyword","value":text}]. That JSON is
                        // passed as the source id, with layer 1; for text "abc" it becomes
                        // [{"key":"keyword","value":"abc"}].
                        JSONObject array = new JSONObject();
                        array.put("key", "keyword");
                        array.put("value", text);
                        JSONArray arrays = new JSONArray();
                        arrays.add(array);
                        mActivity.enter(new SourceListFragment(mActivity, text, arrays.toJSONString(), 1, part.getMethodType()));
                    }
                });
            } else {
                // A non-search leaf passes its numeric id as a string, with a null layer.
                mActivity.enter(new SourceListFragment(mActivity, part.getTitle(), String.valueOf(part.getId()), null, part.getMethodType()));
            }
        }
    }
}
