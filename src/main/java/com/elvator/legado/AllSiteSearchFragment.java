/*
 * Searches one keyword across an official bookstore and a list of book sources, and shows one list
 * entry per site that returned books, with a pause or continue command ahead of them. Loading runs
 * on two daemon pools. The detail pool fetches the paged source list and then each source's
 * detail, taking it from the database cache first and otherwise over HTTP. The search pool runs
 * the official query once, then walks the details in batches of eight; each source queues pages 1
 * and 2, and each of those queues the page two further on until a page adds nothing new or page 70
 * is passed. Worker threads share the results list, the paused, destroyed and finished flags, and
 * batchIndex, and they send UI changes through the main Handler. Pausing shuts both pools down and
 * parks new site results in pendingResults; resuming moves them into results, recreates the pools
 * and re-enters runSearch, which skips finished work and restarts from the saved batch.
 */
package com.elvator.legado;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.book.R;
import com.elvator.book.post.HttpMethods;
import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.dmbook.QueryConditions;
import com.elvator.dmbook.bean.DataResponse;
import com.elvator.dmbook.bean.QueryResponse;
import com.elvator.newdmbook.bean.Novel;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.github.kevinsawicki.http.HttpRequest;
import com.elvator.support.ui.CommandListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.evlelix.legado.booksource.LegadoBridge;
import com.evlelix.legado.booksource.parse.LegadoBookCard;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import app.booksource.BookSearchResult;
import app.booksource.BookSourceDetail;
import app.booksource.BookSourceItem;
import app.booksource.LegadoBookCardItem;
import app.novel.db.BookSourceEntity;
import bookstore.ApiUrl;
import bookstore.NovelListFragment;

import cache.BookSourceCache;

public class AllSiteSearchFragment extends CommonListFragment {
    private String keyword;
    private ExecutorService searchExecutor; // 搜索任务线程池
    private ExecutorService detailExecutor; // 加载源站详情线程池
    private volatile List<BookSourceItem> sources; // 全部源站列表（只加载一次）
    private volatile List<BookSourceDetail> sourceDetails; // 源站详情列表（只加载一次）
    private volatile List<Novel> officialNovels; // 官方书城搜索结果
    private final List<BookSearchResult> results = new CopyOnWriteArrayList<>(); // 线程安全的结果列表
    private final List<BookSearchResult> pendingResults = new CopyOnWriteArrayList<>(); // 暂停时待显示的结果
    private final List<BaseItem2> listItems = new ArrayList<>(); // 列表显示项目
    private final Handler mainHandler = new Handler(Looper.getMainLooper()); // 主线程Handler
    private final AtomicBoolean paused = new AtomicBoolean(false); // 暂停状态标记
    private final AtomicBoolean destroyed = new AtomicBoolean(false); // fragment销毁标记
    private final AtomicBoolean finished = new AtomicBoolean(false); // 全部完成标记
    /**
     * Counts sources whose first two page tasks have been queued by searchSource, not sources
     * whose pages have finished; runSearch compares it with totalSourceCount to decide when to set
     * finished.
     */
    private final AtomicInteger finishedCount = new AtomicInteger(0); // 已完成的源站计数
    /**
     * Upper page bound checked in searchPage; because each chain steps by two, the chains 1..69
     * and 2..70 make at most 35 requests each.
     */
    private final int maxPage = 70; // 最大网站支持搜索页数
    private volatile int totalSourceCount = 0; // 总源站数量
    /**
     * Set after the first official query attempt whether or not it found anything, so a resumed
     * search does not repeat it.
     */
    private volatile boolean initialized = false; // 官方书城是否已搜索
    private BookSourceCache bookSourceCache; // 书源缓存数据库
    /**
     * Set when the base class confirms back and not cleared in this class; from then on isActive
     * reports false, so background steps and UI posts stop.
     */
    private boolean backConfirmed = false; // 返回确认标记
    /**
     * When listItems is empty, as on the first fill, this adds the pause or continue command (none
     * once finished) and starts the background search. Later fills rebuild listItems from the
     * command plus the current results. While the search is unfinished the command sits at
     * position 0, which is why selectFirstItem selects position 1.
     */
    @Override
    public void fillListView(List<BaseItem2> items)
    {
        if (listItems.isEmpty()) {
            if (!finished.get()) {
                if (paused.get()) {
                    listItems.add(new CommandListItem(R.string.continue_search, mActivity.getString(R.string.continue_search)));
                } else {
                    listItems.add(new CommandListItem(R.string.paused_search, mActivity.getString(R.string.paused_search)));
                }
            }
            items.addAll(listItems);
            // 直接启动后台搜索
            startSearch();
        } else {
            listItems.clear();
            if (!finished.get()) {
                if (paused.get()) {
                    listItems.add(new CommandListItem(R.string.continue_search, mActivity.getString(R.string.continue_search)));
                } else {
                    listItems.add(new CommandListItem(R.string.paused_search, mActivity.getString(R.string.paused_search)));
                }
            }
            listItems.addAll(results);
            items.addAll(listItems);
        }
    }

