package com.elvator.remotecontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.alibaba.fastjson.JSON;
import com.elvator.remotecontroller.air.Air381;
import com.elvator.remotecontroller.dao.Controller;
import com.elvator.remotecontroller.dao.Key;
import com.elvator.remotecontroller.dao.KeyFunction;
import com.elvator.remotecontroller.dao.Product;
import com.elvator.remotecontroller.dao.Vendor;

import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.zip.GZIPInputStream;

import database.DaoManager;
import standin.remote.MarketServer;

/** Local management: products and vendors, controllers, their keys, air-conditioner scenes. */
public class ManageTest extends RemoteTestCase {
    /** What the remote the user points at the device sends: NEC address 7, command 3, in microseconds. */
    private static final int[] REMOTE_KEY = MarketServer.necWave(7, 3).stream().mapToInt(u -> u * 10000 / 882).toArray();

    /** A vendor and a controller of the user's own under a product from the market. */
    private void createController(String product, String vendor, String name) throws InterruptedException {
        tap(activity, "添加遥控器");
        tap(activity, product);
        waitFor(RemoteTestCase::settled);
        back(activity, 2);
        tap(activity, "遥控器管理");
        tap(activity, "按产品分类管理");
        tap(activity, product);
        tap(activity, "新建厂商");
        type(vendor);
        tap(activity, vendor);
        tap(activity, "新建遥控器");
        type(name);
        waitFor(() -> stored(name) != null);
    }

    private static Product product(String name) {
        for (Product p : DaoManager.getInstance().getProductDao().loadAll()) {
            if (p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }

    @Test
    public void createsRenamesAndDeletesProductsAndVendors() throws Exception {
        tap(activity, "遥控器管理");
        tap(activity, "按产品分类管理");
        tap(activity, "新建产品");
        type("投影仪");
        assertTrue(product("投影仪").getId() > 10000);
        tap(activity, "投影仪");
        tap(activity, "新建厂商");
        type("明基");
        tap(activity, "明基");
        tap(activity, "新建遥控器");
        type("书房投影");
        Controller controller = stored("书房投影");
        assertEquals("明基", controller.getVendor().getName());
        assertEquals("keys from the product's key list", 2, controller.getKeys().size());
        tap(activity, "重新命名厂商");
        type("明基电子");
        assertEquals("明基电子", DaoManager.getInstance().getVendorDao().load(controller.getVendorId()).getName());
        tap(activity, "删除厂商");
        confirm();
        assertNull(DaoManager.getInstance().getVendorDao().load(controller.getVendorId()));
        assertNull(stored("书房投影"));
        tap(activity, "重新命名产品");
        type("投影机");
        assertNotNull(product("投影机"));
        tap(activity, "删除产品");
        confirm();
        assertNull(product("投影机"));
    }

    @Test
    public void managesAControllerAndUploadsIt() throws Exception {
        plugIn();
        dongle.pointRemote(REMOTE_KEY);
        createController("电视", "我的厂商", "客厅电视");
        assertEquals("keys from the television layout", 24, stored("客厅电视").getKeys().size());
        tap(activity, "客厅电视");
        tap(activity, "重新命名");
        type("客厅电视机");
        tap(activity, "未收藏");
        assertTrue(stored("客厅电视机").getFavourite());
        tap(activity, "说明");
        type("老电视");
        tap(activity, "型号");
        type("TV-1");
        tap(activity, "学习按键");
        tap(activity, "电源");
        waitFor(() -> spoken().contains("学习 成功"));
        back(activity, 1);
        tap(activity, "上传遥控器");
        waitFor(() -> new File(store, "TV-1.bkf").exists());
        String uploaded;
        try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(new File(store, "TV-1.bkf"))))) {
            uploaded = (String) in.readObject();
        }
        assertTrue(uploaded, uploaded.contains("\"name\":\"客厅电视机\"") && uploaded.contains(JSON.toJSONString(MarketServer.necWave(7, 3))));
        assertTrue(new String(java.nio.file.Files.readAllBytes(new File(store, "TV-1.json").toPath())).contains("老电视"));
        tap(activity, "删除遥控器");
        confirm();
        assertNull(stored("客厅电视机"));
        assertEquals(0, DaoManager.getInstance().getKeyDao().loadAll().size());
    }

    @Test
    public void addsLearnsSendsRenamesAndDeletesAKey() throws Exception {
        plugIn();
        dongle.pointRemote(REMOTE_KEY);
        createController("电视", "我的厂商", "卧室电视");
        tap(activity, "卧室电视");
        tap(activity, "按键管理");
        tap(activity, "添加按键");
        type("画中画");
        tap(activity, "画中画");
        tap(activity, "学习按键");
        waitFor(() -> spoken().contains("学习 成功"));
        tap(activity, "发送测试");
        waitFor(() -> !dongle.frames().isEmpty());
        assertEquals(MarketServer.necWave(7, 3), dongle.frames().get(0).durations);
        tap(activity, "重新命名按键");
        type("画中画2");
        Key key = stored("卧室电视").getKeys().get(stored("卧室电视").getKeys().size() - 1);
        assertEquals("画中画2", key.getName());
        tap(activity, "删除按键");
        confirm();
        assertEquals(24, stored("卧室电视").getKeys().size());
    }

    @Test
    public void savesAnAirConditionerSceneAndSendsItFromTheHomePage() throws Exception {
        download("空调", "格力", "KFR-26GW");
        plugIn();
        tap(activity, "遥控器管理");
        tap(activity, "KFR-26GW");
        tap(activity, "情景模式");
        tap(activity, "新建情景");
        type("睡眠");
        tap(activity, "温度");
        key(KeyEvent.KEYCODE_DPAD_UP);
        key(KeyEvent.KEYCODE_DPAD_UP);
        confirm();
        tap(activity, "风向");
        tap(activity, "保存情景");
        tap(activity, "睡眠");
        tap(activity, "添加到首页");
        back(activity, 5);
        tap(activity, "开启 睡眠");
        waitFor(() -> !dongle.frames().isEmpty());
        Air381 expected = new Air381();
        expected.setTemperature(24);
        expected.setPower(true);
        expected.setWindVertical(true);
        expected.function(KeyFunction.temp_down);
        expected.function(KeyFunction.temp_up);
        assertEquals(expected.getRealWave(), dongle.frames().get(0).durations);
        assertTrue(indexOf(activity, "关闭 睡眠") >= 0);
        tap(activity, "遥控器管理");
        tap(activity, "KFR-26GW");
        tap(activity, "情景模式");
        tap(activity, "睡眠");
        tap(activity, "重新命名情景");
        type("午睡");
        tap(activity, "午睡");
        tap(activity, "删除情景");
        assertEquals(-1, indexOf(activity, "午睡"));
    }
}
