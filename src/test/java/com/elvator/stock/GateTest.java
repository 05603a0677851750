package com.elvator.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.elvator.common.Touch;
import com.elvator.phoneapp.SpeechStandIn;
import com.elvator.stock.bean.SortOptionListItem;
import com.elvator.stock.dao.StockDao;
import com.elvator.stock.db.DMStockDatabase;
import com.elvator.stock.db.MyStockGroupEntity;
import com.elvator.stock.fragment.ar.AutoReportStockFragment;
import com.elvator.stock.fragment.my.MyStockFragment;
import com.elvator.stock.syncv1.Syncv1Activity;
import com.elvator.support.auth.NewDAuth;
import com.elvator.support.ui.CommonListActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

import standin.cloud.CloudServer;
import standin.cloud.DmAccountApp;

/**
 * My stocks and the auto-report list stay closed in the evaluation version; cloud sync needs the
 * account, and then backs up and restores the stock data. Behind the gate, the auto-report settings
 * apply what is tapped, and removing the last reported stock returns to a main list that works.
 */
@RunWith(RobolectricTestRunner.class)
public class GateTest extends StockScreens {
    @Rule
    public TemporaryFolder store = new TemporaryFolder();

    @Test
    public void myStocksAndAutoReportStayClosedInTheEvaluationVersion() {
        openDetail("600000", "浦发银行");
        tap("添加到我的股票");
        tap("添加到播报列表");
        back();
        back();
        SpeechStandIn.clear();

        tap("我的股票");
        assertTrue(spoke("您使用的是试用版，此功能仅在商业版中提供"));
        assertEquals(1, activity.mCurrentLevel);
        SpeechStandIn.clear();
        tap("自动播报股票");
        assertTrue(spoke("您使用的是试用版，此功能仅在商业版中提供"));
        assertEquals(1, activity.mCurrentLevel);
    }

    @Test
    public void autoReportSettingsSwitchTheContentAndTurnReportingOff() {
        openDetail("600000", "浦发银行");
        tap("添加到播报列表");
        back();
        back();
        DMStockApplication.getInstance().setAutoReport(1);
        // Begins behind the evaluation gate of the root entry.
        activity.enter(new AutoReportStockFragment(activity));
        tap("播报设置");
        tap("播报内容");
        assertTrue(spoke("切换为仅播报当前股价"));
        assertTrue(rows(), find("播报内容 仅播报当前股价") >= 0);
        tap("播报开关");
        assertTrue(spoke("已关闭"));
        assertTrue(rows(), find("播报开关 关闭") >= 0);
    }

    @Test
    public void removingTheLastReportedStockReturnsToAWorkingMainList() {
        openDetail("600000", "浦发银行");
        tap("添加到播报列表");
        back();
        back();
        activity.enter(new AutoReportStockFragment(activity));
        Touch.stroke(activity, 160, 80, 165, 320, 120); // swipe down: 播报设置
        Touch.stroke(activity, 160, 80, 165, 320, 120); // swipe down: the stock
        Touch.swipeRight(activity);
        tap("移出播报列表");
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        settle();
        assertTrue(spoke("播报股票列表为空"));
        assertEquals(1, activity.mCurrentLevel);
        SpeechStandIn.clear();
        tap("A股");
        assertTrue(spoke("进入"));
        assertEquals(2, activity.mCurrentLevel);
    }