    /**
     * The prompt becomes empty once paused or finished; pauseSearch and resumeSearch push the new
     * text to the current level right after changing the flag.
     */
    @Override
    public String getPromptText() {
        // The progress prompt is shown only while searching.
        if (!paused.get() && !finished.get()) {
           return"正在全站搜索，请稍后...";
        }
        else return"";
    }

    /**
     * When the base class asks for confirmation, only backConfirmed is set, and that alone makes
     * isActive false; otherwise leaving marks the fragment destroyed and interrupts both pools
     * with shutdownNow.
     */
    @Override
    public boolean isBackConfirm() {
        boolean backConfirm = super.isBackConfirm();
        if (backConfirm) {
            backConfirmed = true;
        } else {
            // 离开页面：结束搜索并释放两个线程池
            destroyed.set(true);
            searchExecutor.shutdownNow();
            detailExecutor.shutdownNow();
        }
        return backConfirm;
    }

    /**
     * The command item's string resource id doubles as its command id, so the two resources used
     * for the labels also choose between pause and resume.
     */
    @Override
    public void onCmdItemClicked(CommandItem cmd) {
        int cmdId= cmd.cmdStrId;
        if (cmdId == R.string.paused_search) {
            pauseSearch();
        } else if (cmdId == R.string.continue_search) {
            resumeSearch();
        }
    }

    /**
     * The official entry is recognised by the name given to its virtual source in
     * searchOfficialBookstore; every other result opens its site's book list.
     */
    @Override
    public void onDataItemClicked(BaseItem2 item) {
        Fusion.syncTTS(" ");
        Log.i("AllSiteSearch", "点击了" + item.getCommonTitle());
        if (item instanceof BookSearchResult) {
            BookSearchResult result = (BookSearchResult) item;
            // 检查是否是官方书城项
            if ("星河书屋".equals(result.getSource().getName())) {
                openOfficialBookstore();
            } else {
                // 点击站点结果，打开搜索结果列表
                openSiteResult(result);
            }
        }
    }

    /**
     * Skips the base refresh unless the fragment is active and currently shown, because rebuilds
     * triggered by workers can arrive after another fragment has been entered.
     */
    @Override
    public void refreshModel() {
        if (isActive()) {
            if (mActivity.getCurrentFragment() == this) {
                super.refreshModel();
            }
        }
    }

    public void setKeyword(final String keyword) {
        this.keyword = keyword;
    }

    /**
     * 判断 Fragment 是否处于活动状态（未销毁或activity已结束）
     */
    private boolean isActive() {
        // Checked before most background steps and UI posts, so work stops after the fragment is
        // left, the activity finishes or back was confirmed.
        return !destroyed.get() && mActivity != null && !mActivity.isFinishing() && !backConfirmed;
    }

    public AllSiteSearchFragment(CommonListActivity activity, final String keyword) {
        this(activity);
        setKeyword(keyword);
    }

    /**
     * Construction already starts background work: the pools are created and preloadSources is
     * queued on the detail pool, so source loading overlaps the first screen before startSearch
     * runs.
     */
    public AllSiteSearchFragment(CommonListActivity activity) {
        super(activity);
        bookSourceCache = BookSourceCache.getInstance(activity);

        // 初始化线程池
        ensureExecutors();
        // 先加载源站列表和详情（后台加载，避免阻塞UI）
        detailExecutor.submit(this::preloadSources);
    }
    /**
     * 预加载源站列表和详情
     */
    private void preloadSources() {
        // This runs on a detail-pool thread while loadSourceDetails submits its own tasks to the
        // same four-thread pool, so three threads are left for detail loading. Because sources and
        // sourceDetails are volatile, runSearch on the search pool sees these writes, and if they
        // are still null there it loads the lists itself.
        List<BookSourceItem> loadedSources = fetchSourceList();
        // A pause cuts loading short, so partial lists are not kept and runSearch loads them again.
        if (paused.get()) {
            return;
        }
        sources = loadedSources;
        List<BookSourceDetail> loadedDetails = loadSourceDetails();
        // The details are kept only if no pause arrived during loading, for the same reason as the
        // source list.
        if (!paused.get()) {
            sourceDetails = loadedDetails;
        }
    }

    private void startSearch() {
        // 检查fragment是否已销毁或无效
        if (!isActive()) {
            Log.w("Fragment已销毁或无效，取消搜索");
            return;
        }
        // A pause shuts both pools down, so they are rebuilt here before runSearchTask is queued;
        // on the first start the pools from the constructor are reused.
        ensureExecutors();
        searchExecutor.submit(this::runSearchTask);
    }

