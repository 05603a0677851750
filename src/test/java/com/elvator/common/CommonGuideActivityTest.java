package com.elvator.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.elvator.common.app.CommonGuideActivity;
import com.elvator.phoneapp.SpeechStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommonGuideActivityTest {
    @Test
    public void aForcedGuideClosesAndIsRecordedOnceSpoken() {
        SpeechStandIn.install();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommonGuideActivity.class);
        intent.putExtra("paramAppName", "记事本");
        intent.putExtra("paramActName", "笔记列表");
        intent.putExtra("paramIsForced", true);
        intent.putExtra("paramActIden", "noteList");
        intent.putExtra("paramActVer", 2);
        intent.putExtra("paramGuide", "右划新建笔记");
        CommonGuideActivity activity = Robolectric.buildActivity(CommonGuideActivity.class, intent).setup().get();

        assertTrue(SpeechStandIn.spoken().contains("右划新建笔记"));
        assertTrue(activity.isFinishing());
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(activity).getInt("noteList", -1));
    }
}
