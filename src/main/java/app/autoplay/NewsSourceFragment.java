/*
 * Lets the user pick what the news autoplay feature reads, and reports the choice upward as one
 * hyphen-joined string through the RefreshRequestHandler it was built with. The list shows a fixed
 * command entry for the built-in news_sina channels plus the news sources fetched through
 * NewsSourceApi. The built-in path goes through ChannelFragment; a fetched source goes through
 * CategoryFragment and SubCategoryFragment, which crawl the source with its CrawlRule. Each pushed
 * fragment gets a handler that calls mActivity.back() before passing the result on, so every level
 * of the stack pops itself as the result travels up. Crawl settings reach CallReadConfig along the
 * way.
 */
package app.autoplay;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.common.SpeakManager;
import com.elvator.news.R;
import com.elvator.news.chanel.BeanListItem;
import com.elvator.news.chanel.NewsChannels;
import com.elvator.news.crawler.CrawlManager;
import com.elvator.news.entity.Category;
import com.elvator.news.entity.CrawlRule;
import com.elvator.news.entity.NewsSourceBrief;
import com.elvator.news.entity.NewsSourceConfig;
import com.elvator.news.entity.QueryResponse;
import com.elvator.game.DTO.DataResponse;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.IAsyncTask;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import config.CallReadConfig;
import app.news.DataPostTask;
import app.news.NewsSourceApi;
import app.news.QueryResultTask;

public class NewsSourceFragment extends CommonListFragment {
    /**
     * Inner class, so it can use the enclosing fragment's context. It lists channel names for one
     * built-in source, or the channels of one category when a category is given, and returns
     * "source-channel" or "category-channel" strings.
     */
    public class ChannelFragment extends CommonListFragment {
        private String[] channels;

        private String category;

        private int sourceId;

        /**
         * Top-level channel list: the names come from a string-array resource picked by sourceId.
         */
        public ChannelFragment(CommonListActivity mActivity, RefreshRequestHandler handler, int sourceId) {
            super(mActivity, handler);
            this.sourceId = sourceId;
            loadChannels(sourceId);
        }

        /**
         * Second level: the names are the NewsChannels entries whose type matches category.
         */
        public ChannelFragment(CommonListActivity mActivity, RefreshRequestHandler handler, int sourceId, String category) {
            super(mActivity, handler);
            this.sourceId = sourceId;
            this.category = category;
            filterChannels(category);
        }

        /**
         * Only R.string.news_sina and R.string.eastday_line map to an array; any other id leaves
         * channels unassigned.
         */
        private void loadChannels(int sourceId) {
            if (sourceId == R.string.news_sina) {
                channels = mActivity.getResources().getStringArray(R.array.sina_channel_1);
            } else if (sourceId == R.string.eastday_line) {
                channels = mActivity.getResources().getStringArray(R.array.east_channel);
            }
        }

        /**
         * Keeps NewsChannels order; a category that no channel matches gives an empty array and so
         * an empty list.
         */
        private void filterChannels(String category) {
            List<String> chans = new ArrayList<>();
            for (NewsChannels.NewsChannel ch : NewsChannels.channels) {
                if (ch.getType().equals(category)) {
                    chans.add(ch.getTitle());
                }
            }

            channels = chans.toArray(new String[0]);
        }

        @Override
        public void fillListView(List<BaseItem2> listItems) {
            for (int i = 0; i < channels.length; ++i) {
                // Each item carries the channel title both as its label and as its entity, which
                // onDataItemClicked reads back as a String.
                listItems.add(new BeanListItem(channels[i], null, channels[i]));
            }
        }

        @Override
        public String getPromptText() {
            return "自动播放资源子类别选择界面";
        }

