/*
 * Shows a list of crawled articles for one channel and lets the user page further or open an
 * article. fillListView turns the articles list into one item per article plus an optional
 * trailing load-more command. Clicking that command runs loadMore, which fetches page pageNumber +
 * 1 through the crawler inside a dialog task and appends it unless it is empty or repeats earlier
 * results. Clicking an article either fetches its body via fetchDetail, when some engine has a
 * detail config, or opens its link in the browser. The loading, reachedEnd and pageNumber fields
 * are shared by these callbacks and decide what the list's last item shows.
 */
package app.crawl;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.news.chanel.BeanListItem;
import com.elvator.news.chanel.DateUtils;
import com.elvator.news.chanel.NewsArticleOpener;
import com.elvator.news.crawler.CrawlManager;
import com.elvator.news.entity.Article;
import com.elvator.news.entity.CrawlRule;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.IAsyncTask;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

import util.Logger2;
import util.StringUtils2;

public class CrawlArticleFragment extends CommonListFragment {
    private final String channelName;
    private final String categoryUrl;
    /**
     * The same list object the caller passes in; loadMore appends accepted pages to it and it is
     * handed on to showArticleDetail, so every holder of the reference sees the added articles.
     */
    private final List<Article> articles;
    private CrawlRule crawlRule;
    private CrawlManager crawler;
    /**
     * Counts pages already in the list, with the initial articles as page 1; it is raised only
     * after a fetched page passes the empty and duplicate checks.
     */
    private int pageNumber = 1;  // 当前页码
    /**
     * Guards loadMore and onCmdItemClicked against overlapping fetches and switches fillListView's
     * last item to the in-progress text.
     */
    private boolean loading = false;  // 是否正在加载中
    /**
     * Only ever set to true in this class; once set, fillListView stops offering the load-more
     * item.
     */
    private boolean reachedEnd = false;  // 是否已经加载完所有内容

    public CrawlArticleFragment(CommonListActivity act, String channelName, String categoryUrl,
                                List<Article> articles, CrawlRule crawlRule, CrawlManager crawler) {
        super(act);
        this.channelName = channelName;
        this.categoryUrl = categoryUrl;
        this.articles = articles;
        this.crawlRule = crawlRule;
        this.crawler = crawler;
    }

    /**
     * 格式化发布时间，对纯数字形式的时间戳进行转换
     */
    private String formatPublishTime(String publishTime) {
        // Null or empty input gives an empty string, which fillListView treats as no time.
        if (StringUtils2.isEmpty(publishTime)) {
            return "";
        }

        // 如果是纯数字，尝试转换为时间
        if (publishTime.matches("\\d+")) {
            // Only all-digit strings reach this point: 10 digits are read as seconds and
            // multiplied by 1000, 13 digits as milliseconds, and any other length, such as an
            // 8-digit string, falls through and is returned unchanged.
            long timestamp = Long.parseLong(publishTime);
            if (publishTime.length() == 10) {  // 秒级时间戳
                return DateUtils.formatTimeAgo(timestamp * 1000L);  // 转换为毫秒
            } else if (publishTime.length() == 13) {  // 毫秒级时间戳
                return DateUtils.formatTimeAgo(timestamp);
            }
        }

        return publishTime;
    }

