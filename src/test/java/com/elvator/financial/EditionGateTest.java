package com.elvator.financial;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elvator.phoneapp.SpeechStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Started as a user starts it, the finance book meets the commercial-edition check, which the speech service refuses. */
@RunWith(RobolectricTestRunner.class)
public class EditionGateTest {
    @Test
    public void speaksTheEditionNoticeAndCloses() {
        SpeechStandIn.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(SpeechStandIn.spoken().contains("记账本功能需商业版星河软件支持，请联系400-555-0199或授权销售代理商购买软件商业版，即可享受更多精彩功能。"));
        assertTrue(activity.isFinishing());
    }
}
