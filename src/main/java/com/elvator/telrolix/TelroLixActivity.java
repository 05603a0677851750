/*
 * Turns text into audio files through text-to-speech and manages the resulting conversion tasks.
 * The text can be inline content, a single file or a batch of file paths. onCreate first asks for
 * storage permissions, and only once they are granted does handleIntent read the launch extras,
 * reset the per-launch fields and enter mainFragment, where the user picks a file name, an output
 * format and a voice. Starting a conversion builds TelroLixEntity tasks, saves the chosen voice
 * and format to preferences and inserts the tasks through TelroLixManager. Its callback,
 * showTaskList, starts a TelroLixTask and shows the task list, with menus to play, reconvert,
 * cancel or delete tasks. A single MediaPlayer plus playingTask holds the playback state, and the
 * static instance lets other screens bring this activity forward.
 */
package com.elvator.telrolix;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import app.financial.ui.MultiSelectListFragment;
import app.gesture.MotionTracker;
import app.media.TelroLixTask;
import app.telrolix.data.TelroLixEntity;
import conversion.TextToAudioItem;
import app.telrolix.data.TelroLixManager;

import com.alibaba.fastjson.annotation.JSONField;
import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.common.DeviceInfo2;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.InputValidator;
import com.elvator.support.tts.InVoiceEngine;
import com.elvator.support.tts.InVoiceEngineSettingsFragment;
import com.elvator.support.tts.InVoiceHelper;
import com.elvator.support.tts.InVoicePreference;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.elvator.support.ui.CommonListLevel;
import com.elvator.telrolix.bean.TelroLixInVoicePreference;
import com.elvator.telrolix.enums.AudioOutputFormat;
import com.elvator.audiototext.enums.CancelStatus;
import com.elvator.telrolix.enums.TelroLixStatus;

