/*
 * Test screen that loads a crawl rule from a bundled JSON resource and walks the site with speech
 * feedback: site home, categories, optional sub-categories, then an article list. onCreate calls
 * loadRule, which parses the rule with Gson, creates the CrawlManager and enters the home
 * fragment; rule and engine are then shared by the inner fragments and loaders. Each CrawlManager
 * fetch reports through a Callback, and results that change the screen are posted with
 * runOnUiThread before enter is called. Failures are logged and announced by speech, and a rule
 * that fails to load closes the activity.
 */
package com.elvator.news;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.common.SpeakManager;
import com.elvator.news.chanel.BeanListItem;
import com.elvator.news.crawler.CrawlManager;
import com.elvator.news.entity.Article;
import com.elvator.news.entity.Category;
import com.elvator.news.entity.CrawlRule;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.google.gson.Gson;

import app.crawl.CrawlArticleFragment;
import util.Logger2;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 爬虫引擎测试：
 * 1. 获取爬虫结果
 * 2. 使用语音系统播报测试结果
 */

public class CrawlEngineTestActivity extends CommonListActivity {
    /**
     * Both fields are assigned in loadRule before any fragment is entered. The home fragment, the
     * list prompts and the loaders dereference them afterwards.
     */
    CrawlManager engine;
    CrawlRule rule;
    /**
     * Fetches page 1 of the category's article list. A null or empty result is only announced;
     * otherwise a CrawlArticleFragment is entered with the same rule and engine, and the article
     * count is spoken.
     */
    final void loadArticles(final Category category) {
        Fusion.syncTTS("正在获取 " + category.getName() + " 列表");
        util.Logger2.debug("CrawlNews", "正在获取 " + category + " 列表");
        engine.fetchListAsync(rule, category.getLink(), 1, new CrawlManager.Callback<List<Article>>() {
            @Override
            public void onError(Exception ex) {
                Logger2.error("CrawlNews: " + ex.getMessage());
                Fusion.syncForceTTS("文章获取失败");
            }

            @Override
            public void onSuccess(final List<Article> articles) {
                if (articles == null || articles.isEmpty()) {
                    Fusion.syncForceTTS("未获取到文章");
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            enter(new CrawlArticleFragment(
                                    CrawlEngineTestActivity.this,
                                    category.getName(),
                                    category.getLink(),
                                    articles,
                                    rule,
                                    engine
                            ));
                            Fusion.syncForceTTS("共" + articles.size() + "条文章");
                        }
                    });
                }
            }
        });
    }

    /**
     * Tries to fetch sub-categories first. It falls back to loadArticles on the parent both when
     * the fetch fails and when it returns nothing, so a call here always ends in either a
     * sub-category list or an article fetch.
     */
    private void loadSubCategories(final Category parentCategory) {
        Fusion.syncTTS("正在获取 " + parentCategory.getName() + " 子分类");
        engine.fetchSubCategoriesAsync(rule, parentCategory.getLink(), new CrawlManager.Callback<List<Category>>() {
            @Override
            public void onError(Exception ex) {
                Logger2.error("CrawlNews: " + ex.getMessage());
                // 略过子分类的异常
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadArticles(parentCategory);
                    }
                });
            }

            @Override
            public void onSuccess(final List<Category> subCategories) {
                if (subCategories == null || subCategories.isEmpty()) {
                    // 没有子分类，直接载入文章列表
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadArticles(parentCategory);
                        }
                    });
                } else {
                    // 更新父分类的子分类列表
                    parentCategory.setSubCategories(subCategories);
                    // 显示子分类列表
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            enter(new SubCategoryListFragment(
                                    CrawlEngineTestActivity.this,
                                    subCategories
                            ));
                        }
                    });
                }
            }
        });
    }

    /**
     * 子分类列表Fragment
     */
    class SubCategoryListFragment extends CommonListFragment {
        /**
         * Lists the given categories by name. A click loads that category's articles directly, so
         * sub-categories are never expanded a further level. The count is spoken as soon as the
         * fragment is constructed.
         */
        private final List<Category> categories;

        SubCategoryListFragment(CommonListActivity commonListActivity, List<Category> list) {
            super(commonListActivity);
            categories = list;
            Fusion.syncForceTTS("共" + list.size() + "个子分类");
        }

        @Override
        public void fillListView(List<BaseItem2> list) {
            for (Category category : categories) {
                list.add(new BeanListItem(category.getName(), "", category));
            }
        }

        @Override
        public String getPromptText() {
            return rule.getSiteName() + "子分类";
        }

        /**
         * Items come only from fillListView, so each one is a BeanListItem wrapping a Category and
         * the casts hold. A category with an empty link is announced and ignored.
         */
        @Override
        public void onDataItemClicked(BaseItem2 item) {
            Category entity = (Category)((BeanListItem)item).getEntity();
            if (Fusion.isEmpty(entity.getLink())) {
                Fusion.syncTTS("该分类无链接");
                return;
            }
            loadArticles(entity);
        }
    }

    /**
     * Top-level category list, built from the fetchCategoriesAsync result that SiteHomeFragment
     * receives.
     */
    class CategoryListFragment extends CommonListFragment {
        private final List<Category> categories;
        CategoryListFragment(CommonListActivity commonListActivity, List<Category> list) {
            super(commonListActivity);
            this.categories = list;
            Fusion.syncForceTTS("共" + list.size() +"个分类");
        }

        @Override
        public void fillListView(List<BaseItem2> list) {
            for (Category category : categories) {
                list.add(new BeanListItem(category.getName(), "", category));
            }
        }

        @Override
        public String getPromptText() {
            return rule.getSiteName() + "分类列表";
        }

        /**
         * The click handler works in order. It first rejects empty links. It then reuses
         * sub-categories already stored on the entity, which loadSubCategories stores after a
         * non-empty fetch. Only otherwise does it choose between fetching sub-categories and
         * loading articles.
         */
        @Override
        public void onDataItemClicked(BaseItem2 item) {
            Category entity = (Category)((BeanListItem)item).getEntity();
            if(Fusion.isEmpty(entity.getLink())) {
                Fusion.syncTTS("该分类无链接");
                return;
            }
            if (entity.hasSubCategories()) {
                // 如果已有现成的子分类，直接显示
                CrawlEngineTestActivity.this.enter(new SubCategoryListFragment(CrawlEngineTestActivity.this, entity.getSubCategories()));
                return;
            }
            // 检查是否需要获取子分类
            boolean hasSubCategoryConfig = false;
            // The sub-category decision applies to the whole site, not to one category. If any
            // engine config in the rule has a category with sub-category config, every clicked
            // category without stored sub-categories goes through loadSubCategories. That happens
            // even when the category has no sub-categories, in which case loadSubCategories falls
            // back to articles.
            if (rule != null && rule.getEngines() != null && engine != null) {
                for (CrawlRule.EngineConfig engineConfig : rule.getEngines()) {
                    if (engineConfig != null && engineConfig.getCategory() != null && 
                        engineConfig.getCategory().hasSubCategoryConfig()) {
                        hasSubCategoryConfig = true;
                        break;
                    }
                }
            }
            
            // 如果有subCategory配置，先获取子分类
            if (hasSubCategoryConfig) {
                loadSubCategories(entity);
            } else {
                // 没有子分类配置，直接加载文章列表
                loadArticles(entity);
            }
        }
    }

    /**
     * Reads the raw resource line by line into one string; dropping the line breaks does not
     * affect JSON parsing. Any exception thrown while reading or parsing is logged and spoken, and
     * finish then ends the activity.
     */
    private void loadRule() {
        try {
            InputStream is = getResources().openRawResource(R.raw.www_thepaper_cn);
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(is, "UTF-8"));

            StringBuilder content = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line);
            }
            reader.close();

            Gson gson = new Gson();
            rule = gson.fromJson(content.toString(), CrawlRule.class);

            engine = new CrawlManager(this);

            // The home fragment is entered last, after rule and engine are assigned, because its
            // list entry and prompt read rule.
            enter(new SiteHomeFragment(this));
        } catch (Exception e) {
            Logger2.error("CrawlNews: 规则加载失败: " + e.getMessage());
            Fusion.syncForceTTS("规则加载失败");
            finish();
        }
    }

    /**
     * Starts this activity with an explicit intent and no extras.
     */
    public static void start(Context context) {
        Intent i = new Intent(context, CrawlEngineTestActivity.class);
        context.startActivity(i);
    }

    /**
     * Entry screen with a single command. Clicking it starts fetchCategoriesAsync, and a non-empty
     * result replaces the screen with CategoryListFragment on the UI thread.
     */
    class SiteHomeFragment extends CommonListFragment {

        SiteHomeFragment(CommonListActivity commonListActivity) {
            super(commonListActivity);
        }

        @Override
        public void fillListView(List<BaseItem2> list) {
            list.add(new CommandItem(0, "开始浏览 " + rule.getSiteName(), "点击爬取分类列表"));
        }

        @Override
        public String getPromptText() {
            return rule.getSiteName() + "主界面";
        }

        @Override
        public void onCmdItemClicked(CommandItem item) {
            loadCategories();
        }


        private void loadCategories() {
            Fusion.syncTTS("正在获取 " + rule.getSiteName() + " 分类");
            List<BaseItem2> list = new ArrayList<>();
            list.add(new CommandItem(0, "正在获取分类列表，请稍候..."));

            engine.fetchCategoriesAsync(rule, new CrawlManager.Callback<List<Category>>() {
                @Override
                public void onError(Exception ex) {
                    Logger2.error("CrawlNews: " + ex.getMessage());
                    Fusion.syncForceTTS("分类获取失败");
                }

                @Override
                public void onSuccess(final List<Category> categories) {
                    if (categories == null || categories.isEmpty()) {
                        Fusion.syncForceTTS("未获取到分类");
                    } else {
                        CrawlEngineTestActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                CrawlEngineTestActivity.this.enter(new CategoryListFragment(
                                        CrawlEngineTestActivity.this, categories));
                            }
                        });
                    }
                }
            });
        }


    }

    /**
     * Speaks a loading message, then loads the rule synchronously on the main thread. That load
     * either enters the home fragment or finishes the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SpeakManager.getInstance().speakDefault("正在加载爬虫新闻");
        loadRule();
    }
}
