package com.elvator.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.elvator.phoneapp.SpeechStandIn;
import com.elvator.settings.appsmanager.AppInfo;
import com.elvator.settings.appsmanager.DMAliasEditActivity;
import com.elvator.settings.contactmanager.ContactSelector;
import com.elvator.support.ui.CommonListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ShortcutPickersTest {

    @Before
    public void setUp() {
        SpeechStandIn.install();
    }

    private static void tap(CommonListActivity activity, int position) {
        activity.getListView().performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void typedNumberAndSimBecomeTheCallShortcut() {
        Intent start = new Intent().putExtra("key_short_cut_save", "new_KEY_1");
        ContactSelector activity = Robolectric.buildActivity(ContactSelector.class, start).setup().get();
        assertTrue(SpeechStandIn.spoken().toString().contains("打电话号码设置界面"));

        tap(activity, 0); // 输入号码
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(com.elvator.support.R.id.name)).setText("5551234");
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();

        tap(activity, 0); // 卡一
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("0#5551234", shadowOf(activity).getResultIntent().getStringExtra("contact_info"));
        String saved = (String) SpeechStandIn.service().getSettings().get("new_KEY_1");
        assertEquals("KEY_1", JSON.parseObject(saved).getString("mKeys"));
        assertEquals("CALL_SOMEONE", JSON.parseObject(saved).getString("fun"));
        assertEquals("0#5551234", JSON.parseObject(saved).getString("data"));
    }

    @Test
    public void pickedContactAndSimBecomeTheCallTarget() {
        Robolectric.setupContentProvider(host.ContactsStandIn.class, ContactsContract.AUTHORITY);
        ContactSelector activity = Robolectric.buildActivity(ContactSelector.class).setup().get();
        tap(activity, 2); // 查看联系人
        assertTrue(SpeechStandIn.spoken().toString().contains("联系人列表界面"));
        tap(activity, 0);
        tap(activity, 1); // 卡二
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("1#13800138000#丁伟", shadowOf(activity).getResultIntent().getStringExtra("contact_info"));
    }

    @Test
    public void pickedAppIsReturnedWithTheRequest() throws Exception {
        ComponentName clock = new ComponentName("com.example.clock", "com.example.clock.Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(clock);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(clock, launcher);

        Intent start = new Intent().putExtra("func_id", 7).putExtra("key_short_cut_save", "new_KEY_2");
        DMAliasEditActivity activity = Robolectric.buildActivity(DMAliasEditActivity.class, start).setup().get();
        for (int i = 0; i < 100 && activity.mListView.getCount() == 0; i++) {
            Thread.sleep(20); // the loader scans on its own thread
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(SpeechStandIn.spoken().toString().contains("应用程序选择界面"));

        activity.mListView.performItemClick(null, 0, 0);
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("com.example.clock.Main", ((AppInfo) result.getSerializableExtra("val_app_info")).mClassName);
        assertEquals(7, result.getIntExtra("func_id", 0));
        assertEquals("new_KEY_2", result.getStringExtra("key_short_cut_save"));
    }
}