    @Test
    public void aStockMovedToANewGroupNamedLikeAnOldOneGoesToTheNewGroup() {
        openDetail("600000", "浦发银行");
        tap("添加到我的股票");
        back();
        back();
        MyStockGroupEntity old = new MyStockGroupEntity();
        old.title = "银行";
        DMStockDatabase.getInstance(activity).myStockGroupDao().insert(old);
        List<MyStockGroupEntity> groups = DMStockDatabase.getInstance(activity).myStockGroupDao().getAllGroups();
        long oldId = groups.get(groups.size() - 1).id;
        // Begins behind the evaluation gate of the root entry.
        activity.enter(new MyStockFragment(activity, new MyStockGroupEntity(-1, "全部")));
        settle();
        Touch.stroke(activity, 160, 80, 165, 320, 120); // swipe down: the group row
        Touch.stroke(activity, 160, 80, 165, 320, 120); // swipe down: the stock
        Touch.swipeRight(activity);
        tap("移动");
        tap("新建分组");
        input("银行");
        assertTrue(spoke("浦发银行移动到银行"));
        groups = DMStockDatabase.getInstance(activity).myStockGroupDao().getAllGroups();
        long newId = groups.get(groups.size() - 1).id;
        assertTrue(newId != oldId);
        assertEquals(0, DMStockDatabase.getInstance(activity).myStockGroupStockDao().getStocksByGroup(oldId).size());
        assertEquals(1, DMStockDatabase.getInstance(activity).myStockGroupStockDao().getStocksByGroup(newId).size());
    }

    @Test
    public void theStockMenuMovesAlongTheOrderTheListShows() {
        new StockDao().setMyStock(activity, "600000", "浦发银行", 1, true, 1);
        new StockDao().setMyStock(activity, "600036", "招商银行", 1, true, 1);
        MyStockFragment my = new MyStockFragment(activity, new MyStockGroupEntity(-1, "全部"));
        // The sort menu offers no custom descending order yet; the list takes one all the same.
        my.setSortOptionListItem(new SortOptionListItem("自定义倒序", "mysort", true));
        activity.enter(my);
        settle();
        String second = ((DMStockItem) screen.getListItems().get(2)).mStockName;
        for (int i = 0; i < 3; i++) {
            Touch.stroke(activity, 160, 80, 165, 320, 120); // swipe down: group row, first, second
        }
        Touch.swipeRight(activity);
        tap("上移"); // both sort values are still equal
        assertEquals(second, topOfMyStocks());
        tap("移至最下方");
        assertTrue(!second.equals(topOfMyStocks()));
        tap("移至最上方");
        assertEquals(second, topOfMyStocks());
        // Sorted by name, a new sort value no longer moves the stock in the list.
        tap("排序方式");
        tap("股票名称倒序");
        assertTrue(rows(), find("下移") < 0 && find("移至最下方") < 0);
    }

    private String topOfMyStocks() {
        return DMStockDatabase.getInstance(activity).stockDao2().getStockList("mysort", "DESC").get(0).stockname;
    }

    @Test
    public void cloudSyncAsksForTheAccountFirst() {
        NewDAuth.getInstance().setAuthToken(null);
        tap("云同步");
        assertTrue(spoke("请先在星河App中登录星河账号"));
        assertNull(started());
    }

    @Test
    public void signedInUserBacksUpAndRestoresTheStockData() throws Exception {
        CloudServer cloud = new CloudServer(8080, new File("stubs/standin/cloud/users.json"), store.getRoot()).start();
        try {
            NewDAuth.getInstance().setAuthToken(null);
            assertTrue(DmAccountApp.signIn(activity, "13800000002", "abc888"));
            openDetail("600000", "浦发银行");
            tap("添加到播报列表");
            back();
            back();
            tap("云同步");
            CommonListActivity sync = Robolectric.buildActivity(Syncv1Activity.class, started()).setup().get();
            screen = sync;
            settle();
            assertTrue(spoke("云端还没有备份"));
            tap("备份");
            ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
            settle();
            assertTrue(spoke("备份成功"));

            screen = activity;
            openDetail("600000", "浦发银行");
            tap("移出播报列表");
            assertTrue(ARManager.getInstance().getItems().isEmpty());
            screen = sync;
            sync.getListView().performItemClick(null, 1, 1);
            settle();
            assertEquals(1, ARManager.getInstance().getItems().size());
        } finally {
            cloud.stop();
        }
    }
}