    /**
     * 获取文章详情URL（检测 detailUrl 的格式并级联解析）
     * @param article 文章对象
     * @return 完整的详情URL，如果没有详情链接则返回 null
     */
    private String resolveDetailUrl(Article article) {
        // Order of preference: a non-empty browserUrl that does not start with "/", then a
        // relative detailUrl rebuilt from a template, then detailUrl as stored; null comes back
        // only when browserUrl is unusable and detailUrl is empty.
        String browserUrl = article.getBrowserUrl(); // 获取 browserUrl
        
        if (!Fusion.isEmpty(browserUrl) && !browserUrl.startsWith("/")) {
            return browserUrl;
        }
        
        String detailUrl = article.getDetailUrl();
        if (Fusion.isEmpty(detailUrl)) {
            return null;
        }
        
        // 如果detailUrl是完整URL，直接返回
        if (detailUrl.startsWith("/")) {
            // detailUrl是相对路径，需要拼接base URL
            // 从crawlRule中获取detail配置的urlTemplate
            if (this.crawlRule != null && this.crawlRule.getEngines() != null) {
                // Only the first engine whose detail config has a non-empty urlTemplate is used.
                // Example: detailUrl "/a/1.html" with template "base/{detailUrl}" loses its
                // leading slash and becomes "base/a/1.html"; with no such engine the relative path
                // is returned as it is.
                for (CrawlRule.EngineConfig engine : this.crawlRule.getEngines()) {
                    if (engine != null && engine.getDetail() != null) {
                        CrawlRule.DetailConfig detail = engine.getDetail();
                        String urlTemplate = detail.getUrlTemplate();
                        if (!StringUtils2.isEmpty(urlTemplate)) {
                            // 使用urlTemplate替换detailUrl
                            // 如果detailUrl以/开头，需要去掉开头的/
                            String finalDetailUrl = detailUrl;
                            if (finalDetailUrl.startsWith("/")) {
                                finalDetailUrl = finalDetailUrl.substring(1);
                            }
                            return urlTemplate.replace("{detailUrl}", finalDetailUrl);
                        }
                    }
                }
            }
        }
        
        // 默认返回原detailUrl
        return detailUrl;
    }

    /**
     * 判断是否不需要加载更多（有固定文章数量的）
     */
    private boolean isLoadMoreDisabled() {
        // With no rule or engine list there is nothing to page through, so load-more is reported
        // as disabled.
        if (this.crawlRule == null || this.crawlRule.getEngines() == null) {
            // 没有crawlRule时，默认不支持加载更多（只有一页）
            return true;
        }

        boolean hasPagination = false;  // 是否有分页配置

        // An explicit disableLoadMore on any engine wins at once, even after an earlier engine
        // showed pagination; otherwise paging is enabled when at least one engine has a pagination
        // config or a list urlTemplate containing {page}. Null engines and list configs are
        // skipped, and an empty engine list leaves paging disabled.
        for (CrawlRule.EngineConfig engine : this.crawlRule.getEngines()) {
            if (engine == null) continue;
            CrawlRule.ListConfig listConfig = engine.getList();
            if (listConfig == null) continue;

            // 优先检查 disableLoadMore 配置
            if (listConfig.isDisableLoadMore()) {
                return true;  // 明确禁用加载更多
            }

            // 检查是否有分页配置
            if (listConfig.getPagination() != null) {
                hasPagination = true;
            }

            // 检查 urlTemplate 是否包含 {page} 占位符
            if (listConfig.getUrlTemplate() != null && !StringUtils2.isEmpty(listConfig.getUrlTemplate())) {
                if (listConfig.getUrlTemplate().contains("{page}")) {
                    hasPagination = true;
                }
            }
        }

        // 如果没有分页配置，默认禁用加载更多
        return !hasPagination;
    }

