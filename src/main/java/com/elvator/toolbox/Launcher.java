/*
 * Acts as an entry point that either opens one bundled app or shows a grid of all of them.
 * onCreate builds a fixed list of launch items. With a taskAffinity extra it starts the first item
 * whose class name contains that text, or else the exported activity the extra names. Without the
 * extra it shows the grid and binds the speech service. Key presses go to the grid, and onPause
 * finishes the activity whenever no grid was shown.
 */
package com.elvator.toolbox;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import com.elvator.common.SpeechManager;
import com.elvator.notepad.R;
import com.elvator.toolbox.bean.LaunchItem;
import com.elvator.toolbox.view.SubLaunchView;

import java.util.ArrayList;
import java.util.List;

import ipc.callback.SpeakService;

public class Launcher extends Activity {
    /**
     * The home grid, shown when no taskAffinity extra names an app (started from the home screen).
     */
    private SubLaunchView subLaunchView;
    /**
     * True only when bindSpeakService reported a successful bind.
     */
    private boolean speechBound;

    /**
     * Bound only from the grid branch of onCreate, so subLaunchView is set whenever these
     * callbacks run.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            SpeechManager.getInstance().initialize(SpeakService.Stub.asInterface(service), Launcher.this, this);
            // 连上语音服务后报出第一项
            if (subLaunchView.getFocusLauncheItem() == null) {
                subLaunchView.focusPosition(0);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            SpeechManager.getInstance().initialize(null, Launcher.this, this);
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must precede setContentView, which is called only in the grid
        // branch below; the window is borderless, transparent and undimmed.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setDimAmount(0f);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Order matters: it is both the grid order and the search order for taskAffinity, so an
        // earlier item whose class name also contains the text wins.
        List<LaunchItem> items = new ArrayList<>();
        items.add(new LaunchItem(getString(R.string.financial_processor), com.elvator.financial.MainActivity.class, R.drawable.financial_processor_icon));
        items.add(new LaunchItem(getString(R.string.note), com.elvator.notepad.Notepad.class, R.drawable.notepad_icon));
        items.add(new LaunchItem(getString(R.string.recorters), com.elvator.recorder.RecorderActivity.class, R.drawable.recorder_icon));
        items.add(new LaunchItem(getString(R.string.filemanager), com.elvator.filemanager.FileManagerActivity.class, R.drawable.filemanager_icon));
        items.add(new LaunchItem(getString(R.string.remotec), com.elvator.remotecontroller.MainActivity.class, R.drawable.remoteticon));
        items.add(new LaunchItem(getString(R.string.calculator), com.elvator.calculator.CalculatorSimple.class, R.drawable.calculatoricon));
        items.add(new LaunchItem(getString(com.elvator.stock.R.string.telrolix), com.elvator.telrolix.MainActivity.class, R.drawable.tts_icon));
        items.add(new LaunchItem(getString(R.string.stt_recognizer), com.elvator.audiototext.MainActivity.class, R.drawable.stt_icon));
        items.add(new LaunchItem(getString(R.string.music), com.elvator.music.MusicList.class, R.drawable.musicicon));
        items.add(new LaunchItem(getString(R.string.book), com.elvator.book.BookList.class, R.drawable.bookicon));
        items.add(new LaunchItem(getString(R.string.game), com.elvator.game.LoginActivity.class, R.drawable.gameicon));
        items.add(new LaunchItem(getString(R.string.dmnews), com.elvator.news.News.class, R.drawable.newsicon));
        items.add(new LaunchItem(getString(R.string.stock), com.elvator.stock.DMStock.class, com.elvator.stock.R.drawable.stockicon));

        // 启动类名包含 taskAffinity 的应用，找不到时按类名直接启动
        String taskAffinity = getIntent().getStringExtra("taskAffinity");
        if(taskAffinity != null) {
            for(LaunchItem item : items) {
                // Substring match on the full class name: an extra of "notepad" matches
                // com.elvator.notepad.Notepad. Once the started screen covers this one, onPause
                // finishes this activity.
                if(item.getActivityClass().getName().contains(taskAffinity)) {
                    item.launch(this);
                    return;
                }
            }
        } else {
            // 没有 taskAffinity：显示主页网格
            subLaunchView = new SubLaunchView(this, null);
            subLaunchView.setListeners(null, null, items);
            subLaunchView.applyTheme();
            setContentView(subLaunchView);
            speechBound = SpeechManager.getInstance().bindSpeakService(this, connection);
            return;
        }
        // Reached only when no item matched; the extra is then used as a full class name inside
        // this app's package.
        Intent intent = new Intent();
        intent.setClassName(this, taskAffinity);
        if (!isExportedActivity(intent)) {
            finish();
            return;
        }
        // CLEAR_TOP with SINGLE_TOP hands the intent to an existing instance instead of stacking a
        // new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private boolean isExportedActivity(Intent intent) {
        try {
            // An undeclared class throws NameNotFoundException, which counts as not exported.
            ActivityInfo info = getPackageManager().getActivityInfo(intent.getComponent(), 0);
            return info.exported;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The grid is null in forwarding mode, so keys then get only the default handling.
        if (subLaunchView != null) {
            subLaunchView.dispatchKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (subLaunchView != null) {
            subLaunchView.dispatchKeyUp(keyCode, event);
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 主页网格留着，打开的应用返回时回到网格
        if (subLaunchView == null) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // unbindService throws for a connection that was never bound, hence the flag.
        if (speechBound) {
            unbindService(connection);
        }
        super.onDestroy();
    }
}
