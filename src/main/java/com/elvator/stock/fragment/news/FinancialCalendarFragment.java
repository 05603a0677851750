/*
 * Shows a spoken list of financial calendar events fetched page by page, limited to a date window
 * and an optional type code. When fillListView finds no cached events, it starts loadData(1)
 * behind an async dialog; the background step builds the query from dateFilterStart, dateFilterEnd
 * and currentFilter, and onSuccess turns the rows into CalendarItem entries in calendarItems
 * before refreshing. The next fillListView then shows those entries, followed by a LoadMoreItem
 * while hasMore holds. isLoading, hasMore and currentPage are shared between the click handler and
 * the async callbacks, which keep them in step.
 */
package com.elvator.stock.fragment.news;

import android.text.TextUtils;

import com.elvator.common.BaseItem2;
import com.elvator.stock.R;
import com.elvator.stock.bean.SimpleListItem;
import com.elvator.stock.net.EastmoneyHttp;
import com.elvator.stock.utils.Utils;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.IAsyncTask;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 财经日历列表页
 */
public class FinancialCalendarFragment extends CommonListFragment {
    private static final String TAG = "FinancialCalendarFragment";
    /**
     * Used both as the requested page size and as the end test: a page with fewer rows than this
     * clears hasMore.
     */
    private static final int PAGE_SIZE = 50;  // 每页数据条数
    
    // 类型筛选常量
    private static final String FILTER_ALL = "";
    /**
     * Sent as STD_TYPE_CODE; FILTER_ALL, being empty, makes buildFilter add no type clause at all.
     */
    private static final String FILTER_MEETING = "1";      // 会议
    private static final String FILTER_ECONOMIC = "2";     // 宏观经济
    private static final String FILTER_OTHER = "3";        // 其他
    
    // 快速切换索引
    private static final int TAB_ALL_INDEX = 0;
    /**
     * Matched against SimpleListItem.id in onDataItemClicked, which accepts only ids 0 to
     * TAB_OTHER_INDEX.
     */
    private static final int TAB_MEETING_INDEX = 1;
    private static final int TAB_ECONOMIC_INDEX = 2;
    private static final int TAB_OTHER_INDEX = 3;
    
    private String currentFilter = FILTER_ALL;
    private String dateFilterStart;
    private String dateFilterEnd;
    /**
     * Cached events that persist across fills; an empty list is read as not loaded yet and
     * triggers a page 1 request.
     */
    private final List<CalendarItem> calendarItems = new ArrayList<>();
    /**
     * Blocks a second request while one is running; every async callback clears it.
     */
    private boolean isLoading = false;
    /**
     * Cleared when a page returns fewer than PAGE_SIZE rows or a later page returns none; decides
     * whether LoadMoreItem is shown.
     */
    private boolean hasMore = true;
    /**
     * Last requested page; loadMoreData asks for the next one and onCanceled restores the earlier
     * value.
     */
    private int currentPage = 1;
    
    /**
     * 日历事件实体类
     */
    private static class CalendarItem extends BaseItem2 {
        final String feCode;        // 事件编码
        final String feName;        // 事件名称
        final String title;         // 标题
        final String description;   // 时间、分类、地区、主办方
        final String startDate;     // 开始日期
        final String endDate;       // 结束日期
        final String fetype;        // 事件类型
        final String content;       // 事件内容
        final String sponsor;       // 主办方
        final String city;          // 地区
        
        /**
         * description2 is not stored, because getDescription2 returns an empty string for every
         * event.
         */
        CalendarItem(String feCode, String feName, String title, String description, 
                    String description2, String startDate, String endDate, 
                    String fetype, String content, String sponsor, String city) {
            this.feCode = feCode;
            this.feName = feName;
            this.title = title;
            this.description = description;
            this.startDate = startDate;
            this.endDate = endDate;
            this.fetype = fetype;
            this.content = content;
            this.sponsor = sponsor;
            this.city = city;
        }
        
        @Override
        protected String getItem() {
            return title;
        }
        
        @Override
        protected String getDescription() {
            return description;
        }
        
        @Override
        protected String getDescription2() {
            return "";
        }
        
        @Override
        protected String getSpeakString() {
            // Because description2 is empty, the spoken text ends with a comma, e.g. title A and
            // description B give "A，B，".
            return getItem() + "，" + getDescription() + "，" + getDescription2();
        }
    }
    
