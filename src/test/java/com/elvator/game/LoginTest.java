package com.elvator.game;

import static com.elvator.game.GameUser.*;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.game.LoginConnector;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private GameUser user;

    @Before
    public void setUp() throws Exception {
        user = new GameUser();
    }

    @After
    public void tearDown() {
        user.stop();
    }

    @Test
    public void anonymousLoginReachesTheGameMenu() {
        GameSelectActivity select = user.loginAnonymous();
        waitSpoken("登录成功");
        assertTrue(shows(select, "斗地主"));
        assertTrue(LoginConnector.getInstance().isLoggedIn());
    }
}
