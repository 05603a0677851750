package com.elvator.financial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.elvator.financial.db.DatabaseManager;
import com.elvator.financial.db.RevenueExpenditureEntity;
import com.elvator.financial.db.RevenueExpenditureInfo;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The bill tab (账单): flows, budgets and summaries. */
@RunWith(RobolectricTestRunner.class)
public class BillTabTest extends FinanceTestBase {

    private void record(String command, String amount, String category, String item) throws Exception {
        open(command);
        open("金额");
        type(amount);
        open("分类");
        open(category);
        open(item);
        open("备注");
        type("午饭");
        open("保存");
    }

    @Test
    public void recordsAnExpenseAndAnIncome() throws Exception {
        record("支一笔", "30", "个人日常", "三餐");
        assertTrue(spoke("保存成功"));
        assertEquals(-30f, account("现金").money, 0.001);
        record("收一笔", "100", "工作", "工资");
        assertEquals(70f, account("现金").money, 0.001);
        assertTrue(row("今日").startsWith("今日收入: 100.00元 今日支出: -30.00元"));
        assertTrue(row("三餐").startsWith("三餐；-30.00元；现金；"));
        assertTrue(row("工资").endsWith("|午饭"));
    }

    @Test
    public void editsRefundsAndDeletesAFlow() throws Exception {
        record("支一笔", "30", "个人日常", "三餐");
        open("三餐");
        open("金额");
        type("50");
        open("修改");
        assertEquals(-50f, account("现金").money, 0.001);

        select("三餐");
        key(KeyEvent.KEYCODE_DEL);
        open("退款");
        confirm();
        assertTrue(spoke("退款成功"));
        assertEquals(0f, account("现金").money, 0.001);
        assertTrue(row("三餐").contains("已退款"));

        select("三餐");
        key(KeyEvent.KEYCODE_DEL);
        open("删除");
        confirm();
        assertTrue(spoke("删除成功"));
        assertNull(row("三餐"));
        assertEquals(0f, account("现金").money, 0.001);
    }

    @Test
    public void readsBackAFlowSavedWithoutAType() throws Exception {
        RevenueExpenditureEntity flow = new RevenueExpenditureEntity();
        flow.money = -5;
        DatabaseManager manager = DatabaseManager.getInstance();
        db(() -> manager.revenueExpenditureDao.insert(flow));
        List<RevenueExpenditureInfo> flows = db(() -> manager.revenueExpenditureDao.queryFiltered(
                null, null, null, null, null, null, null, null, null, false, 0));
        assertNull(flows.get(0).revenueExpenditureEntity.type);
    }

    @Test
    public void summarisesByMonthWeekAndDay() throws Exception {
        record("支一笔", "30", "个人日常", "三餐");
        open("月结余");
        String month = new SimpleDateFormat("yyyy年MM月").format(new Date());
        assertEquals(month, titles().get(0));
        open(month);
        assertTrue(titles().get(1).startsWith("三餐；-30.00元"));
        key(KeyEvent.KEYCODE_BACK);
        key(KeyEvent.KEYCODE_BACK);
        open("本周");
        assertEquals("今天，支出-30.00元", titles().get(0));
        open("今天");
        assertEquals("支出: 30.00元", titles().get(0));
        assertTrue(titles().get(1).startsWith("三餐；-30.00元"));
    }

    @Test
    public void setsBudgetsInTotalPerCategoryAndItem() throws Exception {
        record("支一笔", "30", "个人日常", "三餐");
        open("总预算");
        open("设置总预算");
        type("1000");
        assertTrue(spoke("设置成功"));
        open("个人日常");
        open("三餐");
        type("200");
        assertEquals("三餐|预算200.00元，剩余170.00元", row("三餐"));
        open("保存");
        assertEquals("个人日常|预算200.00元，剩余170.00元", row("个人日常"));
        key(KeyEvent.KEYCODE_BACK);
        assertEquals("总预算:1000.00元 剩余:970.00元 ", titles().get(2));
    }
}
