/*
 * Runs a voice-driven recorder screen as a stack of list levels: the main menu, the
 * start-recording menu, settings and their sub-choices, and fragment-based file lists with
 * per-file actions. Each menu level is described by a LevelInfo that pairs a click listener with
 * an ItemListPreparer, and the preparer refills the shared mItemList. Settings live in the Config
 * singleton. Each change is written with a P* call, followed by saveToFile, a list rebuild and an
 * adapter refresh so the new value is shown and spoken. Recording and playback are handed off to
 * other activities through intents. The main menu is built only after the permission request
 * succeeds, and refusing permissions finishes the screen.
 */
package com.elvator.recorder;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.elvator.common.CommandItem;
import com.elvator.common.Config;
import com.elvator.common.BaseItem2;
import com.elvator.common.SelectableAdapter;
import com.elvator.common.SpeechManager;
import com.elvator.common.AppContextHolder;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import app.audio.RecordConfig;
import app.audio.RecordDbHelper;
import app.audio.SpeakServiceBinder;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import permission.PermissionDenial;
import permission.PermissionCallback;
import permission.PermissionRequest;

@SuppressLint("DefaultLocale")
public class RecorderActivity extends CommonListActivity {
    public RecorderActivity() {
    }

    /**
     * Created only on the branch where the other recorder package is not installed, then started
     * at once. onActivityResult forwards request code 1000 with RESULT_OK to it.
     */
    private SelectableAdapter toolbox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A copy of the incoming intent keeps its extras and is pointed explicitly at this same
        // class in a new task. This instance then finishes and returns, so nothing below runs: no
        // service bind and no permission request. If startActivity throws, the exception is only
        // logged and setup continues in this instance.
        super.onCreate(savedInstanceState);

