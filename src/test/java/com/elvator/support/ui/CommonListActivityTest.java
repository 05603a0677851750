package com.elvator.support.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.phoneapp.SpeechStandIn;
import com.elvator.support.R;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.DefaultAsyncTask;
import com.elvator.support.app.InputDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * A list screen of two CommonListFragment levels, driven as a user does: it speaks its prompt,
 * enters and leaves a level, confirms, takes input through the default validator and runs a
 * background task.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonListActivityTest {

    public static class TwoLevelActivity extends CommonListActivity {
        Boolean confirmed;
        String input;
        boolean taskDone;
        String taskThread;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            enter(new CommonListFragment(this) {
                @Override
                public void fillListView(List<BaseItem2> items) {
                    items.add(new CommandListItem(1, "进入下一级"));
                    items.add(new CommandListItem(2, "删除"));
                    items.add(new CommandListItem(3, "改名"));
                    items.add(new CommandListItem(4, "计算"));
                }

                @Override
                public String getPromptText() {
                    return "测试主界面";
                }

                @Override
                public void onCmdItemClicked(CommandItem item) {
                    switch (item.cmdStrId) {
                        case 1:
                            mActivity.enter(new CommonListFragment(mActivity) {
                                @Override
                                public void fillListView(List<BaseItem2> items) {
                                    items.add(new CommandListItem("子项", null));
                                }

                                @Override
                                public String getPromptText() {
                                    return "测试子界面";
                                }
                            });
                            break;
                        case 2:
                            ConfirmDialog.open(this, "确定要删除吗", ok -> confirmed = ok);
                            break;
                        case 3:
                            InputDialog.openInput(this, "请输入名称", null, 1, InputDialog.DefaultValidator, text -> input = text);
                            break;
                        case 4:
                            AsyncTaskDialog.open(mActivity, null, "计算", new DefaultAsyncTask() {
                                @Override
                                public Integer doInBackground(AsyncTaskDialog dialog) {
                                    taskThread = Thread.currentThread().getName();
                                    return 200;
                                }

                                @Override
                                public boolean onSuccess() {
                                    taskDone = true;
                                    return false;
                                }
                            });
                            break;
                    }
                }
            });
        }
    }

    private TwoLevelActivity activity;

    @Before
    public void setUp() {
        SpeechStandIn.install();
        activity = Robolectric.buildActivity(TwoLevelActivity.class).setup().get();
    }

    private void tap(int position) {
        activity.getListView().performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void key(android.app.Dialog dialog, int keyCode) {
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    private static boolean spokeContaining(String text) {
        for (String s : SpeechStandIn.spoken()) {
            if (s.contains(text)) return true;
        }
        return false;
    }

    @Test
    public void speaksPromptAndEntersAndLeavesALevel() {
        assertTrue(spokeContaining("测试主界面"));
        assertEquals(4, activity.getListItems().size());
        CommonListFragment root = activity.getCurrentFragment();

        tap(0);
        assertEquals(2, activity.mCurrentLevel);
        assertEquals("测试子界面", activity.getCurrentFragment().getPromptText());
        assertEquals(1, activity.getListItems().size());
        assertTrue(spokeContaining("测试子界面"));

        activity.onBackPressed();
        assertEquals(1, activity.mCurrentLevel);
        assertSame(root, activity.getCurrentLevel().getCurrentPage());
        assertEquals(4, activity.getListItems().size());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void confirmDialogSpeaksAndConfirmsWithTheCenterKey() {
        tap(1);
        ConfirmDialog dialog = (ConfirmDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(spokeContaining("确定要删除吗"));

        key(dialog, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(Boolean.TRUE, activity.confirmed);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void inputDialogRefusesEmptyInputAndTakesAName() {
        tap(2);
        InputDialog dialog = (InputDialog) ShadowDialog.getLatestDialog();
        EditText field = dialog.findViewById(R.id.name);
        assertTrue(spokeContaining("请输入名称"));
        SpeechStandIn.clear();

        dialog.findViewById(R.id.finish).performClick();
        assertTrue(dialog.isShowing());
        assertNull(activity.input);
        assertTrue(spokeContaining("输入内容不能为空"));

        field.setText("张三");
        dialog.findViewById(R.id.finish).performClick();
        assertEquals("张三", activity.input);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void asyncTaskRunsOffTheUiThreadToOnSuccess() throws InterruptedException {
        tap(3);
        long until = System.currentTimeMillis() + 5000;
        while (!activity.taskDone && System.currentTimeMillis() < until) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.taskDone);
        assertFalse(Thread.currentThread().getName().equals(activity.taskThread));
        assertTrue(spokeContaining("计算成功"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
