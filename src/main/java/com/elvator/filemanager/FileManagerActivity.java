/*
 * Runs a speech-driven file manager as a stack of list pages. The root page lists the storage
 * roots, an optional USB disk, search, category counts, quick access and settings. onCreate may
 * relaunch or redirect the activity, binds two helper services whose binders go into FileSettings,
 * and asks for storage permission. Only once that permission is granted are the roots set up, the
 * root page entered and the launch intent handled. Background threads write the category count
 * fields and post message 0 to RefreshHandler, which redraws the adapter. Key, gesture and
 * StorageWatcher callbacks toggle multi-select, open the current page's operation menu, or refresh
 * and leave pages when USB state changes.
 */
package com.elvator.filemanager;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.alibaba.fastjson.JSON;
import remote.RemoteDownloadService;
import remote.RemoteFileWriter;
import app.gesture.MotionTracker;
import app.gesture.TouchGestureHandler;
import permission.PermissionCallback;
import permission.PermissionDenial;
import permission.PermissionRequest;
import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.common.CursorMovementConfig;
import com.elvator.common.DeviceInfo2;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.SelectableAdapter;
import com.elvator.common.SpeakManager;
import com.elvator.common.Util2;
import com.elvator.common.WeakHandler;
import com.elvator.filemanager.bean.CustomQuickAccess;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.IAsyncTask;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.elvator.support.ui.CommonListLevel;
import com.elvator.tools.tasks.GenericTaskItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import androidx.documentfile.provider.DocumentFile;

/**
 * Pages are pushed with enter or addLevel onto the base class's mLevelList, with mCurrentLevel as
 * depth. Level 1 is rootFragment once onAllowed has entered it.
 */
