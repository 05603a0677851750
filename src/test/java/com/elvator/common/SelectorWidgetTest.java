package com.elvator.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.elvator.phoneapp.SpeechStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SelectorWidgetTest {
    @Test
    public void dragDownRaisesTheValueAndSwipeRightReturnsIt() {
        SpeechStandIn.install();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectorWidget.class);
        intent.putExtra("Selectors", 1);
        intent.putExtra("StartValue1", 1);
        intent.putExtra("EndValue1", 9);
        intent.putExtra("CurrentValue1", 3);
        intent.putExtra("CounterPrompt1", "语速");
        SelectorWidget activity = Robolectric.buildActivity(SelectorWidget.class, intent).setup().get();
        assertTrue(SpeechStandIn.spoken().contains("语速3"));

        // two steps of 80 px, slowly
        Touch.stroke(activity, 160, 100, 160, 270, 800);
        assertEquals("5", SpeechStandIn.lastSpoken());

        Touch.swipeRight(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(5, shadowOf(activity).getResultIntent().getIntExtra("SelectResult1", -1));
    }
}