    /**
     * 加载更多内容
     */
    private void loadMore() {
        // Without a category URL there is nothing to pass to fetchList, so the user is told and no
        // task starts.
        if (StringUtils2.isEmpty(categoryUrl)) {
            Fusion.syncTTS("没有分类链接，无法加载更多");
            return;
        }

        if (loading) {
            return;  // 正在加载中，忽略重复请求
        }

        // Set before the dialog opens; each of onCanceled, onFail and onSuccess clears it again.
        loading = true;

        AsyncTaskDialog.open(
                mActivity,
                null,
                "加载更多",
                new IAsyncTask() {
                    private List<Article> newArticles;
                    @Override
                    public Integer doInBackground(AsyncTaskDialog dlg) {
                        // Requests the page after the last accepted one; pageNumber itself is left
                        // unchanged until onSuccess accepts the page.
                        try {
                            // 调用crawlManager加载更多内容
                            newArticles = crawler.fetchList(
                                    crawlRule, categoryUrl, pageNumber + 1);
                            // 200 marks a non-empty page, 0 an empty one and -1 an exception;
                            // onSuccess still checks for an empty list itself.
                            if (newArticles != null && !newArticles.isEmpty()) {
                                return 200;
                            }
                            return 0;
                        } catch (Exception e) {
                            Logger2.error("CrawlArticleFragment: loadMore failed: " + e.getMessage());
                            return -1;
                        }
                    }

                    @Override
                    public void onCanceled() {
                        loading = false;
                    }

                    @Override
                    public boolean onFail(int errCode) {
                        loading = false;
                        // Any failure, including an exception during the fetch, is taken as the
                        // end of the list, so the load-more item is not offered again.
                        reachedEnd = true;  // 加载失败，认为已加载完所有内容
                        Logger2.debug("没有更多", "失败");
                        Fusion.syncForceTTS("没有更多文章了");
                        refreshFragment();
                        return true;
                    }

                    @Override
                    public boolean onSuccess() {
                        loading = false;
                        if (newArticles == null || newArticles.isEmpty()) {
                            // 没有新文章，加载到底了
                            Logger2.debug("没有更多", "空");
                            Fusion.syncForceTTS("没有更多文章了");
                            reachedEnd = true;
                            refreshFragment();
                            return true;
                        }

                        // 检查新文章是否和已有文章重复（检查是否加载到底了）
                        if (!articles.isEmpty()) {
                            Article newFirstArticle = newArticles.get(0);
                            // Compares the new page's first article with the one
                            // newArticles.size() places from the end of the list, which is the
                            // start of the last appended page when pages are the same size.
                            // Example: 20 existing and 10 new articles compare new[0] with
                            // articles[10]; with 5 existing and 10 new the index is clamped to 0.
                            Article existingFirstArticle = articles.get(Math.max(0, articles.size() - newArticles.size()));
                            // 打印对比日志，方便对比
                            Logger2.debug("检查重复", "新文章：" + newFirstArticle);
                            Logger2.debug("检查重复", "旧文章：" + existingFirstArticle);

                            boolean isDuplicate = false;
                            // Matching uses detailUrl when both articles have one, otherwise title
                            // when both have one; if neither pair is complete the page counts as
                            // new.
                            if (!StringUtils2.isEmpty(newFirstArticle.getDetailUrl()) &&
                                    !StringUtils2.isEmpty(existingFirstArticle.getDetailUrl())) {
                                isDuplicate = newFirstArticle.getDetailUrl().equals(existingFirstArticle.getDetailUrl());
                            } else if (!StringUtils2.isEmpty(newFirstArticle.getTitle()) &&
                                    !StringUtils2.isEmpty(existingFirstArticle.getTitle())) {
                                isDuplicate = newFirstArticle.getTitle().equals(existingFirstArticle.getTitle());
                            }

                            // A repeated page is dropped without appending anything and ends
                            // paging.
                            if (isDuplicate) {
                                Logger2.debug("没有更多", "重复");
                                Fusion.syncForceTTS("没有更多文章了");
                                reachedEnd = true;
                                refreshFragment();
                                return true;
                            }
                        }

                        // 追加新文章到列表
                        pageNumber++;
                        articles.addAll(newArticles);
                        // 刷新列表
                        refreshFragment();
                        // pageNumber already counts the page just appended, so the first accepted
                        // load reports page 2.
                        Fusion.syncForceTTS("已加载第" + pageNumber + "页，共" + newArticles.size() + "条");
                        return true;
                    }
                });
    }

