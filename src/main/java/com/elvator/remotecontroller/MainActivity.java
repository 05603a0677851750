/*
 * Hosts the list UI, starting on a HomeListPage, and sets up global settings first. When
 * RCFusion.isH9() is true, onCreate tries to launch the main activity by explicit class name in a
 * new task and then finishes. If that launch throws, it requests storage permissions, downloads an
 * APK, hands it to an external service to install and waits for the package broadcast before
 * relaunching. Otherwise onCreate loads RCFusion settings from preferences, starts voice, enters
 * the home page and starts a SelectableAdapter. onActivityResult refreshes that adapter for
 * request 1000, and for request 2000 restores a backup from a content URI and then offers to
 * uninstall the package.
 */
package com.elvator.remotecontroller;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;

import com.elvator.common.BaseItem2;
import com.elvator.common.SelectableAdapter;
import com.elvator.support.CommonListActivity;
import com.elvator.support.Fusion;
import com.elvator.support.PrefUtils;
import com.elvator.support.RCFusion;
import com.elvator.support.app.AsyncDownloadDialog;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.DefaultAsyncTask;
import com.elvator.voice.VoiceRaid;

import app.crash.AppInitializer;

import sync.SyncHelper;

import permission.PermissionCallback;
import permission.PermissionRequest;
import permission.PermissionDenial;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

public class MainActivity extends CommonListActivity {
    /**
     * This is set only on the non-H9 path of onCreate, so it stays null when isH9() is true;
     * onDestroy guards release with the same check.
     */
    private VoiceRaid voiceRaid = null;

    /**
     * Created along with the activity so that configTransfer can refill the home list with the
     * same page that onCreate entered.
     */
    private HomeListPage homePage = new HomeListPage(this);

    /**
     * Started in onCreate and refreshed when request 1000 returns RESULT_OK.
     */
    private SelectableAdapter toolboxApp;

    private BroadcastReceiver shortcutReceiver;

    /**
     * Holds the install listener from its registration after a download until its own onReceive or
     * onDestroy runs. Both unregister it and null the field, so it is never unregistered twice.
     */
    private BroadcastReceiver installReceiver;

