package com.elvator.financial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import androidx.lifecycle.LifecycleRegistry;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The me tab (我的): assets, accounts, borrowing and the recycle bin. */
@RunWith(RobolectricTestRunner.class)
public class MeTabTest extends FinanceTestBase {

    private void meTab() throws Exception {
        for (int i = 0; i < 3; i++) key(KeyEvent.KEYCODE_DPAD_RIGHT);
    }

    private void borrow500FromAFriend() throws Exception {
        open("总借入");
        open("添加债务");
        open("出借人");
        open("朋友");
        open("借款金额");
        type("500");
        open("借款账户");
        open("现金");
        open("保存");
    }

    @Test
    public void borrowsAppendsRepaysClosesReopensAndDeletes() throws Exception {
        meTab();
        borrow500FromAFriend();
        assertEquals(500f, account("现金").money, 0.001);
        open("未结束债务");
        open("500.00元");
        open("追加借款");
        type("200");
        assertTrue(spoke("追加借款成功"));
        assertEquals(700f, account("现金").money, 0.001);
        open("700.00元");
        open("还款");
        open("还款金额");
        type("300");
        open("保存");
        assertEquals(400f, account("现金").money, 0.001);
        assertTrue(titles().get(1).endsWith("待还400.00元"));
        open("700.00元");
        open("结束债务");
        confirm();
        assertTrue(spoke("结束债务成功"));
        assertEquals("总待还金额: 0.00元", row("总待还金额").split("\\|")[0]);
        open("已结束债务");
        open("700.00元");
        open("标为未结束");
        confirm();
        assertEquals("总待还金额: 400.00元", row("总待还金额").split("\\|")[0]);
        open("未结束债务");
        open("700.00元");
        open("删除");
        confirm();
        assertTrue(spoke("删除成功"));
        assertEquals(0f, account("现金").money, 0.001);
        assertEquals(4, titles().size());
    }

    private void addCreditCardOwing200() throws Exception {
        open("添加资产");
        open("信贷类账户");
        open("账户名称");
        type("信用卡");
        open("总额度");
        type("5000");
        open("当前欠款");
        type("200");
        open("计入总资产");
        open("保存");
    }

    @Test
    public void showsTheAssetsOfNewDebitAndCreditAccounts() throws Exception {
        meTab();
        assertEquals("总资产: 0.00元, 净资产: 0.00元, 总负债: 0.00元", titles().get(0));
        assertEquals("[储蓄类账户, 信贷类账户]", titlesAfter("添加资产"));
        key(KeyEvent.KEYCODE_BACK);
        addCreditCardOwing200();
        assertTrue(spoke("添加成功"));
        open("添加资产");
        open("储蓄类账户");
        open("账户名称");
        type("工资卡");
        open("当前余额");
        type("1000");
        open("保存");
        assertEquals("总资产: 1000.00元, 净资产: 800.00元, 总负债: -200.00元", titles().get(0));
        assertTrue(titles().contains("信用卡: 总欠款-200.00元"));
        assertTrue(titles().contains("工资卡: 1000.00元"));
    }

    private String titlesAfter(String command) throws Exception {
        open(command);
        return titles().toString();
    }

    @Test
    public void showsACreditStatementAndRepaysTheCard() throws Exception {
        meTab();
        addCreditCardOwing200();
        open("信用卡");
        assertEquals("总欠款200.00元，可用额度4800.00元", titles().get(3));
        open("信用账单");
        assertEquals(1, titles().size());
        assertTrue(titles().get(0).endsWith("，-200.00元；"));
        key(KeyEvent.KEYCODE_BACK);
        open(titles().get(2));
        open("还款金额");
        type("200");
        open("还款账户");
        open("现金");
        open("确定还款");
        assertTrue(spoke("还款金额: 200 , 还款账户: 现金"));
        confirm();
        assertTrue(spoke("还款成功"));
        assertEquals(0f, account("信用卡").money, 0.001);
        assertEquals(-200f, account("现金").money, 0.001);
        assertEquals("总欠款0.00元，可用额度5000.00元", titles().get(3));
    }

    @Test
    public void leftAccountStatementAndBorrowPagesStopObservingTheData() throws Exception {
        meTab();
        addCreditCardOwing200();
        int observers = ((LifecycleRegistry) activity.getLifecycle()).getObserverCount();
        open("信用卡");
        open("信用账单");
        key(KeyEvent.KEYCODE_BACK);
        key(KeyEvent.KEYCODE_BACK);
        open("总借入");
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(observers, ((LifecycleRegistry) activity.getLifecycle()).getObserverCount());
    }

    @Test
    public void showsTheDueAmountWhenTheRepaymentDayFallsInTheNextMonth() throws Exception {
        meTab();
        open("添加资产");
        open("信贷类账户");
        open("账户名称");
        type("信用卡");
        open("总额度");
        type("5000");
        // Statement day today (the 2nd on the 1st), repayment day the day before it, next month.
        int day = Math.max(Calendar.getInstance().get(Calendar.DATE), 2);
        open("出账日");
        pick(day);
        open("还款日");
        pick(day - 1);
        open("保存");
        open("信用卡");
        assertTrue(titles().get(2), titles().get(2).contains("待还"));
    }

    @Test
    public void restoresAndPurgesDeletedFlowsInTheRecycleBin() throws Exception {
        for (String amount : new String[] {"30", "40"}) {
            spendOnOther(amount);
            select("其他");
            key(KeyEvent.KEYCODE_DEL);
            open("删除");
            confirm();
        }
        assertEquals(0f, account("现金").money, 0.001);
        meTab();
        open("流水回收站");
        open("查询");
        assertEquals(2, titles().size());
        open("其他；-30.00元");
        open("恢复");
        confirm();
        assertTrue(spoke("恢复成功"));
        assertEquals(-30f, account("现金").money, 0.001);
        open("其他；-40.00元");
        open("删除");
        confirm();
        assertTrue(spoke("删除成功"));
        open("查询");
        assertTrue(spoke("没有相关流水"));
        assertEquals(-30f, account("现金").money, 0.001);
    }

    @Test
    public void restoresARefundedFlowWithoutChangingTheBalance() throws Exception {
        spendOnOther("30");
        for (String operation : new String[] {"退款", "删除"}) {
            select("其他");
            key(KeyEvent.KEYCODE_DEL);
            open(operation);
            confirm();
        }
        meTab();
        open("流水回收站");
        open("查询");
        open("其他；-30.00元");
        open("恢复");
        confirm();
        assertTrue(spoke("恢复成功"));
        assertEquals(0f, account("现金").money, 0.001);
    }
}
