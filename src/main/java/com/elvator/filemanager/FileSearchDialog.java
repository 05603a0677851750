package com.elvator.filemanager;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.database.Cursor;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.elvator.common.SpeakManager;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.IAsyncTask;
import com.elvator.support.ui.CommonListActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Runs a MediaStore query off the UI thread and opens a FileListModel2 with the results. If
 * nothing is found, it speaks a message instead.
 */
public class FileSearchDialog extends AsyncTaskDialog {

    private final FileType fileType;
    private final String keyword;
    private final CommonListActivity activity;

    private final IAsyncTask searchTask = new IAsyncTask() {
        private final List<FileItem> items = new ArrayList<FileItem>();

        @SuppressLint("DefaultLocale")
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public Integer doInBackground(final AsyncTaskDialog dlg) {
            String[] cols = new String[]{MediaStore.Files.FileColumns.DATA};

            StringBuilder where = new StringBuilder();
            String[] args = null;
            String order = null;
            // A keyword takes priority over the file type's own selection. Only the Audio, Images
            // or Video table still narrows the result by type.
            if (!TextUtils.isEmpty(keyword)) {
                where.append("(lower(").append(MediaStore.Files.FileColumns.DATA).append(") like ?)");
                // Both sides are lowercased, so the match ignores case. For example, keyword "Doc"
                // becomes "%doc%" and matches ".../MyDocs.pdf".
                args = new String[]{"%" + keyword.toLowerCase() + "%"};
            } else if (fileType == FileType.RECENTLY_FILE) {
                Calendar weekAgo = Calendar.getInstance();
                weekAgo.set(Calendar.HOUR_OF_DAY, 0);
                weekAgo.set(Calendar.MINUTE, 0);
                weekAgo.set(Calendar.SECOND, 0);
                weekAgo.set(Calendar.MILLISECOND, 0);
                // The time is truncated to midnight first, so the window starts at 00:00 seven
                // days back rather than exactly 168 hours ago.
                weekAgo.add(Calendar.DAY_OF_MONTH, -7);

                // 判断修改时间以秒还是毫秒保存
                final Cursor cursor = activity.getContentResolver().query(
                        MediaStore.Files.getContentUri("external"),
                        new String[]{MediaStore.MediaColumns.DATE_MODIFIED},
                        " " + MediaStore.MediaColumns.DATE_MODIFIED + " is not null ", null, null);
                if (cursor != null) {
                    if (cursor.moveToNext()) {
                        String v = cursor.getString(0);
                        // A value in seconds has 10 digits, while one in milliseconds has 13. So
                        // length 10 picks the seconds form, dividing the cutoff by 1000.
                        if (!TextUtils.isEmpty(v) && v.length() == 10) {
                            where.append(MediaStore.MediaColumns.DATE_MODIFIED).append(" > ").append(weekAgo.getTimeInMillis() / 1000);
                        }
                    }
                    cursor.close();
                }
                // This falls back to a millisecond cutoff when the probe found no row, got a null
                // cursor, or saw a length other than 10.
                if (where.length() == 0) {
                    where.append(MediaStore.MediaColumns.DATE_MODIFIED).append(" > ").append(weekAgo.getTimeInMillis());
                }
                order = MediaStore.MediaColumns.DATE_MODIFIED + " desc";
            } else if (fileType != null) {
                where.append(fileType.getQuerySelection());
            }

            // Every other type, including FILE, FOLDER, APK and RECENTLY_FILE, is queried through
            // the Files table.
            Cursor cursor = null;
            if (fileType == FileType.AUDIO_MUSIC) {
                cursor = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cols, where.toString(), args, order);
            } else if (fileType == FileType.PHOTO) {
                cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cols, where.toString(), args, order);
            } else if (fileType == FileType.VIDEO) {
                cursor = activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cols, where.toString(), args, order);
            } else {
                cursor = activity.getContentResolver().query(MediaStore.Files.getContentUri("external"), cols, where.toString(), args, order);
            }
            if (cursor != null) {
                boolean all = TextUtils.isEmpty(keyword);
                // With a keyword, FOLDER keeps only directories and FILE keeps only plain files.
                // They also need the keyword in the file name itself, not just somewhere in the
                // path.
                boolean onlyFile = !all && fileType == FileType.FOLDER;
                boolean onlyDir = !all && fileType == FileType.FILE;
                while (cursor.moveToNext()) {
                    String path = cursor.getString(0);
                    File f = new File(path);
                    if (!onlyDir && !onlyFile) {
                        // Directories returned by the query are dropped on this branch.
                        if (f.isFile() && FileUtils.accept(f)) {
                            FileItem item;
                            // APK results need ApkListItem, because FileListModel2 hands the whole
                            // list to the operation page only for that type.
                            if (fileType == FileType.APK) {
                                item = new ApkListItem(activity, f);
                            } else if (fileType == FileType.RECENTLY_FILE) {
                                item = new FileItem(f);
                            } else {
                                item = new FileListItem(f);
                            }
                            items.add(item);
                        }
                    }
                    else {
                        final String name = f.getName().toLowerCase();
                        if ((f.isFile() && onlyDir) || (f.isDirectory() && onlyFile)) {
                            if (name.contains(keyword.toLowerCase())) {
                                items.add(new FileItem(f));
                            }
                        }
                    }
                }
                cursor.close();
            }
            // Without a keyword, RECENTLY_FILE keeps the query's newest-first order. Everything else
            // uses FileItem's natural ordering.
            if (order == null) {
                Collections.sort(items);
            }
            return items.isEmpty() ? -1 : 200;
        }

        @Override
        public boolean onSuccess() {
            activity.enter(new FileListModel2(activity, items, fileType));
            return true;
        }

        @Override
        public boolean onFail(int errorCode) {
            if (!TextUtils.isEmpty(keyword)) {
                // With a keyword this says nothing related was found. Without one it says there
                // are no such files, adding "文件" only when the type name doesn't already end with
                // it.
                SpeakManager.getInstance().speakPriorityDefault("没有找到任何相关" + fileType.getName());
            } else {
                SpeakManager.getInstance().speakPriorityDefault("无" + fileType.getName() + (fileType.getName().endsWith("文件") ? "" : "文件"));
            }
            return true;
        }

        @Override
        public void onCanceled() {

        }
    };

    /**
     * Instances are created only through openType and openWithKeyword.
     */
    private FileSearchDialog(CommonListActivity activity, FileType fileType, String keyword) {
        super(activity, null, "搜索");

        this.activity = activity;
        this.fileType = fileType;
        this.keyword = keyword;
    }


    /**
     * A null keyword lists everything of the given type.
     */
    public static void openType(CommonListActivity activity, FileType fileType) {
        openWithKeyword(activity, fileType, null);
    }

    public static void openWithKeyword(CommonListActivity activity, FileType fileType, String keyword) {
        FileSearchDialog dlg = new FileSearchDialog(activity, fileType, keyword);
        dlg.open("", dlg.searchTask);
    }
}
