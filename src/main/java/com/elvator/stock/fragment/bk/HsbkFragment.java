/*
 * Shows a spoken list of board categories taken from a JSON side menu fetched over HTTP. Only the
 * sub-entries of the top-level entry titled 沪深京板块 are kept and turned into list items.
 * fillListView starts the load when menuItems is empty and no load is running. The task callbacks
 * clear isLoading, and onSuccess calls refreshFragment once items exist. Clicking an item opens a
 * BoardsListFragment built from that item's identifier and title.
 */
package com.elvator.stock.fragment.bk;

import android.text.TextUtils;

import com.elvator.common.BaseItem2;
import com.elvator.common.SpeakManager;
import com.elvator.stock.R;
import com.elvator.stock.net.OkHttpClientHelper;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.IAsyncTask;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HsbkFragment extends CommonListFragment {

    private static final String TAG = "HsbkFragment";

    /**
     * Filled by parseSubMenu, or handed in by the second constructor, in which case that same list
     * is used and any parse appends to it; fillListView copies it into the display list.
     */
    private List<HsbkListItem> menuItems = new ArrayList<>();
    /**
     * Set before the dialog opens and cleared in the cancel, fail and success callbacks, so
     * fillListView cannot start a second request while one is open.
     */
    private boolean isLoading = false;

    public HsbkFragment(CommonListActivity activity) {
        super(activity);
    }

    public HsbkFragment(CommonListActivity activity, List<HsbkListItem> menuItems) {
        super(activity);
        this.menuItems = menuItems;
    }

    private void loadMenuData() {
        isLoading = true;
        AsyncTaskDialog.open(mActivity, null, "加载", new IAsyncTask() {
            private String responseData;

            @Override
            public Integer doInBackground(AsyncTaskDialog asyncTaskDialog) {
                // Returns -1 only when an exception is thrown; an empty response falls through to
                // the final return 200, and onSuccess then reports the failure because menuItems
                // is still empty.
                try {
                    // 构建请求URL
                    String url = "https://quote.eastmoney.com/center/api/sidemenu_new.json";

                    // 发送GET请求
                    responseData = OkHttpClientHelper.getInstance().get(url, null, null);

                    if (!TextUtils.isEmpty(responseData)) {
                        parseMenuData(responseData);
                        return 200;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "加载菜单数据异常" + e);
                    return -1;
                }
                return 200;
            }

            @Override
            public void onCanceled() {
                isLoading = false;
            }

            @Override
            public boolean onFail(int code) {
                // A failed load speaks the error and leaves this screen, since there is nothing to
                // show.
                isLoading = false;
                Fusion.syncForceTTS("加载板块分类失败");
                mActivity.back();
                return false;
            }

            @Override
            public boolean onSuccess() {
                isLoading = false;
                // Success with no parsed items speaks the same failure text but stays on the
                // screen and skips the refresh.
                if (menuItems.isEmpty()) {
                    Fusion.syncForceTTS("加载板块分类失败");
                    return false;
                }
                refreshFragment();
                return true;
            }
        });
    }

    /**
     * A missing sidemenu array or a JSON error is only logged, leaving menuItems as it was. The
     * loop stops at the first matching entry, so a later entry with the same title is ignored.
     */
    private void parseMenuData(String jsonData) {
        try {
            JSONObject jsonObject = new JSONObject(jsonData);

            // 获取sidemenu数组
            JSONArray sidemenuArray = jsonObject.optJSONArray("sidemenu");
            if (sidemenuArray == null) {
                Log.e(TAG, "未找到sidemenu数组");
                return;
            }

            // 遍历主菜单项
            for (int i = 0; i < sidemenuArray.length(); i++) {
                JSONObject mainMenuItem = sidemenuArray.getJSONObject(i);

                String mainTitle = mainMenuItem.optString("title");

                // 查找"沪深京板块"
                if ("沪深京板块".equals(mainTitle)) {
                    JSONArray subArray = mainMenuItem.optJSONArray("sub");
                    if (subArray != null) {
                        parseSubMenu(subArray);
                    }
                    break;
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "解析JSON数据异常" + e);
        }
    }

    /**
     * An entry whose own sub list is non-empty adds its children instead of itself. For example, a
     * title A with sub [B, C] yields items B and C but no item A. Entries without a title are
     * skipped before their children are looked at.
     */
    private void parseSubMenu(JSONArray subArray) throws JSONException {
        Log.i(TAG, "parseSubMenu" + subArray);
        for (int i = 0; i < subArray.length(); i++) {
            JSONObject menuItem = subArray.getJSONObject(i);
            String title = menuItem.optString("title");
            String path = menuItem.optString("path");
            String id = menuItem.optString("id");

            // 过滤掉title为空的
            if (TextUtils.isEmpty(title)) {
                continue;
            }

            // 优先使用id，如果没有id则使用path
            String bkId = !TextUtils.isEmpty(id) ? id : path;

            // 检查是否有嵌套的sub列表
            JSONArray nestedSubArray = menuItem.optJSONArray("sub");
            if (nestedSubArray != null && nestedSubArray.length() > 0) {
                // 如果有嵌套列表，解析每个嵌套项
                for (int j = 0; j < nestedSubArray.length(); j++) {
                    JSONObject nestedItem = nestedSubArray.getJSONObject(j);
                    String nestedTitle = nestedItem.optString("title");
                    String nestedPath = nestedItem.optString("path");
                    String nestedId = nestedItem.optString("id");

                    // The fixed text is removed before the empty check, so a nested title made
                    // only of that text is skipped.
                    String cleanTitle = nestedTitle.replace("东财", "");

                    // 过滤掉title为空的
                    if (TextUtils.isEmpty(cleanTitle)) {
                        continue;
                    }

                    String nestedBkId = !TextUtils.isEmpty(nestedId) ? nestedId : nestedPath;

                    menuItems.add(new HsbkListItem(0, cleanTitle, nestedBkId));
                }
            } else {
                String cleanTitle = title;

                menuItems.add(new HsbkListItem(0, cleanTitle, bkId));
            }
        }

        Log.i(TAG, "parseSubMenu 完成，总菜单项数: " + menuItems.size());
    }

    @Override
    public void fillListView(List<BaseItem2> actionItems) {
        // Loads only on an empty list with no load running; otherwise it shows whatever has been
        // parsed.
        if (menuItems.isEmpty() && !isLoading) {
            loadMenuData();
            return;
        }
        actionItems.addAll(menuItems);
    }

    @Override
    public String getPromptText() {
        return "板块分类";
    }

    @Override
    public void onDataItemClicked(BaseItem2 item) {
        // The cast relies on fillListView adding only HsbkListItem entries to the data list.
        HsbkListItem menuItem = (HsbkListItem) item;
        Log.i(TAG, "菜单项点击 - 名称: " + menuItem.getTitle() + ", 标识: " + menuItem.getIdentifier() + ", 类型: " + menuItem.cmdStrId);
        SpeakManager.getInstance().speakPriorityDefault(mActivity.getString(R.string.enter));
        mActivity.enter(new BoardsListFragment(mActivity, menuItem.getIdentifier(), menuItem.getTitle()));
    }

    // 菜单项类
    public class HsbkListItem extends BaseItem2 {
        /**
         * Both item constructions in this file pass 0, and the click handler only logs this value.
         */
        public int cmdStrId;
        private String title;
        private String identifier;

        public HsbkListItem(int cmdStrId, String title, String identifier) {
            this.cmdStrId = cmdStrId;
            this.title = title;
            this.identifier = identifier;
        }

        /**
         * Display text and spoken text are both the title, so what is shown and what is read out
         * always match.
         */
        @Override
        protected String getItem() {
            return title;
        }

        @Override
        protected String getSpeakString() {
            return title;
        }

        public String getTitle() {
            return title;
        }

        public String getIdentifier() {
            return identifier;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setIdentifier(String identifier) {
            this.identifier = identifier;
        }
    }
}