    /**
     * 分隔项
     */
    private static class SectionItem extends BaseItem2 {
        @Override
        protected String getItem() {
            return "以下为日历事件列表";
        }
        
        @Override
        protected String getDescription() {
            return "";
        }
        
        @Override
        protected String getSpeakString() {
            return getItem();
        }
    }
    
    /**
     * 加载更多项
     */
    private static class LoadMoreItem extends BaseItem2 {
        @Override
        protected String getItem() {
            return "加载更多";
        }
        
        @Override
        protected String getDescription() {
            return "";
        }
        
        @Override
        protected String getSpeakString() {
            return "加载更多";
        }
    }
    
    public FinancialCalendarFragment(CommonListActivity cla) {
        super(cla);
        // The date window is set only here, so it stays fixed for the fragment's lifetime.
        initDateRange();
    }
    
    /**
     * 初始化日期范围（起始日期到一个月后）
     */
    private void initDateRange() {
        // Both bounds use this pattern, so the filter compares dates written the same way.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Date now = new Date();
        dateFilterStart = sdf.format(now);
        
        // 结束日期为一个月后
        Calendar cal = Calendar.getInstance();
        cal.setTime(now);
        // Calendar.add clamps the day of month, so 31 January becomes the last day of February.
        cal.add(Calendar.MONTH, 1);
        dateFilterEnd = sdf.format(cal.getTime());
    }
    
    @Override
    public String getPromptText() {
        return mActivity.getString(R.string.financial_calendar_w);
    }
    
    @Override
    public void fillListView(List<BaseItem2> itemList) {
        // 如果还没有加载数据，开始加载
        if (calendarItems.isEmpty() && !isLoading) {
            // This fill leaves the list empty; it is filled when onSuccess refreshes. If page 1
            // yields no events, each later fill with an empty cache asks for page 1 again.
            loadData(1);
        } else {
            // 添加数据项到列表
            itemList.addAll(calendarItems);
            // 如果有更多数据，添加加载更多项
            if (hasMore) {
                // Added last, and only while hasMore holds, so clicking it continues from the
                // final page shown.
                itemList.add(new LoadMoreItem());
            }
        }
    }
    
    @Override
    public void onDataItemClicked(BaseItem2 listItem) {
        // 处理快速切换标签
        if (listItem instanceof SimpleListItem) {
            SimpleListItem simpleItem = (SimpleListItem) listItem;
            int index = simpleItem.id;
            // Ids 0 to 3 pick a type filter; clearing the cache and resetting the page and hasMore
            // makes the refreshed fillListView reload page 1 with the new filter, and the return
            // stops the click from reaching the item checks below.
            if (index >= 0 && index <= TAB_OTHER_INDEX) {
                setFilterByIndex(index);
                calendarItems.clear();
                currentPage = 1;
                hasMore = true;
                refreshListView();
                return;
            }
        }
        // 点击日历项查看详情
        if (listItem instanceof CalendarItem) {
            CalendarItem item = (CalendarItem) listItem;
            showCalendarDetail(item);
        } else if (listItem instanceof LoadMoreItem) {
            loadMoreData();
        }
    }

    /**
     * 创建筛选标签项，选中的标签带有提示
     */
    private SimpleListItem createTabItem(int index, String name) {
        // Marks the active filter by adding a suffix to the spoken label.
        String text = isTabSelected(index) ? name + "（已选中）" : name;
        return new SimpleListItem(0, text, "");
    }

    /**
     * 构建筛选条件
     */
    private String buildFilter() {
        // With start S, end E and type "2" the result is
        // (END_DATE>='S')(START_DATE<'E')(STD_TYPE_CODE="2"), which matches events that overlap
        // the window.
        StringBuilder filter = new StringBuilder();
        // 日期范围：END_DATE >= 起始日期 且 START_DATE < 结束日期
        // 即查询在指定日期范围内有交集的事件
        filter.append("(END_DATE>='").append(dateFilterStart).append("')");
        filter.append("(START_DATE<'").append(dateFilterEnd).append("')");
        
        // 添加类型筛选条件
        if (!TextUtils.isEmpty(currentFilter)) {
            filter.append("(STD_TYPE_CODE=\"").append(currentFilter).append("\")");
        }
        return filter.toString();
    }
    