        @Override
        public void onDataItemClicked(BaseItem2 baseItem) {
            BeanListItem item = (BeanListItem) baseItem;
            String channel = (String) item.getEntity();
            // With a category set, this is the nested list: it pops itself and hands
            // "category-channel" to the wrapper handler created below. That handler pops the
            // first-level list and prefixes the source label, so for labels S, C and N the caller
            // gets "S-C-N". The first-level news_sina list instead opens a nested list filtered by
            // the clicked entry.
            if (sourceId == R.string.news_sina) {
                // Sina entries are categories first, then channels within the chosen category
                if (!Fusion.isEmpty(category)) {
                    mActivity.back();
                    handler.onRefreshRequest(category + "-" + channel);
                } else {
                    mActivity.enter(new ChannelFragment(mActivity, new RefreshRequestHandler() {

                        @Override
                        public void onRefreshRequest(Object param) {
                            mActivity.back();
                            handler.onRefreshRequest(mActivity.getString(sourceId) + "-" + param);
                        }
                    }, sourceId, channel));
                }
            } else {
                // Sources other than news_sina have one level, giving "sourceLabel-channel".
                mActivity.back();
                handler.onRefreshRequest(mActivity.getString(sourceId) + "-" + channel);
            }
        }
    }
    /**
     * Briefs from the last successful querySourceList call; null until it answers, so only the
     * command entry is listed before then.
     */
    private List<NewsSourceBrief> sources;

    /**
     * Stops a second source query from starting while one is in flight. Both the success and
     * failure callbacks clear it, so a later loadSources can retry.
     */
    private boolean loading = false;

    public NewsSourceFragment(CommonListActivity mActivity, RefreshRequestHandler handler) {
        super(mActivity, handler);
        loadSources();
    }

    private void loadSources() {
        if (loading) return;

        loading = true;
        NewsSourceApi.querySourceList(new QueryResultTask<NewsSourceBrief>(mActivity) {
            @Override
            public void onDataSaved() {
                // sources is filled before refreshFragment is called, because fillListView reads
                // it.
                sources = response.getItems();
                loading = false;
                refreshFragment();
            }

            @Override
            public void parseData(String result) {
                response = JSON.parseObject(result, new TypeReference<QueryResponse<NewsSourceBrief>>() {
                });
            }

            @Override
            public boolean onFail() {
                loading = false;
                return true;
            }
        });
    }