    /**
     * Does nothing when the user declines; otherwise it asks the system uninstaller to remove the
     * package named in the URI.
     */
    private void uninstallApp(boolean sure) {
        if(sure) {
            Uri packageUri = Uri.parse("package:com.elvator.remotecontroller");
            Intent deleteIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri);
            startActivity(deleteIntent);
        }
    }

    private void showUninstallPrompt() {
        ConfirmDialog.open(this, "原云帆遥控器数据已成功迁移至云帆工具箱-遥控器中，为了节省您的存储空间，建议卸载云帆遥控器。", "卸载",
                (boolean sure) -> {
                    uninstallApp(sure);
                });
    }

    /**
     * Posts the prompt 500 ms later through a Handler bound to the calling thread's looper, so the
     * caller must be on a looper thread such as the main thread.
     */
    private void showUninstallPromptDelayed() {
        new Handler().postDelayed(() -> {
            showUninstallPrompt();
        }, 500);
    }

    /**
     * Copies the picked content into a fixed cache file and restores from it on the dialog's
     * background task; each call overwrites the same controllerbackup.zip.
     */
    private void configTransfer(Uri content) {
        AsyncTaskDialog.open(this,null, "迁移数据", new DefaultAsyncTask() {
            @Override
            public Integer doInBackground(AsyncTaskDialog task) {
                File temp = new File(mContext.getCacheDir(), "controllerbackup.zip");
                boolean success = false;
                try {
                    try (InputStream is = mContext.getContentResolver().openInputStream(content);
                         FileOutputStream fos = new FileOutputStream(temp)) {
                        // Copies up to 1 KB per read until read returns -1 at end of stream; for
                        // example, a 2500-byte source that fills each read takes writes of 1024,
                        // 1024 and 452 bytes.
                        byte[] buf=new byte[1024];
                        int len;
                        while((len=is.read(buf))>0){
                            fos.write(buf,0,len);
                        }
                        fos.flush();
                    }
                    // The restore runs only after try-with-resources has closed both streams, so
                    // the zip is fully written. Any exception in the copy or the restore leaves
                    // success false.
                    success = SyncHelper.restore(MainActivity.this, temp);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // 200 signals success and -1 signals failure.
                return success ? 200 : -1;
            }

            @Override
            public boolean onSuccess() {
                // The list is rebuilt in place only at level 1, and it is cleared first because
                // fillListView only appends.
                if(mCurrentLevel == 1) {
                    List<BaseItem2> list = getListItems();
                    list.clear();
                    homePage.fillListView(list);
                    mListAdapter.notifyDataSetChanged();
                }

                // The uninstall prompt follows a successful migration.
                showUninstallPromptDelayed();
                return true;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1000 is consumed here and returns early, so the base class never sees it; only
        // RESULT_OK triggers a refresh.
        if(requestCode == 1000) {
            if(resultCode == Activity.RESULT_OK) {
                toolboxApp.refresh();
            }
            return;
        }

        // Other request codes reach the base class first, and request 2000 is then handled as
        // well.
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 2000) {
            if(resultCode == Activity.RESULT_OK) {
                // With RESULT_OK the returned data URI is migrated; any other result skips
                // migration but still offers the uninstall prompt.
                configTransfer(data.getData());
            } else {
                showUninstallPromptDelayed();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On isH9() devices none of the normal setup below runs, because this block always
        // returns.
        if(RCFusion.isH9()) {
            ifPlayEnterStringOnResume = false;

            try {
                // Launches the main activity by explicit component in a new task, resetting the
                // task if needed, then finishes this one. Any exception from the launch falls
                // through to the download path below.
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setClassName("com.elvator.remotecontroller", "com.elvator.remotecontroller.MainActivity");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                startActivity(intent);
                finish();
            } catch (Exception e) {
                e.printStackTrace();

                // Storage permissions are requested because the APK is written to external
                // storage; 110 is this request's code.
                PermissionRequest.with(this)
                        .permissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .request(110, new PermissionCallback() {
                            // When the user agrees, opens this app's system details page and
                            // ignores any failure; the activity finishes either way.
                            private void openSettings(boolean sure) {
                                if(sure) {
                                    try {
                                        Intent intent = new Intent(
                                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.setData(Uri.fromParts("package",
                                                getPackageName(), null));
                                        startActivity(intent);
                                    } catch(Exception e) {
                                    }
                                }

                                finish();
                            }

                            @Override
                            public void onAllowed() {
                                Fusion.syncForceTTS("正在下载遥控器");
                                AsyncDownloadDialog downloadDialog = new AsyncDownloadDialog(MainActivity.this, null, "下载遥控器");
                                // Any earlier file at this path is deleted before the download
                                // writes into it.
                                File apkTempFile = new File(Environment.getExternalStorageDirectory(), "遥控器.apk");
                                apkTempFile.delete();
                                // The current time is appended as a query value, so each download
                                // URL differs. handleDownload accepts the file by returning 200,
                                // and a failed download finishes the activity.
                                downloadDialog.download("https://downloads.example/remotecontroller.apk?t=" + System.currentTimeMillis(), ".apk", apkTempFile, new AsyncDownloadDialog.IAsyncDownloadTask() {
                                    @Override
                                    public int handleDownload(File apk) throws Exception {
                                        return 200;
                                    }

                                    @Override
                                    public boolean onFail() {
                                        finish();
                                        return false;
                                    }

                                    @Override
                                    public boolean onSuccess(File apk) {
                                        // PACKAGE_ADDED and PACKAGE_CHANGED broadcasts carry a
                                        // package: data URI, so the filter needs the package
                                        // scheme to match them at all.
                                        IntentFilter filter = new IntentFilter();
                                        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
                                        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
                                        filter.addDataScheme("package");

                                        installReceiver = new BroadcastReceiver() {
                                            @Override
                                            public void onReceive(Context context, Intent intent) {
                                                // Reacts only to broadcasts whose data string
                                                // contains the target package name. It then deletes
                                                // the APK, unregisters itself, launches that
                                                // package's main activity and finishes.
                                                if(intent.getDataString() != null && intent.getDataString().contains("com.elvator.remotecontroller")) {
                                                    apk.delete();
                                                    context.unregisterReceiver(this);
                                                    installReceiver = null;
                                                    Fusion.syncForceTTS("安装成功。");

                                                    Intent launchIntent = new Intent(Intent.ACTION_MAIN);
                                                    launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                                                    launchIntent.setClassName("com.elvator.remotecontroller", "com.elvator.remotecontroller.MainActivity");
                                                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                                    startActivity(launchIntent);
                                                    finish();
                                                }
                                            }
                                        };
                                        // The receiver is registered before the install request
                                        // goes out, so the package broadcast cannot arrive before
                                        // a listener exists.
                                        registerReceiver(installReceiver, filter);

                                        Fusion.syncForceTTS("下载成功,正在安装");

                                        // Installation is handed to a service in another package
                                        // through a custom action, with the operation name and the
                                        // APK's absolute path as extras.
                                        Intent installIntent = new Intent("com.android.broadcast.SYSTEM_OPERATION");
                                        installIntent.setPackage("com.elvator.dmoption");
                                        installIntent.putExtra("so", "installApp");
                                        installIntent.putExtra("path", apk.getAbsolutePath());
                                        startService(installIntent);
                                        return true;
                                    }
                                }, true);
                            }

                            @Override
                            public void onRefused(PermissionDenial result) {
                                // The dialog appears only while write access is still missing;
                                // declining it still finishes the activity through openSettings.
                                if(!PermissionRequest.isGranted(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                    ConfirmDialog.open(MainActivity.this, "检测到未正确配置读写储存卡权限。您需要从权限管理中选择读写储存卡权限并允许。", "去设置", (boolean v) -> {
                                        openSettings(v);
                                    });
                                }
                            }
                        });
            }

            return;
        }

        // Preferences are copied into RCFusion static fields before anything below runs. Missing
        // keys fall back to the given defaults, or to RCFusion's current value for author and
        // route delay.
        RCFusion.HELP_MODE = PrefUtils.getBoolean("controller_helper", false);
        RCFusion.DEBUG_ALLOWED = PrefUtils.getBoolean("debug", false);
        RCFusion.BLINK_MODE = PrefUtils.getBoolean("blink", true);
        RCFusion.VOICE_OPPO = PrefUtils.getBoolean("voice_switch_channel", false);
        // Volume is capped at 15, so a stored 20 becomes 15, while lower values pass unchanged.
        RCFusion.VOICE_VOLUME = PrefUtils.getInt("voice_volume", 15);
        if (RCFusion.VOICE_VOLUME > 15)
            RCFusion.VOICE_VOLUME = 15;
        RCFusion.AUTHOR = PrefUtils.getString("controller_author", RCFusion.AUTHOR);
        RCFusion.ROUTE_DELAY = PrefUtils.getInt("voice_delay", RCFusion.ROUTE_DELAY);

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AppInitializer.init(this);
        voiceRaid = VoiceRaid.getInstance();
        voiceRaid.initialize(this);

        // The home page becomes the first list level.
        enter(homePage);

        toolboxApp = new SelectableAdapter("云帆工具箱", "toolbox", this);
        toolboxApp.start();
    }

    @Override
    protected void onDestroy () {
        // On isH9() devices onCreate returned before voiceRaid was set, so calling release there
        // would hit a null field.
        if(!RCFusion.isH9()) {
            voiceRaid.release(this);
        }

        if(shortcutReceiver != null) {
            unregisterReceiver(shortcutReceiver);
        }

        // Handles an install listener that is still waiting when the activity ends.
        if(installReceiver != null) {
            unregisterReceiver(installReceiver);
            installReceiver = null;
        }

        super.onDestroy();
    }
}