import permission.PermissionCallback;
import permission.PermissionDenial;
import permission.PermissionRequest;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TelroLixActivity extends CommonListActivity {
    /**
     * Formats year, month, day, hour and minute with Chinese unit characters between them. It is
     * used both as the batch output folder name and as the suffix appended to each output file
     * name.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日HH时mm分");

    /**
     * Assigned in onCreate before the permission request. It holds the keys last_invoice and
     * last_outformt, which mainFragment reads on each fill and writes when a conversion starts.
     */
    private SharedPreferences prefs = null;

    /**
     * Read from the "paths" extra. When it is non-null, starting a conversion makes one task per
     * path and does not use content, path or fileName.
     */
    private String[] paths;

    private String path;

    private String content;

    /**
     * Base name for the single-task output file. handleIntent derives it from content or path, and
     * the file-name dialog replaces it.
     */
    private String fileName;

    /**
     * Null until the user picks a format or a previous choice is restored from prefs. Starting a
     * conversion is refused while it is null.
     */
    private AudioOutputFormat outputFormat;

    /**
     * Built lazily in mainFragment.fillListView. handleIntent sets it back to null so each launch
     * rebuilds it from prefs or from the global TTS settings.
     */
    private TelroLixInVoicePreference voicePreference;

    /**
     * Set in onCreate and cleared in both finish and onDestroy. startIfOpen reads it to decide
     * whether to bring this activity forward.
     */
    public static TelroLixActivity instance;

    private CommonListFragment mainFragment = new CommonListFragment(this) {

        @Override
        public String getPromptText() {
            return "文件转换界面";
        }

        @Override
        public void fillListView(List<BaseItem2> data) {
            // Every fill of the main page stops playback and clears playingTask, so returning here
            // never leaves a task's audio playing.
            stopPlayer();

            if (voicePreference == null) {
                // last_invoice is the read configuration saved when the last conversion started,
                // so the previously used voice is reused.
                if (prefs.contains("last_invoice")) {
                    voicePreference = new TelroLixInVoicePreference(mActivity,
                            prefs.getString("last_invoice", null), InVoiceChanged -> {
                    });
                } else {
                    // With no saved voice, the preference is built from the app-wide main TTS
                    // setting keys and then packed into the same semicolon-separated form that
                    // TelroLixInVoicePreference takes.
                    InVoicePreference voice = new InVoicePreference(null, false);
                    voice.setPRE_INVOICE_ORDINAL("MAIN_TTS_ENGINE");
                    voice.setSingleVoiceKeys("IvTTSROLEValue", "IvTTSSPEEDValue", "IvTTSVOLUMEValue",
                            "IvTTSPITCHValue", "IvTTSREADDIGIT", "IvTTSREADWORD", "IvTTSSPEAKSTYLE", "IvTTSVEMODE");
                    voice.setDoubleCNVoiceKeys("CNIvTTSROLEValue", "CNIvTTSSPEEDValue", "CNIvTTSVOLUMEValue",
                            "CNIvTTSPITCHValue", "CNIvTTSREADDIGIT", "CNIvTTSREADWORD", "CNIvTTSSPEAKSTYLE",
                            "CNIvTTSVEMODE");
                    voice.setDoubleENVoiceKeys("ENIvTTSROLEValue", "ENIvTTSSPEEDValue", "ENIvTTSVOLUMEValue",
                            "ENIvTTSPITCHValue", "ENIvTTSREADDIGIT", "ENIvTTSREADWORD", "ENIvTTSSPEAKSTYLE",
                            "ENIvTTSVEMODE");
                    voice.setPRE_PACKAGE("MAIN_TTS_PACKAGE");
                    InVoiceHelper.reloadPrefix(voice);

                    // The packed string holds the engine ordinal, then thirdName:thirdPrefix (left
                    // empty when there is no third-party name), then the global, CN, EN and
                    // Bytedance prefixes, each followed by ';'. For example, ordinal 2 with no
                    // third-party engine starts as "2;;".
                    StringBuilder sb = new StringBuilder();
                    sb.append(voice.getInVoiceEngine().ordinal()).append(";");
                    String tts3rdPrefix = voice.getThirdTtsPrefix();
                    if (!TextUtils.isEmpty(voice.getThirdTtsName())) {
                        sb.append(voice.getThirdTtsName()).append(":").append(tts3rdPrefix);
                    }
                    sb.append(";");
                    sb.append(InVoiceHelper.getPrefix()).append(";");
                    sb.append(InVoiceHelper.getCNPrefix()).append(";");
                    sb.append(InVoiceHelper.getENPrefix()).append(";");
                    sb.append(voice.getBytedanceTtsPrefix()).append(";");
                    voicePreference = new TelroLixInVoicePreference(mActivity, sb.toString(), InVoiceChanged -> {
                    });

                }
            }

            // The stored value is an enum constant name written with outputFormat.name(), so
            // valueOf turns it back into the same constant; valueOf throws
            // IllegalArgumentException for a name that matches no constant.
            if (outputFormat == null && prefs.contains("last_outformt")) {
                String fm = prefs.getString("last_outformt", null);
                outputFormat = AudioOutputFormat.valueOf(fm);
            }

            // The name row appears only when fileName is non-empty, so a batch launch shows only
            // rows 1 to 3. The row ids stay fixed either way, so they always match the switch
            // cases below.
            if (!TextUtils.isEmpty(fileName)) {
                data.add(new CommandItem(0, "文件名", fileName));
            }
            // The detail is null until a format is chosen, so the row then shows no value.
            data.add(new CommandItem(1, "转换格式", outputFormat != null ? outputFormat.getName() : null));
            data.add(new CommandItem(2, "选择语音", voicePreference.getInVoiceEngine().getName()));
            data.add(new CommandItem(3, "开始转换"));
        }

        @Override
        public void onCmdItemClicked(CommandItem cmdItem) {
            switch (cmdItem.cmdStrId) {
                case 0:
                    // The entered text goes through setFileName, which stores it and refills this
                    // page so the new name appears in row 0.
                    InputDialog.openInput(mActivity, "请输入文件名，如果不输入，将默认截取文本前最长16个字符作为文件名", null, null, InputType.TYPE_CLASS_TEXT, InputDialog.DefaultValidator, input -> setFileName(input));
                    break;
                case 1:
                    // Each row id in the format picker is the constant's ordinal, so values()[id]
                    // maps a click back to its format. Going back refills the main page with the
                    // new choice.
                    TelroLixActivity.this.enter(new CommonListFragment(mActivity) {

                        @Override
                        public String getPromptText() {
                            return "格式选择界面";
                        }

                        @Override
                        public void fillListView(List<BaseItem2> data) {
                            AudioOutputFormat[] fms = AudioOutputFormat.values();
                            for (int i = 0; i < fms.length; ++i) {
                                data.add(new CommandItem(i, fms[i].getName()));
                            }
                        }

                        @Override
                        public void onCmdItemClicked(CommandItem cmdItem) {
                            AudioOutputFormat[] fms = AudioOutputFormat.values();
                            outputFormat = fms[cmdItem.cmdStrId];
                            mActivity.back();
                        }
                    });
                    break;
                case 2:
                    openVoiceSettings(voicePreference);
                    break;
                case 3:
                    if (outputFormat == null) {
                        Fusion.syncTTS("转换格式不能为空，请选择转换格式");
                        return;
                    }
                    // The same minute-precision timestamp is appended to every output name in this
                    // run.
                    String suffix = dateFormat.format(new java.util.Date());
                    List<TelroLixEntity> tasks = new ArrayList<TelroLixEntity>();
                    if (paths != null) {
                        // Batch output goes into a new folder named by the timestamp under the
                        // "音频转换" directory on external storage. mkdirs also creates the parent
                        // directory if it is missing.
                        File outputDir = new File(Environment.getExternalStorageDirectory(),
                                "音频转换/" + dateFormat.format(new java.util.Date()));
                        if (!outputDir.exists()) {
                            outputDir.mkdirs();
                        }
                        for (int i = 0; i < paths.length; ++i) {
                            String path = paths[i];
                            int suffixIndex = path.lastIndexOf(".");
                            // The base name is the text between the last '/' and the last '.'.
                            // Example: "/sdcard/书/第一章.txt" gives "第一章". A path with no '.'
                            // after its last '/' keeps its whole last segment.
                            String fileName = path.substring(path.lastIndexOf("/") + 1,
                                    suffixIndex > path.lastIndexOf("/") ? suffixIndex : path.length());
                            TelroLixEntity task = new TelroLixEntity();
                            task.audioOutputFormat = outputFormat;
                            task.textPath = path;
                            // The output path is the folder, then base name + timestamp + "." +
                            // format name. For example, "第一章" in format "mp3" becomes
                            // "第一章<timestamp>.mp3".
                            task.audioPath = new File(outputDir, fileName + suffix + "." + outputFormat.getName())
                                    .getAbsolutePath();
                            // Each task stores its own snapshot of the voice configuration string,
                            // so later voice changes on the main page do not affect tasks already
                            // queued.
                            task.inVoice = voicePreference.getReadConf();
                            tasks.add(task);
                        }
                    } else {
                        // A single task carries both the inline content and the source path. Its
                        // output sits directly in the "音频转换" directory, named from fileName plus
                        // the timestamp.
                        TelroLixEntity task = new TelroLixEntity();
                        task.audioOutputFormat = outputFormat;
                        task.content = content;
                        task.textPath = path;
                        File outputFile = new File(Environment.getExternalStorageDirectory(), "音频转换/" + fileName
                                + suffix + "." + outputFormat.getName());
                        File parentFile = outputFile.getParentFile();
                        if (!parentFile.exists()) {
                            // Only the "音频转换" directory itself needs creating here, since its
                            // parent is the external storage root, so mkdir is enough.
                            parentFile.mkdir();
                        }
                        task.audioPath = outputFile.getAbsolutePath();
                        task.inVoice = voicePreference.getReadConf();
                        tasks.add(task);
                    }
                    // commit writes synchronously, so the voice and format are stored before the
                    // tasks are inserted. The next fill of the main page restores them.
                    prefs.edit().putString("last_invoice", voicePreference.getReadConf())
                            .putString("last_outformt", outputFormat.name()).commit();
                    // Once the tasks are inserted, the callback receives their ids and switches to
                    // the task list for this same list.
                    TelroLixManager.getInstance().insertTasks(tasks, ids -> showTaskList(tasks, ids));
                    break;
            }
        }

        private void setFileName(String input) {
            fileName = input;
            refreshFragment();
        }

    };

    /**
     * Refreshes only the task menu, and only while it is the page on screen, so its play/pause
     * label follows the player state. Other pages are left as they are.
     */
    private void refreshCurrentFragment() {
        if (taskMenuFragment == getCurrentFragment()) {
            taskMenuFragment.refreshFragment();
        }
    }

    /**
     * One player is shared by all tasks. It is created lazily in playOrPauseTask and released and
     * cleared in stopPlayer or when loading fails.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Compared by reference against entities to tell whether a given task is the one loaded in the
     * player.
     */
    private TelroLixEntity playingTask;

    /**
     * Clears the current task and releases the player if there is one. It then refreshes the task
     * menu so its label switches back to play.
     */
    private void stopPlayer() {
        playingTask = null;
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        refreshCurrentFragment();
    }

    /**
     * Brings the existing activity to the front only while its task list is showing. The task-list
     * check in handleIntent then leaves the running list untouched.
     */
    public static void startIfOpen(Activity from) {
        if (instance != null && instance.taskListFragment != null
                && instance.getCurrentFragment() == instance.taskListFragment) {
            from.startActivity(new Intent(from, TelroLixActivity.class));
        }
    }

    /**
     * 从其他Activity启动
     **/
    public static void startWithContent(Activity from, String content) {
        // The "content" extra is read by handleIntent, which also builds the default file name
        // from it.
        Intent intent = new Intent(from, TelroLixActivity.class);
        intent.putExtra("content", content);
        from.startActivity(intent);
    }

    public static void startWithPath(Activity from, String filePath) {
        Intent intent = new Intent(from, TelroLixActivity.class);
        intent.putExtra("path", filePath);
        from.startActivity(intent);
    }

    public static void startWithPaths(Activity from, String[] filePaths) {
        Intent intent = new Intent(from, TelroLixActivity.class);
        intent.putExtra("paths", filePaths);
        from.startActivity(intent);
    }

    /**
     * Toggles playback of a finished task, or loads it if another task was playing. A task that is
     * not SUCCESS only stops whatever is playing.
     */
    private void playOrPauseTask(TelroLixEntity task) {
        Fusion.syncForceTTS(" ");
        if (task.status != TelroLixStatus.SUCCESS) {
            stopPlayer();
            return;
        }
        // For the same task, the call pauses or resumes. For a different task, the shared player
        // is reset and loaded with the new audio file.
        if (task == playingTask) {
            if (isPlayerPlaying()) {
                mediaPlayer.pause();
            } else {
                mediaPlayer.start();
            }
        } else {
            playingTask = task;
            try {
                // reset puts a reused player back into the idle state, which setDataSource
                // requires.
                if (mediaPlayer == null)
                    mediaPlayer = new MediaPlayer();
                else
                    mediaPlayer.reset();
                // The completion listener refreshes the task menu so its label goes back to play
                // when the audio ends.
                mediaPlayer.setOnCompletionListener(mediaPlayer -> onPlaybackCompleted(mediaPlayer));
                String file = task.audioPath;
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setDataSource(file);
                // prepare is synchronous, so the file is loaded before start is called.
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (Exception e) {
                // On any failure the player is released and playingTask cleared, so the next call
                // starts again with a new player.
                e.printStackTrace();
                playingTask = null;
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                Fusion.syncTTS("播放失败");
            }
        }

        refreshCurrentFragment();
    }

    /**
     * Holds the task menu entered last. refreshCurrentFragment compares it with the current page.
     */
    private CommonListFragment taskMenuFragment;

    /**
     * 语音参数设置界面
     **/
    private void openVoiceSettings(final TelroLixInVoicePreference preference) {
        // Replaces the engine list: Off and FollowDMVoice are skipped, and ByteDanceVoice and
        // VivoVoice are inserted at list positions 2 and 3 instead of being appended. Each row id
        // is still the engine's ordinal. Each indexed insert needs at least that many rows to
        // exist already when its engine comes up in enum order.
        final InVoiceEngineSettingsFragment settingsFragment = new InVoiceEngineSettingsFragment(this, preference) {
            @Override
            public void fillListView(List<BaseItem2> data) {
                InVoiceEngine[] engines = InVoiceEngine.values();

                for (int i = 0; i < engines.length; ++i) {
                    InVoiceEngine engine = engines[i];

                    if (engine == InVoiceEngine.Off || engine == InVoiceEngine.FollowDMVoice) {
                        continue;
                    }

                    if (engine == InVoiceEngine.ByteDanceVoice || engine == InVoiceEngine.VivoVoice) {
                        data.add(engine == InVoiceEngine.ByteDanceVoice ? 2 : 3,
                                new CommandItem(i, engine.getName()) {
                                    @Override
                                    @JSONField(serialize = false)
                                    public String getDetailedIntro() {
                                        return engine.getDesc();
                                    }
                                });
                    } else {
                        data.add(new CommandItem(i, engine.getName()) {
                            @Override
                            @JSONField(serialize = false)
                            public String getDetailedIntro() {
                                return engine.getDesc();
                            }
                        });
                    }
                }
            }
        };

        enter(settingsFragment);
    }

    private void handleIntent(Intent intent) {
        CommonListFragment cur = getCurrentFragment();
        // While the task list is on screen, a new intent must not wipe the running batch or the
        // navigation levels.
        if (cur == taskListFragment && taskListFragment != null) {
            // 任务列表界面正在显示时不重新初始化
            return;
        }

        // Clears the navigation stack so the main page becomes the only level.
        mCurrentLevel = 0;
        mLevelList.clear();

        // 初始化参数
        this.content = null;
        this.path = null;
        this.paths = null;
        this.fileName = null;
        this.outputFormat = null;
        this.voicePreference = null;

        // 读取文本内容或文件路径
        this.content = intent.getStringExtra("content");
        this.path = intent.getStringExtra("path");

        if (!TextUtils.isEmpty(content)) {
            // Takes a short head of the text, then strips spaces, \ / : * ? " < > |, newlines,
            // carriage returns and tabs. For example, "你好？世界" gives "你好？", which keeps the
            // full-width question mark because only the ASCII '?' is stripped.
            this.fileName = makeFileName(content).replaceAll("[ \\\\\\/\\:\\*\\?\\\"\\<\\>\\|\n\r\t]", "");
        } else if (!TextUtils.isEmpty(path)) {
            int suffixIndex = path.lastIndexOf(".");
            int pathIndex = path.lastIndexOf("/");
            // Base name between the last '/' and the last '.', or the whole last segment when no
            // '.' follows the last '/'. For example, "/a/b.txt" gives "b".
            this.fileName = path.substring(pathIndex + 1, suffixIndex > pathIndex ? suffixIndex : path.length());
            // With the "tempfile" flag set, the source path is registered through
            // MainActivity.addTempFile.
            boolean temp = intent.getBooleanExtra("tempfile", false);
            if (temp) {
                MainActivity.addTempFile(path);
            }
        }
        // The "paths" extra is read regardless of content or path. When present, it takes priority
        // when the conversion starts.
        this.paths = intent.getStringArrayExtra("paths");
        mListView.setLongClickable(true);
        // Gesture 23 and a long key press both toggle multi-select mode on the current page. The
        // key listener consumes any key event held longer than LONG_KEY_TIME, and gesture 4
        // behaves as a right fling.
        mListView.setGestureListener(23, (motionEvent, snapshot) -> onEnterKeyEvent(motionEvent, snapshot));
        mListView.setOnKeyLongPressedListener((keyCode, event) -> onKeyLongPressed(keyCode, event));
        mListView.setOnKeyListener((v, keyCode, event) -> isLongPressKey(v, keyCode, event));
        mListView.setGestureListener(4, (motionEvent, snapshot) -> onBackKeyEvent(motionEvent, snapshot));
        enter(mainFragment);
    }

    private void showTaskList(List<TelroLixEntity> tasks, List<Integer> ids) {
        // Replaces the activity's task list and task manager with this new batch, then starts
        // converting it right away.
        this.tasks = tasks;

        taskManager = new TelroLixTask(this, tasks);
        taskManager.startConversion();
        enter(taskListFragment = new CommonListFragment(this) {
            @Override
            public String getPromptText() {
                return "任务列表界面";
            }

            @Override
            public void fillListView(List<BaseItem2> data) {
                // Cancelled tasks are left out, so cancelling a task removes it from the list on
                // the next refill.
                for (int i = 0; i < tasks.size(); ++i) {
                    TelroLixEntity task = tasks.get(i);
                    if (!taskManager.isCancelled(task)) {
                        // Each item receives the activity's handler along with its entity.
                        data.add(new TextToAudioItem(mActivity, TelroLixActivity.this.mHandler, task));
                    }
                }
            }

            @Override
            public void onDataItemClicked(BaseItem2 item) {
                TextToAudioItem task = (TextToAudioItem) item;
                TelroLixEntity taskEntity = task.entity;
                if (taskEntity.status == TelroLixStatus.SUCCESS) {
                    playOrPauseTask(taskEntity);
                } else if (taskEntity.status == TelroLixStatus.RUNNING) {
                    Fusion.syncTTS(task.getDes());
                }
            }

            private void showTaskMenu(TextToAudioItem task) {
                TelroLixActivity.this.enter(taskMenuFragment = new CommonListFragment(mActivity) {

                    @Override
                    public String getPromptText() {
                        return "任务菜单界面";
                    }

                    @Override
                    public void fillListView(List<BaseItem2> data) {
                        // The label follows isTaskPlaying. refreshCurrentFragment and the
                        // completion listener keep it current while this menu is showing.
                        data.add(new CommandItem(0, isTaskPlaying(task.entity) ? "暂停" : "播放"));
                        data.add(new CommandItem(1, "重新转换"));
                        data.add(new CommandItem(4, "删除当前任务和文件"));
                        // The cancel-all entry is offered only while the batch still has
                        // unfinished work.
                        if (!taskManager.isFinished()) {
                            data.add(new CommandItem(5, "放弃全部未完成任务"));
                        }
                        data.add(new CommandItem(6, "删除全部任务和文件"));
                    }

                    @Override
                    public void onCmdItemClicked(CommandItem cmdItem) {
                        switch (cmdItem.cmdStrId) {
                            case 0:
                                TelroLixEntity taskEntity = task.entity;
                                if (taskEntity.status == TelroLixStatus.RUNNING) {
                                    Fusion.syncTTS(task.getDes());
                                } else {
                                    playOrPauseTask(taskEntity);
                                }
                                break;
                            case 1:
                                // Reconverting one task is allowed only after the whole batch has
                                // finished.
                                if (!taskManager.isFinished()) {
                                    Fusion.syncTTS("请等待本次转换任务完成后操作");
                                } else {
                                    openSettings(task.entity);
                                }
                                break;
                            case 2:
                                int cnt = 0;
                                for (TelroLixEntity task : tasks) {
                                    if (task.status == TelroLixStatus.FAILED) {
                                        cnt++;
                                        task.status = TelroLixStatus.PENDING;
                                    }
                                }
                                if (cnt == 0) {
                                    Fusion.syncTTS("没有失败任务");
                                } else {
                                    taskManager.startConversion();
                                    Fusion.syncForceTTS("正在重新转换");
                                    mActivity.back();
                                }
                                break;
                            case 3:
                                ConfirmDialog.open(mActivity, "确定要放弃当前任务吗？", "放弃",
                                        confirmed -> confirmCancel(task, confirmed));
                                break;
                            case 4:
                                ConfirmDialog.open(mActivity, "确定放弃当前任务并删除对应的文件吗？", "删除",
                                        confirmed -> confirmDelete(task, confirmed));
                                break;
                            case 5:
                                ConfirmDialog.open(mActivity, "确定放弃尚未完成的所有转换任务吗？", "放弃",
                                        confirmed -> confirmCancelAll(confirmed));
                                break;
                            case 6:
                                ConfirmDialog.open(mActivity, "确定放弃所有任务列表中的转换任务并删除文件吗？", "删除",
                                        confirmed -> confirmDeleteAll(confirmed));
                                break;
                        }
                    }

                    // Cancels the task with DELETE status. If every task is now cancelled, the
                    // activity closes; otherwise the user returns to the task list.
                    private void confirmDelete(TextToAudioItem task, boolean confirmed) {
                        if (confirmed) {
                            TelroLixEntity taskEntity = task.entity;
                            taskManager.cancelItem(taskEntity, CancelStatus.DELETE);
                            Fusion.syncForceTTS("删除成功");
                            if (taskManager.isAllCancelled()) {
                                TelroLixActivity.this.finish();
                            } else {
                                mActivity.back();
                            }
                        }
                    }

                    private void confirmCancel(TextToAudioItem task, boolean confirmed) {
                        if (confirmed) {
                            TelroLixEntity taskEntity = task.entity;
                            taskManager.cancelItem(taskEntity, CancelStatus.CANCEL);
                            Fusion.syncForceTTS("放弃成功");
                            if (taskManager.isAllCancelled()) {
                                TelroLixActivity.this.finish();
                            } else {
                                mActivity.back();
                            }
                        }
                    }

                    // Deleting everything always closes the activity, because no tasks remain to
                    // list.
                    private void confirmDeleteAll(boolean confirmed) {
                        if (confirmed) {
                            Fusion.syncForceTTS("删除成功");
                            taskManager.cancelAll(CancelStatus.DELETE);
                            TelroLixActivity.this.finish();
                        }
                    }

                    // Cancelling all unfinished tasks closes the activity only if that leaves
                    // every task cancelled. Otherwise finished tasks stay listed and the user goes
                    // back.
                    private void confirmCancelAll(boolean confirmed) {
                        if (confirmed) {
                            Fusion.syncForceTTS("放弃成功");
                            taskManager.cancelAll(CancelStatus.CANCEL);
                            if (taskManager.isAllCancelled()) {
                                TelroLixActivity.this.finish();
                            } else {
                                mActivity.back();
                            }
                        }
                    }

                    private void openSettings(TelroLixEntity entity) {
                        // The task's audio file is about to be deleted and regenerated, so its
                        // playback is stopped first.
                        if (playingTask == entity) {
                            stopPlayer();
                        }

                        // This page edits local copies of the text, format and voice taken from
                        // the entity. Nothing is written back to the entity until "开始转换" is
                        // pressed.
                        mActivity.enter(new CommonListFragment(mActivity) {

                            private String name;

                            private AudioOutputFormat format;

                            private TelroLixInVoicePreference voicePreference;

                            {
                                // Batch tasks are built without content, so their text row stays
                                // hidden on this page.
                                this.name = entity.content;
                                this.format = entity.getAudioOutputFormat();
                                this.voicePreference = new TelroLixInVoicePreference(mActivity, entity.getInVoice(),
                                        InVoiceChanged -> {
                                        });

                            }

                            @Override
                            public String getPromptText() {
                                return "转换参数设置界面";
                            }

                            @Override
                            public void fillListView(List<BaseItem2> data) {
                                if (!TextUtils.isEmpty(name)) {
                                    data.add(new CommandItem(0, "文本内容", name));
                                }
                                data.add(new CommandItem(1, "转换格式", format.getName()));
                                data.add(new CommandItem(2, "选择语音", voicePreference.getInVoiceEngine().getName()));
                                data.add(new CommandItem(3, "开始转换"));
                            }

                            @Override
                            public void onCmdItemClicked(CommandItem cmdItem) {
                                switch (cmdItem.cmdStrId) {
                                    case 0:
                                        // The dialog starts out holding the current text, and a
                                        // confirmed result goes through applyInput.
                                        InputDialog inputDialog = new InputDialog(mActivity, "请输入文本转换的内容");
                                        inputDialog.setCancelText(null);
                                        inputDialog.setInput(name);
                                        inputDialog.setValidator(
                                                new InputValidator(2, -1, true));
                                        inputDialog.setInputType(InputType.TYPE_CLASS_TEXT);
                                        inputDialog.setOnResultListener(confirmed -> applyInput(inputDialog, confirmed));
                                        inputDialog.show();
                                        break;
                                    case 1:
                                        // This picker writes only this page's local format,
                                        // mapping the row id to a constant by ordinal.
                                        TelroLixActivity.this.enter(new CommonListFragment(mActivity) {

                                            @Override
                                            public String getPromptText() {
                                                return "格式选择界面";
                                            }

                                            @Override
                                            public void fillListView(List<BaseItem2> data) {
                                                AudioOutputFormat[] fms = AudioOutputFormat.values();
                                                for (int i = 0; i < fms.length; ++i) {
                                                    data.add(new CommandItem(i, fms[i].getName()));
                                                }
                                            }

                                            @Override
                                            public void onCmdItemClicked(CommandItem cmdItem) {
                                                AudioOutputFormat[] fms = AudioOutputFormat.values();
                                                format = fms[cmdItem.cmdStrId];
                                                mActivity.back();
                                            }
                                        });
                                        break;
                                    case 2:
                                        openVoiceSettings(voicePreference);
                                        break;
                                    case 3:
                                        // The old output is removed before the task is reset to
                                        // PENDING and queued again through startConversion. The
                                        // result of delete is not checked.
                                        File oldFile = new File(entity.audioPath);
                                        oldFile.delete();

                                        entity.status = TelroLixStatus.PENDING;
                                        entity.content = name;
                                        if (entity.audioOutputFormat != format) {
                                            // The path is rewritten while entity.audioOutputFormat
                                            // still holds the old format, so this line must run
                                            // before the assignment below. The new format name
                                            // then takes the place of the old one in the stored
                                            // path's extension.
                                            entity.audioPath = entity.audioPath.replaceFirst(
                                                    Pattern.quote("." + entity.audioOutputFormat.getName()) + "$",
                                                    Matcher.quoteReplacement("." + format.getName()));
                                            entity.audioOutputFormat = format;
                                        }
                                        // Saves a new snapshot of the voice configuration chosen
                                        // on this page.
                                        entity.inVoice = voicePreference.getReadConf();
                                        Fusion.syncForceTTS("正在重新转换");
                                        taskManager.startConversion();
                                        // Passes 2, so navigation goes back two levels instead of
                                        // one.
                                        mActivity.notifyBackToPreviousLevel(mActivity, 2);
                                        break;
                                }
                            }

                            // Only a confirmed dialog replaces the local text and refills the
                            // page.
                            private void applyInput(InputDialog inputDialog, boolean confirmed) {
                                if (confirmed) {
                                    this.name = inputDialog.getInput();
                                    refreshFragment();
                                }
                            }
                        });
                    }

                });
            }

            @Override
            public void onRightFling() {
                BaseItem2 task = mActivity.mListView.getSelectedListItem();
                if (task == null || !(task instanceof TextToAudioItem)) {
                    Fusion.syncTTS("没有选中项");
                } else {
                    showTaskMenu((TextToAudioItem) task);
                }
            }

        });
    }

    /**
     * Cuts the text at its first sentence delimiter found at an index above 0, keeping that
     * delimiter and capping the result at 32 chars. For example, "\n第一行。" skips the newline at 0
     * and stops at "。" (index 4), giving the whole string. With no such delimiter, the first 32
     * characters are returned.
     */
    private String makeFileName(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        Pattern pattern = Pattern.compile("(\n|\r|\r\n|!|;|\\?|。|！|？|；)");
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            int index = matcher.start();
            if (index > 0) {
                return text.substring(0, Math.min(index + 1, 32));
            }
        }
        if (text.length() > 32) {
            return text.substring(0, 32);
        }
        return text;
    }

    private void dispatchRightFling() {
        // Scans the levels from the bottom. The first level whose page is
        // InVoiceEngineSettingsFragment sets how far to go back: size - i levels. For example,
        // with 3 levels and settings at i = 1, it goes back 2. Otherwise the fling goes to the
        // current page.
        for (int i = 0; i < mLevelList.size(); ++i) {
            int layer = mLevelList.size() - i;
            CommonListLevel level = (CommonListLevel) mLevelList.get(i);
            if (level.getCurrentPage() instanceof InVoiceEngineSettingsFragment) {
                notifyBackToPreviousLevel(this, layer);
                return;
            }
        }

        CommonListLevel curLevel = getCurrentLevel();
        if (curLevel != null && curLevel.getCurrentPage() != null) {
            curLevel.getCurrentPage().onRightFling();
        }
    }

    /**
     * 判断播放器是否正在播放
     **/
    private boolean isPlayerPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    /**
     * 判断当前正在播放的是否是给定的任务
     **/
    private boolean isTaskPlaying(TelroLixEntity task) {
        // Matches by reference, so only the task that is loaded and actively playing counts.
        if (playingTask != task) {
            return false;
        }
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    private void onEnterKeyEvent(MotionEvent motionEvent, MotionTracker.MotionSnapshot snapshot) {
        swicthSelectMode();
    }

    private boolean onKeyLongPressed(int keyCode, KeyEvent event) {
        swicthSelectMode();
        return true;
    }

    /**
     * Milliseconds a key must be held before isLongPressKey consumes the event.
     */
    private static final long LONG_KEY_TIME = 1500;

    /**
     * Returns true, consuming the event, once the key has been held for more than 1500 ms. Shorter
     * presses return false and pass through.
     */
    private static boolean isLongPressKey(View v, int keyCode, KeyEvent event) {
        return (event.getEventTime() - event.getDownTime() > LONG_KEY_TIME);
    }

    private void onBackKeyEvent(MotionEvent motionEvent, MotionTracker.MotionSnapshot snapshot) {
        dispatchRightFling();
    }

    private void swicthSelectMode() {
        CommonListLevel curLevel = getCurrentLevel();
        if (curLevel == null) {
            return;
        }
        Object curPage = curLevel.getCurrentPage();
        // Only multi-select pages react; any other page ignores the toggle.
        if (curPage instanceof MultiSelectListFragment) {
            MultiSelectListFragment fragment = (MultiSelectListFragment) curPage;
            fragment.toggleMultipleSelectEnable();
        }
    }

    private TelroLixTask taskManager;

    /**
     * Reached from the back-press dialog. It cancels every remaining task and closes the activity.
     */
    private void onCancelConfirmed(boolean confirmed) {
        if (confirmed) {
            taskManager.cancelAll(CancelStatus.CANCEL);
            finish();
        }
    }

    /**
     * A no-op result handler for dialogs that only show information.
     */
    private static void ignoreConfirm(boolean confirmed) {
    }

    /**
     * The dialog's result is ignored, so it only informs the user.
     */
    private void showConfirmDialog(String msg) {
        ConfirmDialog.open(TelroLixActivity.this, msg, confirmed -> ignoreConfirm(confirmed));
    }

    private void updateTaskProgress(TelroLixEntity task, long progress) {
        // Progress posted while another page is on top is not applied to the list. The entity is
        // matched by reference to find its item.
        CommonListFragment cur = getCurrentFragment();
        if (cur == taskListFragment) { // 有可能在上一层或下一层，那么任务列表的刷新就被忽略了，因此需要判断当前界面是否是列表本身
            for (BaseItem2 item : taskListFragment.getListModel()) {
                if (!(item instanceof TextToAudioItem)) {
                    continue;
                }
                TextToAudioItem task2 = (TextToAudioItem) item;
                if (task2.entity == task) {
                    task2.updateProgress(progress);
                    break;
                }
            }
            taskListFragment.refreshModel();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences must be ready before handleIntent runs, because mainFragment reads them on
        // its first fill.
        this.prefs = getSharedPreferences("TelroLix", Context.MODE_PRIVATE);
        instance = this;
        // Stays false unless storage permission is granted.
        ifPlayEnterStringOnResume = false;
        PermissionRequest.from(this)
                .permissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .request(110, new PermissionCallback() {
                    @Override
                    public void onAllowed() {
                        ifPlayEnterStringOnResume = true;
                        // The intent is handled only after both storage permissions are granted,
                        // so nothing is read from or written to storage before that.
                        handleIntent(getIntent());
                        Fusion.syncTTS(TelroLixActivity.this.mainFragment.getPromptText());
                        // The foreground service started here is stopped again in onDestroy.
                        Intent intent = new Intent(TelroLixActivity.this, TelroLixForgroundService.class);
                        startService(intent);
                    }

                    @Override
                    public void onRefused(PermissionDenial permissionDenied) {
                        // Whichever button is chosen, onSettingsConfirmed closes the activity,
                        // opening the permission settings first if confirmed.
                        ConfirmDialog.open(TelroLixActivity.this,
                                "检测到未正确配置读写储存卡权限。您需要从权限管理中选择示例助手、读写储存卡权限并允许。",
                                "去设置", confirmed -> onSettingsConfirmed(confirmed));
                    }

                    private void onSettingsConfirmed(boolean confirmed) {
                        if (confirmed) {
                            DeviceInfo2.openPermissionSettings(TelroLixActivity.this);
                        }
                        TelroLixActivity.this.finish();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // Clears the static reference, releases any player and stops the service started after
        // permission was granted.
        super.onDestroy();
        instance = null;
        stopPlayer();
        stopService(new Intent(this, TelroLixForgroundService.class));

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent reinitialises the screens unless the task list is showing.
        handleIntent(intent);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // 短按删除键时执行右滑操作
        if (event.getKeyCode() == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_UP
                && event.getEventTime() - event.getDownTime() < 1000) {
            dispatchRightFling();
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void finish() {
        super.finish();
        // Clearing instance here, not only in onDestroy, means startIfOpen stops seeing this
        // activity as soon as it finishes.
        instance = null;
    }

    /**
     * The batch shown in the task list, replaced each time showTaskList runs.
     */
    private List<TelroLixEntity> tasks;

    private CommonListFragment taskListFragment;

    public Handler getHandler() {
        return mHandler;
    }

    @Override
    public void onBackPressed() {
        if (getCurrentFragment() == taskListFragment) {
            if (!taskManager.isFinished()) {
                ConfirmDialog.open(TelroLixActivity.this, "您有尚未完成的转换任务正在进行，确定要放弃吗？", "放弃",
                        confirmed -> onCancelConfirmed(confirmed));
            } else {
                finish();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Posts to mHandler so the dialog opens on the handler's thread, not the caller's.
     */
    public void showConfirmDialogLater(final String msg) {
        mHandler.post(() -> showConfirmDialog(msg));
    }

    /**
     * The update runs later on the handler's thread, and updateTaskProgress applies it only if the
     * task list is on screen by then.
     */
    public void updateTaskProgressLater(final TelroLixEntity task, final long progress) {
        mHandler.post(() -> updateTaskProgress(task, progress));
    }

    /**
     * Refreshes the task menu so the label changes back to play after playback finishes.
     */
    private void onPlaybackCompleted(MediaPlayer mediaPlayer) {
        refreshCurrentFragment();
    }

}
