package com.elvator.game;

import static com.elvator.game.GameUser.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.game.LoginConnector;

/**
 * Logging in from LoginActivity: with account and password through the cloud, quick login from the
 * saved account, anonymously; the heartbeat, reconnecting and logging out.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private GameUser user;

    @After
    public void tearDown() {
        user.stop();
    }

    @Test
    public void normalLoginThenQuickLoginFromTheSavedAccount() throws Exception {
        user = new GameUser(true, folder.newFolder());
        GameSelectActivity select = user.loginNormal("13800000001", "123456");
        waitSpoken("登录成功");
        assertEquals("测试用户一", user.server.player("cloud:1001").name);

        select.onBackPressed();
        waitFor(() -> !LoginConnector.getInstance().isLoggedIn());
        user.login.onResume();
        tap(user.login, "快速登录");
        waitFor(() -> LoginConnector.getInstance().isLoggedIn());
        next(GameSelectActivity.class);
    }

    @Test
    public void wrongPasswordIsRefusedByTheCloud() throws Exception {
        user = new GameUser(true, folder.newFolder());
        tap(user.login, "正常登录");
        type("13800000001");
        idleFor(100);
        type("654321");
        waitSpoken("账号或密码错误");
        assertFalse(LoginConnector.getInstance().isLoggedIn());
    }

    @Test
    public void anonymousLoginWithoutTestLoginInAReleaseBuild() throws Exception {
        user = new GameUser(false, null);
        assertFalse(shows(user.login, "测试登录"));
        GameSelectActivity select = user.loginAnonymous();
        waitSpoken("登录成功");
        assertTrue(shows(select, "斗地主"));
    }

    @Test
    public void refusingThePlayerRulesLogsOut() throws Exception {
        user = new GameUser(false, null);
        tap(user.login, "匿名登录");
        GameSelectActivity select = next(GameSelectActivity.class);
        answerDialog(false);
        waitFor(() -> user.server.received.contains(567));
        assertTrue(select.isFinishing());
    }

    @Test
    public void heartbeatAndReconnectAfterTheConnectionDrops() throws Exception {
        user = new GameUser(false, null);
        user.loginAnonymous();
        waitFor(() -> user.server.received.contains(21));
        user.server.dropConnections();
        waitFor(() -> user.server.received.contains(544));
        waitFor(() -> LoginConnector.getInstance().isConnected());
    }

    @Test
    public void backFromTheGameMenuLogsOut() throws Exception {
        user = new GameUser(false, null);
        GameSelectActivity select = user.loginAnonymous();
        select.onBackPressed();
        waitFor(() -> user.server.received.contains(567));
        assertFalse(LoginConnector.getInstance().isLoggedIn());
        assertTrue(select.isFinishing());
    }
}
