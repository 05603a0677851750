package com.elvator.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.elvator.editor.ContentDetailEditor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The market screens of the root list: A-share and Hong Kong lists, market statistics, boards,
 * rankings, indices, condition screening and financial news.
 */
@RunWith(RobolectricTestRunner.class)
public class MarketTest extends StockScreens {

    private static List<Double> percents(String rows) {
        List<Double> list = new ArrayList<>();
        Matcher m = Pattern.compile("涨跌幅：([+-]?\\d+\\.\\d+)%").matcher(rows);
        while (m.find()) {
            list.add(Double.parseDouble(m.group(1)));
        }
        return list;
    }

    @Test
    public void aShareMarketListOpensAStock() {
        tap("A股");
        tap("科创板");
        assertTrue(rows().contains("金山办公，688111 最新价："));
        assertFalse(rows().contains("浦发银行"));
        tap("金山办公");
        assertTrue(rows().contains("金山办公 代码：688111"));
        assertTrue(rows().contains("涨跌幅：+20.00%"));
    }

    @Test
    public void hongKongListShowsItsChangeInPercent() {
        tap("港股");
        Matcher m = Pattern.compile("最新价：(\\d+\\.\\d+)，涨跌幅：([+-]?\\d+\\.\\d+)%，涨跌额：(-?\\d+\\.\\d+)")
                .matcher(rows().split("\n")[find("腾讯控股")]);
        assertTrue(rows(), m.find());
        double price = Double.parseDouble(m.group(1)), change = Double.parseDouble(m.group(3));
        assertEquals(change / (price - change) * 100, Double.parseDouble(m.group(2)), 0.006);
        tap("腾讯控股");
        assertTrue(rows().contains("腾讯控股 代码：00700"));
    }

    @Test
    public void marketStatisticsCountsPoolsAndTurnover() {
        tap("大盘统计");
        assertTrue(rows().contains("涨停 4家"));
        assertTrue(rows().contains("跌停 2家"));
        assertTrue(rows().contains("2连：1家 3连：1家，4连以上：1家"));
        tap("2连");
        assertTrue(rows().contains("汇川技术，300124") && rows().contains("4连板"));
    }

    @Test
    public void boardsListTheirMembersAsStocks() {
        tap("沪深板块");
        tap("行业板块");
        assertTrue(rows().contains("银行 涨跌幅："));
        tap("银行 涨跌幅");
        assertTrue(rows().contains("银行 代码：BK0475"));
        tap("查看板块股票");
        assertTrue(rows().contains("浦发银行") && rows().contains("平安银行") && rows().contains("招商银行"));
        tap("浦发银行");
        tap("添加到播报列表");
        Cursor c = DMStockDbHelper.getInstance(activity).getReadableDatabase().query("stocktable",
                new String[]{"stocktype"}, "stockcode=?", new String[]{"600000"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getInt(0));
        c.close();
    }

    @Test
    public void gainersRankingIsSortedByChange() {
        tap("个股排行");
        tap("涨幅榜");
        List<Double> ranked = percents(rows());
        assertTrue(ranked.size() > 20);
        assertEquals(20.0, ranked.get(0), 0.001);
        for (int i = 1; i < ranked.size(); i++) {
            assertTrue(ranked.get(i - 1) >= ranked.get(i));
        }
    }

    @Test
    public void indicesOpenTheirQuote() {
        tap("大盘指数");
        assertEquals(15, activity.getListItems().size());
        tap("上证指数");
        assertTrue(rows().contains("上证指数 代码：000001"));
        assertTrue(rows().contains("现价："));
    }

    @Test
    public void conditionScreeningFindsTheBanks() {
        tap("条件筛选");
        tap("条件选股");
        input("银行");
        assertEquals(3, activity.getListItems().size());
        assertTrue(rows().contains("浦发银行") && rows().contains("平安银行") && rows().contains("招商银行"));
    }

    @Test
    public void financialNewsCalendarAndNewIssues() {
        tap("财经资讯");
        tap("财联社");
        tap("银行板块表现稳健");
        assertEquals(ContentDetailEditor.class.getName(), started().getComponent().getClassName());
        back();
        tap("财经日历");
        assertTrue(rows().contains("央行公开市场操作"));
        back();
        tap("新股");
        assertTrue(rows().contains("示范科技，603999"));
        back();
        tap("新债");
        assertTrue(rows().contains("示范转债，113699"));
    }
}
