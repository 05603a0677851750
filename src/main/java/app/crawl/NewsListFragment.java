/*
 * Presents a spoken list of news sources and walks the user from a chosen source down to its
 * articles. The first fill queries the source list from NewsSourceApi and redraws once it arrives.
 * Picking a source fetches its config, parses the embedded JSON into a CrawlRule with Gson and
 * creates a CrawlManager, both kept in fields. Those two fields are shared by loadCategories,
 * loadSubCategories and loadArticles, which each run one crawl inside an AsyncTaskDialog and
 * return at once if no crawler exists yet. Results open nested list fragments in order:
 * categories, then optional sub-categories, then a CrawlArticleFragment.
 */
package app.crawl;

import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.common.SpeechManager;
import com.elvator.news.CrawlEngineTestActivity;
import com.elvator.news.GetNewsActivity;
import com.elvator.news.NewsSettingActivity;
import com.elvator.news.R;
import com.elvator.news.SinaNewsActivity;
import com.elvator.news.chanel.BeanListItem;
import com.elvator.news.crawler.CrawlManager;
import com.elvator.news.entity.Article;
import com.elvator.news.entity.Category;
import com.elvator.news.entity.CrawlRule;
import com.elvator.news.entity.NewsEnum;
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

import util.Logger2;

import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.List;

import app.news.DataPostTask;
import app.news.NewsSourceApi;
import app.news.QueryResultTask;

public class NewsListFragment extends CommonListFragment {
    /**
     * Set once the source query succeeds, even with zero items, so fillListView stops starting new
     * queries; nothing here resets it.
     */
    private boolean loaded = false;
    /**
     * Items of the last successful source query; null until then, and may be empty.
     */
    private List<NewsSourceBrief> sources;
    // 新闻源爬取规则
    private CrawlRule crawlRule;
    // 新闻爬虫管理器
    private CrawlManager crawler;

    public NewsListFragment(CommonListActivity activity) {
        super(activity);
    }


    /**
     * 获取文章列表
     */
    private void loadArticles(Category category) {
        // loadArticles is reached from both category lists and from loadSubCategories' fallbacks,
        // and each of these needs the crawler created in loadSourceConfig.
        if (crawler == null) {
            return;
        }
        AsyncTaskDialog.open(mActivity, null, "获取" + category.getName(), new IAsyncTask() {
            // Written in doInBackground and read in onSuccess, so the crawl result passes between
            // the two callbacks through this field.
            private List<Article> articles; // 加载的文章列表

            @Override
            public Integer doInBackground(AsyncTaskDialog o) {
                try {
                    // Only page 1 of the category's list is fetched here; the rule, crawler and
                    // link are handed on to CrawlArticleFragment.
                    articles = crawler.fetchList(crawlRule, category.getLink(), 1);
                    // Returns HttpURLConnection.HTTP_OK (200) for a non-empty list, 0 for null or
                    // empty, and -1 when the crawl throws; the exception message is only logged.
                    return articles != null && !articles.isEmpty() ? HttpURLConnection.HTTP_OK : 0;
                } catch (Exception e) {
                    Logger2.error("CrawlNews: " + e.getMessage());
                    return -1;
                }
            }

            @Override
            public boolean onSuccess() {
                // The emptiness check repeats here so that an empty result reaching onSuccess is
                // spoken aloud instead of opening an empty article list.
                if (articles != null && !articles.isEmpty()) {
                    mActivity.enter(new CrawlArticleFragment(mActivity, category.getName(), category.getLink(), articles, crawlRule, crawler));
                } else {
                    SpeechManager.getInstance().speakDefault("未获取到文章");
                }
                return true;
            }

            @Override
            public boolean onFail(int i) {
                SpeechManager.getInstance().speakDefault("文章获取失败");
                return true;
            }

            @Override
            public void onCanceled() {

            }
        });
    }

