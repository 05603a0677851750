package com.elvator.financial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settlement tab (结算): items, projects, settling into an account. */
@RunWith(RobolectricTestRunner.class)
public class SettlementTabTest extends FinanceTestBase {

    private void addItem(String project, String quantity) throws Exception {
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
        type(quantity);
        open("保存");
    }

    @Test
    public void addsAndEditsASettlementItemOfAProject() throws Exception {
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        addItem("按摩", "2");
        assertTrue(spoke("保存成功"));
        assertEquals("未结算|共1笔 共100.00元", row("未结算"));
        open("未结算");
        open("按摩");
        open("数量");
        type("3");
        open("保存");
        assertTrue(row("按摩").startsWith("按摩，150.00元，3次"));
    }

    @Test
    public void settlesSelectedItemsIntoAnAccountThenRestoresAndDeletes() throws Exception {
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        addItem("按摩", "2");
        addItem("按摩", "1");
        open("未结算");
        longPress();
        assertEquals("全选", titles().get(0));
        open("按摩，100");
        open("按摩，50");
        key(KeyEvent.KEYCODE_DEL);
        open("结算");
        assertTrue(spoke("本次结算的项目总金额为150.00元"));
        confirm();
        open("结算账户");
        open("现金");
        open("确认结算");
        assertTrue(spoke("结算成功"));
        assertEquals(150f, account("现金").money, 0.001);
        assertEquals("已结算|共2笔 共150.00元", row("已结算"));
        open("已结算");
        select("按摩，100");
        key(KeyEvent.KEYCODE_DEL);
        open("恢复未结算");
        confirm();
        assertTrue(spoke("恢复成功"));
        assertEquals("共1笔，共50.00元，共1次；", titles().get(0));
        select("按摩，50");
        key(KeyEvent.KEYCODE_DEL);
        open("删除");
        confirm();
        assertTrue(spoke("删除成功"));
        assertEquals("已结算|共0笔 共0.00元", row("已结算"));
        assertEquals("未结算|共1笔 共100.00元", row("未结算"));
    }
}
