/*
 * Lets the user browse or search storage for audio files, pick one or several, and hand them to
 * AudioToTextActivity for conversion. onCreate waits briefly for the shared service, then either
 * speaks a notice and closes or requests storage permissions and opens the main menu. The menu
 * leads to a sorted directory browser (enterAudioDirectory) or to a MediaStore search whose
 * results show as a flat list (enterAudioFileList). Picks from either list pass through
 * convertAudioFiles, which measures durations off the main thread and keeps only files from 10 s
 * to 5 h. Multi-select is toggled by a gesture or by holding the center or enter key, using
 * counters shared by onKeyDown and onKeyUp.
 */
package com.elvator.audiototext;

import android.Manifest;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;

import app.financial.ui.MultiSelectListFragment;

import app.gesture.MotionTracker;

import app.media.MediaUtils;

import storage.ExtraModeChecker;

import com.elvator.common.AppContextHolder;
import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.common.SimpleMode;
import com.elvator.common.Util2;
import com.elvator.common.view.CommonListItem;
import com.elvator.stock.R;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.DefaultAsyncTask;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.elvator.support.ui.CommonListLevel;

import permission.PermissionCallback;
import permission.PermissionDenial;
import permission.PermissionRequest;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class MainActivity extends CommonListActivity {

    /**
     * Chinese-locale collator used by AudioFileItem.compareTo to order names of the same kind;
     * Collator itself implements Comparator<Object>.
     */
    private final Comparator<Object> collator = Collator.getInstance(Locale.CHINA);

    /**
     * 音频文件列表项，目录排在文件之前
     */
    class AudioFileItem extends BaseItem2 {
        /**
         * 文件夹标识
         */
        private final static int DIR = 1;
        /**
         * 文件标识
         */
        private final static int FILE = 2;

        /**
         * Read directly by the list fragments' click and fling handlers to get the path, not only
         * by the display methods below.
         */
        private final File file;
        /**
         * 是文件还是文件夹
         */
        final private int kind;

        public AudioFileItem(File file) {
            this.file = file;
            // kind is fixed at construction for sorting, while the display methods call
            // file.isDirectory() again on each call.
            kind = file.isDirectory() ? DIR : FILE;
        }

        @Override
        public int compareTo(Object folderItem) {
            // The cast requires every compared element to be an AudioFileItem; the sort in
            // enterAudioDirectory only runs on lists filled with these items.
            AudioFileItem sfi = (AudioFileItem) folderItem;
            if (kind != sfi.kind) {
                // DIR is 1 and FILE is 2, so a directory against a file gives 1 - 2 = -1 and
                // directories sort ahead of files.
                return kind - sfi.kind;
            }
            return collator.compare(file.getName(), sfi.file.getName());
        }

        @Override
        protected String getDescription() {
            if (file.isDirectory()) {
                return "目录";
            }
            // Selection state is shown only while the owning list is in multi-select mode.
            if (isInMultiMode()) {
                return "音频文件 " + (isSelected() ? " [已选中]" : " [未选中]");
            }
            return "音频文件";
        }

        @Override
        protected int getIconResourceId() {
            if (file.isDirectory()) {
                return R.drawable.ic_launcher_folder;
            } else {
                return R.drawable.audioto_txt;
            }
        }

        @Override
        protected String getItem() {
            return file.getName();
        }

        @Override
        protected String getSpeakString() {
            // Spoken text differs from the description: files also get their formatted size and,
            // in multi-select mode, their selection state.
            StringBuilder strBuilder = new StringBuilder();
            if (file.isDirectory()) {
                strBuilder.append("目录");
                strBuilder.append(file.getName());
            } else {
                strBuilder.append(file.getName());
                strBuilder.append(",大小");
                strBuilder.append(AppContextHolder.formatFileSize(file.length()));
                if (this.isInMultiMode()) {
                    strBuilder.append(isSelected() ? " [已选中]" : " [未选中]");
                }
            }
            return strBuilder.toString();
        }
    }

    /**
     * 将给定路径列表中的音频文件转换为文本
     *
     * @param paths 待转换文件列表
     */
    private void convertAudioFiles(String[] paths) {
        // Runs the task below under a progress dialog: durations are measured in doInBackground,
        // then onSuccess launches the conversion or asks the user about files outside the allowed
        // range.
        AsyncTaskDialog.open(this, null, "加载音频", new DefaultAsyncTask() {
            // One slot per input path, in the same order, filled in the background and read later
            // by onSuccess and convertValidSubset.
            private long[] durations = new long[paths.length];
            // Maps a path index to its path for each out-of-range file; SparseArray keeps keys in
            // ascending order, so the message lists files in input order.
            private SparseArray<String> invalidIndexes = new SparseArray<>();

            private void convertValidSubset(String[] allPaths, boolean confirmed) {
                // Acts only when the user confirmed and at least one path is valid; if every file
                // is invalid, confirming does nothing.
                if (confirmed && invalidIndexes.size() < allPaths.length) {
                    // Arrays hold exactly the valid files: for 5 paths with 2 invalid there are 3
                    // slots, and the loop below fills index 0 to 2.
                    long[] validDurations = new long[allPaths.length - invalidIndexes.size()];
                    String[] validFiles = new String[allPaths.length - invalidIndexes.size()];
                    int index = 0;
                    for (int i = 0; i < allPaths.length; i++) {
                        long dr = durations[i];
                        // Must stay identical to the test in doInBackground, or the number of kept
                        // files would not match the array size computed from invalidIndexes.
                        if (dr < 10000 || dr > 5 * 3600 * 1000) {
                            continue;
                        }
                        validDurations[index]= dr;
                        validFiles[index]=allPaths[i];
                        index++;
                    }
                    AudioToTextActivity.launch(MainActivity.this, validFiles, validDurations);
                    // Steps the list one level back from mCurrentLevel once the conversion screen
                    // is launched.
                    notifyBackToPreviousLevel(MainActivity.this, mCurrentLevel - 1);
                }
            }

            @Override
            public Integer doInBackground(AsyncTaskDialog dialog) {
                for (int i = 0; i < paths.length; i++) {
                    String file = paths[i];
                    // A duration under 10000 ms (10 s) or over 5 * 3600 * 1000 = 18,000,000 ms (5
                    // h) marks the file as invalid.
                    long dr = MediaUtils.getDurationMs(file);
                    durations[i] = dr;
                    if (dr < 10000 || dr > 5 * 3600 * 1000) {
                        invalidIndexes.put(i, file);
                    }
                }

                // 200 is the same value searchAudioFiles returns on its success path; this task
                // has no failure result.
                return 200;
            }

            @Override
            public boolean onSuccess() {
                // When every file is in range, the original path and duration arrays are passed
                // unchanged.
                if (invalidIndexes.size() == 0) {
                    AudioToTextActivity.launch(MainActivity.this, paths, durations);
                    notifyBackToPreviousLevel(MainActivity.this, mCurrentLevel - 1);
                } else {
                    StringBuilder sb = new StringBuilder();
                    sb.append("以下文件不满足时长要求: ");
                    for (int i = 0; i < invalidIndexes.size(); i++) {
                        // keyAt gives the original path index, so durations and names stay paired;
                        // each entry is explained as too short when under 10 s and otherwise as
                        // too long.
                        long dr = durations[invalidIndexes.keyAt(i)];
                        String name = new File(invalidIndexes.valueAt(i)).getName();

                        sb.append(name);
                        if (dr < 10000) {
                            sb.append("时长小于10秒，无法转换，");
                        } else {
                            sb.append("大于5小时，无法转换，");
                        }
                    }

                    // The closing sentence depends on whether any valid file remains: it says
                    // invalid files will be skipped, or asks the user to choose again.
                    if (invalidIndexes.size() < paths.length) {
                        sb.append("仍要转换将自动忽略。");
                    } else {
                        sb.append("请重新选择音频文件。");
                    }

                    // The dialog reports whether the user confirmed; convertValidSubset ignores a
                    // refusal.
                    ConfirmDialog.open(MainActivity.this, sb.toString(), confirmed -> {
                        convertValidSubset(paths, confirmed);
                    });
                }
                return true;
            }
        });
    }

    private void enterAudioDirectory(File directory) {
        // File.list returns null when the path is not a readable directory, which the check below
        // treats like an empty result.
        final String[] names = directory.list((dir, filename) -> {
            File file = new File(dir, filename);
            if (file.isHidden()) {
                return false;
            } else if (file.isDirectory()) {
                return true;
            }
            // Only non-empty regular files with a listed extension are kept; the name is
            // lowercased first, so "Song.MP3" matches, while ".mp3" alone fails because .+ needs a
            // character before the dot.
            return file.isFile()
                    && file.length() > 0
                    && Pattern.matches("^.+\\.(mp3|wav|m4a|3gp|amr|aac|ogg)$", filename.toLowerCase(Locale.ENGLISH));
        });

        // An empty or unreadable directory only gets a spoken notice and no new list level.
        if (names == null || names.length == 0) {
            Fusion.syncTTS("此目录下没有音频文件");
        } else {
            enter(new MultiSelectListFragment(this) {
                @Override
                public void fillListView(List<BaseItem2> list) {
                    // Each refill starts outside multi-select mode.
                    multiSelectMode = false;
                    for (int i = 0; i < names.length; i++) {
                        File file = new File(directory, names[i]);
                        list.add(new AudioFileItem(file));
                    }
                    // Sorting uses AudioFileItem.compareTo: directories first, then names in
                    // collator order.
                    java.util.Collections.sort(list);
                }

                @Override
                public String getPromptText() {
                    return "音频目录界面";
                }

                @Override
                public void onDataItemClicked(BaseItem2 item) {
                    AudioFileItem audioFileItem = (AudioFileItem) item;
                    File file = audioFileItem.file;

                    if (multiSelectMode) {
                        // Directories cannot be selected in multi-select mode; tapping one does
                        // nothing.
                        if (file.isDirectory()) {
                            return;
                        }
                        boolean select = item.isSelected();
                        item.setSelected(!select);

                        // Only a new selection is checked: an out-of-range file is unselected
                        // again and the user hears the allowed range.
                        if (!select) {
                            final long dr = MediaUtils.getDurationMs(file.getAbsolutePath());
                            if (dr < 10000 || dr > 5 * 3600 * 1000) {
                                item.setSelected(false);
                                Fusion.syncTTS("请选择时长不大于5小时，不小于10秒的音频文件");
                                return;
                            }
                        }

                        // The model's first slot holds a command item, so deselecting any file
                        // puts the select-all command back there.
                        if (select) {
                            // 恢复全选命令项
                            getListModel().set(0, this.selectAllCommand);
                        }
                        Fusion.syncTTS(!select ? "已选中" : "取消选中");
                        refreshModel();
                    } else {
                        if (file.isDirectory()) {
                            enterAudioDirectory(file);
                        } else {
                            convertSingle(audioFileItem);
                        }
                    }
                }

                @Override
                public void onRightFling() {
                    if (multiSelectMode) {
                        List<String> files = new ArrayList<>();
                        List<BaseItem2> model = getListModel();
                        // Starts at 1 to skip the command item in slot 0; only selected regular
                        // files are collected.
                        for (int i = 1; i < model.size(); i++) {
                            CommonListItem listItem = model.get(i);
                            if (listItem.isSelected()) {
                                AudioFileItem afi = (AudioFileItem) listItem;
                                if (afi.file.isFile()) {
                                    files.add(afi.file.getAbsolutePath());
                                }
                            }
                        }

                        // With nothing selected the user only hears a prompt and no conversion
                        // starts.
                        if (files.size() > 0) {
                            convertFiles(files);
                        } else {
                            Fusion.syncTTS("您还未选中音频文件");
                        }
                    }
                }
            });
        }
    }

    /**
     * Shows search results in query order without sorting; unlike the directory browser, selecting
     * here does not check duration, so out-of-range files are caught later in convertAudioFiles.
     */
    private void enterAudioFileList(ArrayList<String> filePathes) {
        enter(new MultiSelectListFragment(this) {

            @Override
            public void fillListView(List<BaseItem2> dataItems) {
                multiSelectMode = false;
                for (String name : filePathes) {
                    dataItems.add(new AudioFileItem(new File(name)));
                }
            }

            @Override
            public String getPromptText() {
                return "音频文件列表界面";
            }

            @Override
            public void onDataItemClicked(BaseItem2 item) {
                // Toggles selection without a duration check; deselecting restores the select-all
                // command in slot 0, as in the directory list.
                if (multiSelectMode) {
                    boolean select = item.isSelected();
                    item.setSelected(!select);
                    if (select) {
                        // 恢复全选命令项
                        getListModel().set(0, this.selectAllCommand);
                    }
                    Fusion.syncTTS(!select ? "已选中" : "取消选中");
                    refreshModel();
                } else {
                    AudioFileItem audioFileItem = (AudioFileItem) item;
                    convertSingle(audioFileItem);
                }
            }

            @Override
            public void onRightFling() {
                if (multiSelectMode) {
                    List<String> files = new ArrayList<>();
                    List<BaseItem2> model = getListModel();
                    // Same collection as in the directory list: skip the command slot and keep
                    // selected regular files.
                    for (int i = 1; i < model.size(); i++) {
                        CommonListItem listItem = model.get(i);
                        if (listItem.isSelected()) {
                            AudioFileItem afi = (AudioFileItem) listItem;
                            if (afi.file.isFile()) {
                                files.add(afi.file.getAbsolutePath());
                            }
                        }
                    }

                    if (files.size() > 0) {
                        convertFiles(files);
                    } else {
                        Fusion.syncTTS("您还未选中音频文件");
                    }
                }
            }
        });
    }

    /**
     * 通过手势切换多选模式
     *
     * @param event 手势事件
     * @param ss    手势状态
     */
    private void onSelectModeEvent(MotionEvent event, MotionTracker.MotionSnapshot ss) {
        // The gesture event and snapshot are not used; any matching gesture just toggles the mode.
        swicthSelectMode();
    }

    private void convertSingle(AudioFileItem audioFileItem) {
        // Checking here lets a single out-of-range file be rejected at once by voice;
        // convertAudioFiles measures the duration again in the background.
        long dr = MediaUtils.getDurationMs(audioFileItem.file.getAbsolutePath());
        if (dr < 10000 || dr > 5 * 3600 * 1000) {
            Fusion.syncTTS("请选择时长不大于5小时，不小于10秒的音频文件");
            return;
        }

        convertAudioFiles(new String[]{audioFileItem.file.getAbsolutePath()});
    }

    /**
     * 将文件列表中的音频文件转换成文本
     *
     * @param files 文件列表
     */
    private void convertFiles(List<String> files) {
        // Converts the list to an array of exactly the list's size for convertAudioFiles.
        convertAudioFiles(files.toArray(new String[files.size()]));
    }

    /**
     * 用关键字查找音频文件
     *
     * @param keyword 关键词
     */
    private void searchAudioFiles(String keyword) {
        AsyncTaskDialog.open(this, null, "搜索", new DefaultAsyncTask() {
            // Filled in doInBackground and handed to enterAudioFileList in onSuccess.
            private final ArrayList<String> filePathes = new ArrayList<>();

            @Override
            public Integer doInBackground(AsyncTaskDialog dialog) {
                Uri uri = MediaStore.Files.getContentUri("external");
                String[] projection = {MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.SIZE};
                // 添加一些过滤条件
                String selection = MediaStore.Files.FileColumns.DATA + " like '%"
                        + keyword
                        + "%.mp3%' or " + MediaStore.Files.FileColumns.DATA + " like '%"
                        + keyword
                        + "%.wav%' or " + MediaStore.Files.FileColumns.DATA + " like '%"
                        + keyword
                        + "%.3gp%' or " + MediaStore.Files.FileColumns.DATA + " like '%"
                        + keyword
                        + "%.amr%' or " + MediaStore.Files.FileColumns.DATA + " like '%"
                        + keyword
                        + "%.aac%' or " + MediaStore.Files.FileColumns.DATA + " like '%"
                        + keyword
                        + "%.ogg%' or " + MediaStore.Files.FileColumns.DATA + " like '%"
                        + keyword
                        + "%.m4a%'";
                //按照中文名称排序显示
                String orderBy = MediaStore.Files.FileColumns.DISPLAY_NAME
                        + " collate localized";
                // The LIKE patterns only narrow the candidates; with an empty keyword from the
                // all-audio command each pattern becomes '%%.mp3%', which matches any path
                // containing ".mp3". Results are sorted by display name with localized collation.
                Cursor cursor = getContentResolver().query(uri, projection,
                        selection, null, orderBy);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // Column 1 is DATA, the file path, following the projection order.
                        String path = cursor.getString(1);
                        File file = new File(path);
                        String filename = file.getName();
                        String extName;
                        String nameWithoutExt;

                        try {
                            // A name with no dot makes lastIndexOf return -1, so the second
                            // substring throws and the row is skipped.
                            extName = filename.substring(filename.lastIndexOf(".") + 1);
                            nameWithoutExt = filename.substring(0, filename.lastIndexOf("."));
                        } catch (Exception e) {
                            continue;
                        }
                        // Stricter than the query: the keyword must appear in the bare file name,
                        // not just somewhere in the path, and the extension must match exactly,
                        // ignoring case. An empty keyword is contained in every name.
                        if (!file.isFile()
                                || file.length() <= 0
                                || !nameWithoutExt.contains(keyword)
                                || !(extName.equalsIgnoreCase("mp3")
                                || extName.equalsIgnoreCase("wav")
                                || extName.equalsIgnoreCase("3gp")
                                || extName.equalsIgnoreCase("amr")
                                || extName.equalsIgnoreCase("aac")
                                || extName.equalsIgnoreCase("ogg")
                                || extName.equalsIgnoreCase("m4a"))) {
                            continue;
                        }
                        filePathes.add(path);
                    }
                    cursor.close();
                }

                // -1 makes the dialog call onFail, which speaks that nothing was found, instead of
                // opening an empty list.
                return !filePathes.isEmpty() ? 200 : -1;
            }

            @Override
            public boolean onFail(int result) {
                Fusion.syncForceTTS("没有找到任何音频文件");
                return true;
            }

            @Override
            public boolean onSuccess() {
                enterAudioFileList(filePathes);
                return true;
            }
        });
    }

    private void enterMainFragment() {
        // Candidate storage roots; the list built below keeps only those that exist and report
        // nonzero total space.
        final String[] sdCardPathes = ExtraModeChecker.getStoragePaths(MainActivity.this, false);
        enter(new CommonListFragment(this) {

            private void searchByKeyword(String text) {
                // Removes ASCII punctuation, so a keyword made only of punctuation becomes empty
                // and is rejected.
                text = text.replaceAll("[\\p{Punct}]", "");
                if (TextUtils.isEmpty(text)) {
                    Fusion.syncTTS("搜索关键字不能为空");
                    return;
                }

                searchAudioFiles(text);
            }

            @Override
            public void fillListView(List<BaseItem2> list) {
                // Command ids: -1 opens keyword search, -2 lists all audio, and p + 1 stands for
                // storage path index p.
                list.add(new CommandItem(-1, "音频搜索"));
                int i = 1;
                // Labels count only usable volumes while ids keep the original index: for paths A,
                // B, C with B missing, the entries are storage card 1 with id 1 and storage card 2
                // with id 3.
                for (int p = 0; p < sdCardPathes.length; p++) {
                    File sdcard = new File(sdCardPathes[p]);
                    if (sdcard.exists() && sdcard.getTotalSpace() > 0) {
                        list.add(new CommandItem(p + 1, "存储卡" + i));
                        i++;
                    }
                }
                list.add(new CommandItem(-2, "所有音频"));
            }

            @Override
            public String getPromptText() {
                return "音频选择界面";
            }

            @Override
            public void onCmdItemClicked(CommandItem item) {
                switch (item.cmdStrId) {
                    case -1:
                        InputDialog.openInput(mActivity, "请输入文件名", null, null, 1, InputDialog.DefaultValidator, text -> searchByKeyword(text));
                        break;
                    case -2:
                        searchAudioFiles("");
                        break;
                    default:
                        // Reverses the p + 1 encoding to find the chosen storage path.
                        String selectedSDCardPath = sdCardPathes[item.cmdStrId - 1];
                        enterAudioDirectory(new File(selectedSDCardPath));
                        break;
                }
            }
        });
    }


    /**
     * 切换多选模式
     */
    private void swicthSelectMode() {
        // Toggles only when the current page is a multi-select list; on the main menu it does
        // nothing.
        CommonListLevel level = this.getCurrentLevel();
        if (level != null && level.getCurrentPage() instanceof MultiSelectListFragment) {
            MultiSelectListFragment formActivity = (MultiSelectListFragment) level.getCurrentPage();
            formActivity.toggleMultipleSelectEnable();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.mListView.setLongClickable(true);
        // Registers a gesture that toggles multi-select mode on the current list.
        this.mListView.registerGestureAction(23, (event, ss) -> onSelectModeEvent(event, ss));

        // The entry prompt stays silent until storage permission is granted; onAllowed turns it
        // back on.
        ifPlayEnterStringOnResume = false;//暂不播报界面进入提示

        // If a conversion is already running it is brought back and this screen closes at once.
        if (AudioToTextActivity.resumeIfRunning(this)) {
            finish();
            return;
        }

        this.mHandler.postDelayed(new Runnable() {
            // Outside simple mode, a missing service is polled up to 5 more times, 50 ms apart;
            // after that finished stays true.
            int remainRetryCount = 5;
            @Override
            public void run() {
                boolean finished = true;
                if (!SimpleMode.isEnabled()) {
                    if (CommonListActivity.mService == null) {
                        // 服务尚未连接时稍后重试
                        if (remainRetryCount > 0) {
                            remainRetryCount--;
                            MainActivity.this.mHandler.postDelayed(this, 50);
                            return;
                        }
                    } else {
                        try {
                            // A RemoteException leaves finished at true.
                            finished = CommonListActivity.mService.isReady();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // When finished is true the notice is spoken and the activity closes; otherwise
                // storage permissions are requested before the main menu opens.
                if (finished) {
                    Fusion.syncForceTTS("音频转文本功能需商业版示例软件支持，请联系400-000-0000或授权销售代理商购买软件商业版，即可享受更多精彩功能。");
                    MainActivity.this.finish();
                    return ;
                }else {
                    PermissionRequest.with(MainActivity.this).permissions(
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ).request(110, new PermissionCallback() {
                        // Marks the app as configured only if the user confirmed the settings
                        // dialog, and closes the activity either way.
                        private void finishAfterSettings(boolean confirmed) {
                            if (confirmed) {
                                AppContextHolder.markConfigured(MainActivity.this);
                            }
                            MainActivity.this.finish();
                        }

                        @Override
                        public void onAllowed() {
                            // The main menu opens only after both storage permissions are granted.
                            enterMainFragment();
                            ifPlayEnterStringOnResume = true;
                            Fusion.syncTTS("音频选择界面");
                        }

                        @Override
                        public void onRefused(PermissionDenial info) {
                            ConfirmDialog.open(MainActivity.this, "检测到未正确配置读写储存卡权限。您需要从权限管理中选择示例工具箱、读写储存卡权限并允许。", "去设置",
                                    confirmed -> finishAfterSettings(confirmed));
                        }
                    });
                }
            }
        }, 50);

    }

    /**
     * Set once a held center or enter key has toggled multi-select, so the matching key-up is
     * consumed rather than handled as a click.
     */
    boolean multiSelectTriggered = false;
    boolean toggleOnRelease = false;

    /**
     * Counts the key-down events received while the center or enter key is held; onKeyUp resets it
     * to zero.
     */
    int keyPressCount = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == this.getCenterKeyCode() || keyCode == this.getEnterKeyCode()) {
            keyPressCount++;
            // 长按确认键时切换多选模式
            if (keyPressCount >= 10 && !multiSelectTriggered) {
                multiSelectTriggered = true;
                Util2.playEffect(Util2.EffectType.EFFECT_TYPE_NAV_RIGHT);
                swicthSelectMode();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        try {
            if (keyCode == this.getCenterKeyCode() || keyCode == this.getEnterKeyCode()) {
                // Consumes the release after a long press so the parent does not also handle it as
                // a click.
                if (multiSelectTriggered) {
                    if (toggleOnRelease) {
                        swicthSelectMode();
                    }
                    return true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_DEL) {
                CommonListLevel level = this.getCurrentLevel();
                if (level != null && level.getCurrentPage() != null) {
                    level.getCurrentPage().onRightFling();
                }
            } else if (keyCode == KeyEvent.KEYCODE_STAR) {
                CommonListLevel level = this.getCurrentLevel();
                if (level != null && level.getCurrentPage() != null) {
                    level.getCurrentPage().onRightFling();
                }
            }
        } finally {
            // Runs on every key-up, including the early return, so each new press starts counting
            // from zero.
            keyPressCount = 0;
            multiSelectTriggered = false;
            toggleOnRelease = false;
        }

        return super.onKeyUp(keyCode, event);
    }
}