    /**
     * 获取分类
     */
    private void loadCategories(CrawlRule crawlRule) {
        // The crawlRule parameter hides the field; loadSourceConfig passes the field's own value,
        // so both hold the same rule.
        if (crawler == null) {
            return;
        }
        // 获取分类信息
        AsyncTaskDialog.open(mActivity, null, "获取分类列表", new IAsyncTask() {
            private List<Category> categories; // 加载的分类列表

            @Override
            public Integer doInBackground(AsyncTaskDialog o) {
                try {
                    categories = crawler.fetchCategories(crawlRule);
                    // Same status convention as loadArticles: 200 for a non-empty list, 0 for
                    // empty, -1 on an exception.
                    return categories != null && !categories.isEmpty() ? HttpURLConnection.HTTP_OK : 0;
                } catch (Exception e) {
                    Logger2.error("CrawlNews: " + e.getMessage());
                    return -1;
                }
            }

            @Override
            public boolean onSuccess() {
                if (categories != null && !categories.isEmpty()) {
                    mActivity.enter(new CategoryListFragment(mActivity, categories));
                } else {
                    SpeechManager.getInstance().speakDefault("未获取到分类");
                }
                return true;
            }

            @Override
            public boolean onFail(int i) {
                SpeechManager.getInstance().speakDefault("分类获取失败");
                return true;
            }

            @Override
            public void onCanceled() {

            }
        });
    }

    /**
     * 获取子分类
     */
    private void loadSubCategories(Category category) {
        if (crawler == null) {
            return;
        }
        // 获取分类信息
        AsyncTaskDialog.open(mActivity, null, "获取" + category.getName() + "子分类", new IAsyncTask() {
            private List<Category> categories; // 加载的分类列表

            @Override
            public Integer doInBackground(AsyncTaskDialog o) {
                try {
                    // Asks the crawler for the children of this category's link, using the rule
                    // stored in the field.
                    categories = crawler.fetchSubCategories(crawlRule, category.getLink());
                    return categories != null && !categories.isEmpty() ? HttpURLConnection.HTTP_OK : 0;
                } catch (Exception e) {
                    Logger2.error("CrawlNews: " + e.getMessage());
                    return -1;
                }
            }

            @Override
            public boolean onSuccess() {
                if (categories != null && !categories.isEmpty()) {
                    // The fetched list is stored on the category object itself, not only passed to
                    // the new fragment.
                    category.setSubCategories(categories);
                    mActivity.enter(new SubCategoryListFragment(mActivity, categories));
                } else {
                    // 没有子分类，改为加载文章列表
                    loadArticles(category);
                }
                return true;
            }

            @Override
            public boolean onFail(int i) {
                // 子分类获取失败，改为加载文章列表
                loadArticles(category);
                return true;
            }

            @Override
            public void onCanceled() {

            }
        });
    }

    /**
     * 加载子分类列表
     */
    private class SubCategoryListFragment extends CommonListFragment {
        private final List<Category> categories;

        SubCategoryListFragment(CommonListActivity activity, List<Category> categories) {
            super(activity);
            this.categories = categories;
        }

        @Override
        public void fillListView(List<BaseItem2> list) {
            for (Category it : categories) {
                // Each row carries the Category itself as its entity, so the click handler can
                // cast it back without a lookup.
                list.add(new BeanListItem(it.getName(), "", it));
            }
        }

        @Override
        public String getPromptText() {
            return "子分类列表";
        }

        @Override
        public void onDataItemClicked(BaseItem2 baseItem2) {
            // The casts rely on fillListView adding only BeanListItem rows that hold a Category.
            BeanListItem item = (BeanListItem) baseItem2;
            Category category = (Category) item.getEntity();
            // A category without a link can't be crawled, so the user hears a notice and nothing
            // is fetched.
            if (Fusion.isEmpty(category.getLink())) {
                SpeechManager.getInstance().speakDefault("该分类无链接");
                return;
            }
            // Sub-categories open articles directly; this list has no deeper level.
            loadArticles(category);
        }
    }

    /**
     * 加载分类列表
     */
    private class CategoryListFragment extends CommonListFragment {
        private final List<Category> categories;

