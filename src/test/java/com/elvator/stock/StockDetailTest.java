package com.elvator.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.database.Cursor;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.elvator.common.Touch;
import com.elvator.editor.ContentDetailEditor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Search a stock and open its detail with the jobs the detail offers.
 */
@RunWith(RobolectricTestRunner.class)
public class StockDetailTest extends StockScreens {

    @Test
    public void searchByPinyinOpensTheQuoteAndItsFiveLevels() {
        openDetail("PFYH", "浦发银行");
        assertTrue(spoke("搜索到1条结果"));
        assertTrue(rows(), rows().matches("(?s).*现价：\\d+\\.\\d\\d 涨跌额：.*"));
        assertTrue(rows().contains("涨停：") && rows().contains("总市值："));

        tap("5档报价");
        assertTrue(rows().contains("买一") && rows().contains("卖五"));
    }

    @Test
    public void quoteRowsCanBeHiddenAndStayHidden() {
        openDetail("600000", "浦发银行");
        assertTrue(rows().contains("内盘："));

        Touch.swipeRight(activity);
        assertTrue(spoke("自定义显示菜单"));
        tap("内盘、外盘 [显示]");
        tap("隐藏");
        back();
        assertFalse(rows().contains("内盘："));

        back();
        back();
        openDetail("600000", "浦发银行");
        assertTrue(rows().contains("现价："));
        assertFalse(rows().contains("内盘："));
    }

    @Test
    public void aShanghaiIndexIsNotTakenForTheShenzhenStockWithItsCode() {
        openDetail("000001", "平安银行");
        tap("添加到我的股票");
        back();
        back();
        openDetail("000001", "上证指数");
        assertTrue(rows(), rows().contains("添加到我的股票"));
    }

    @Test
    public void aStoppedAutoReportStaysStoppedWhenACallEnds() {
        Robolectric.buildService(DMStockAutoReport.class).create().destroy();
        DMStockApplication.getInstance().setAutoReport(1);
        shadowOf(Looper.getMainLooper()).idle();
        TelephonyManager phone = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
        assertEquals(1, DMStockApplication.getInstance().getAutoReport());
    }

    @Test
    public void technicalIndicatorsAreComputedFromTheDailyKLine() {
        openDetail("600000", "浦发银行");
        tap("技术指标");
        assertTrue(rows().contains("均线 MA5:"));
        assertTrue(rows().contains("KDJ K:") && rows().contains("MACD DIF:") && rows().contains("RSI6:"));
    }

    @Test
    public void companyProfileHoldersAndFinancialReports() {
        openDetail("600000", "浦发银行");
        tap("公司概况");
        tap("公司简介");
        assertTrue(rows().contains("上海浦东发展银行股份有限公司"));
        back();
        tap("股东人数");
        assertTrue(rows().contains("股东: 12.800万户"));
        assertTrue(rows().contains("加载第2页"));
        back();
        tap("财务报表");
        tap("资产负债表");
        tap("按报告期-全部");
        assertTrue(rows().contains("资产总计："));
        back();
        back();
        tap("现金流量表");
        tap("按报告期-中报");
        assertTrue(rows(), rows().contains("经营现金流量净额：1069.600亿"));
    }

    @Test
    public void newsAndAnnouncementsOpenInTheReader() {
        openDetail("600000", "浦发银行");
        tap("新闻公告");
        tap("新闻资讯");
        tap("经营情况简报");
        Intent reader = started();
        assertEquals(ContentDetailEditor.class.getName(), reader.getComponent().getClassName());
        assertTrue(reader.getStringExtra("ContentDetail").contains("浦发银行披露近期经营数据"));

        back();
        tap("官方公告");
        tap("季度报告");
        assertEquals("浦发银行本报告期营业收入同比增长。", started().getStringExtra("ContentDetail"));

        server.stop();
        tap("股东大会");
        assertTrue(spoke("加载公告内容失败"));
        assertTrue(rows(), rows().contains("回购股份的进展公告"));
    }

    @Test
    public void historyShowsTheKLineAsListOrChart() {
        openDetail("600000", "浦发银行");
        tap("历史数据");
        tap("日K");
        DMStockKLineActivity list = Robolectric.buildActivity(DMStockKLineActivity.class, started()).setup().get();
        settle();
        assertTrue(list.getListItems().size() > 100);

        tap("显示模式");
        assertTrue(spoke("切换为K线图"));
        tap("日K");
        DMStockKLineActivity chart = Robolectric.buildActivity(DMStockKLineActivity.class, started()).setup().get();
        settle();
        View screen = chart.getWindow().getDecorView();
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        chart.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        chart.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
        assertTrue(spoke("开盘价"));
    }

    @Test
    public void priceAlertLimitsAreSaved() {
        openDetail("600000", "浦发银行");
        tap("添加到播报列表");
        assertTrue(spoke("添加到播报列表成功"));
        tap("股价雷达设置");
        DMStockRadarSetting radar = Robolectric.buildActivity(DMStockRadarSetting.class, started()).setup().get();
        EditText low = radar.findViewById(R.id.et_low_price);
        EditText high = radar.findViewById(R.id.et_hight_price);
        low.setText("8");
        low.onEditorAction(EditorInfo.IME_ACTION_DONE);
        high.setText("9.5");
        high.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(spoke("设置成功"));

        Cursor c = DMStockDbHelper.getInstance(activity).getReadableDatabase().query("stocktable",
                new String[]{"upperlimit", "lowerlimit"}, "stockcode=?", new String[]{"600000"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(9.5f, c.getFloat(0), 0.001);
        assertEquals(8f, c.getFloat(1), 0.001);
        c.close();
    }
}