    /**
     * 根据索引设置筛选条件
     */
    private void setFilterByIndex(int index) {
        // An unknown index has no case, so currentFilter keeps its old value.
        switch (index) {
            case TAB_MEETING_INDEX:
                currentFilter = FILTER_MEETING;
                break;
            case TAB_ECONOMIC_INDEX:
                currentFilter = FILTER_ECONOMIC;
                break;
            case TAB_OTHER_INDEX:
                currentFilter = FILTER_OTHER;
                break;
            case TAB_ALL_INDEX:
                currentFilter = FILTER_ALL;
                break;
        }
    }
    
    /**
     * 判断某个Tab是否为当前选中
     */
    private boolean isTabSelected(int index) {
        switch (index) {
            case TAB_MEETING_INDEX:
                return FILTER_MEETING.equals(currentFilter);
            case TAB_ECONOMIC_INDEX:
                return FILTER_ECONOMIC.equals(currentFilter);
            case TAB_OTHER_INDEX:
                return FILTER_OTHER.equals(currentFilter);
            case TAB_ALL_INDEX:
                return TextUtils.isEmpty(currentFilter);
            default:
                return false;
        }
    }

    /**
     * 加载日历数据
     */
    private void loadData(int page) {
        // The flag and page are set before the dialog opens, so clicks made during the request are
        // ignored; previousPage is kept so a cancel can undo the page change.
        isLoading = true;
        final int previousPage = currentPage;
        currentPage = page;
        
        AsyncTaskDialog.open(mActivity, null, "加载", new IAsyncTask() {
            private List<Map<String, Object>> resultData;
            private boolean success = false;

            @Override
            public Integer doInBackground(AsyncTaskDialog dialog) {
                try {
                    String filter = buildFilter();
                    // The filter is built when the request runs, so it reflects the type filter
                    // chosen at that moment.
                    resultData = EastmoneyHttp.getFinancialCalendarData(page, PAGE_SIZE, filter);
                    success = resultData != null;
                    // 即使没有返回结果，也视为成功（可能确实没有数据）
                    success = true;
                } catch (Exception e) {
                    // On an exception success stays false and the method returns -1 instead of
                    // 200.
                    Log.e(TAG, "加载财经日历数据异常: " + e.getMessage());
                }
                return success ? 200 : -1;
            }
            
            @Override
            public boolean onSuccess() {
                isLoading = false;
                // An empty result leaves the cache untouched; page 1 only announces that there is
                // no data, while a later page also stops paging.
                if (resultData == null || resultData.isEmpty()) {
                    if (page == 1) {
                        Fusion.syncForceTTS("暂无财经日历数据");
                    } else {
                        hasMore = false;
                        Fusion.syncForceTTS("没有更多数据");
                    }
                    return true;
                }

                // Page 1 replaces the cache; later pages append to it.
                if (page == 1) {
                    calendarItems.clear();
                }
                
                parseAndAddItems(resultData);
                
                // 如果返回的数据少于页面大小，说明没有更多数据了
                if (resultData.size() < PAGE_SIZE) {
                    hasMore = false;
                }
                
                // 刷新列表显示
                refreshFragment();
                
                // Every row on page 1 can be dropped during parsing for lacking a code or name,
                // which leaves the list empty even though rows came back.
                if (page == 1 && calendarItems.isEmpty()) {
                    Fusion.syncForceTTS("暂无财经日历数据");
                    return false;
                }

                Fusion.syncForceTTS("加载成功");
                return true;
            }

            @Override
            public boolean onFail(int code) {
                isLoading = false;
                Fusion.syncForceTTS("加载财经日历失败");
                // A failure leaves the fragment instead of showing an empty list.
                mActivity.back();
                return false;
            }
            
            @Override
            public void onCanceled() {
                isLoading = false;
                // Restoring the page makes the next load-more ask for the same page number again.
                currentPage = previousPage;
            }
        });
    }
    
    /**
     * 加载更多数据
     */
    private void loadMoreData() {
        // Ignores clicks made while a request is running or after the last page.
        if (!isLoading && hasMore) {
            loadData(currentPage + 1);
        }
    }