        CategoryListFragment(CommonListActivity activity, List<Category> categories) {
            super(activity);
            this.categories = categories;
        }

        @Override
        public void fillListView(List<BaseItem2> list) {
            for (Category cat : categories) {
                list.add(new BeanListItem(cat.getName(), "", cat));
            }
        }

        @Override
        public String getPromptText() {
            // Reads the field, which holds the rule of the source whose categories are shown.
            if (crawlRule != null) {
                return crawlRule.getSiteName() + "分类列表";
            }
            return "分类列表";
        }

        @Override
        public void onDataItemClicked(BaseItem2 baseItem2) {
            BeanListItem item = (BeanListItem) baseItem2;
            Category category = (Category) item.getEntity();
            if (Fusion.isEmpty(category.getLink())) {
                SpeechManager.getInstance().speakDefault("该分类无链接");
                return;
            }
            // 存在子分类
            if (category.hasSubCategories()) {
                // Children already stored on the category open here without a network call.
                mActivity.enter(new SubCategoryListFragment(mActivity, category.getSubCategories()));
                return;
            }
            // 当前站点存在子分类
            boolean subCategory = false;
            // The site counts as having sub-categories if any engine's category config has a
            // sub-category config; null engines and null category configs are skipped. Example:
            // engines [null, one without category, one with sub-category config] sets true at the
            // third and stops.
            if (crawlRule != null && crawlRule.getEngines() != null && crawler != null) {
                for (CrawlRule.EngineConfig eg : crawlRule.getEngines()) {
                    if (eg != null && eg.getCategory() != null && eg.getCategory().hasSubCategoryConfig()) {
                        subCategory = true;
                        break;
                    }
                }
            }
            // Even then, loadSubCategories falls back to the article list when the fetch comes
            // back empty or fails.
            if (subCategory) {
                loadSubCategories(category);
                return;
            }
            loadArticles(category);
        }
    }

    /**
     * 获取新闻源列表
     */
    private void loadNewsSources() {
        // onDataSaved reads the response that parseData built with fastjson from the raw query
        // text.
        NewsSourceApi.querySourceList(new QueryResultTask<NewsSourceBrief>(mActivity) {
            @Override
            public void onDataSaved() {
                sources = response.getItems();
                loaded = true;
                // Redrawing calls fillListView again, which now takes the filled path because
                // loaded is true.
                refreshFragment();
            }

            @Override
            public boolean onFail() {
                SpeechManager.getInstance().speakPriorityDefault("新闻列表加载失败，目前没有可用的网络，请检查网络后再试");
                // Without a source list the fragment has nothing to show, so it leaves through
                // back after the spoken notice.
                mActivity.back();
                return true;
            }

            @Override
            public void parseData(String data) {
                // The anonymous TypeReference keeps the generic type, so items deserialize as
                // NewsSourceBrief rather than plain maps.
                response = JSON.parseObject(data,
                        new TypeReference<QueryResponse<NewsSourceBrief>>() {
                        });
            }
        });
    }

