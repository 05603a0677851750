package com.elvator.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.elvator.phoneapp.SpeechStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContentDetailViewTest {
    @Test
    public void readsTheTextThenByCharacterAndSwipeLeftLeaves() {
        SpeechStandIn.install();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentDetailView.class);
        intent.putExtra("ContentDetail", "你好，世界。再见");
        ContentDetailView activity = Robolectric.buildActivity(ContentDetailView.class, intent).setup().get();
        assertTrue(SpeechStandIn.spoken().contains("你好，世界。再见,共8个字符"));

        // a slow drag of two steps (80 px each) to the right moves the cursor to the comma
        Touch.stroke(activity, 40, 100, 210, 100, 1200);
        assertEquals("逗号", SpeechStandIn.lastSpoken());

        Touch.swipeLeft(activity);
        assertTrue(activity.isFinishing());
        assertEquals("返回", SpeechStandIn.lastSpoken());
    }
}
