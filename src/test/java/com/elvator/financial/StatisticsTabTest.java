package com.elvator.financial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.elvator.phoneapp.SpeechStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import app.financial.ui.DateFormatter;

/** The statistics tab (统计): each way of counting finds the early 三餐 flow and leaves the other out. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTabTest extends FinanceTestBase {
    private static final String EARLY = "三餐；-30.00元；现金；商店；";

    private void expense(String amount, String category, String item, String object, int hour) throws Exception {
        expenseOn(Calendar.getInstance(), amount, category, item, object, hour);
    }

    private void expenseOn(Calendar day, String amount, String category, String item, String object, int hour) throws Exception {
        open("支一笔");
        open("金额");
        type(amount);
        open("分类");
        open(category);
        open(item);
        open("对象");
        open(object);
        open("时间");
        pick(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DATE));
        pick(hour, 0, 0);
        open("保存");
    }

    /** 三餐 at the 商店 at 07:00 today, 水电 at the 超市 at 12:00 today; then the statistics tab. */
    private void twoExpensesToday() throws Exception {
        expense("30", "个人日常", "三餐", "商店", 7);
        expense("100", "家庭开销", "水电", "超市", 12);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
    }

    private void assertOnlyTheEarlyFlow() {
        assertEquals(Arrays.asList("支出: 30.00元"), titles().subList(0, 1));
        assertEquals(2, titles().size());
        assertTrue(titles().get(1).startsWith(EARLY));
    }

    private void back(int levels) throws Exception {
        for (int i = 0; i < levels; i++) key(KeyEvent.KEYCODE_BACK);
    }

    @Test
    public void countsByTimePresetAndByACustomRangeFromMidnight() throws Exception {
        twoExpensesToday();
        open("按时间统计");
        open("今天");
        assertEquals("支出: 130.00元", titles().get(0));
        back(1);
        open("昨天");
        assertTrue(spoke("没有相关流水"));
        open("自定义时间");
        Calendar today = Calendar.getInstance();
        pick(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DATE));
        pick(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DATE));
        assertEquals("支出: 130.00元", titles().get(0));
        assertTrue(titles().get(2).startsWith(EARLY));
    }

    @Test
    public void countsLastWeekFromMondayThroughSunday() throws Exception {
        Calendar monday = Calendar.getInstance();
        int weekDay = monday.get(Calendar.DAY_OF_WEEK);
        monday.add(Calendar.DATE, 2 - (weekDay == Calendar.SUNDAY ? 8 : weekDay));
        Calendar lastSunday = (Calendar) monday.clone();
        lastSunday.add(Calendar.DATE, -1);
        expenseOn(lastSunday, "30", "个人日常", "三餐", "商店", 7);
        expenseOn(monday, "100", "家庭开销", "水电", "超市", 7);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        open("按时间统计");
        open("上周");
        assertEquals("支出: 30.00元", titles().get(0));
    }

    @Test
    public void countsByCategoryAndByItem() throws Exception {
        twoExpensesToday();
        open("按分类统计");
        open("支出分类");
        open("个人日常");
        assertOnlyTheEarlyFlow();
        back(3);
        open("按项目统计");
        open("支出项目");
        open("个人日常");
        open("三餐");
        assertOnlyTheEarlyFlow();
    }

    @Test
    public void countsByObject() throws Exception {
        twoExpensesToday();
        open("按对象统计");
        open("商店");
        assertOnlyTheEarlyFlow();
    }

    @Test
    public void countsByAccount() throws Exception {
        twoExpensesToday();
        open("按账户统计");
        open("现金");
        assertEquals("支出: 130.00元", titles().get(0));
        back(1);
        open("微信");
        assertTrue(spoke("没有相关流水"));
    }

    @Test
    public void countsBySeveralConditions() throws Exception {
        twoExpensesToday();
        open("多条件统计");
        open("金额范围");
        type("-40");
        type("-20");
        open("对象");
        open("商店");
        open("查询");
        assertOnlyTheEarlyFlow();
    }

    private void settlementItem(String project, int daysAgo) throws Exception {
        open("新增");
        open("项目");
        if (row(project) == null) {
            open("添加项目");
            open("项目名称");
            type(project);
            open("预设金额");
            type("50");
            open("保存");
        }
        open(project);
        open("数量");
        type("1");
        open("时间");
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -daysAgo);
        pick(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DATE));
        pick(10, 0, 0);
        open("保存");
    }

    @Test
    public void countsSettlementsOfOneProjectThroughTheFoldedDays() throws Exception {
        for (int i = 0; i < 3; i++) key(KeyEvent.KEYCODE_DPAD_RIGHT);
        open("设置");
        open("账单折叠");
        back(1);
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        settlementItem("按摩", 1);
        settlementItem("按摩", 0);
        settlementItem("理发", 0);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        open("结算统计");
        open("项目");
        open("按摩");
        open("查询");
        String today = DateFormatter.formatDate(new Date());
        assertEquals(2, titles().size());
        assertEquals(today + "，1笔待结算，共50.00元，共1次，0笔已结算，共0.00元，共0次，总计1笔，50.00元，共1次；", titles().get(0));
        open(today);
        assertEquals(2, titles().size());
        assertTrue(titles().get(1).startsWith("按摩，50.00元，1次，" + today));
    }

    @Test
    public void countsBorrowingByDirectionObjectAndTime() throws Exception {
        for (int i = 0; i < 3; i++) key(KeyEvent.KEYCODE_DPAD_RIGHT);
        open("总借入");
        open("添加债务");
        open("出借人");
        open("朋友");
        open("借款金额");
        type("500");
        open("借款账户");
        open("现金");
        open("保存");
        back(1);
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        open("借贷统计");
        open("借入统计");
        String row = "500.00元 " + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "向朋友借入 待还500.00元";
        assertEquals(Arrays.asList("总借入: 500.00元", row), titles());
        back(1);
        open("借出统计");
        assertEquals("找不到相关记录", SpeechStandIn.lastSpoken());
        open("按对象统计");
        open("朋友");
        assertEquals(Arrays.asList("总借入: 500.00元", row), titles());
        back(2);
        open("按时间统计");
        open("自定义时间");
        Calendar today = Calendar.getInstance();
        pick(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DATE));
        pick(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DATE));
        assertEquals(Arrays.asList("总借入: 500.00元", row), titles());
    }
}