    /**
     * 抓取文章详情
     */
    private void fetchDetail(final Article article) {
        // Without a crawler no body can be fetched, so the click does nothing.
        if (crawler == null) {
            return;
        }

        AsyncTaskDialog.open(
                mActivity,
                null,
                "获取正文内容",
                new IAsyncTask() {
                    private String detailContent;

                    @Override
                    public Integer doInBackground(AsyncTaskDialog dlg) {
                        Logger2.debug("CrawlArticleFragment", "startFetchDetail " + article.getDetailUrl());
                        Logger2.debug("CrawlArticleFragment", "startFetchDetail " + article.getBrowserUrl());

                        // The raw detailUrl is passed, not the result of resolveDetailUrl; any
                        // exception becomes -1 and leads to onFail.
                        try {
                            // 调用 crawlManager 获取详情内容
                            detailContent = crawler.fetchDetail(crawlRule, article.getDetailUrl());
                            return 200;
                        } catch (Exception e) {
                            Logger2.error("CrawlArticleFragment: fetchDetail failed: " + e.getMessage());
                            // 返回失败，会在 onFail 中处理跳转到浏览器
                            return -1;
                        }
                    }

                    @Override
                    public void onCanceled() {
                    }

                    @Override
                    public boolean onFail(int errCode) {
                        // 获取失败，跳转到浏览器打开原文链接
                        Logger2.debug("CrawlArticleFragment", "获取正文内容失败");
                        // Tries resolveDetailUrl first and falls back to the raw detailUrl before
                        // opening the browser.
                        String detailUrl = resolveDetailUrl(article);
                        if (Fusion.isEmpty(detailUrl)) {
                            detailUrl = article.getDetailUrl();
                        }
                        NewsArticleOpener.openInBrowser(mActivity, detailUrl);
                        return true;
                    }

                    @Override
                    public boolean onSuccess() {
                        // 处理抓取到的详情内容
                        if (Fusion.isEmpty(detailContent)) {
                            // An empty body is only announced; no browser is opened in this case.
                            Fusion.syncForceTTS("未获取到正文内容");
                            return true;
                        }

                        // 检查是否包含视频或iframe，需要跳转到浏览器
                        // 格式是 "__NEED_BROWSER__:" 开头，后面是原始URL
                        if (detailContent.startsWith("__NEED_BROWSER__:")) {
                            // A body starting with the __NEED_BROWSER__: marker is not shown as
                            // text: the rest of the string is the URL to open, and if it is empty
                            // the same resolveDetailUrl then detailUrl fallback is used.
                            Logger2.debug("CrawlArticleFragment", "包含视频或iframe：" + detailContent);
                            // 提取原始URL（如果有的话）
                            String originalUrl = detailContent.substring("__NEED_BROWSER__:".length());
                            // 如果提取失败，使用文章的 detailUrl
                            if (Fusion.isEmpty(originalUrl)) {
                                // 使用统一级联解析获取详情URL
                                originalUrl = resolveDetailUrl(article);
                                if (Fusion.isEmpty(originalUrl)) {
                                    originalUrl = article.getDetailUrl();
                                }
                            }
                            NewsArticleOpener.openInBrowser(mActivity, originalUrl);
                            return true;
                        }

                        // 更新文章内容
                        article.setContent(detailContent);

                        // 使用 NewsArticleOpener 显示详情
                        String title = article.getTitle() != null ? article.getTitle() : "";
                        // The body is stored on the Article itself, the same object held in
                        // articles, and the detail view receives this fragment's rule, crawler,
                        // category URL, channel name and list.
                        if (!Fusion.isEmpty(detailContent)) {
                            // 使用统一级联解析获取详情URL
                            String originalUrl = resolveDetailUrl(article);
                            if (Fusion.isEmpty(originalUrl)) {
                                originalUrl = article.getDetailUrl();
                            }
                            NewsArticleOpener.showArticleDetail(detailContent, mActivity, originalUrl, title, true, false,
                                    crawlRule, crawler, categoryUrl, channelName, articles);
                        } else {
                            Fusion.syncTTS("暂无正文内容");
                        }
                        return true;
                    }
                });
    }

