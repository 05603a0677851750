package com.elvator.game;

import static com.elvator.game.GameUser.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.elvator.common.Config;
import com.elvator.editor.ContentDetailEditor;
import com.elvator.game.mahjong.MJGameSetting;
import com.elvator.game.poker.GameSetting;
import com.elvator.game.xiangqi.SettingActivity;
import com.elvator.game.zjh.SetUpActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The help texts from the help server, the settings screens of the four games, and the keep-alive
 * service started by the login.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpAndSettingsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private GameUser user;
    private GameSelectActivity select;

    @Before
    public void setUp() throws Exception {
        // after a cloud login, whose stand-in serves port 8080 too
        user = new GameUser(true, folder.newFolder());
        select = user.loginNormal("13800000001", "123456");
    }

    @After
    public void tearDown() {
        user.stop();
    }

    @Test
    public void playerNotesAndGameHelpComeFromTheHelpServer() {
        tap(select, "玩家说明");
        ContentDetailEditor notes = next(ContentDetailEditor.class);
        assertTrue(notes.getIntent().getStringExtra("ContentDetail").startsWith("登录后选择游戏"));

        tap(select, "斗地主");
        tap(select, "三人斗地主");
        GetInGameActivity game = next(GetInGameActivity.class);
        tap(game, "帮助");
        HelpSectionListActivity help = next(HelpSectionListActivity.class);
        waitFor(() -> shows(help, "斗地主规则"));
        tap(help, "斗地主规则");
        assertTrue(next(ContentDetailEditor.class).getIntent().getStringExtra("ContentDetail").startsWith("三人斗地主"));

        select.onBackPressed();
        tap(select, "扎金花");
        tap(next(GetInGameActivity.class), "帮助");
        HelpSectionListActivity zjh = next(HelpSectionListActivity.class);
        waitFor(() -> !shows(zjh, "正在加载"));
        tap(zjh, "扎金花规则");
        assertTrue(next(ContentDetailEditor.class).getIntent().getStringExtra("ContentDetail").startsWith("每人三张牌"));
    }

    @Test
    public void eachGameOpensItsSettings() {
        tap(select, "斗地主");
        tap(select, "设置");
        GameSetting ddz = next(GameSetting.class);
        boolean sound = Config.getInstance().GBool("GAME_SOUND", true);
        tap(ddz, "游戏音效");
        assertEquals(!sound, Config.getInstance().GBool("GAME_SOUND", true));
        select.onBackPressed();

        tap(select, "麻将");
        tap(select, "设置");
        assertTrue(shows(next(MJGameSetting.class), "背景音乐"));
        select.onBackPressed();

        tap(select, "象棋");
        tap(select, "设置");
        assertTrue(shows(next(SettingActivity.class), "难度等级"));
        select.onBackPressed();

        tap(select, "扎金花");
        GetInGameActivity zjh = next(GetInGameActivity.class);
        tap(zjh, "设置");
        assertTrue(shows(next(SetUpActivity.class), "游戏音效"));
    }

    @Test
    public void loginKeepsTheConnectionAliveInAForegroundService() {
        Intent started = null;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(GameKeepAliveService.class.getName())) {
                started = intent;
            }
        }
        assertNotNull(started);
        GameKeepAliveService service = Robolectric.buildService(GameKeepAliveService.class, started).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("棋牌中心已登录", notification.extras.getString(Notification.EXTRA_TITLE));

        select.onBackPressed();
        waitFor(() -> !app.qualavik.KeepAliveManager.isRunning());
        assertFalse(app.game.LoginConnector.getInstance().isLoggedIn());
    }
}