    /**
     * Fetches the full config for one source and parses its sourceJson into a CrawlRule with Gson.
     * If the response or object is null, the JSON is null or empty, parsing throws, or the rule is
     * null, control falls through to the spoken failure message and no fragment is pushed.
     */
    private void openSource(NewsSourceBrief source) {
        NewsSourceApi.getSourceDetail(source.getId(), new DataPostTask<NewsSourceConfig>() {
            // Passed to CategoryFragment as its handler: it pops this fragment and forwards the
            // finished selection unchanged to the caller.
            private void returnResult(Object param) {
                mActivity.back();
                handler.onRefreshRequest(param);
            }

            @Override
            public void onDataSaved() {
                if (response != null && response.getObject() != null) {
                    NewsSourceConfig source = response.getObject();
                    String sourceJson = source.getSourceJson();
                    if (sourceJson != null && !sourceJson.isEmpty()) {
                        try {
                            Gson gson = new Gson();
                            CrawlRule rule = gson.fromJson(sourceJson, CrawlRule.class);
                            if (rule != null) {
                                // The raw JSON is stored only after it has parsed into a non-null
                                // rule.
                                CallReadConfig.getInstance().setCrawlRuleJson(sourceJson);
                                mActivity.enter(new CategoryFragment(mActivity, this::returnResult, rule, source.getName()));
                                return;
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }
                SpeakManager.getInstance().speakDefault("加载新闻源失败");
            }

            @Override
            public void parseData(String result) {
                response = JSON.parseObject(result, new TypeReference<DataResponse<NewsSourceConfig>>() {
                });
            }
        });
    }

    @Override
    public void fillListView(List<BaseItem2> listItems) {
        // Always the first row, even before the source list arrives. Its cmdStrId becomes the
        // sourceId of ChannelFragment in onCmdItemClicked.
        listItems.add(new CommandItem(R.string.news_sina, mActivity.getString(R.string.news_sina)));

        if (sources != null && !sources.isEmpty()) {
            for (NewsSourceBrief source : sources) {
                listItems.add(new BeanListItem(source.getName(), "", source));
            }
        }
    }

    @Override
    public String getPromptText() {
        return "新闻自动播放资源选择界面";
    }

    @Override
    public void onCmdItemClicked(CommandItem item) {
        // The wrapper pops this fragment once ChannelFragment has popped itself, then passes the
        // string up unchanged.
        mActivity.enter(new ChannelFragment(mActivity, new RefreshRequestHandler() {

            @Override
            public void onRefreshRequest(Object param) {
                mActivity.back();
                handler.onRefreshRequest(param);
            }
        }, item.cmdStrId));
    }

    @Override
    public void onDataItemClicked(BaseItem2 baseItem) {
        // Only rows whose entity is a NewsSourceBrief are handled here; anything else goes to the
        // base class.
        if (baseItem instanceof BeanListItem) {
            Object entity = ((BeanListItem) baseItem).getEntity();
            if (entity instanceof NewsSourceBrief) {
                NewsSourceBrief source = (NewsSourceBrief) entity;
                SpeakManager.getInstance().speakDefault("正在加载" + source.getName());
                openSource(source);
            } else {
                super.onDataItemClicked(baseItem);
            }
        } else {
            super.onDataItemClicked(baseItem);
        }
    }

    /**
     * Static nested class: it crawls the chosen source's top-level categories with its CrawlRule
     * and opens SubCategoryFragment for the chosen one.
     */
    private static class CategoryFragment extends CommonListFragment {
        private final CrawlRule rule;

        private final String sourceName;

        private CrawlManager crawler;

        private List<Category> categories;

        CategoryFragment(CommonListActivity activity, RefreshRequestHandler handler, CrawlRule rule, String sourceName) {
            super(activity, handler);

            this.rule = rule;
            this.sourceName = sourceName;

            crawler = new CrawlManager(mActivity);

            loadCategories();
        }

        private void loadCategories() {
            SpeakManager.getInstance().speakDefault("正在获取分类列表");

            // The crawl runs in doInBackground. The result code is 200 for a non-empty list, 0 for
            // a null or empty one, and -1 when fetchCategories throws. categories is assigned on
            // that path and later read by fillListView.
            AsyncTaskDialog.open(mActivity, null, "获取分类列表", new IAsyncTask() {
                @Override
                public void onCanceled() {

                }

                @Override
                public Integer doInBackground(AsyncTaskDialog dialog) {
                    try {
                        categories = crawler.fetchCategories(rule);
                        return categories != null && !categories.isEmpty() ? 200 : 0;
                    } catch (Exception e) {
                        return -1;
                    }
                }

                @Override
                public boolean onSuccess() {
                    refreshFragment();
                    return true;
                }

                // On failure it speaks a message and pops itself, so the user returns to the
                // source list.
                @Override
                public boolean onFail(int result) {
                    SpeakManager.getInstance().speakDefault("分类获取失败");
                    mActivity.back();
                    return true;
                }
            });
        }

        /**
         * Handler given to SubCategoryFragment: pops this list, then forwards the value to
         * openSource's returnResult.
         */
        private void returnResult(Object param) {
            mActivity.back();
            this.handler.onRefreshRequest(param);
        }

        @Override
        public void fillListView(List<BaseItem2> listItems) {
            if (categories != null && !categories.isEmpty()) {
                for (Category category : categories) {
                    listItems.add(new BeanListItem(category.getName(), "", category));
                }
            } else {
                // Placeholder row with command id 0 when the crawl found nothing; this class does
                // not override onCmdItemClicked.
                listItems.add(new CommandItem(0, "暂无分类"));
            }
        }

        @Override
        public String getPromptText() {
            return sourceName + "分类选择";
        }

        @Override
        public void onDataItemClicked(BaseItem2 baseItem) {
            if (baseItem instanceof BeanListItem) {
                Object entity = ((BeanListItem) baseItem).getEntity();
                if (entity instanceof Category) {
                    Category category = (Category) entity;
                    // Categories without a link are rejected, because SubCategoryFragment crawls
                    // from the link and would only pop itself.
                    if (Fusion.isEmpty(category.getLink())) {
                        SpeakManager.getInstance().speakDefault("该分类无链接，无法用于自动播报");
                        return;
                    }
                    mActivity.enter(new SubCategoryFragment(mActivity, this::returnResult, rule, sourceName, category));
                }
            }
        }
    }

    /**
     * Static nested class: it crawls the chosen category's link for subcategories and finishes the
     * selection. If the crawl fails, the parent category itself is used.
     */
    private static class SubCategoryFragment extends CommonListFragment {
        private final CrawlRule rule;

        private final String sourceName;

        private final Category category;

        private CrawlManager crawler;

        private List<Category> subCategories;

        SubCategoryFragment(CommonListActivity activity, RefreshRequestHandler handler, CrawlRule rule, String sourceName, Category category) {
            super(activity, handler);

            this.rule = rule;
            this.sourceName = sourceName;
            this.category = category;

            crawler = new CrawlManager(mActivity);

            loadSubCategories();
        }

        /**
         * Needs a link to crawl from; without one it speaks a message and pops itself. Both crawl
         * callbacks go through runOnUiThread before they touch the list or navigate.
         */
        private void loadSubCategories() {
            String parentLink = category.getLink();
            if (Fusion.isEmpty(parentLink)) {
                SpeakManager.getInstance().speakDefault("该分类无链接");
                mActivity.back();
                return;
            }
            crawler.fetchSubCategoriesAsync(rule, parentLink, new CrawlManager.Callback<List<Category>>() {
                @Override
                public void onError(Exception error) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SpeakManager.getInstance().speakDefault("获取子分类失败, 使用当前分类");
                            // Error fallback: returns the parent category, so the user still gets
                            // a usable selection.
                            returnSelection(sourceName, category.getName(), category.getLink());
                        }
                    });
                }

                @Override
                public void onSuccess(List<Category> data) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            subCategories = data;
                            refreshFragment();
                        }
                    });
                }
            });
        }

        /**
         * Stores the link and name in CallReadConfig, then sends "engine-source-category" up the
         * chain. For labels E, N and C the string is "E-N-C". Three back() calls in total (here,
         * CategoryFragment.returnResult, openSource's returnResult) pop every fragment this flow
         * pushed before the original handler runs.
         */
        private void returnSelection(String sourceName, String categoryName, String link) {
            CallReadConfig.getInstance().setCategoryLink(link);
            CallReadConfig.getInstance().setCategoryName(categoryName);

            String value = mActivity.getString(R.string.crawler_engine)
                    + "-" + sourceName + "-" + categoryName;
            mActivity.back();
            handler.onRefreshRequest(value);
        }

        @Override
        public void fillListView(List<BaseItem2> listItems) {
            // A successful but empty crawl leaves the list empty, with no placeholder row unlike
            // CategoryFragment.
            if (subCategories != null && !subCategories.isEmpty()) {
                for (Category subCategory : subCategories) {
                    listItems.add(new BeanListItem(subCategory.getName(), "", subCategory));
                }
            }
        }

        @Override
        public String getPromptText() {
            return category.getName() + "子分类选择";
        }

        @Override
        public void onDataItemClicked(BaseItem2 baseItem) {
            if (baseItem instanceof BeanListItem) {
                Object entity = ((BeanListItem) baseItem).getEntity();
                if (entity instanceof Category) {
                    Category subCategory = (Category) entity;
                    String link = subCategory.getLink();
                    if (Fusion.isEmpty(link)) {
                        SpeakManager.getInstance().speakDefault("该子分类无链接");
                        return;
                    }
                    returnSelection(sourceName, subCategory.getName(), link);
                }
            }
        }
    }
}