    @Override
    public void fillListView(List<BaseItem2> data) {
        // 添加文章列表
        for (int i = 0; i < articles.size(); i++) {
            Article article = articles.get(i);

            // Null titles become empty; author and summary get the same empty fallback through
            // Fusion.isEmpty.
            String title = article.getTitle() != null ? article.getTitle() : "";

            String author = !Fusion.isEmpty(article.getAuthor()) ? article.getAuthor() : "";
            String summary = !Fusion.isEmpty(article.getSummary()) ? article.getSummary() : "";
            // 格式化发布时间
            String publishTime = formatPublishTime(article.getPublishTime());

            String description = "";
            // Summaries longer than 80 characters keep their first 80 and get "..." appended, so a
            // 100-character summary is shown as 83 characters.
            if (summary.length() > 80) {
                summary = summary.substring(0, 80) + "...";
            }

            // description names both source and time when both exist, one of them when only one
            // does, and stays empty otherwise.
            if (!Fusion.isEmpty(author) && !Fusion.isEmpty(publishTime)) {
                description = "来源：" + author + "，发布时间：" + publishTime;
            } else if (!Fusion.isEmpty(author)) {
                description = "来源：" + author;
            } else if (!Fusion.isEmpty(publishTime)) {
                description = "发布时间：" + publishTime;
            }

            // 使用 BeanListItem，传递 article 对象，和传统新闻模式格式统一
            data.add(new BeanListItem(title, summary, description, null, article));
        }

        // 如果有 crawler，为爬虫模式添加"加载更多"提示
        if (crawler != null && crawlRule != null && !StringUtils2.isEmpty(categoryUrl)) {
            // 先判断是否禁用了加载更多或者已加载到底
            if (isLoadMoreDisabled() || reachedEnd) {
                // 禁用了加载更多或已加载到底，不显示加载更多提示
            } else if (loading) {
                // The trailing item exists only in crawler mode with a rule and category URL. It
                // is omitted once paging is disabled or the end is reached. While a fetch runs it
                // carries id 0, which onCmdItemClicked ignores.
                data.add(new CommandItem(0, "正在加载更多..."));
            } else {
                // Id -1 is the only command that starts loadMore; its subtitle shows the last
                // accepted page, starting at 1.
                data.add(new CommandItem(-1, "加载更多", "当前第" + pageNumber + "页"));
            }
        }
    }

    @Override
    public String getPromptText() {
        return channelName + "列表";
    }

    @Override
    public void onCmdItemClicked(CommandItem cmdItem) {
        // 处理"加载更多"命令（cmdStrId == -1）
        if (cmdItem.cmdStrId == -1 && !loading) {
            // loading is checked both here and in loadMore, so a click during a fetch is ignored.
            loadMore();
        }
    }

    @Override
    public void onDataItemClicked(BaseItem2 dataItem) {
        // 处理文章点击事件
        if (dataItem instanceof BeanListItem) {
            BeanListItem listItem = (BeanListItem) dataItem;
            // The cast holds for every BeanListItem fillListView adds, since each wraps an
            // Article.
            Article article = (Article) listItem.getEntity();

            // A missing detailUrl stops here even when browserUrl is set, because both the detail
            // fetch and the browser branch start from detailUrl.
            String link = article.getDetailUrl();
            if (Fusion.isEmpty(link)) {
                Fusion.syncTTS("该文章无详情链接");
                return;
            }

            // 如果是爬虫模式，尝试抓取详情
            boolean hasDetail = false;
            // Detail fetching is used when any engine has a detail config; otherwise the raw
            // detailUrl is opened in the browser without going through resolveDetailUrl.
            if (crawler != null && crawlRule != null && crawlRule.getEngines() != null) {
                for (CrawlRule.EngineConfig engine : crawlRule.getEngines()) {
                    if (engine != null && engine.getDetail() != null) {
                        hasDetail = true;
                        break;
                    }
                }
            }

            if (hasDetail) {
                // 爬虫模式：抓取详情
                fetchDetail(article);
            } else {
                // 传统模式：直接打开链接
                Logger2.debug("CrawlArticleFragment", "点击文章1：" + article);
                NewsArticleOpener.openInBrowser(mActivity, link);
            }
        }
    }
}