        // 需要时以新任务重新启动本界面
        if (AppContextHolder.shouldRelaunch()) {
            try {
                Intent intent = new Intent(getIntent());
                intent.setClassName("com.elvator.recorder", "com.elvator.recorder.RecorderActivity");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // Bound here and unbound in onDestroy, so the two calls must stay paired.
        SpeakServiceBinder.getInstance().bindSpeakService(this);

        // Kept false until onAllowed runs, so no entry announcement is played while permissions
        // are still pending or refused.
        ifPlayEnterStringOnResume = false;
        // 录音权限, 存储权限, 读取手机状态权限
        PermissionRequest.with(this).permissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE).request(110,
                new PermissionCallback() {
                    @Override
                    public void onAllowed() {
                        ifPlayEnterStringOnResume = true;
                        // The main level has fixed string ids and no loader, so its three rows are
                        // built straight from recordMenuIds.
                        LevelInfo info = new LevelInfo(recordMenuIds, mainMenuListener, null, null);
                        info.setStrings(getString(R.string.dmrecord_w), getString(R.string.dmrecord_w) + "，该界面是个列表界面，自上而下共有3个选项："
                                + "启动录音,查看录音和录音设置。点击启动录音就进入录音界面。点击查看录音，进入当前设置的录音文件夹路径，并以把录音文件显示出来。"
                                + "点击录音设置，可以设置录音格式，音质以及录音路径的设置");
                        notifyNewLevelEnter(RecorderActivity.this, info);

                        // A nonzero state on the RecordService singleton reopens the recording
                        // window with resumeRecordWindows set, instead of leaving the user in the
                        // menu.
                        RecordService service = RecordService.getInstance();
                        if (service != null && service.getState() != 0) {
                            Intent intent = new Intent(RecorderActivity.this.getApplication(), RecordWindows.class);
                            intent.putExtra("resumeRecordWindows", true);
                            RecorderActivity.this.startActivity(intent);
                        }

                        // 旧版录音机仍已安装时提示卸载
                        if (AppContextHolder.isAppInstalled(RecorderActivity.this, "com.elvator.recorder")) {
                            // The uninstall prompt is posted 500 ms later, after the level entry
                            // above has been announced. On this branch toolbox is never created
                            // and stays null.
                            new Handler().postDelayed(() -> confirmUninstall("com.elvator.recorder"), 500);
                        } else {
                            toolbox = new SelectableAdapter("青禾工具箱", "toolbox", RecorderActivity.this);
                            toolbox.start();
                        }
                    }

                    @Override
                    public void onRefused(PermissionDenial permissions) {
                        // Both dialog outcomes lead to goToSettings, and it finishes the activity
                        // in either case.
                        ConfirmDialog.open(RecorderActivity.this, "检测到未正确配置录音、读写储存卡、电话权限。您需要从权限管理中选择录音、读写储存卡、电话权限并允许。", "去设置", this::goToSettings);
                    }

                    private void confirmUninstall(String packageName) {
                        ConfirmDialog.open(RecorderActivity.this, "原青禾录音机已迁移至青禾工具箱-录音机，为了节省您的存储空间，建议卸载青禾录音机。", "卸载", b -> uninstallPackage(packageName, b));
                    }

                    private void uninstallPackage(String packageName, boolean state) {
                        if (state) {
                            // The package: URI form is what ACTION_UNINSTALL_PACKAGE expects.
                            // Nothing happens when the dialog result is false.
                            Uri packageURI = Uri.parse("package:" + packageName);
                            Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageURI);
                            RecorderActivity.this.startActivity(uninstallIntent);
                        }
                    }

                    private void goToSettings(boolean goToSettings) {
                        if (goToSettings) {
                            AppContextHolder.openAppSettings(RecorderActivity.this);
                        }
                        // Runs whatever the choice, so the screen never stays open without the
                        // permissions.
                        RecorderActivity.this.finish();
                    }
                });

    }

    /**
     * Array order is display order. mainMenuListener matches on these ids, not on positions.
     */
    int[] recordMenuIds = {R.string.createrecord, R.string.viewrecord, R.string.recordset};
    AdapterView.OnItemClickListener mainMenuListener = new AdapterView.OnItemClickListener() {
        @SuppressLint("SimpleDateFormat")
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int which, long rowid) {
            // The row is mapped back to its string resource id, so reordering recordMenuIds does
            // not change which branch runs.
            int itemWhich = ((CommandItem) mItemList.get(which)).cmdStrId;
            if (itemWhich == R.string.createrecord) {
                // A fresh file name is generated and saved before the level is entered, because
                // recordMenuLoader reads "filename" when it builds the rows.
                Config.getInstance().PString("filename", RecordConfig.createFileName());
                Config.getInstance().saveToFile();
                LevelInfo info = new LevelInfo(null, recordMenuClickListener, recordMenuLoader, recordMenuLoader);
                info.setStrings(getString(R.string.create_activity), getString(R.string.create_activity) + ",该界面可以开启录音和重设录音文件名");
                notifyNewLevelEnter(RecorderActivity.this, info);
            } else if (itemWhich == R.string.viewrecord) {
                showRecordList(null);
            } else if (itemWhich == R.string.recordset) {
                LevelInfo info = new LevelInfo(null, settingsMenuListener, settingsLoader, settingsLoader);
                info.setStrings(getString(R.string.setactivity), getString(R.string.setactivity) + ",该界面可以设置录音文件的采样率和格式");
                notifyNewLevelEnter(RecorderActivity.this, info);
            }
        }
    };

    private ItemListPreparer recordMenuLoader = new ItemListPreparer() {
        @Override
        public void doSomethingWithItemList() {
            // Every preparer clears mItemList first, since all levels share that one list.
            mItemList.clear();

            String filename = Config.getInstance().GString("filename", "未命名");

            // The two start entries differ only in the startUnMuteRecord flag that the click
            // listener puts on the intent.
            mItemList.add(new CommandItem(R.string.startrecord, getString(R.string.startrecord)));
            mItemList.add(new CommandItem(R.string.startrecord_unmute, getString(R.string.startrecord_unmute)));
            mItemList.add(new CommandItem(R.string.changefilename, getString(R.string.changefilename), filename));
        }
    };
    private AdapterView.OnItemClickListener recordMenuClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int which, long rowid) {
            CommandItem item = (CommandItem) mItemList.get(which);
            if (item.cmdStrId == R.string.startrecord || item.cmdStrId == R.string.startrecord_unmute) {
                // When storage is unavailable only a spoken message is given, and the recording
                // window is not opened.
                if (AppContextHolder.isStorageAvailable(RecorderActivity.this)) {
                    // mCurrentLevel is not 1 here, so this pops the record level via
                    // notifyBackToPreviousLevel before the recording window opens.
                    onBackPressed();
                    SpeechManager.getInstance().speakDefault("进入");
                    Intent intent = new Intent(RecorderActivity.this.getApplication(), RecordWindows.class);
                    intent.putExtra("startUnMuteRecord", item.cmdStrId == R.string.startrecord_unmute);
                    RecorderActivity.this.startActivity(intent);
                } else {
                    SpeechManager.getInstance().speakDefault("没有找到数据卡，请插入数据卡后再试");
                }
            } else if (item.cmdStrId == R.string.changefilename) {
                Intent intent = new Intent(RecorderActivity.this.getApplication(), InputActivity.class);
                // Request code 2. On RESULT_OK, onActivityResult reruns recordMenuLoader so the
                // renamed file shows in the list.
                RecorderActivity.this.startActivityForResult(intent, 2);
            } else if (item.cmdStrId == R.string.changeform) {
                LevelInfo info = new LevelInfo(formatIds, formatClickListener, null, null);
                info.setStrings("录音格式选择界面", "，该界面可以选择AMR,mp3,3gp三种格式");
                notifyNewLevelEnter(RecorderActivity.this, info);
            }
        }
    };

    private AdapterView.OnItemClickListener settingsMenuListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int which, long rowid) {
            // Every row on this level is built by settingsLoader as a SettingItem, which makes
            // this cast hold.
            int itemWhich = ((SettingItem) mItemList.get(which)).cmdStrId;
            if (itemWhich == R.string.samplerate) {
                LevelInfo info = new LevelInfo(null, sampleRateClickListener, sampleRateLoader, sampleRateLoader);
                info.setStrings("音质选择界面", "音质选择界面，该界面可以选择并调整默认的采样率");
                notifyNewLevelEnter(RecorderActivity.this, info);
            } else if (itemWhich == R.string.form) {
                LevelInfo info = new LevelInfo(formatIds, formatClickListener, null, null);
                info.setStrings("默认格式选择界面", ",该界面可以选择AMR，MP3,3GP格式");
                notifyNewLevelEnter(RecorderActivity.this, info);
            } else if (itemWhich == R.string.channel) {
                // Stereo is switched on directly only when the device reports stereo support;
                // otherwise the user must confirm first. Switching back to mono needs no
                // confirmation.
                if (!RecordConfig.isStereo()) {
                    if (AppContextHolder.supportsStereoRecord()) {
                        setChannel(true);
                    } else {
                        ConfirmDialog.open(RecorderActivity.this, "注意不是所有的手机都支持立体声录音，不支持立体声录音表现为录音播放没有声音或者没有立体声效果，使用立体声录音前请确认您的手机支持立体声录音，确定要切换到立体声吗？", new FullScreenDialog.onResultListener() {
                            @Override
                            public void onResult(boolean ret) {
                                if (ret) {
                                    setChannel(true);
                                }
                            }
                        });
                    }
                } else {
                    setChannel(false);
                }
            } else if (itemWhich == R.string.decibellevel) {
                // Defaults to 40 when the key is unset, the same default settingsLoader uses for
                // its description.
                int decibellevel = Config.getInstance().GInt("decibellevel", 40);
                InputDialog.openInput(RecorderActivity.this, "请输入免静音分贝值", null, String.valueOf(decibellevel), InputType.TYPE_CLASS_NUMBER, new Validator() {
                    @Override
                    public boolean isMultiLine() {
                        return false;
                    }

                    @Override
                    public int getMaxLength() {
                        // Caps input at three characters, enough for the top value of 100.
                        return 3;
                    }

                    @Override
                    public String getLimitString() {
                        return "请输入20至100的数值";
                    }

                    @Override
                    public String isValid(String input) {
                        try {
                            // A non-numeric or empty input throws and falls through to the error
                            // text. For example "15" and "abc" are rejected, while "20" and "100"
                            // pass because both ends of the range are inclusive.
                            int value = Integer.valueOf(input);
                            if (value <= 100 && value >= 20) {
                                return null;
                            }
                        } catch (Exception e) {

                        }
                        return "输入有误，请输入20至100的数值";
                    }
                }, new InputDialog.IInputHandler() {

                    @Override
                    public void onInput(String input) {
                        // Reached only after isValid returned null, so the parse is expected to
                        // succeed.
                        int decibel = Integer.valueOf(input);
                        Config.getInstance().PInt("decibellevel", decibel);
                        // The list is rebuilt and the adapter refreshed before the save, so the
                        // new value is visible even if writing the file is slow.
                        settingsLoader.doSomethingWithItemList();
                        mListAdapter.notifyDataSetChanged();
                        SpeechManager.getInstance().speakDefault("设置成功");
                        Config.getInstance().saveToFile();
                    }
                });

            } else if (itemWhich == R.string.changepath) {
                Intent intent = new Intent(RecorderActivity.this, FileExplorer.class);
                // Request code 3. A RESULT_OK from the directory picker rebuilds the settings rows
                // so the new path is shown.
                RecorderActivity.this.startActivityForResult(intent, 3);
            } else if (itemWhich == R.string.use_last_pos) {
                // The default is true, so the first toggle of an unset key stores false and
                // announces that the option is off.
                boolean enabled = !Config.getInstance().GBool("use_last_pos", true);
                Config.getInstance().PBool("use_last_pos", enabled);
                SpeechManager.getInstance().speakDefault(enabled ? "已开启" : "已关闭");
                settingsLoader.doSomethingWithItemList();
                mListAdapter.notifyDataSetChanged();
                Config.getInstance().saveToFile();
            } else if (itemWhich == R.string.start_stop_with_prompt) {
                // Same toggle pattern as above, applied to a separate key.
                boolean enabled = !Config.getInstance().GBool("start_stop_with_prompt", true);
                Config.getInstance().PBool("start_stop_with_prompt", enabled);
                SpeechManager.getInstance().speakDefault(enabled ? "已开启" : "已关闭");
                settingsLoader.doSomethingWithItemList();
                mListAdapter.notifyDataSetChanged();
                Config.getInstance().saveToFile();
            }
        }
    };

    /**
     * Defines the order of rows on the format level. Both the record menu and the settings menu
     * reuse it with formatClickListener.
     */
    private int[] formatIds = {R.string.mp3, R.string.amr, R.string.g3p};
    private AdapterView.OnItemClickListener formatClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            CommandItem item = (CommandItem) mItemList.get(position);
            // Stores the lowercase extension under "defaultform". settingsLoader reads the same
            // key with "mp3" as its fallback.
            Config.getInstance().PString("defaultform", toFormatName(item.cmdStrId));
            Config.getInstance().saveToFile();
            notifyBackToPreviousLevel(RecorderActivity.this);
            SpeechManager.getInstance().speakPriorityDefault("设置成功");
        }
    };

    /**
     * Maps the three format string ids to extensions. Any other id yields null.
     */
    private String toFormatName(int id) {
        if (id == R.string.mp3) {
            return "mp3";
        } else if (id == R.string.amr) {
            return "amr";
        } else if (id == R.string.g3p) {
            return "3gp";
        }
        return null;
    }

    /**
     * Unlike the base item, the spoken text adds the [n0]/[n2] markers and turns the KHz unit into
     * its spoken Chinese form, so sample-rate labels read aloud naturally.
     */
    class SettingItem extends CommandItem {
        public SettingItem(int id, String name) {
            super(id, name);
        }

        public SettingItem(int id, String name, String description) {
            super(id, name, description);
        }

        @Override
        protected String getItem() {
            return cmdStr;
        }

        @Override
        protected String getDescription() {
            return cmdDes;
        }

        @Override
        protected String getSpeakString() {
            if (cmdDes == "") {
                return ("[n0]" + cmdStr).replace("KHz", "千赫兹");
            } else {
                return ("[n0]" + cmdStr + "," + "[n2]" + cmdDes).replace("KHz", "千赫兹");
            }
        }
    }

    /**
     * These are candidate rates only. sampleRateLoader lists just those the device accepts.
     */
    int[] sampleRates = {8000, 16000, 24000, 32000, 44100, 48000};
    private AdapterView.OnItemClickListener sampleRateClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // On this level cmdStrId holds the sample rate itself, such as 44100, not a string
            // resource id, because sampleRateLoader builds items from sampleRates[i].
            SettingItem item = (SettingItem) mItemList.get(position);
            // The stored value is the display label, for example the one for 44100, not the
            // number. settingsLoader shows it verbatim.
            Config.getInstance().PString("samplerate", sampleRateName(item.cmdStrId));
            Config.getInstance().saveToFile();
            notifyBackToPreviousLevel(RecorderActivity.this);
            SpeechManager.getInstance().speakPriorityDefault("设置成功");
        }
    };
    private ItemListPreparer sampleRateLoader = new ItemListPreparer() {
        @Override
        public void doSomethingWithItemList() {
            mItemList.clear();
            for (int i = 0; i < sampleRates.length; ++i) {
                // getMinBufferSize returns a negative error code for an unsupported mono 16-bit
                // configuration, so only rates with a positive buffer size are listed.
                if (AudioRecord.getMinBufferSize(sampleRates[i], AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) > 0) {
                    mItemList.add(new SettingItem(sampleRates[i], sampleRateName(sampleRates[i])));
                }
            }
        }
    };

    /**
     * Turns a rate in Hz into its quality label. The 44100 label shows 44KHz, and any rate not in
     * the switch yields null.
     */
    private String sampleRateName(int samplerate) {
        String info = null;
        switch (samplerate) {
            case 8000:
                info = "超低品质8KHz";
                break;
            case 16000:
                info = "低品质16KHz";
                break;
            case 24000:
                info = "中品质24KHz";
                break;
            case 32000:
                info = "中高品质32KHz";
                break;
            case 44100:
                info = "高品质44KHz";
                break;
            case 48000:
                info = "超高品质48KHz";
                break;
            default:
                break;
        }
        return info;
    }

    private ItemListPreparer settingsLoader = new ItemListPreparer() {
        @Override
        public void doSomethingWithItemList() {
            mItemList.clear();

            // The fallback is the 44100 label, shown when no rate has been chosen yet.
            String samplerate = Config.getInstance().GString("samplerate", sampleRateName(44100));
            // This default path must match the one built in getRecordDir, or the settings would
            // show a folder other than the one being listed.
            String defaultFilePath = AppContextHolder.getStorageDir(mContext).getAbsolutePath() + File.separator + "青禾录音";
            String filepath = Config.getInstance().GString("filepath", defaultFilePath);

            mItemList.add(new SettingItem(R.string.samplerate, getString(R.string.samplerate), samplerate));
            mItemList.add(new SettingItem(R.string.form, getString(R.string.form), Config.getInstance().GString("defaultform", "mp3")));
            mItemList.add(new SettingItem(R.string.channel, getString(R.string.channel), !RecordConfig.isStereo() ? "关闭" : "开启"));
            int decibellevel = Config.getInstance().GInt("decibellevel", 40);
            // With values limited to 20 to 100, MessageFormat inserts no grouping separators. For
            // example 40 gives the sentence with 40 in place of {0}.
            mItemList.add(new SettingItem(R.string.decibellevel, getString(R.string.decibellevel), MessageFormat.format("低于{0}分贝的声音将不会被录入。", decibellevel)));

            mItemList.add(new SettingItem(R.string.changepath, getString(R.string.changepath), filepath));

            boolean enabled = Config.getInstance().GBool("use_last_pos", true);
            SettingItem item = new SettingItem(R.string.use_last_pos, getString(R.string.use_last_pos), enabled ? "开启" : "关闭");
            // The detail text describes what toggling would do, so it states the opposite of the
            // current setting.
            item.detailedIntro = enabled ? "关闭后，每次从开始播放录音文件。" : "开启后，每次从上次暂停的位置播放录音文件。";
            mItemList.add(item);

            enabled = Config.getInstance().GBool("start_stop_with_prompt", true);
            mItemList.add(new SettingItem(R.string.start_stop_with_prompt, getString(R.string.start_stop_with_prompt), enabled ? "开启" : "关闭"));

        }
    };


    /**
     * Menu ids are not list positions. ids 0, 7, 1 and 2 map to fixed factors of 0.8, 0.6, 0.4 and
     * 0.2. ids 3 to 6 parse the label instead.
     */
    private void showSpeedMenu(final RecordFileItem fileItem) {
        enter(new CommonListFragment(RecorderActivity.this) {
            @Override
            public void fillListView(List<BaseItem2> list) {
                list.add(new CommandItem(0, "慢速0.5"));
                list.add(new CommandItem(7, "慢速1.0"));
                list.add(new CommandItem(1, "慢速1.5"));
                list.add(new CommandItem(2, "慢速2.0"));
                list.add(new CommandItem(3, "快速0.5"));
                list.add(new CommandItem(4, "快速1.0"));
                list.add(new CommandItem(5, "快速1.5"));
                list.add(new CommandItem(6, "快速2.0"));
            }

            @Override
            public String getPromptText() {
                return "倍数选择";
            }

            @Override
            public void onCmdItemClicked(CommandItem item) {
                String itemStr = item.cmdStr;
                float speed = 1.0f;
                int cmdId = item.cmdStrId;
                switch (cmdId) {
                    case 0:
                        speed = 0.8f;
                        break;
                    case 7:
                        speed = 0.6f;
                        break;
                    case 1:
                        speed = 0.4f;
                        break;
                    case 2:
                        speed = 0.2f;
                        break;
                    default:
                        // The label's first two characters are skipped. For example "快速1.5" gives
                        // "1.5", plus 1 makes 2.5. Renaming these labels would break the parse.
                        speed = Float.valueOf(itemStr.substring(2)) + 1f;
                        break;
                }
                MusicPlayUI.launchWithSpeed(mActivity, fileItem.file, speed);
            }
        });
    }

    /**
     * The filter of the list that opened this menu is passed through so that deleteFile can
     * re-count against it after a deletion.
     */
    private void showRecordMenu(final RecordFileItem fileItem, final FilenameFilter filter) {

        enter(new CommonListFragment(RecorderActivity.this) {

            @Override
            public void fillListView(List<BaseItem2> list) {
                list.add(new CommandItem(R.string.playrecord, RecorderActivity.this.getString(R.string.playrecord)));
                list.add(new CommandItem(R.string.continuerecord, RecorderActivity.this.getString(R.string.continuerecord)));
                list.add(new CommandItem(R.string.continuerecord_unmute, RecorderActivity.this.getString(R.string.continuerecord_unmute)));
                list.add(new CommandItem(R.string.deleterecord, RecorderActivity.this.getString(R.string.deleterecord)));
                list.add(new CommandItem(R.string.audiorecord_edit, RecorderActivity.this.getString(R.string.audiorecord_edit)));
                list.add(new CommandItem(R.string.rename, RecorderActivity.this.getString(R.string.rename)));
                list.add(new CommandItem(R.string.marks, RecorderActivity.this.getString(R.string.marks)));
                list.add(new CommandItem(R.string.playwithspeed, RecorderActivity.this.getString(R.string.playwithspeed)));
                list.add(new CommandItem(R.string.share, RecorderActivity.this.getString(R.string.share)));
                list.add(new CommandItem(R.string.audio_to_text, RecorderActivity.this.getString(R.string.audio_to_text)));
            }

            @Override
            public String getPromptText() {
                return RecorderActivity.this.getString(R.string.recordlistmenu_w);
            }

            @Override
            public void onCmdItemClicked(CommandItem item) {
                int which = item.cmdStrId;
                File recordFile = fileItem.file;
                if (which == R.string.playrecord) {
                    // Plain playback goes through launchWithLastPos, which is the playback the
                    // "use_last_pos" setting describes.
                    MusicPlayUI.launchWithLastPos(RecorderActivity.this, recordFile);
                } else if (which == R.string.deleterecord) {
                    // Delete is offered only for regular files. A false dialog result reaches
                    // deleteFile, which then does nothing.
                    if (recordFile.isFile()) {
                        ConfirmDialog.open(mActivity, "确定要删除文件" + recordFile.getName() + "？\n", new FullScreenDialog.onResultListener() {
                            @Override
                            public void onResult(boolean ret) {
                                deleteFile(recordFile, filter, ret);
                            }
                        });
                    }
                } else if (which == R.string.marks) {
                    MarksActivity.start(RecorderActivity.this, recordFile);
                } else if (which == R.string.share) {
                    Intent intentShareFile = new Intent(Intent.ACTION_SEND);
                    intentShareFile.setType("*/*");
                    // The authority is the package name plus ".fileprovider" and must match the
                    // provider declared for the app. Without the read-grant flag the receiving app
                    // could not open the content URI.
                    intentShareFile.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(RecorderActivity.this, RecorderActivity.this.getPackageName() + ".fileprovider", recordFile));
                    intentShareFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    try {
                        // One specific device name gets the send intent directly. All others go
                        // through a chooser, and a failure to start is only logged.
                        if (AppContextHolder.getDeviceName().equals("GiONEE_W900_GiONEE")) {
                            RecorderActivity.this.startActivity(intentShareFile);
                        } else {
                            RecorderActivity.this.startActivity(Intent.createChooser(intentShareFile, "Share"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (which == R.string.audiorecord_edit) {
                    MusicPlayUI.launchForEdit(RecorderActivity.this, recordFile);
                } else if (which == R.string.playwithspeed) {
                    showSpeedMenu(fileItem);
                } else if (which == R.string.rename) {
                    if (recordFile.isFile()) {
                        // Splits at the last dot, so "a.b.mp3" gives "a.b" as the editable name
                        // and ".mp3" as the kept extension.
                        String oldFileName = recordFile.getName().substring(0, recordFile.getName().lastIndexOf("."));
                        final String extName = recordFile.getName().substring(oldFileName.length());
                        InputDialog.openInput(RecorderActivity.this, "请输入新文件名", null, oldFileName, InputType.TYPE_CLASS_TEXT, InputDialog.DefaultValidator, new InputDialog.IInputHandler() {

                            @Override
                            public void onInput(String input) {
                                renameFile(recordFile, extName, input);
                            }
                        });
                    }
                } else if (which == R.string.continuerecord_unmute || which == R.string.continuerecord) {
                    // Continuing needs the existing length, the sample rate and the path, so that
                    // RecordWindows can carry on the same file. The "ContinueR" type marks the
                    // intent as a continuation.
                    if (recordFile.isFile()) {
                        if (AppContextHolder.isStorageAvailable(RecorderActivity.this)) {
                            notifyBackToPreviousLevel(RecorderActivity.this);
                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                            long RecordTime = 0;
                            try {
                                retriever.setDataSource(recordFile.getPath());
                                // METADATA_KEY_DURATION is in milliseconds. It is passed on as
                                // RecordTime, so recording can continue from the existing length.
                                // If the metadata cannot be read, 0 is passed on instead.
                                RecordTime = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                            } catch (RuntimeException e) {
                                e.printStackTrace();
                            }
                            try {
                                // Released in its own try, so a failure while reading metadata
                                // never skips the release.
                                retriever.release();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // Track 0 is assumed to be the audio track. If setDataSource throws,
                            // sampleRate stays 0 and is passed on as 0, and the finally block
                            // still releases the extractor.
                            MediaExtractor mediaExtractor = new MediaExtractor();
                            int sampleRate = 0;
                            try {
                                mediaExtractor.setDataSource(recordFile.getPath());
                                MediaFormat format = mediaExtractor.getTrackFormat(0);
                                sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                mediaExtractor.release();
                            }
                            SpeechManager.getInstance().speakDefault("进入");
                            Intent intent = new Intent(RecorderActivity.this.getApplication(), RecordWindows.class);
                            intent.putExtra("originalpath", recordFile.getPath());
                            intent.putExtra("RecordTime", RecordTime);
                            intent.putExtra("sampleRate", sampleRate);
                            intent.putExtra("startUnMuteRecord", item.cmdStrId == R.string.continuerecord_unmute);
                            intent.setType("ContinueR");
                            RecorderActivity.this.startActivity(intent);
                        } else {
                            SpeechManager.getInstance().speakDefault("没有找到数据卡，请插入数据卡后再试");
                        }
                    }
                } else if (which == R.string.audio_to_text) {
                    // The file is opened separately here to find its first audio track by MIME
                    // prefix, rather than assuming track 0.
                    long duration = 0;
                    MediaExtractor musicExtractor = new MediaExtractor();
                    try {
                        musicExtractor.setDataSource(recordFile.getAbsolutePath());
                        //读取文件轨道数量
                        int trackCount = musicExtractor.getTrackCount();
                        //遍历出音频类型的媒体
                        int trackIndex = -1;
                        for (int i = 0; i < trackCount; i++) {
                            MediaFormat trackFormat = musicExtractor.getTrackFormat(i);//读取媒体格式
                            String mime = trackFormat.getString(MediaFormat.KEY_MIME);//读取文件meta类型
                            if (mime.startsWith("audio")) {
                                trackIndex = i;
                                break;
                            }
                        }
                        // KEY_DURATION is in microseconds, so dividing by 1000 gives milliseconds.
                        // If the extractor throws an IOException or finds no audio track, duration
                        // stays 0 and the length check below rejects the file.
                        if (trackIndex >= 0) {
                            duration = musicExtractor.getTrackFormat(trackIndex).getLong(MediaFormat.KEY_DURATION) / 1000;
                        }
                    } catch (IOException ioE) {
                        ioE.printStackTrace();
                    } finally {
                        musicExtractor.release();
                    }

                    // The bounds are 10,000 ms and 1000*60*60*5 = 18,000,000 ms, which is 5 hours.
                    // A file that fails to open has a duration of 0, so it always lands here.
                    if (duration < 10 * 1000 || duration > 1000 * 60 * 60 * 5) {
                        Fusion.syncTTS("请选择时长不大于5小时，不小于10秒的音频文件");
                        return;
                    }
                    Intent intent = new Intent();
                    // The target is named by class string, so this call depends on that activity
                    // being resolvable from mContext.
                    intent.setClassName(RecorderActivity.this.mContext, "com.elvator.audiototext.AudioToTextActivity");
                    intent.putExtra("paths", new String[]{recordFile.getAbsolutePath()});
                    RecorderActivity.this.startActivity(intent);
                }
            }
        });
    }

    /**
     * A false result or a null file ends with no effect. A failed delete is announced but still
     * triggers the rescan and the navigation below.
     */
    private void deleteFile(File recordFile, FilenameFilter filter, boolean ret) {
        if (ret && recordFile != null) {
            if (recordFile.exists() && recordFile.isFile()) {
                if (recordFile.delete()) {
                    SpeechManager.getInstance().speakPriorityDefault("删除成功");
                    // The database entry for the file is removed only when the delete succeeded.
                    RecordDbHelper dbHelper = new RecordDbHelper(RecorderActivity.this, recordFile);
                    dbHelper.deleteRecord();
                    dbHelper.close();
                } else {
                    SpeechManager.getInstance().speakPriorityDefault("删除失败");
                }
            }
            // The media index is rescanned for the old path so it no longer lists the file.
            RecordService.scanMediaFile(RecorderActivity.this, recordFile.getAbsolutePath());

            // 仍有匹配的录音文件时回到列表，否则退回到更上层
            if (countRecordFiles(filter) > 0) {
                back();
            } else if (filter == audioFileFilter || countRecordFiles(audioFileFilter) > 0) {
                notifyBackToPreviousLevel(RecorderActivity.this, 2);
            } else {
                notifyBackToPreviousLevel(RecorderActivity.this, 3);
            }
        }
    }

    private void renameFile(File recordFile, String extName, String input) {
        // The new file stays in the same folder and keeps the original extension, so the input is
        // the base name only.
        File toFile = new File(recordFile.getParentFile(), input + extName);
        if (recordFile.renameTo(toFile)) {
            Fusion.syncForceTTS("重命名成功");
            // Both paths are rescanned, the old one so it drops out of the media index and the new
            // one so it is added.
            RecordService.scanMediaFile(RecorderActivity.this, recordFile.getAbsolutePath());
            RecordService.scanMediaFile(RecorderActivity.this, toFile.getAbsolutePath());
            //更新sql
            RecordDbHelper dbHelper = new RecordDbHelper(RecorderActivity.this, recordFile);
            dbHelper.updatePath(toFile);
            dbHelper.close();
            notifyBackToPreviousLevel(RecorderActivity.this);
        } else {
            Fusion.syncForceTTS("重命名失败");
        }
    }

    /**
     * Kept as one instance because deleteFile compares filters by reference to tell the full list
     * from a search list.
     */
    FilenameFilter audioFileFilter = (dir, filename) -> isAudioFile(dir, filename);

    private void showRecordList(final String keyword) {
        final FilenameFilter currentFilter;
        if (keyword == null) {
            currentFilter = audioFileFilter;
        } else {
            // Punctuation, full-width characters included, is stripped from the keyword before
            // matching. For example "会议！" becomes "会议".
            String name = keyword.replaceAll("[`~!@#$%^&*()+=|{}':;',\\[\\]<>/?~！@#￥%……&;*（）——+|{}【】‘；：”“’。，、？|-]", "");
            currentFilter = (dir, filename) -> matchesSearchFilter(name, dir, filename);
        }
        // countRecordFiles gives -1 when the folder is unavailable and 0 when it is empty, and
        // both cases end here with a spoken and a toast message.
        if (countRecordFiles(currentFilter) <= 0) {
            SpeechManager.getInstance().speakDefault("没有找到录音文件！");
            Toast.makeText(RecorderActivity.this, "没有找到录音文件！", Toast.LENGTH_SHORT).show();
            return;
        }

        enter(new CommonListFragment(RecorderActivity.this) {

            @Override
            public void fillListView(List<BaseItem2> list) {
                list.clear();
                // Captures the filter for this level, so a later search level with another filter
                // leaves this list unchanged.
                final FilenameFilter filter = currentFilter;
                final List<File> fileList = new ArrayList<File>();
                // Only the unfiltered list offers the search entry, so search results cannot be
                // searched again from within a search level.
                if (keyword == null) {
                    list.add(new CommandItem(R.string.searchrecord, RecorderActivity.this.getString(R.string.searchrecord)));
                }
                File recordDir = getRecordDir();
                if (recordDir != null && recordDir.exists() && recordDir.isDirectory()) {

                    File[] tmpFiles = recordDir.listFiles(filter);
                    if (tmpFiles.length != 0) {
                        for (File f : tmpFiles) {
                            fileList.add(f);
                        }
                    }
                    // 按文件最后修改时间顺序，由近到远排序
                    Collections.sort(fileList, new ModifiedTimeComparator());

                    // Rows are added after sorting, so the list is shown newest first.
                    for (int i = 0; i < fileList.size(); i++) {
                        File f = fileList.get(i);
                        list.add(new RecordFileItem(f));
                    }
                }
            }

            @Override
            public String getPromptText() {
                return RecorderActivity.this.getString(R.string.recordlist_w);
            }

            @Override
            public void onCmdItemClicked(CommandItem item) {
                // The search entry is the only CommandItem this list adds, so any command click
                // opens the keyword prompt.
                InputDialog.openInput(RecorderActivity.this, "请输入搜索关键字", null, null, InputType.TYPE_CLASS_TEXT, InputDialog.DefaultValidator, new InputDialog.IInputHandler() {
                    @Override
                    public void onInput(String input) {
                        searchBy(input);
                    }
                });
            }

            private void searchBy(String keyword) {
                // Enters a new list level rather than filtering the current one, so going back
                // returns to the full list.
                showRecordList(keyword);
            }

            @Override
            public void onDataItemClicked(BaseItem2 item) {
                if (item instanceof RecordFileItem) {
                    RecordFileItem fileItem = (RecordFileItem) item;
                    showRecordMenu(fileItem, currentFilter);
                }
            }
        });
    }

    /**
     * 判断文件是否为录音文件且文件名包含关键字
     *
     * @param keyword  搜索关键字，为空时不按关键字过滤
     * @param dir      文件所在目录
     * @param filename 文件名
     * @return 是否匹配
     */
    private static boolean matchesSearchFilter(final String keyword, File dir, String filename) {
        // The extension test ignores case, but the keyword test uses the original name and is
        // case-sensitive. For example "Meeting.MP3" matches "Meet" but not "meet".
        String name = filename.toLowerCase();
        return ((name.endsWith("amr") || name.endsWith("mp3") || name.endsWith("3gp") || name.endsWith("m4a")) &&
                (TextUtils.isEmpty(keyword) || filename.contains(keyword)));
    }

    /**
     * Checks only the lowercase suffix, with no dot required, so both "clip.M4A" and a name ending
     * in "xmp3" are accepted.
     */
    private static boolean isAudioFile(File dir, String filename) {
        String name = filename.toLowerCase();
        return name.endsWith("amr") || name.endsWith("mp3") || name.endsWith("3gp") || name.endsWith("m4a");
    }

    /**
     * Returns -1 when the folder is missing or storage is unavailable, and otherwise the count of
     * matching files, which may be 0.
     */
    private int countRecordFiles(FilenameFilter filter) {
        File recordDir = getRecordDir();
        File[] recordList = null;
        if (recordDir != null && recordDir.exists() && recordDir.isDirectory()) {
            recordList = recordDir.listFiles(filter);
        }
        return recordList == null ? -1 : recordList.length;
    }

    /**
     * Gives null when storage is unavailable. It does not check whether the folder exists, so
     * callers test exists() and isDirectory() themselves.
     */
    private File getRecordDir() {
        String defaultPath = AppContextHolder.getStorageDir(mContext).getAbsolutePath() + File.separator + "青禾录音";
        String filepath = Config.getInstance().GString("filepath", defaultPath);
        if (AppContextHolder.isStorageAvailable(this)) {
            return new File(filepath);
        } else {
            return null;
        }
    }

    /**
     * The arguments are compared in reverse order, so newer files come first. For example, times
     * of 200 and 100 place the file with 200 ahead.
     */
    public class ModifiedTimeComparator implements Comparator<File> {

        @Override
        public int compare(File file0, File file1) {
            return Long.compare(file1.lastModified(), file0.lastModified());
        }

    }

    /**
     * Wraps one record file for the file list. The file field is read by the record menu and the
     * speed menu.
     */
    public static class RecordFileItem extends BaseItem2 {
        File file;

        RecordFileItem(File file) {
            this.file = file;
        }

        @Override
        protected String getItem() {
            return file.getName();
        }

        @Override
        protected String getSpeakString() {
            // The spoken text appends the size and the last-modified time of the file, the time
            // being labelled as the creation date.
            return file.getName() + ",大小" + AppContextHolder.formatFileSize(file.length())
                    + ",创建日期" + AppContextHolder.formatTime(file.lastModified());
        }

        @Override
        protected int getIconResourceId() {
            String path = getItem();
            // m4a files are listed but get icon id 0, because only the amr, mp3 and 3gp suffixes
            // are mapped to the playback icon.
            if (path.toLowerCase().endsWith("amr") || path.toLowerCase().endsWith("mp3") || path.toLowerCase().endsWith("3gp")) {
                return R.drawable.ic_mp_song_playback;
            }
            return 0;
        }

        @Override
        protected String getDescription() {
            return "";
        }
    }

    private void setChannel(boolean stereo) {
        // The AudioFormat channel mask is stored directly under "channel". Afterwards the settings
        // list is rebuilt, refreshed, announced and saved, the same order the other toggles use.
        Config.getInstance().PInt("channel", stereo ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO);
        settingsLoader.doSomethingWithItemList();
        mListAdapter.notifyDataSetChanged();
        SpeechManager.getInstance().speakDefault(stereo ? "已开启" : "已关闭");
        Config.getInstance().saveToFile();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1000 returns early without calling super. Requests 2 and 3 refresh their own
        // level and then fall through to super.
        if(requestCode == 1000){

            if(resultCode == RESULT_OK) {
                toolbox.onResultOk();
            }
            return;
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                recordMenuLoader.doSomethingWithItemList();
                mListAdapter.notifyDataSetChanged();
            }
        } else if (requestCode == 3 && resultCode == RESULT_OK) {
            settingsLoader.doSomethingWithItemList();
            mListAdapter.notifyDataSetChanged();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Releases the binding made in onCreate before the base teardown runs.
        SpeakServiceBinder.unbindSpeakService(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Only at the top level does back close the activity. Deeper levels pop one level instead.
        if (mCurrentLevel == 1) {
            super.onBackPressed();
        } else {
            notifyBackToPreviousLevel(this);
        }
    }
}
