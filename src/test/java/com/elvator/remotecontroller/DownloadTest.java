package com.elvator.remotecontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.elvator.remotecontroller.dao.Controller;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import database.DaoManager;
import standin.remote.MarketServer;

/** Getting a remote from the IR-code market: by browsing, by auto-matching and by learning a key. */
public class DownloadTest extends RemoteTestCase {

    @Test
    public void downloadsARemoteWithItsKeys() throws Exception {
        assertTrue(spoken().contains("遥控器首页面"));
        download("电视", "海尔", "LE32A");
        Controller controller = stored("LE32A");
        assertEquals(7, controller.getKeys().size());
        assertEquals(MarketServer.necWave(4, 8).toString(), controller.getKeys().get(0).getInfraredWav().replace(",", ", "));
        assertTrue(controller.getFavourite());
        assertTrue("listed on the home page", indexOf(activity, "LE32A") >= 0);
    }

    @Test
    public void productListStoresEachProductsKeyDefinitions() throws Exception {
        tap(activity, "添加遥控器");
        waitFor(() -> indexOf(activity, "电视") >= 0);
        // 电源;静音;音量:加,减;频道:加,减
        assertEquals(6, DaoManager.getInstance().getProductDao().load(1L).getKeyDefines().size());
    }

    @Test
    public void autoMatchStopsAtTheRemoteTheApplianceAnswersAndDownloadsIt() throws Exception {
        plugIn();
        pauseOn(MarketServer.necWave(5, 18));
        tap(activity, "添加遥控器");
        tap(activity, "电视");
        tap(activity, "自动匹配");
        confirm();
        awaitPause();
        key(KeyEvent.KEYCODE_DPAD_UP);
        resume();
        waitFor(() -> spoken().contains("上划前一遥控器"));
        confirm();
        waitFor(() -> stored("LE40B") != null);
        assertEquals(MarketServer.necWave(4, 8), dongle.frames().get(0).durations);
        assertEquals(38000, dongle.frames().get(0).carrier);
    }

    @Test
    public void learnMatchFindsTheRemoteWhoseKeyWasLearned() throws Exception {
        plugIn();
        List<Integer> micros = new ArrayList<>();
        for (int units : MarketServer.necWave(5, 18)) {
            micros.add(units * 10000 / 882);
        }
        dongle.pointRemote(micros.stream().mapToInt(Integer::intValue).toArray());
        tap(activity, "添加遥控器");
        tap(activity, "电视");
        tap(activity, "学习匹配");
        waitFor(() -> spoken().contains("匹配到1条遥控器"));
        assertTrue(indexOf(activity, "LE40B") >= 0);
        assertFalse(indexOf(activity, "LE32A") >= 0);
        assertEquals(Integer.valueOf(0x86), dongle.commands().get(0));
    }

    @Test
    public void learnMatchWithoutAKeyFromTheOtherRemoteSaysTheDeviceDidNotAnswer() throws Exception {
        plugIn();
        tap(activity, "添加遥控器");
        tap(activity, "电视");
        tap(activity, "学习匹配");
        waitFor(() -> spoken().contains("无法和红外设备进行通信"));
        assertFalse(spoken().contains("匹配到"));
    }
}