    /**
     * 解析并添加数据到列表
     */
    private void parseAndAddItems(List<Map<String, Object>> data) {
        for (Map<String, Object> item : data) {
            String feCode = getStringValue(item, "FE_CODE");
            String feName = getStringValue(item, "FE_NAME");
            // Rows without a code or name are skipped; the name also serves as the title.
            if (TextUtils.isEmpty(feCode) || TextUtils.isEmpty(feName)) {
                continue;
            }
            
            String startDate = formatDateTime(getStringValue(item, "START_DATE"));
            String endDate = formatDateTime(getStringValue(item, "END_DATE"));
            String fetype = getStringValue(item, "FE_TYPE");
            String content = getStringValue(item, "CONTENT");
            String sponsor = getStringValue(item, "SPONSOR_NAME");
            String city = getStringValue(item, "CITY");
            
            // 构建日期显示字符串
            StringBuilder dateStr = new StringBuilder();
            // With start S, end E, type T, city C and no sponsor, the description becomes
            // "时间：S到E，分类：T，地区：C" once the trailing comma is removed; if the end is empty or equal
            // to S, the date part is just "时间：S，".
            if (!TextUtils.isEmpty(startDate)) {
                dateStr.append("时间：").append(startDate);
            }
			if(!TextUtils.isEmpty(endDate) && !endDate.equals(startDate))
				dateStr.append("到").append(endDate).append("，");
			else
				dateStr.append("，");
	        if (!TextUtils.isEmpty(fetype)) {
		        dateStr.append("分类：").append(fetype).append("，");
	        }
			if (!TextUtils.isEmpty(city)) {
				dateStr.append("地区：").append(city).append("，");
			}
			if (!TextUtils.isEmpty(sponsor)) {
				dateStr.append("主办方：").append(sponsor).append("，");
			}
            String description = dateStr.toString();
            // 去掉末尾的逗号
            if (description.endsWith("，")) {
                description = description.substring(0, description.length() - 1);
            }
            
            calendarItems.add(new CalendarItem(
                feCode,
                feName,
                feName,
                description,
                "",  // description2
                startDate,
                endDate,
                fetype,
                content,
                sponsor,
                city
            ));
        }
    }
    
    /**
     * 格式化日期时间
     * 时间部分为 00:00:00 时只保留日期，否则原样返回
     */
    private static String formatDateTime(String dateStr) {
        // A literal "null" string counts as missing, the same as an empty one.
        if (TextUtils.isEmpty(dateStr) || "null".equals(dateStr)) {
            return "";
        }
        try {
            // "X 00:00:00" becomes "X"; a value with no space makes parts[1] throw, and the catch
            // returns the value unchanged.
            String[] parts = dateStr.split(" ");
            if (parts[1].equals("00:00:00")) {
                dateStr = parts[0];
            }
        } catch (Exception e) {
        }
        return dateStr;
    }
    
    /**
     * 从Map中安全获取字符串
     */
    private static String getStringValue(Map<String, Object> map, String key) {
        Object value = map.get(key);
        // A missing key or the text "null" both give an empty string, so the fields built from
        // this never hold null.
        return (value == null || "null".equals(value)) ? "" : value.toString();
    }
    
    /**
     * 显示日历详情
     */
    private void showCalendarDetail(CalendarItem item) {
        StringBuilder detail = new StringBuilder();
	    detail.append("时间：").append(item.startDate);
	    // endDate and startDate are never null, because they come from formatDateTime, so this
	    // comparison cannot throw.
	    if(!item.endDate.equals(item.startDate))
	    	detail.append("到").append(item.endDate).append("\n");
	    else detail.append("\n");
        detail.append("名称：").append(item.title).append("\n");
        
        if (!TextUtils.isEmpty(item.sponsor)) {
            detail.append("主办方:").append(item.sponsor).append("\n");
        }
        if (!TextUtils.isEmpty(item.city)) {
            detail.append("地区:").append(item.city).append("\n");
        }
        if (!TextUtils.isEmpty(item.fetype)) {
            detail.append("分类:").append(item.fetype).append("\n");
        }
        if (!TextUtils.isEmpty(item.content)) {
            detail.append("详情:").append(item.content).append("\n");
        }

        // Unlike the list description, the detail puts each field on its own line and adds the
        // content text.
        Utils.showContentDetail(mActivity, detail.toString());
    }
}