    /**
     * 获取新闻源配置信息，开启新闻阅读
     */
    private void loadSourceConfig(NewsSourceBrief source) {
        // Fetches the detail by the source's id; the crawl rule itself comes as a JSON string
        // inside the returned config.
        NewsSourceApi.getSourceDetail(source.getId(), new DataPostTask<NewsSourceConfig>() {
            @Override
            public void onDataSaved() {
                Logger2.info("LoadNewsSourceFromApi: ", String.valueOf(response));
                if (response == null || response.getObject() == null) {
                    SpeechManager.getInstance().speakDefault(source.getName() + "加载失败");
                    return;
                }
                NewsSourceConfig config = response.getObject();
                String json = config.getSourceJson();
                // An empty rule string means the source can't be crawled, so the user is told and
                // no crawler is made.
                if (json == null || json.isEmpty()) {
                    SpeechManager.getInstance().speakDefault(config.getName() + "没有配置爬取规则");
                    return;
                }
                try {
                    Gson gson = new Gson();
                    // Gson turns the rule string into a CrawlRule; malformed JSON throws and lands
                    // in the catch below, which speaks the message.
                    crawlRule = gson.fromJson(json, CrawlRule.class);
                    if (crawlRule != null) {
                        // A new CrawlManager is made each time a source is opened, replacing the
                        // field that the load methods share.
                        crawler = new CrawlManager(mActivity);
                        loadCategories(crawlRule);
                    } else {
                        SpeechManager.getInstance().speakDefault("新闻源规则解析失败");
                    }
                } catch (Exception e) {
                    Logger2.error("LoadNewsSourceFromApi: " + e.getMessage());
                    SpeechManager.getInstance().speakDefault("加载新闻源失败: " + e.getMessage());
                }
            }

            @Override
            public void parseData(String data) {
                Logger2.debug("LoadNewsSourceFromApi: " + data);
                // Parsed as DataResponse, whose getObject yields the single config, unlike the
                // list query's QueryResponse of items.
                response = JSON.parseObject(data,
                        new TypeReference<DataResponse<NewsSourceConfig>>() {
                        });
            }
        });
    }

    @Override
    public void fillListView(List<BaseItem2> list) {
        // Until a query has returned a result, this fill adds nothing and only starts a query.
        // onDataSaved stores the result and calls refreshFragment, so this method runs again with
        // the list filled.
        if (!loaded && (sources == null || sources.isEmpty())) {
            loadNewsSources();
            return;
        }

        // Example: a query returning sources A and B gives the rows Sina, A, B, settings; a query
        // returning zero sources leaves only Sina and settings.
        list.add(new CommandItem(R.string.news_sina, mActivity.getString(R.string.news_sina)));

        // 添加通过API获取的新闻源列表
        if (sources != null && !sources.isEmpty()) {
            for (NewsSourceBrief source : sources) {
                list.add(new BeanListItem(source.getName(), "", source));
            }
        }

        list.add(new CommandItem(R.string.news_settings, mActivity.getString(R.string.news_settings)));
    }

    @Override
    public String getPromptText() {
        return "";
    }

    @Override
    public void onCmdItemClicked(CommandItem commandItem) {
        // Commands are dispatched by cmdStrId: settings and Sina open their own activities, while
        // the Tencent and ifeng ids open GetNewsActivity with the NewsEnum name as the newsType
        // extra.
        int cmdStrId = commandItem.cmdStrId;
        if (cmdStrId == R.string.news_settings) {
            Intent intent = new Intent(mActivity, NewsSettingActivity.class);
            mActivity.startActivity(intent);
        } else if (cmdStrId == R.string.news_sina) {
            Intent intent = new Intent(mActivity, SinaNewsActivity.class);
            mActivity.startActivity(intent);
        } else if (cmdStrId == R.string.news_tencent) {
            mActivity.startActivity(new Intent(mActivity, GetNewsActivity.class).putExtra("newsType", NewsEnum.NEWSTENCENT.name()));
        } else if (cmdStrId == R.string.news_ifeng) {
            mActivity.startActivity(new Intent(mActivity, GetNewsActivity.class).putExtra("newsType", NewsEnum.NEWSIFENG.name()));
        } else if (cmdStrId == 99999) {
            CrawlEngineTestActivity.start(mActivity);
        }
    }

    @Override
    public void onDataItemClicked(BaseItem2 baseItem2) {
        // Only rows whose entity is a NewsSourceBrief start loading; any other row is ignored
        // here.
        if (baseItem2 instanceof BeanListItem) {
            BeanListItem item = (BeanListItem) baseItem2;
            Object obj = item.getEntity();
            if (obj instanceof NewsSourceBrief) {
                NewsSourceBrief newsSource = (NewsSourceBrief) obj;
                SpeechManager.getInstance().speakDefault("正在加载" + newsSource.getName());
                loadSourceConfig(newsSource);
            }
        }
    }
}
