package com.elvator.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import com.elvator.phoneapp.SpeechStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DialogActivityTest {
    @Before
    public void setUp() {
        SpeechStandIn.install();
    }

    private ActivityController<DialogActivity> start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DialogActivity.class);
        intent.setType("Delete");
        intent.putExtra("PromptString", "删除这条笔记吗?");
        return Robolectric.buildActivity(DialogActivity.class, intent).setup();
    }

    @Test
    public void swipeRightConfirmsTheDeletion() {
        DialogActivity activity = start().get();
        assertTrue(SpeechStandIn.spoken().contains("删除这条笔记吗?右划确定,左划取消！"));

        Touch.swipeRight(activity);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("确定", SpeechStandIn.lastSpoken());
    }

    @Test
    public void swipeLeftOrBackCancels() {
        DialogActivity activity = start().get();
        Touch.swipeLeft(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals("取消,返回", SpeechStandIn.lastSpoken());

        DialogActivity second = start().get();
        second.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        second.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(second.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(second).getResultCode());
    }
}