    /**
     * Creates a pool only when it is missing or shut down, so repeated calls during a running
     * search keep the existing pools and their queued tasks.
     */
    private void ensureExecutors() {
        if (searchExecutor == null || searchExecutor.isShutdown()) {
            searchExecutor = Executors.newFixedThreadPool(8, AllSiteSearchFragment::newSearchThread);
        }
        if (detailExecutor == null || detailExecutor.isShutdown()) {
            detailExecutor = Executors.newFixedThreadPool(4, AllSiteSearchFragment::newDetailThread);
        }
    }

    /**
     * Daemon threads do not keep the process alive on exit, and the thread id in the name tells
     * workers apart in logs.
     */
    private static Thread newSearchThread(Runnable r) {
        Thread thread = new Thread(r);
        thread.setName("SearchWorker-" + thread.getId());
        thread.setDaemon(true); // 设置为守护线程
        return thread;
    }

    /**
     * Same settings as newSearchThread, with a separate name prefix for the detail pool.
     */
    private static Thread newDetailThread(Runnable r) {
        Thread thread = new Thread(r);
        thread.setName("DetailLoader-" + thread.getId());
        thread.setDaemon(true);
        return thread;
    }

    /**
     * An exception from a task given to ExecutorService.submit is held in its Future, which
     * nothing here reads, so runSearch is wrapped to log exceptions instead.
     */
    private void runSearchTask() {
        try {
            runSearch();
        } catch (Exception e) {
            Log.e("AllSiteSearch", "搜索过程中发生异常: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 执行全站搜索的核心逻辑
     */
    private void runSearch() {
        // 🔥 检查是否已销毁
        if (!isActive()) {
            return;
        }
        // 1. 搜索官方书城（同步执行，等待结果）
        if (!initialized) {
            searchOfficialBookstore();
            initialized = true;
        }
        // 检查是否已暂停或activity已finish
        if (paused.get()) {
            return;
        }
        // 2. 获取源站列表
        if (sources == null || sources.isEmpty()) {
            // 如果sources还没加载，直接加载
            List<BookSourceItem> loadedSources = fetchSourceList();
            // As in preloadSources, a list cut short by a pause is not kept.
            if (paused.get()) {
                return;
            }
            sources = loadedSources;
            if (sources == null || sources.isEmpty()) {
                Log.e("AllSiteSearch", "未加载到任何源站");
                return;
            }
        }

        // Progress is first sized from the source list and then from the loaded details, because
        // sources whose details failed to load are not in the batches.
        totalSourceCount = sources.size();

        Log.d("AllSiteSearch", "总共需要处理 " + totalSourceCount + " 个源站");

        // 确保sourceDetails已加载
        if (sourceDetails == null || sourceDetails.isEmpty()) {
            // 如果详情还没加载好，在这里加载（会阻塞）
            List<BookSourceDetail> loadedDetails = loadSourceDetails();
            if (paused.get()) {
                return;
            }
            sourceDetails = loadedDetails;
        }

        if (sourceDetails == null || sourceDetails.isEmpty()) {
            Log.e("AllSiteSearch", "没有可搜索的源站详情");
            return;
        }
        // Example: if 120 sources are listed but 5 details failed to load, totalSourceCount
        // becomes 115, the number searchSource can actually count.
        totalSourceCount = sourceDetails.size();
        // 检查是否已暂停
        if (paused.get()) {
            return;
        }
        // 使用批次管理搜索源站（从上次暂停的位置继续）
        searchInBatches(sourceDetails);

        // 检查是否全部完成（没有暂停）
        if (!paused.get() && finishedCount.get() >= totalSourceCount) {
            Log.d("AllSiteSearch", "搜索完成，共找到 " + results.size() + " 个站点结果");
            finished.set(true);
            Fusion.syncTTS("全站搜索完成");
        }
    }

    /**
     * 批次管理搜索源站
     * 每批次包含sites个源站，必须等待所有源站完成后才开始下一批次
     */
    private volatile int batchIndex = 0;
    /**
     * Batch size; with batchIndex it gives the detail index where a resumed search starts, so
     * batchIndex 3 resumes at detail 24.
     */
    private final int sites = 8;

    /**
     * Walks the details eight at a time from batchIndex * sites. With 20 details and batchIndex 0,
     * the batches cover 0–7, 8–15 and 16–19, and after each wait batchIndex becomes 1, 2 and then
     * 3. If a pause is seen before batch 8–15, batchIndex is set to 1 and the loop exits, so the
     * next runSearch restarts at detail 8.
     */
    private void searchInBatches(List<BookSourceDetail> details) {
        int totalDetails = details.size();
        int startIndex = batchIndex * sites; // 从上次暂停的位置开始

        // 按批次处理源站
        for (int currentBatchStart = startIndex; currentBatchStart < totalDetails; currentBatchStart += sites) {
            // 检查是否暂停或activity已finish
            if (paused.get() || !isActive()) {
                batchIndex = currentBatchStart / sites;
                Log.d("AllSiteSearch", "搜索暂停，记录进度：第 " + batchIndex + " 波");
                break;
            }

            // 计算当前批次的源站范围
            int currentBatchEnd = Math.min(currentBatchStart + sites, totalDetails);
            List<BookSourceDetail> batchSources = details.subList(currentBatchStart, currentBatchEnd);

            Log.d("AllSiteSearch", "处理第 " + (currentBatchStart / sites + 1) + " 波，共 " + batchSources.size() + " 个源站");

            // 创建计数器，跟踪当前批次的源站完成情况
            CountDownLatch batchLatch = new CountDownLatch(batchSources.size());

            // 提交当前批次的源站搜索任务
            for (BookSourceDetail detail : batchSources) {
                if (paused.get()) {
                    // Sources skipped because of a pause count down here, since they never reach
                    // the finally block in searchSourceWithLatch.
                    batchLatch.countDown();
                    continue;
                }
                searchExecutor.submit(() -> searchSourceWithLatch(detail, batchLatch));
            }

            // 等待当前批次的所有源站完成（最多等待60秒）
            try {
                // searchSource returns right after queuing its page tasks, so the latch opens once
                // the batch's sources are queued. The 60-second limit keeps a stuck source from
                // holding up the loop, and the await result is not checked.
                batchLatch.await(60, TimeUnit.SECONDS);
                // 波与波之间稍微延迟，避免请求过快
                if (currentBatchEnd < totalDetails && !paused.get()) {
                    Thread.sleep(100);
                }
                // Assigned from the batch start rather than incremented, so the value stays right
                // when the loop began at a saved index.
                batchIndex = currentBatchStart / sites + 1; // 更新到下一波（不是增量增加）
            } catch (InterruptedException e) {
                Log.e("AllSiteSearch", "波次等待被中断: " + e.getMessage());
                // Restoring the interrupt flag lets the pool thread see the interruption, for
                // example one sent by shutdownNow; batchIndex keeps this batch so it is run again.
                Thread.currentThread().interrupt();
                batchIndex = currentBatchStart / sites; // 记录当前波次
                break;
            }
        }
    }

    /**
     * 搜索单个源站（带计数器版本，用于分波搜索）
     */
    private void searchSourceWithLatch(BookSourceDetail detail, CountDownLatch latch) {
        // The finally block ensures one countDown per source even when searchSource throws.
        try {
            searchSource(detail);
        } catch (Exception e) {
            Log.e("AllSiteSearch", "处理源站异常: " + e.getMessage());
        } finally {
            // 确保计数器总是被减少
            latch.countDown();
        }
    }

    /**
     * 搜索单个源站（包含前两页的初始搜索）
     */
    private void searchSource(BookSourceDetail detail) {
        if (!isActive() || paused.get()) {
            return;
        }
        Log.d("AllSiteSearch", "开始搜索源站: " + detail.getName());
        // Pages 1 and 2 start two independent chains, and searchNextPage steps each by two, so one
        // chain fetches odd pages (1, 3, 5…) and the other even pages (2, 4, 6…).
        for (int page = 1; page <= 2; page++) {
            int targetPage = page;
            searchExecutor.submit(() -> runSearchPage(detail, targetPage));
        }
        // Counted as soon as the page tasks are queued, before either of them has run.
        finishedCount.incrementAndGet();
        Log.d("AllSiteSearch", "进度: " + finishedCount.get() + "/" + totalSourceCount);
    }

    /**
     * 搜索单个页面（指定页码）
     */
    private void runSearchPage(BookSourceDetail detail, int page) {
        searchPage(detail, page);
    }

    /**
     * A page beyond maxPage, a pause, an inactive fragment or a page rejected by handlePageResults
     * each end this source's chain.
     */
    private void searchPage(BookSourceDetail detail, int page) {
        // 检查是否超过最大页数限制
        if (page > maxPage) {
            return;
        }

        // 检查是否已暂停或activity已finish
        if (paused.get() || !isActive()) {
            Log.d("AllSiteSearch", "源站 [" + detail.getName() + "] 搜索被中断在第" + page + "页");
            return;
        }

        // 直接处理当前页的结果，成功后递归搜索下一页
        if (!handlePageResults(detail, page)) {
            // 如果失败或没有结果，停止递归
            Log.d("AllSiteSearch", "源站 [" + detail.getName() + "] 第" + page + "页无结果，停止翻页");
            return;
        }

        // 处理成功，继续搜索下一页（异步方式）
        searchExecutor.submit(() -> searchNextPage(detail, page));
    }

    /**
     * 搜索下一页（异步递归，确保当前页完成后再搜索下一页）
     */
    private void searchNextPage(BookSourceDetail detail, int currentPage) {
        // Skips the page covered by the other chain, so after page 3 the next request is page 5.
        int nextPage = currentPage + 2;
        searchPage(detail, nextPage);
    }

    /**
     * 处理单个页面的搜索结果
     * @return 如果成功处理且有结果返回true，如果失败或无结果返回false
     */
    private boolean handlePageResults(BookSourceDetail detail, int page) {
        // Returns true only when the page added books and paging should continue.
        if (!isActive() || paused.get()) {
            return false;
        }
        try {
            // 使用同步方式执行搜索，等待结果
            if (detail == null || detail.getSourceJson() == null || detail.getSourceJson().isEmpty()) {
                Log.w("源站 " + detail.getName() + " 没有有效的sourceJson，跳过");
                return false;
            }

            // 同步调用搜索
            List<LegadoBookCard> searchResults = fetchSearchResults(detail, keyword, page);
            if (searchResults == null || searchResults.isEmpty()) {
                Log.d("AllSiteSearch", "源站 [" + detail.getName() + "] 第" + page + "页无结果");
                return false;
            }

            // 将搜索结果转换为LegadoBookCardItem列表
            List<LegadoBookCardItem> bookItems = new ArrayList<>();
            for (LegadoBookCard card : searchResults) {
                LegadoBookCardItem item = new LegadoBookCardItem(card);
                item.setSource(detail); // 设置来源，便于后续操作
                bookItems.add(item);
            }

            // 再次检查是否已暂停、activity已finish或fragment已销毁
            if (!isActive()) {
                return false;
            }

            // 检查该站点是否已存在结果，如果存在则合并书籍列表
            synchronized (results) {
                // Lookup and insert happen under the results lock, so the two concurrent page
                // chains of one source cannot both create an entry for it. While paused, a
                // source's first result is held in pendingResults, so the lookup checks that list
                // as well.
                BookSearchResult existingResult = findResultById(detail.getId());
                if (existingResult == null) {
                    for (BookSearchResult pending : pendingResults) {
                        if (pending.getSource() != null && pending.getSource().getId() == detail.getId()) {
                            existingResult = pending;
                            break;
                        }
                    }
                }
                if (existingResult != null) {
                    // 已有书籍数不是整页数时，合并后停止翻页
                    boolean fullPages = true;
                    // If an earlier page was shorter than this one, the stored total is not a
                    // multiple of the new page size. With 25 books held and a 20-book page, 25 %
                    // 20 = 5, so the page is merged and the false return ends the chain; with 20
                    // held and 20 new the remainder is 0 and paging continues. bookItems cannot be
                    // empty here, because an empty page returned earlier.
                    if(existingResult.getBooks().size()%bookItems.size()!=0){
                        fullPages = false;
                    }
                    // When the sizes line up and the new page starts with the same book URL as the
                    // stored list, the site is taken to have sent its first page again, so nothing
                    // is merged and the chain stops.
                    if(fullPages && existingResult.getBooks().get(0).getBookUrl().equals(bookItems.get(0).getBookUrl())) {
                        Log.d("AllSiteSearch", "源站 [" + detail.getName() + "] 第" + page + "页无结果，停止翻页");
                        return false;
                    }
                    // 找到已存在的结果，将新书籍添加到现有列表中
                    existingResult.getBooks().addAll(bookItems);
                    // The count is kept equal to the merged list size.
                    existingResult.setCount(existingResult.getBooks().size());
                    Log.d("AllSiteSearch", "源站 [" + detail.getName() + "] 第" + page + "页合并 " + searchResults.size() + " 本书，总计 " + existingResult.getCount() + " 本");
                    return fullPages;
                } else {
                    // 首次找到此站点的结果，创建新的BookSearchResult
                    BookSearchResult bookSearchResult = new BookSearchResult(detail,bookItems);
                    // 暂停时将新结果添加到待显示列表，不更新UI
                    if (paused.get()) {
                        pendingResults.add(bookSearchResult);
                    } else {
                        results.add(bookSearchResult);
                        // scheduleFirstResultSelect acts only when this is the sole entry.
                        scheduleFirstResultSelect();
                        postRefresh();
                    }
                    Log.d("AllSiteSearch", "源站 [" + detail.getName() + "] 第" + page + "页搜索到 " + searchResults.size() + " 本书");
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e("AllSiteSearch", "处理源站 " + detail.getName() + " 第" + page + "页失败: " + e.getMessage());
            e.printStackTrace();
            // Returning false stops paging for this source after any failure, including an
            // exception rethrown by fetchSearchResults.
            return false;
        }
    }

    /**
     * 搜索官方书城（同步执行，等待结果）
     */
    private void searchOfficialBookstore() {
        try {
            // The request posts a form field named criteria holding a LIKE condition on name, with
            // the keyword wrapped in % on both sides. A non-200 response or a parse failure leaves
            // officialNovels unchanged and adds no entry.
            String url = ApiUrl.buildUrl("queryfilelist.do");

            String criteria = QueryConditions.likeCondition("name", "%" + keyword + "%");

            HttpRequest request = HttpRequest.post(url);
            request.form("criteria", criteria);

            // 同步执行请求
            if (request.ok() && request.code() == 200) {
                String resp = request.body();
                TypeReference<QueryResponse<Novel>> typeReference = new TypeReference<QueryResponse<Novel>>() {
                };
                QueryResponse<com.elvator.newdmbook.bean.Novel> page = JSON.parseObject(resp, typeReference);

                officialNovels = page.getItems();
                if (officialNovels != null && !officialNovels.isEmpty()) {
                    Log.d("AllSiteSearch", "星河书屋搜索到 " + officialNovels.size() + " 本书");
                    // 创建一个虚拟的BookSearchResult来表示官方书城的结果
                    BookSourceDetail officialSource = new BookSourceDetail();
                    // This entry's book list is null and its count carries the novel total
                    // instead; onDataItemClicked routes it by name, so openSiteResult, which reads
                    // getBooks(), never receives it.
                    officialSource.setId(-1); // 使用特殊ID标记官方书城
                    officialSource.setName("星河书屋");
                    officialSource.setRemark("星河官方书屋");
                    BookSearchResult officialResult = new BookSearchResult(officialSource,null);
                    officialResult.setCount(officialNovels.size()); // 设置结果数量
                    // 添加到结果列表的开头
                    results.add(0, officialResult);
                    scheduleFirstResultSelect();
                    postRefresh();
                }
            }
        } catch (Exception e) {
            Log.e("AllSiteSearch", "星河书屋搜索失败: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 同步查询源站列表
     */
    private List<BookSourceItem> fetchSourceList() {
        // 如果sources已经加载过，直接返回
        if (sources != null && !sources.isEmpty()) {
            // Once sources is set, both loaders share the same list instead of querying again.
            return sources;
        }

        List<BookSourceItem> allSources = new ArrayList<>();
        boolean hasNext = true;
        int page=1;
        // Pages are fetched one after another from page 1. The loop ends on a non-200 or missing
        // response, a page without items, a page without hasNext, an exception or a pause.
        // Example: page 1 reports hasNext and page 2 does not, so two pages are appended and page
        // ends at 3.
        while (hasNext&&!paused.get()) {
            try{
                QueryResponse<BookSourceItem> response = HttpMethods.queryLegadoBookSourceListSync(mActivity, page, "");
                if (response != null && response.getCode() == 200) {
                    if (response.getItems() != null) {
                        List<BookSourceItem> items = response.getItems();
                        allSources.addAll(items);
                        if (response.getPage() != null&&response.getPage().isHasNext()) {
                            // 检查是否有下一页
                            hasNext = true;
                        } else {
                            hasNext = false;
                        }
                        page++;

                        // page has already been advanced, so page-1 is the page just loaded.
                        Log.d("AllSiteSearch", "加载第" + (page-1) + "页，获得" + items.size() + "个源站");
                    } else {
                        hasNext = false;
                    }
                } else {
                    hasNext = false;
                }
            } catch (Exception e) {
                Log.e("AllSiteSearch", "加载第" + page + "页失败: " + e.getMessage());
                e.printStackTrace();
                hasNext = false;
            }
        }
        // A partial list can be returned after a failure or a pause; callers drop it only when
        // paused.
        return allSources;
    }

    /**
     * 逐个加载源站详情（在后台线程上执行，同步加载）
     */
    private List<BookSourceDetail> loadSourceDetails() {
        // Details are appended in the order their tasks finish, not in source order, so which
        // batch a source lands in follows load completion.
        List<BookSourceDetail> details = new ArrayList<>();

        // 为每个源站创建一个同步加载任务
        CountDownLatch latch = new CountDownLatch(sources.size());

        for (BookSourceItem item : sources) {
            if (paused.get()) {
                break;
            }

            // 在detailExecutor上提交加载任务
            detailExecutor.submit(() -> loadDetailTask(item, details, latch));
        }

        // 等待所有详情加载完成
        try {
            // On timeout or interruption the list holds whatever has loaded so far and is returned
            // as is.
            latch.await(5, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            Log.e("AllSiteSearch", "加载源站详情被中断: " + e.getMessage());
            Thread.currentThread().interrupt();
        }

        return details;
    }

    /**
     * 加载单个源站详情
     */
    private void loadDetailTask(BookSourceItem item, List<BookSourceDetail> details, CountDownLatch latch) {
        try {
            BookSourceDetail detail = loadSourceDetail(item);
            if (detail != null) {
                // Several detail threads add at once and ArrayList is not thread-safe, so each
                // addition locks on the list itself.
                synchronized (details) {
                    details.add(detail);
                }
            }
        } catch (Exception e) {
            Log.e("AllSiteSearch", "加载源站详情失败: " + e.getMessage());
        } finally {
            // Counting down in finally keeps a failed or null detail from holding
            // loadSourceDetails until its timeout.
            latch.countDown();
        }
    }

    /**
     * 暂停搜索
     */
    private void pauseSearch() {
        // A repeated pause command is ignored.
        if (paused.get()) {
            return;
        }
        paused.set(true);

        // 在后台线程中关闭线程池，避免阻塞UI线程
        final ExecutorService oldSearchExecutor = searchExecutor;
        final ExecutorService oldDetailExecutor = detailExecutor;
        if (oldSearchExecutor != null) {
            // shutdown refuses new submissions at once; search tasks already queued still run, but
            // they check paused and return early.
            oldSearchExecutor.shutdown();
        }
        if (oldDetailExecutor != null) {
            oldDetailExecutor.shutdown();
        }
        // awaitTermination can block for up to two seconds per pool, so the wait and any forced
        // shutdownNow run on a separate thread rather than the calling one.
        new Thread(() -> {
            shutdownExecutor(oldSearchExecutor);
            shutdownExecutor(oldDetailExecutor);
        }).start();

        // 立即刷新UI，显示"继续搜索"按钮
        postRefresh();
        // 立即播放暂停提示语
        Fusion.syncForceTTS("搜索已暂停");
        // 更新当前Level的提示语，确保底部提示语也同步更新
        if (isActive()&&mActivity.getCurrentLevel() != null) {
            // getPromptText now returns an empty string, so the level's prompt clears.
            mActivity.getCurrentLevel().setStrings(getPromptText(),getHelpText());
        }
    }

    /**
     * Gives running tasks two seconds to end and then interrupts them with shutdownNow; calling
     * shutdown on a pool that is already shut down has no further effect.
     */
    private static void shutdownExecutor(ExecutorService executor) {
        if (executor == null) {
            return;
        }
        executor.shutdown();
        try {
            if (!executor.awaitTermination(2, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 继续搜索
     */
    private void resumeSearch() {
        // Ignored unless paused.
        if (!paused.get()) {
            return;
        }
        paused.set(false);
        // 将暂存的结果加入到主结果列表中
        if (!pendingResults.isEmpty()) {
            // Results found during the pause join the visible list only now, after the official
            // entry and the earlier site entries.
            results.addAll(pendingResults);
            pendingResults.clear();
        }
        // 立即刷新UI，更新按钮显示和结果列表
        postRefresh();

        // startSearch rebuilds the pools, and runSearch continues from batchIndex, skipping the
        // official query and any list already loaded.
        startSearch();
        // 立即播放继续搜索提示语
        Fusion.syncForceTTS("搜索已继续");
        // 更新当前Level的提示语，确保底部提示语也同步更新
        if (isActive()&&mActivity.getCurrentLevel() != null) {
            mActivity.getCurrentLevel().setStrings(getPromptText(),getHelpText());
        }
    }
    /**
     * 打开官方书城（显示在线书城列表）
     */
    private void openOfficialBookstore() {
        // officialNovels is written by the search thread and read here; because it is volatile,
        // the latest list is seen.
        if (officialNovels != null && !officialNovels.isEmpty()) {
            mActivity.enter(new NovelListFragment(mActivity, officialNovels));
        } else {
            Fusion.syncTTS("星河书屋未找到相关小说");
        }
    }

    private void openSiteResult(BookSearchResult result) {
        Log.d("AllSiteSearch", "点击站点: " + result.getSource().getName() + ", 书籍数量: " + result.getBooks().size());
        // 直接用已保存的bookItems
        List<LegadoBookCardItem> bookItems = new ArrayList<>(result.getBooks());
        Log.d("AllSiteSearch", "准备进入站点详情页面");
        final SearchResultListFragment fragment = new SearchResultListFragment(mActivity, result.getSource(), bookItems, keyword);
        // 延迟进入以防止后续刷新冲突
        mainHandler.postDelayed(() -> enterSiteDetail(fragment), 100);
    }

    /**
     * 根据站点ID查找结果
     *
     * @param sourceId 源站ID
     * @return 找到的BookSearchResult，未找到返回null
     */
    private BookSearchResult findResultById(int sourceId) {
        // Linear scan; its only caller holds the results lock, so this lookup and the insert that
        // may follow happen together.
        for (BookSearchResult result : results) {
            if (result.getSource() != null && result.getSource().getId() == sourceId) {
                return result;
            }
        }
        return null;
    }

    /**
     * 在第一个结果时选中第一项
     */
    private void scheduleFirstResultSelect() {
        // A size of exactly 1 means results has just gone from empty to one entry. The 500 ms
        // delay gives the posted rebuild time to place that entry in the list.
        if (results.size() == 1) {
            mainHandler.postDelayed(this::selectFirstItem, 500);
        }
    }

    /**
     * 在主线程重建显示列表
     */
    private void postRefresh() {
        if (!isActive()) {
            return;
        }
        // Results change on worker threads, but this post confines list-model changes to the main
        // thread.
        mainHandler.post(this::rebuildListView);
    }

    /**
     * 根据当前状态和结果重建列表（仅在当前fragment显示时）
     */
    private void rebuildListView() {
        if (!isActive()) {
            return;
        }
        if (mActivity.getCurrentFragment() != this) {
            return;
        }
        try {
            // The shared list model is cleared and refilled with the same command-plus-results
            // layout that fillListView uses, and refreshModel then redraws it.
            List<BaseItem2> listModel = getListModel();
            listModel.clear();
            listItems.clear();
            if (!finished.get()) {
                if (paused.get()) {
                    listItems.add(new CommandListItem(R.string.continue_search, mActivity.getString(R.string.continue_search)));
                } else {
                    listItems.add(new CommandListItem(R.string.paused_search, mActivity.getString(R.string.paused_search)));
                }
            }
            Log.d("AllSiteSearch", "开始构建站点列表，共 " + results.size() + " 个站点");
            listItems.addAll(results);
            listModel.addAll(listItems);
            refreshModel();
            Log.d("AllSiteSearch", "列表更新完成，共 " + listItems.size() + " 个项目");
        } catch (Exception e) {
            Log.e("AllSiteSearch", "更新显示列表失败: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void enterSiteDetail(SearchResultListFragment fragment) {
        if (isActive()) {
            mActivity.enter(fragment);
        }
    }

    private void selectFirstItem() {
        if (isActive() && mActivity.getListView() != null) {
            // Position 1 skips the command item at position 0.
            mActivity.getListView().setSelectedPosition(1);
        }
    }

    /**
     * 加载单个源站详情（使用数据库缓存）
     */
    private BookSourceDetail loadSourceDetail(BookSourceItem item) {
        // 首先检查数据库缓存
        BookSourceEntity entity = bookSourceCache.findById(item.getId());
        // A cached entry is used only if its sourceJson is non-empty; otherwise the detail is
        // fetched over HTTP and written back to the cache.
        if (entity != null && entity.getSourceJson() != null && !entity.getSourceJson().isEmpty()) {
            // 从数据库加载成功
            BookSourceDetail detail = new BookSourceDetail();
            detail.setId(entity.getId());
            detail.setName(entity.getName());
            detail.setRemark(entity.getRemark());
            detail.setOfficialUrl(entity.getOfficialUrl());
            // The cache stores enabled as 1 or 0.
            detail.setEnabled(entity.getEnabled() == 1);
            detail.setSourceJson(entity.getSourceJson());
            detail.setCdate(entity.getCdate());
            detail.setVs(entity.getVs());
            detail.setSortOrder(entity.getSortOrder());
            return detail;
        }
        try {
            // The id is sent as a string. A non-200 response, a missing object or an exception
            // gives null, which loadDetailTask skips.
            DataResponse<BookSourceDetail> resp = HttpMethods.queryLegadoBookSourceDetailSync(mActivity, String.valueOf(item.getId()));
            if (resp != null && resp.getCode() == 200 && resp.getObject() != null) {
                BookSourceDetail detail = resp.getObject();
                cacheSourceDetail(detail);
                return detail;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("AllSiteSearch", "加载源站详情失败 [" + item.getName() + "]: " + e.getMessage());
        }
        return null;
    }

    /**
     * 持久化源站详情到数据库
     */
    private void cacheSourceDetail(BookSourceDetail detail) {
        // A failed save is only logged, so the fetched detail is still used for this search.
        try {
            BookSourceEntity entity = new BookSourceEntity();
            entity.setId(detail.getId());
            entity.setName(detail.getName());
            entity.setRemark(detail.getRemark());
            entity.setSortOrder(detail.getSortOrder());
            entity.setOfficialUrl(detail.getOfficialUrl());
            entity.setEnabled(detail.isEnabled() ? 1 : 0);
            entity.setSourceJson(detail.getSourceJson());
            entity.setCdate(detail.getCdate());
            entity.setVs(detail.getVs());
            bookSourceCache.save(entity);
            Log.d("AllSiteSearch", "缓存源站详情: " + detail.getName());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("AllSiteSearch", "缓存源站详情失败: " + e.getMessage());
        }
    }

    /**
     * 在当前线程中执行搜索
     */
    private List<LegadoBookCard> fetchSearchResults(BookSourceDetail detail, String keyword, Integer page) {
        try {
            // A null or empty page becomes an empty list, which handlePageResults treats as the
            // end of this source's results.
            String html = LegadoBridge.fetchSearchHtmlSync(detail.getSourceJson(), keyword, page);
            if (html == null || html.isEmpty()) {
                return new ArrayList<>();
            }
            List<LegadoBookCard> books = LegadoBridge.parseLegadoSearchList(html, detail.getOfficialUrl(), detail.getSourceJson());
            return books != null ? books : new ArrayList<>();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("AllSiteSearch", "在源站 [" + detail.getName() + "] 搜索失败: " + e.getMessage());
            // The exception is logged here and rethrown, so handlePageResults can return false for
            // this page.
            throw e;
        }
    }
}