public class FileManagerActivity extends CommonListActivity implements StorageWatcher.StorageListener {
    /**
     * Both static intents are shared by every instance, and onCreate sets their target package on
     * each creation before binding.
     */
    private static final Intent fordownloadIntent = new Intent("com.elvator.SystemOptionService.fordownload");
    private static final Intent systemOptionIntent = new Intent("com.elvator.SystemOptionService");
    /**
     * Set in onCreate only after the relaunch check passes, and cleared first thing in onDestroy.
     */
    static FileManagerActivity instance;
    /**
     * Static, so only the first root prompt in the process gets the long usage hint; every later
     * root prompt is the short title.
     */
    private static boolean firstPrompt = true;
    /**
     * Created in onAllowed only when the old package is not installed. onActivityResult calls its
     * onConfirmed for request 1000 with RESULT_OK.
     */
    private SelectableAdapter toolboxHelper;
    /**
     * Set when QQ or WEIXIN is picked on API 30 and up. scanDownloadFolder reads it to choose the
     * package and sub-path, and any value other than QQ takes the WEIXIN branch.
     */
    private QuickAccess selectedQuickAccess;
    /**
     * For each category count, -1 means not yet counted, and the matching root item then shows a
     * pending text instead of a number.
     */
    private int apkCount = -1;
    private int musicCount = -1;
    private int documentCount = -1;
    private int compressedCount = -1;
    private int videoCount = -1;
    private int photoCount = -1;
    /**
     * Message 0 on this handler redraws the list. Worker threads, list items and the auto-click
     * delays all use it.
     */
    private final RefreshHandler refreshHandler = new RefreshHandler(this);
    /**
     * True only when the first bindService call returned true; the second bind is attempted only
     * in that case.
     */
    private boolean downloadBound;
    private boolean optionBound;
    /**
     * FileSettings holds the connected binder, and it is reset to null on disconnect. onDestroy
     * decides whether to unbind from the recorded bind results.
     */
    private final ServiceConnection optionServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            FileSettings.setRemoteFileOps(null);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            FileSettings.setRemoteFileOps(RemoteDownloadService.Stub.fromBinder(service));
        }
    };
    /**
     * Passes the RemoteFileWriter proxy into FileSettings on connect and clears it on disconnect,
     * mirroring the option connection above.
     */
    private final ServiceConnection downloadServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            FileSettings.setRemoteFileWriter(null);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            FileSettings.setRemoteFileWriter(RemoteFileWriter.Stub.fromBinder(service));
        }
    };
    /**
     * Started in onAllowed with this activity as listener and stopped in onDestroy; it reports USB
     * mount state and the USB root directory.
     */
    private StorageWatcher otgHelper = new StorageWatcher();
    /**
     * Reset on every root refill and set only when the USB root is opened, so
     * onStorageStateChanged pops pages only while the user is inside the USB disk.
     */
    private boolean otgMode;
    /**
     * Root page, level 1 after onAllowed enters it. Its fill rebuilds storage, USB and category
     * entries each time it is refreshed.
     */
    private final CommonListFragment rootFragment = new CommonListFragment(this) {
        // Index i names FileUtils.roots[i], so the fill loop assumes FileUtils.rootCount is at
        // most three.
        private final int[] sdcardStrIds = new int[]{
                R.string.sdcard_1,
                R.string.sdcard_2,
                R.string.sdcard_3
        };

        // Pushes a two-item chooser: command 0 searches files and command 1 searches folders. The
        // chooser is popped before the dialog opens, so backing out of the search returns to the
        // root.
        private void enterSearchMode(String keyword) {
            FileManagerActivity.this.enter(new CommonListFragment(FileManagerActivity.this) {
                @Override
                public void fillListView(List<BaseItem2> itemList) {
                    itemList.add(new CommandItem(0, "搜索文件"));
                    itemList.add(new CommandItem(1, "搜索目录"));
                }

                @Override
                public String getPromptText() {
                    return "搜索方式选择界面";
                }

                @Override
                public void onCmdItemClicked(CommandItem commandItem) {
                    mActivity.back();
                    FileSearchDialog.openWithKeyword(mActivity, commandItem.cmdStrId == 0 ? FileType.FILE : FileType.FOLDER, keyword);
                }
            });
        }

        // Six independent threads, one per category; each one posts a redraw when its count lands.
        private void countAllCategories() {
            refreshCategoryCount(FileType.APK);
            refreshCategoryCount(FileType.AUDIO_MUSIC);
            refreshCategoryCount(FileType.BOOK);
            refreshCategoryCount(FileType.COMPRESSED);
            refreshCategoryCount(FileType.VIDEO);
            refreshCategoryCount(FileType.PHOTO);
        }

        @Override
        public void fillListView(List<BaseItem2> itemList) {
            // Fixed entries in display order. Storage roots, the USB disk and search are inserted
            // ahead of or between them afterwards.
            final int[] ids = new int[]{
                    R.string.shortcut_paths,
                    R.string.recently,
                    R.string.allmusic,
                    R.string.alldocument,
                    R.string.allphoto,
                    R.string.allvideo,
                    R.string.allapp,
                    R.string.allcompressionfile,
                    R.string.settings,
            };
            // The six category items override getDescription to read the count fields each time
            // they are drawn. A redraw after a count arrives updates the text without rebuilding
            // the list.
            for (int id:ids) {
                final CommandItem item;
                if (id == R.string.allapp) {
                    item = new CommandItem(id, mActivity.getString(R.string.allapp)) {
                        @Override
                        protected String getDescription() {
                            cmdDes = apkCount == -1 ? "正在获取" : String.valueOf(apkCount);
                            return super.getDescription();
                        }
                    };
                } else if (id == R.string.allmusic) {
                    item = new CommandItem(id, mActivity.getString(R.string.allmusic)) {
                        @Override
                        protected String getDescription() {
                            cmdDes = musicCount == -1 ? "正在获取" : String.valueOf(musicCount);
                            return super.getDescription();
                        }
                    };
                } else if (id == R.string.alldocument) {
                    item = new CommandItem(id, mActivity.getString(R.string.alldocument)) {
                        @Override
                        protected String getDescription() {
                            cmdDes = documentCount == -1 ? "正在获取" : String.valueOf(documentCount);
                            return super.getDescription();
                        }
                    };
                } else if (id == R.string.allcompressionfile) {
                    item = new CommandItem(id, mActivity.getString(R.string.allcompressionfile)) {
                        @Override
                        protected String getDescription() {
                            cmdDes = compressedCount == -1 ? "正在获取" : String.valueOf(compressedCount);
                            return super.getDescription();
                        }

                    };
                } else if (id == R.string.allvideo) {
                    item = new CommandItem(id, mActivity.getString(R.string.allvideo)) {
                        @Override
                        protected String getDescription() {
                            cmdDes = videoCount == -1 ? "正在获取" : String.valueOf(videoCount);
                            return super.getDescription();
                        }
                    };
                } else if (id == R.string.allphoto) {
                    item = new CommandItem(id, mActivity.getString(R.string.allphoto)) {
                        @Override
                        protected String getDescription() {
                            cmdDes = photoCount == -1 ? "正在获取" : String.valueOf(photoCount);
                            return super.getDescription();
                        }
                    };
                } else {
                    item = new CommandItem(id, mActivity.getString(id));
                }
                itemList.add(item);
            }
            // Walking backwards and inserting at 0 leaves the roots in ascending order. With
            // rootCount 2, roots[1] goes in first, then roots[0] is placed before it, giving
            // sdcard_1, sdcard_2.
            for (int i = FileUtils.rootCount - 1;i >= 0;--i) {
                int id = sdcardStrIds[i];
                itemList.add(0,new CommandItem(id, mActivity.getString(id),
                        FileUtils.formatSpaceInfo(FileUtils.roots[i])));
            }

            // Cleared here because refilling the root means the user is no longer browsing the USB
            // disk.
            otgMode = false;
            if (otgHelper.isUsbMounted()) {
                File otgRoot = otgHelper.getUsbRoot();
                int id = R.string.otg_udisk;
                // Inserted at rootCount, directly after the storage roots. The search item added
                // at 0 below shifts it to rootCount + 1.
                itemList.add(FileUtils.rootCount, new CommandItem(id, otgHelper.getDiskDescription(),
                        FileUtils.formatSpaceInfo(otgRoot)));
            }
            // Added last at index 0 so search sits at the very top above the storage roots.
            itemList.add(0,new CommandItem(R.string.search, getString(R.string.search)));
            // Every root refill restarts all six counts, so the numbers update whenever the root
            // page is refreshed.
            countAllCategories();
        }

        @Override
        public String getPromptText() {
            // The hint is chosen by FileSettings.isSpecialDevice: a key-based variant (delete key
            // for menu, confirm key to activate) or a gesture variant (right swipe, double tap).
            if (firstPrompt) {
                firstPrompt = false;
                return FileSettings.isSpecialDevice() ? "选择一个目录或文件按删除键可弹出操作菜单，按确认键直接激活。" :
                        "选择一个目录或文件右滑可弹出操作菜单，双击直接激活。";
            } else {
                return "文件管理器主界面";
            }
        }

        @Override
        public void onCmdItemClicked(CommandItem commandItem) {
            int id = commandItem.cmdStrId;
            // Dispatch is by cmdStrId, which for these items is the string resource id passed at
            // construction.
            if (id == R.string.shortcut_paths) {
                openQuickAccess();
            } else if (id == R.string.sdcard_1 || id == R.string.sdcard_2 || id == R.string.sdcard_3) {
                // Maps the clicked resource id back to its index in sdcardStrIds, which is also
                // the index into FileUtils.roots.
                for (int i = 0;i < sdcardStrIds.length;++i) {
                    if (commandItem.cmdStrId == sdcardStrIds[i]) {
                        FileItem fi = new FileItem(FileUtils.roots[i]);
                        FileManagerActivity.this.enter(new DirFragment(mActivity, fi, DirFragment.FROM.SDROOT));
                        break;
                    }
                }
            } else if (id == R.string.otg_udisk) {
                // Marks USB browsing so a later USB state change backs out of these pages.
                otgMode = true;
                FileItem fi = new FileItem(otgHelper.getUsbRoot());
                FileManagerActivity.this.enter(new DirFragment(mActivity, fi, DirFragment.FROM.SDROOT));
            } else if (id == R.string.settings) {
                openSettings();
            } else if (id == R.string.allapp) {
                FileSearchDialog.openType(mActivity, FileType.APK);
            } else if (id == R.string.allmusic) {
                FileSearchDialog.openType(mActivity, FileType.AUDIO_MUSIC);
            } else if (id == R.string.alldocument) {
                FileSearchDialog.openType(mActivity, FileType.BOOK);
            } else if (id == R.string.search) {
                // The validated keyword goes to enterSearchMode, which asks whether to search
                // files or folders.
                InputDialog.openInput(mActivity,getString(R.string.input_search_keyword), null, null,
                        InputType.TYPE_CLASS_TEXT, InputDialog.DefaultValidator, keyword -> enterSearchMode(keyword));
            } else if (id == R.string.allcompressionfile) {
                FileSearchDialog.openType(mActivity, FileType.COMPRESSED);
            } else if (id == R.string.allvideo) {
                FileSearchDialog.openType(mActivity, FileType.VIDEO);
            } else if (id == R.string.allphoto) {
                FileSearchDialog.openType(mActivity, FileType.PHOTO);
            } else if (id == R.string.recently) {
                FileSearchDialog.openType(mActivity, FileType.RECENTLY_FILE);
            }
        }

        @Override
        public void onRightFling() {
            // A right fling acts as a click on the selected command item. A negative position,
            // meaning nothing selected, does nothing.
            int pos = mActivity.getListView().getSelectedPosition();
            if (pos >= 0) {
                BaseItem2 item = getListModel().get(pos);
                if (item instanceof CommandItem) {
                    onCmdItemClicked((CommandItem)item);
                }
            }
        }
    };

    /**
     * Handles the search and open-directory actions, and ignores any other action and a null
     * intent. It runs once after the root page is entered, and again from onNewIntent.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (TextUtils.equals("com.elvator.filemanager.action.filesearch", intent.getAction())) {
            // Above level 1, notifyBackToPreviousLevel is called with level - 1 before the search
            // dialog opens; with level 3 it passes 2.
            int level = mCurrentLevel;
            if (level > 1) {
                notifyBackToPreviousLevel(this, level - 1);
            }
            SpeakManager.getInstance().speakNowToEnd(this, "正在搜索");
            String keyword = intent.getStringExtra("keyword");
            FileSearchDialog.openWithKeyword(this, FileType.FILE, keyword);
        } else if (TextUtils.equals("com.elvator.filemanager.action.opendir", intent.getAction())) {
            // With FILE_SHORTCUT set, only the target's directory is shown and the existing page
            // stack is cleared.
            boolean fileShortcut = intent.getBooleanExtra("FILE_SHORTCUT", false);
            String path = intent.getStringExtra("path");
            File file = new File(path);
            // A path outside every known storage root gets a spoken error and opens nothing.
            File root = FileUtils.findRoot(file);
            if (root == null) {
                SpeakManager.getInstance().speakDefault("无法打开该目录");
                return;
            }
            final String rootPath = root.getAbsolutePath();
            List<File> chain = new ArrayList<>();
            // collect parent directories up to the storage root
            do {
                // A path that is not the root first steps to its parent, so a file path yields its
                // directory. For /r/a/b.txt under root /r the chain becomes [/r/a, /r]; a path
                // equal to /r yields [/r].
                if (!TextUtils.equals(file.getAbsolutePath(), rootPath)) {
                    file = file.getParentFile();
                }
                chain.add(file);
                // In shortcut mode the loop stops after one entry and the level stack is emptied,
                // so the directory opens as the only page.
                if (fileShortcut) {
                    mLevelList.clear();
                    mCurrentLevel = 0;
                    break;
                }
            } while (!TextUtils.equals(file.getAbsolutePath(), rootPath));

            // Walks from the root end of the chain. Every entry except index 0 is pushed with
            // addLevel without being shown, and the deepest directory is entered. For [/r/a, /r],
            // /r is stacked and /r/a is displayed, so back goes up to /r.
            for (int i = chain.size() - 1;i >= 0;--i) {
                FileItem fileItem = new FileItem(chain.get(i));

                final DirFragment fragment = new DirFragment(this, fileItem);
                if (i != 0) {
                    addLevel(new CommonListLevel(fragment));
                } else {
                    enter(fragment);
                }
            }
        }
    }

    /**
     * Runs one count on a new thread and stores it into the matching field. A redraw message
     * follows whatever the type; types with no case change nothing but still trigger a redraw.
     */
    private void refreshCategoryCount(FileType type) {
        new Thread() {
            @Override
            public void run() {
                switch (type) {
                    case APK:
                        apkCount = countMediaFiles(FileType.APK);
                        break;
                    case AUDIO_MUSIC:
                        musicCount = countMediaFiles(FileType.AUDIO_MUSIC);
                        break;
                    case BOOK:
                        documentCount = countMediaFiles(FileType.BOOK);
                        break;
                    case COMPRESSED:
                        compressedCount = countMediaFiles(FileType.COMPRESSED);
                        break;
                    case VIDEO:
                        videoCount = countMediaFiles(FileType.VIDEO);
                        break;
                    case PHOTO:
                        photoCount = countMediaFiles(FileType.PHOTO);
                        break;
                }
                refreshHandler.sendEmptyMessage(0);
            }
        }.start();
    }

    /**
     * Each SettingListItem gets a label, a settings key and a default; some also take option
     * values and labels. A click toggles the stored value through toggleValue with this page.
     */
    private void openSettings() {
        enter(new CommonListFragment(this) {
            @Override
            public void fillListView(List<BaseItem2> itemList) {
                itemList.add(new SettingListItem(mActivity,mActivity.getString(R.string.allow_change_file_suffix),
                        "AllowChangeFileSuffix",false));
                itemList.add(new SettingListItem(mActivity,mActivity.getString(R.string.filename_explan_mode),
                        "AllowEnglishFileNameTranslate",false));
                itemList.add(new SettingListItem(mActivity, mActivity.getString(R.string.filesorttype),
                        "FileSortType", 1, new int[]{0, 1}, new int[]{
                        R.string.sortbyname, R.string.sortbytime}));
                itemList.add(new SettingListItem(mActivity, mActivity.getString(R.string.speakorder_setting),
                        "speakorderSetting", false, new int[]{R.string.filetypefirst,
                        R.string.filenamefirst}));
                itemList.add(new SettingListItem(mActivity, mActivity.getString(R.string.show_hidden_files),
                        "showHiddenFiles", false, new int[]{R.string.show,
                        R.string.hide}));
                itemList.add(new SettingListItem(mActivity, mActivity.getString(R.string.show_small_txt_files),
                        "showSmallTxtFiles", false, new int[]{R.string.close,
                        R.string.open}));
            }

            @Override
            public String getPromptText() {
                return "设置界面";
            }

            @Override
            public void onCmdItemClicked(CommandItem commandItem) {
                if (commandItem instanceof SettingListItem) {
                    ((SettingListItem)commandItem).toggleValue(this);
                }
            }
        });
    }

    /**
     * Built-in entries come from QuickAccess constants, skipping any whose getCmdListItem returns
     * null. User-defined entries from FileSettings follow as data items, which go to
     * onDataItemClicked instead of onCmdItemClicked.
     */
    private void openQuickAccess() {
        enter(new CommonListFragment(this) {
            @Override
            public void fillListView(List<BaseItem2> itemList) {
                for (QuickAccess qa:QuickAccess.values()) {
                    CommandItem commandItem = qa.getCmdListItem(mActivity, refreshHandler);
                    if (commandItem != null) {
                        itemList.add(commandItem);
                    }
                }

                List<CustomQuickAccess> customQuickAccesses = FileSettings.getQuickAccessList();
                if (customQuickAccesses != null) {
                    itemList.addAll(customQuickAccesses);
                }
            }

            @Override
            public String getPromptText() {
                return "快捷访问界面";
            }

            @Override
            public void onCmdItemClicked(CommandItem commandItem) {
                // A built-in entry matches the constant whose ordinal equals its cmdStrId. Only
                // the first match is handled, and the loop ends with break.
                for (QuickAccess access:QuickAccess.values()) {
                    if (access.ordinal() == commandItem.cmdStrId) {
                        // On API 30 and up, QQ and WEIXIN first ask whether to browse the app data
                        // directory through the storage access framework or the ordinary
                        // directory.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                                (access == QuickAccess.QQ || access == QuickAccess.WEIXIN)) {
                            FileManagerActivity.this.selectedQuickAccess = access;
                            FileManagerActivity.this.enter(new CommonListFragment(mActivity) {
                                @Override
                                public void fillListView(List<BaseItem2> itemList) {
                                    itemList.add(new CommandItem(0, "应用数据目录"));
                                    itemList.add(new CommandItem(1, "普通目录"));
                                }

                                @Override
                                public String getPromptText() {
                                    return "目录类型选择界面";
                                }

                                @Override
                                public void onCmdItemClicked(CommandItem commandItem) {
                                    switch (commandItem.cmdStrId) {
                                        case 0:
                                            final File dir;
                                            // On API 33 and up the tree requested is the package's
                                            // own data directory, which must already exist. Below
                                            // that it is the whole Android/data directory.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                                String pkgName;
                                                if (access == QuickAccess.QQ) {
                                                    pkgName = "com.tencent.mobileqq";
                                                } else {
                                                    pkgName = "com.tencent.mm";
                                                }
                                                dir = new File("/storage/emulated/0/Android/data", pkgName);
                                                if (!dir.exists()) {
                                                    SpeakManager.getInstance().speakDefault("目录不存在");
                                                    return;
                                                }
                                            } else {
                                                dir = new File("/storage/emulated/0/Android/data");
                                            }

                                            // With a persisted grant the folder is scanned at
                                            // once. Otherwise the picker opens with request 1; its
                                            // result takes the grant and then calls
                                            // scanDownloadFolder.
                                            if (SafUtils.hasPersistedPermission(mActivity, dir)) {
                                                scanDownloadFolder();
                                            } else {
                                                SafUtils.openSafTree(mActivity, dir,1);
                                            }
                                            break;
                                        case 1:
                                            // An empty listing is announced and no page is pushed,
                                            // both here and in the non-chooser branch below.
                                            List<FileItem> items = access.getFileListItems();
                                            if (items.isEmpty()) {
                                                SpeakManager.getInstance().speakDefault("目录为空");
                                            } else {
                                                mActivity.enter(new FileListModel2(mActivity, items,null));
                                            }
                                            break;
                                    }
                                }
                            });
                        } else {
                            List<FileItem> items = access.getFileListItems();
                            if (items.isEmpty()) {
                                SpeakManager.getInstance().speakDefault("目录为空");
                            } else {
                                mActivity.enter(new FileListModel2(mActivity, items,null));
                            }
                        }
                        break;
                    }
                }
            }

            @Override
            public void onDataItemClicked(BaseItem2 dataItem) {
                // Only user-defined entries are data items on this page, so the cast holds for
                // anything that reaches this method.
                File targetFile = ((CustomQuickAccess) dataItem).getFile();
                FileItem fileItem = new FileItem(targetFile);

                mActivity.enter(new DirFragment(mActivity, fileItem));
            }

            @Override
            public void onRightFling() {
                int pos = mActivity.getListView().getSelectedPosition();
                if (pos >= 0) {
                    BaseItem2 item = getListModel().get(pos);
                    if (item instanceof CommandItem) {
                        onCmdItemClicked((CommandItem)item);
                    } else if (item instanceof CustomQuickAccess) {
                        CustomQuickAccess customQuickAccess = (CustomQuickAccess) item;
                        // A user-defined entry gets an operation page offering open, attributes
                        // and removal from quick access.
                        FileOperate[] operates = new FileOperate[] {
                                FileOperate.OPEN,
                                FileOperate.ATTRIBUTE,
                                FileOperate.RM_QUICK_ACCESS
                        };
                        mActivity.enter(new FileOperationPage(mActivity, customQuickAccess, operates));
                    }
                }
            }
        });
    }

    @SuppressLint("NewApi")
    private int countMediaFiles(FileType type) {
        final String[] projection = {MediaStore.Files.FileColumns.DATA};
        String selection = type.getQuerySelection();
        Cursor cursor;
        if (type == FileType.AUDIO_MUSIC) {
            cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, null, null);
        } else if (type == FileType.PHOTO) {
            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, null, null);
        } else if (type == FileType.VIDEO) {
            cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection, null, null);
        } else {
            cursor = getContentResolver().query(MediaStore.Files.getContentUri("external"), projection, selection, null, null);
        }
        // Only rows whose path is an existing regular file and passes FileUtils.accept are
        // counted, so index rows for deleted files do not raise the count.
        int count = 0;
        while (cursor.moveToNext()) {
            String path = cursor.getString(0);
            File file = new File(path);
            if (file.isFile() && FileUtils.accept(file)) {
                ++count;
            }
        }
        cursor.close();
        return count;
    }

    /**
     * Returns null unless the current level's page is an AbstractFileListFragment.
     */
    private AbstractFileListFragment getCurrentDirPage() {
        CommonListLevel currentLevel = getCurrentLevel();
        if (currentLevel != null && currentLevel.getCurrentPage() instanceof AbstractFileListFragment) {
            return (AbstractFileListFragment) currentLevel.getCurrentPage();
        }
        return null;
    }

    private FileListBaseModel getCurrentMultiSelectPage() {
        CommonListLevel currentLevel = getCurrentLevel();
        if (currentLevel != null && currentLevel.getCurrentPage() instanceof FileListBaseModel) {
            return (FileListBaseModel) currentLevel.getCurrentPage();
        }
        return null;
    }

    /**
     * Toggles multi-select on the current page if it is either of the two list page kinds;
     * otherwise it does nothing.
     */
    private void swicthSelectMode() {
        FileListBaseModel multiSelectPage = getCurrentMultiSelectPage();
        if (multiSelectPage != null) {
            multiSelectPage.toggleMultipleSelectEnable();
        }

        AbstractFileListFragment fl = getCurrentDirPage();
        if (fl != null) {
            fl.toggleMultipleSelectEnable();
        }
    }

    /**
     * Lists the visible subdirectories of the app's received-files folder through the storage
     * access framework and opens them as a page. The target is the package name followed by two
     * fixed folder names, so the path splits into three segments.
     */
    private void scanDownloadFolder() {
        String pkg;
        if (selectedQuickAccess == QuickAccess.QQ) {
            pkg = "com.tencent.mobileqq";
        } else {
            pkg = "com.tencent.mm";
        }
        String relPath = "Tencent/QQfile_recv";
        String path;
        if (selectedQuickAccess == QuickAccess.QQ) {
            path = pkg + "/" + relPath;
        } else {
            path = pkg + "/MicroMsg/Download";
        }
        final String[] segments = path.split("/");

        AsyncTaskDialog.open(this, null, "加载", new IAsyncTask() {
            private final List<FileListItem2> items = new ArrayList<>();

            @Override
            public Integer doInBackground(AsyncTaskDialog dlg) {
                // try the package tree first, then fall back to the whole Android/data tree
                DocumentFile root = DocumentFile.fromTreeUri(FileManagerActivity.this, Uri.parse(SafUtils.toSafUri("/storage/emulated/0/Android/data/" + segments[0])));
                // Starts from a tree rooted at the package directory (the API 33+ grant), so
                // segment 0 is already the tree root and the walk starts at segment 1.
                for (int i = 1;i < segments.length;++i) {
                    root = root.findFile(segments[i]);
                    if (root == null) {
                        break;
                    }
                }

                // The fallback tree is Android/data itself (the grant below API 33), so the walk
                // must start at segment 0.
                if (root == null) {
                    root = DocumentFile.fromTreeUri(FileManagerActivity.this, Uri.parse(SafUtils.toSafUri("/storage/emulated/0/Android/data")));
                    for (int i = 0;i < segments.length;++i) {
                        root = root.findFile(segments[i]);
                        if (root == null) {
                            break;
                        }
                    }
                }

                // -1 sends the dialog to onFail, which announces an empty directory.
                if (root == null) {
                    return -1;
                }

                // Only visible directories become items. 200 is returned only when at least one
                // was found, so an empty or unreadable folder also reports as empty.
                DocumentFile[] files = root.listFiles();
                if (files != null) {
                    for (DocumentFile file:files) {
                        if (file.isDirectory() && FileVisibility.isVisible(file)) {
                            FileListItem2 item = new FileListItem2(file);
                            items.add(item);
                        }
                    }
                    if (items.isEmpty()) {
                        return -1;
                    } else {
                        return 200;
                    }
                }
                return -1;
            }

            @Override
            public boolean onSuccess() {
                // The items gathered in the background are handed to a new FileListFragment, which
                // is pushed as the next page.
                enter(new FileListFragment(FileManagerActivity.this, items));
                return true;
            }

            @Override
            public boolean onFail(int ret) {
                SpeakManager.getInstance().speakPriorityDefault("目录为空");
                return true;
            }

            @Override
            public void onCanceled() {

            }
        });
    }

    /**
     * Builds a click task that matches a Button by its text and runs it through SpeakManager; the
     * result is not checked.
     */
    private static void clickAllowButton() {
        GenericTaskItem item = GenericTaskItem.clickNode("{\"childCount\":0,\"className\":\"android.widget.Button\",\"index\":-1,\"text\":\"允许\"}");
        SpeakManager.getInstance().runTask(JSON.toJSONString(item), null);
    }

    /**
     * A nonzero result from runTask is treated as failure, and the user is told to press
     * the buttons by hand. On zero, the second button is tried 500 ms later.
     */
    private void clickUseButton() {
        GenericTaskItem item = GenericTaskItem.clickNode("{\"childCount\":0,\"className\":\"android.widget.Button\",\"index\":-1,\"text\":\"使用\"}");
        if (SpeakManager.getInstance().runTask(JSON.toJSONString(item), null) != 0) {
            SpeakManager.getInstance().speakDefault("请点击使用此文件夹，再点击允许。允许文件管理器该访问文件夹");
        } else {
            refreshHandler.postDelayed(FileManagerActivity::clickAllowButton,500);
        }
    }

    /**
     * Leaves the settings screen only once all-files access is actually granted, so a failed
     * toggle leaves the screen open for the user.
     */
    private void pressBack() {
        if (Environment.isExternalStorageManager()) {
            GenericTaskItem.back().execute(this, SpeakManager.getInstance(),0);
        }
    }

    /**
     * Tries a Switch node first. When that reports -1, it tries a CheckBox node instead, and after
     * one second it attempts the back press.
     */
    private void toggleSwitchPermission() {
        if (GenericTaskItem.clickNode("{\"childCount\":0,\"className\":\"android.widget.Switch\",\"index\":-1}").execute(this, SpeakManager.getInstance(), 0) == -1) {
            GenericTaskItem.clickNode("{\"childCount\":0,\"className\":\"android.widget.CheckBox\",\"index\":-1}").execute(this, SpeakManager.getInstance(), 0);
        }
        refreshHandler.postDelayed(this::pressBack, 1000);
    }

    /**
     * Gets the dialog's answer; false does nothing. Request code 119 is checked in
     * onActivityResult. When auto-click is available, the toggle runs 1 s later and the back press
     * 1 s after that.
     */
    private void requestAllFilesAccess(boolean confirmed) {
        if (confirmed) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            Uri uri = Uri.parse("package:" + getPackageName());
            intent.setData(uri);
            startActivityForResult(intent,119);
            if (DeviceInfo2.isAutoClickAvailable(FileManagerActivity.this)) {
                refreshHandler.postDelayed(this::toggleSwitchPermission,1000);
            }
        }
    }

    /**
     * Pushes a level without displaying it; handleIntent uses it to build the parent pages behind
     * the directory it enters.
     */
    public void addLevel(ListTouchFormActivity.LevelInfo levelInfo) {
        mLevelList.add(levelInfo);
        ++mCurrentLevel;
    }

    /**
     * Starts the click chain: the use button 1 s from now and, if that task returns 0, the allow
     * button 500 ms later.
     */
    public void scheduleUseButtonClick() {
        refreshHandler.postDelayed(this::clickUseButton, 1000);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1000 is fully handled here and skips super. Request 119 refreshes the root, but
        // only at level 1 and with the permission granted, then continues to super.
        if (requestCode == 1000) {
            if (resultCode == RESULT_OK) {
                toolboxHelper.onConfirmed();
            }
            return;
        } else if (requestCode == 119) {
            if (Environment.isExternalStorageManager()) {
                if (mCurrentLevel == 1) {
                    rootFragment.refreshFragment();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) {
            return;
        }
        // Requests 1 and 20 return a picked tree URI. Only its read and write grant flags are kept
        // before the grant is persisted. Request 1 rescans the received-files folder; request 20
        // opens the picked tree as a page.
        if (requestCode == 1 || requestCode == 20) {
            Uri dirUri = data.getData();
            if (dirUri != null) {
                ContentResolver resolver = getContentResolver();
                int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                resolver.takePersistableUriPermission(dirUri, takeFlags);
                if (requestCode == 1) {
                    scanDownloadFolder();
                } else {
                    DocumentFile file = DocumentFile.fromTreeUri(FileManagerActivity.this, dirUri);
                    FileListItem2 item = new FileListItem2(file);
                    enter(new FileListModel(FileManagerActivity.this, item));
                }
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restarts this intent against the explicit component in a new task and finishes. If
        // starting it throws, creation continues here.
        if (DeviceInfo2.shouldRelaunch()) {
            try {
                Intent intent = new Intent(this.getIntent());
                intent.setClassName("com.elvator.filemanager","com.elvator.filemanager.FileManagerActivity");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        instance = this;

        // The option service is bound only after the download service binds. If the download bind
        // fails and both packages are enabled, a start action is launched instead and this
        // activity finishes.
        fordownloadIntent.setPackage("com.elvator.dmoption");
        if (bindService(fordownloadIntent, downloadServiceConnection, BIND_AUTO_CREATE)) {
            downloadBound = true;
            systemOptionIntent.setPackage("com.elvator.dmoption");
            optionBound = bindService(systemOptionIntent,optionServiceConnection, BIND_AUTO_CREATE);
        } else {
            if (DeviceInfo2.isPackageEnabled(this, getPackageName())
                    && DeviceInfo2.isPackageEnabled(this, "com.elvator.phoneapp")) {
                try {
                    Intent intent = new Intent("com.elvator.filemanager.start");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Request code 110. Every page setup waits for the callbacks below, so nothing is entered
        // until permission is resolved.
        PermissionRequest.with(this).permissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE).request(110, new PermissionCallback() {
            private void uninstallIfConfirmed(String pkgName, boolean confirmed) {
                if (confirmed) {
                    Uri uri = Uri.parse("package:" + pkgName);
                    Intent intent = new Intent("android.intent.action.UNINSTALL_PACKAGE", uri);
                    startActivity(intent);
                }
            }

            // Shown when the old standalone package is still installed; uninstalling needs the
            // user's confirmation.
            private void promptUninstall(String oldPkg) {
                ConfirmDialog.open(FileManagerActivity.this, "原星桥文件管理器已迁移至星桥工具箱-文件管理器，为了节省您的存储空间，建议卸载旧版文件管理器。",
                        "卸载", confirmed -> uninstallIfConfirmed(oldPkg, confirmed));
            }

            private void openSettingsIfConfirmed(boolean confirmed) {
                if (confirmed) {
                    DeviceInfo2.openAppPermissionSettings(FileManagerActivity.this);
                }
            }

            @Override
            public void onAllowed() {
                // With no storage root found, the user hears a message and the activity closes.
                // Otherwise FileSettings and the USB watcher are set up before the root page is
                // entered.
                if (FileUtils.initRoots(FileManagerActivity.this) <= 0) {
                    SpeakManager.getInstance().speakPriorityDefault("找不到数据卡或者数据卡目前的模式不对");
                    finish();
                } else {
                    FileSettings.init(FileManagerActivity.this);

                    otgHelper.refreshVolumes(FileManagerActivity.this);
                    otgHelper.start(FileManagerActivity.this, FileManagerActivity.this);

                    enter(rootFragment);
                    handleIntent(getIntent());
                    // The uninstall prompt and the toolbox helper are mutually exclusive, so
                    // toolboxHelper stays unset while the old package is present.
                    if (DeviceInfo2.isPackageInstalled(FileManagerActivity.this, "com.elvator.filemanager")) {
                        new Handler().postDelayed(() -> promptUninstall("com.elvator.filemanager"), 500);
                    } else {
                        toolboxHelper = new SelectableAdapter("星桥工具箱", "toolbox", FileManagerActivity.this);
                        toolboxHelper.start();
                    }
                }
            }

            @Override
            public void onRefused(PermissionDenial refuseReason) {
                // A refusal only offers the app's permission settings; the activity stays open
                // with no page entered.
                ConfirmDialog.open(FileManagerActivity.this,
                        "检测到未正确配置读写储存卡权限。您需要从权限管理中选择读写储存卡权限并允许。",
                        "去设置", confirmed -> openSettingsIfConfirmed(confirmed));
            }
        });
        // Gesture 23 toggles multi-select and gesture 26 moves the cursor. In any cursor mode
        // other than 0, a gesture whose horizontal movement is at least its vertical movement is
        // ignored. Example: dx 30 and dy 10 does nothing.
        mListView.setLongClickableWithDelay(true, 1300);
        mListView.setGestureAction(23,new TouchGestureHandler.GestureAction() {
            @Override
            public void onTouchActionPerformed(MotionEvent event, MotionTracker.MotionSnapshot snapshot) {
                swicthSelectMode();
            }
        });
        mListView.setGestureAction(26,new TouchGestureHandler.GestureAction() {
            @Override
            public void onTouchActionPerformed(MotionEvent event, MotionTracker.MotionSnapshot snapshot) {
                if (CursorMovementConfig.getInstance().getMode() != 0) {
                    if (Math.abs(snapshot.getDx()) >= Math.abs(snapshot.getDy())) {
                        return;
                    }
                }

                // Casting truncates the fractional deltas toward zero before scrolling.
                mListView.scrollByDelta((int) snapshot.getDx(), (int) snapshot.getDy());
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Exceptions during cleanup are only printed, so super.onDestroy always runs. Each service
        // is unbound only if its bind succeeded.
        try {
            instance = null;
            if (optionBound) {
                optionBound = false;
                unbindService(optionServiceConnection);
            }
            if (downloadBound) {
                downloadBound = false;
                unbindService(downloadServiceConnection);
            }
            otgHelper.stop(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Counts repeated key-down events while the center or enter key is held. The finally block in
     * onKeyUp resets it together with the two flags below.
     */
    int keyPressCount = 0;
    /**
     * Makes the long-press action fire once per hold. Repeats after it fall through to super.
     */
    boolean longPressActive = false;
    /**
     * Set when a held key announced a nonzero selection; the following key-up then leaves
     * multi-select.
     */
    boolean hasSelection = false;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // holding the center/enter key (repeated key-down events) toggles multi-select
        if (keyCode == getCenterKeyCode() || keyCode == getEnterKeyCode()) {
            ++keyPressCount;
            // Fires on the tenth down event of one hold. For example, nine repeats followed by a
            // release never trigger it.
            if (keyPressCount >= 10 && !longPressActive) {
                longPressActive = true;
                Util2.playEffect(Util2.EffectType.EFFECT_TYPE_NAV_RIGHT);
                FileListBaseModel multiSelectPage = getCurrentMultiSelectPage();
                // In multi-select mode a long press announces how many items are selected;
                // otherwise it switches multi-select on.
                if (multiSelectPage != null && multiSelectPage.multiMode) {
                    int count = multiSelectPage.countSelected();
                    if (count == 0) {
                        SpeakManager.getInstance().speakDefault("你未选中任何文件或文件夹,请选择！");
                    } else {
                        String info = "[n2]已选中" + count + "个文件或文件夹";
                        SpeakManager.getInstance().speakDefault(info);
                        hasSelection = true;
                    }
                } else {
                    swicthSelectMode();
                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        try {
            if (keyCode == getCenterKeyCode() || keyCode == getEnterKeyCode()) {
                // A key-up that ends a long press is consumed. It leaves multi-select only when
                // items were selected, so a zero-selection announcement keeps the mode on.
                if (longPressActive) {
                    if (hasSelection) {
                        swicthSelectMode();
                    }
                    return true;
                }
            } else {
                // Delete and star both run the current page's right-fling action, which opens the
                // operation menu on pages that define one.
                if (keyCode == KeyEvent.KEYCODE_DEL) {//Delete
                    CommonListLevel levelInfo = getCurrentLevel();
                    if (levelInfo != null && levelInfo.getCurrentPage() != null) {
                        levelInfo.getCurrentPage().onRightFling();
                    }
                } else if (keyCode == KeyEvent.KEYCODE_STAR) {
                    CommonListLevel levelInfo = getCurrentLevel();
                    if (levelInfo != null && levelInfo.getCurrentPage() != null) {
                        levelInfo.getCurrentPage().onRightFling();
                    }
                }
            }
        } finally {
            keyPressCount = 0;
            longPressActive = false;
            hasSelection = false;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        // A FileListModel2 page is refreshed before super.onResume, so changes made in other
        // screens show up.
        CommonListFragment fragment = getCurrentFragment();
        if (fragment instanceof FileListModel2) {
            fragment.refreshFragment();
        }
        super.onResume();
    }

    @Override
    protected void updateItems(int begin,int end) {
        // Starts loading from begin up to 20 items past end, capped at the list size. With begin
        // 0, end 10 and 25 items it covers 0 to 24. The loop stops at the first item of another
        // type.
        for (int i = begin;i < Math.min(end + 20,mItemList.size());i++) {
            BaseItem2 item = mItemList.get(i);
            if (item instanceof ApkListItem) {
                ((ApkListItem) mItemList.get(i)).startLoading(refreshHandler);
            } else if (item instanceof FileItem) {
                ((FileItem) item).startLoading(refreshHandler);
            } else if (item instanceof FileListItem2) {
                ((FileListItem2) item).startLoading(refreshHandler);
            } else {
                return;
            }
        }
    }

    @Override
    public void onStorageStateChanged(int usbState) {
        // At the root the list is rebuilt to show or drop the USB entry. Deeper pages are left
        // through notifyBackToPreviousLevel only while browsing the USB disk.
        int level = mCurrentLevel;
        if (level == 1) {
            rootFragment.refreshFragment();
        } else if (level > 1 && otgMode) {
            notifyBackToPreviousLevel(this, level - 1);
        }

        // On API 30 and up, state 2 with a USB root reporting zero total space and no all-files
        // access prompts for that permission.
        if (usbState == 2) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (otgHelper.getUsbRoot().getTotalSpace() == 0 && !Environment.isExternalStorageManager()) {
                    ConfirmDialog.open(FileManagerActivity.this,
                            "为了能够使用otg u盘，我们会申请管理所有文件的权限。是否进行授权？",
                            this::requestAllFilesAccess);
                }
            }
        }
    }

    /**
     * Holds the activity through WeakHandler and redraws its adapter on message 0; any other
     * message is ignored.
     */
    private static class RefreshHandler extends WeakHandler<FileManagerActivity> {

        public RefreshHandler(FileManagerActivity activity) {
            super(activity);
        }

        @Override
        protected void handleMessage(Message msg,FileManagerActivity activity) {
            if (msg.what == 0) {
                activity.mListAdapter.notifyDataSetChanged();
            }
        }
    }
}
