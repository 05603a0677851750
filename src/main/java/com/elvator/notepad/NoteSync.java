/*
 * Backs up notes and chosen preference files into one zip for cloud sync, and merges such a zip
 * back into the local data. backup runs getBackupFile in a background dialog: each non-deleted
 * note is written as JSON into the "notesync" scratch directory, and those files are zipped
 * together with the matching shared preference XML files. On success the zip goes to Sync.upload.
 * The restore path takes a file from Sync.restore, unzips it into the same scratch directory,
 * merges the notes through recoverDatabase, and rewrites each bundled preference file while
 * keeping three local security values. Both paths delete the scratch directory when they finish.
 */
package com.elvator.notepad;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.elvator.common.DeviceInfo2;
import com.elvator.notepad.provider.DmNoteProvider;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.Zip;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.DefaultAsyncTask;
import com.elvator.support.auth.sync.NoteBean;
import com.elvator.support.auth.syncv1.Sync;
import com.elvator.support.auth.syncv1.SyncType;
import com.elvator.support.auth.syncv1.SyncUtil;
import com.elvator.support.file.FileUtil;
import com.elvator.support.text.Formatter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NoteSync {
    /**
     * Base names of the shared preference files to include; a file in shared_prefs is picked only
     * when its name equals one of these plus ".xml".
     */
    private static final String[] PRE_NAMES = {"com.elvator.notepad_preferences", "xprint_sharedkey"};

    /**
     * Limit on notes flagged common (common == 1); recoverDatabase hands out only the slots left
     * under it.
     */
    private static final int MAX_COMMON_NOTE_COUNT = 10;

    /**
     * The zip is built in the background and only uploaded from onSuccess, so an empty or failed
     * build never reaches Sync.upload.
     */
    public static void backup(final Activity activity, final String dmAccount) {
        final File dir = SyncUtil.syncDir(activity, "notesync");
        final File zipFile = new File(activity.getFilesDir() + File.separator + "note.zip");
        AsyncTaskDialog.open(activity, activity.getString(R.string.app_name_notepad), "准备同步到云端的数据", new DefaultAsyncTask() {
            @Override
            public Integer doInBackground(AsyncTaskDialog dialog) {
                try {
                    // Gives 200 when the zip was written, -2 when there were no notes or
                    // preference files, and -1 after an IOException. The scratch directory is
                    // removed in every case, because the zip already holds copies of the files.
                    if (getBackupFile(activity, dir, zipFile)) {
                        return 200;
                    } else {
                        return -2;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    DeviceInfo2.deleteDir(dir);
                }
                return -1;
            }

            @Override
            public boolean onFail(int ret) {
                // -2 gets its own "nothing to sync" message; every other code, -1 included, is
                // spoken as a database access failure.
                if (ret == -2) {
                    Fusion.syncForceTTS("没有需要同步的数据");
                } else if (ret == -3) {
                    Fusion.syncForceTTS("当前没有可用的网络连接");
                } else {
                    Fusion.syncForceTTS("备份失败,无法访问数据库");
                }

                return true;
            }

            @Override
            public boolean onSuccess() {
                // When getNetworkType reports 0, the user is first shown the zip size and must
                // confirm; any other value uploads straight away.
                if (Fusion.getNetworkType(activity) == 0) {
                    ConfirmDialog.open(activity, "本次同步备份大概需要" + Formatter.formatSize(zipFile.length())
                            + "的流量,确定开始同步吗?", d -> {
                        if (d) {
                            Sync.upload(activity, dmAccount, SyncType.SYNC_NOTE, zipFile, true);
                        }
                    });
                } else {
                    Sync.upload(activity, dmAccount, SyncType.SYNC_NOTE, zipFile, true);
                }

                return true;
            }
        });
    }

    /**
     * Copies src to dst in a single transferTo call over the whole source size, overwriting dst.
     * Errors are printed and rethrown, and both channels are closed in finally.
     */
    private static void fileCopy_back(File src, File dst) throws IOException {
        FileChannel inChannel = new FileInputStream(src).getChannel();
        FileChannel outChannel = null;
        try {
            outChannel = new FileOutputStream(dst).getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (inChannel != null) {
                inChannel.close();
            }
            if (outChannel != null) {
                outChannel.close();
            }
        }
    }

    /**
     * Fetches one full note row by id. Returns null when the cursor is null or no row matches;
     * when several match, only the first in mdate order is used.
     */
    static NoteBean get(final ContentResolver cr, int id) {
        String selection = "id=? ";
        String[] selectionArgs = new String[]{String.valueOf(id)};
        String sortOrder = "mdate";
        NoteBean ret = null;
        Cursor c = cr.query(DmNoteProvider.CONTENT_URI, null, selection, selectionArgs, sortOrder);
        if (null != c) {
            if (c.moveToNext()) {
                ret = NoteBean.fromCursor(c);
            }

            c.close();
        }

        return ret;
    }

    /**
     * Returns false and writes no zip when there is neither a note nor a listed preference file;
     * otherwise zips note files first, then preference files, into backupFile.
     */
    public static boolean getBackupFile(Context context, File dir, File backupFile) throws IOException {
        File[] prefs = new File(context.getFilesDir().getParent(), "shared_prefs").listFiles((dir1, filename) -> {
            for (String pn: PRE_NAMES) {
                if (TextUtils.equals(pn + ".xml", filename)) {
                    return true;
                }
            }
            return false;
        });

        ContentResolver cr = context.getContentResolver();
        String selection = "del=? ";
        String[] selectionArgs = new String[]{"0"};
        String sortOrder = "mdate"; // 按照元素的修改时间升降序排列
        // Only ids are selected here, ordered by modification date; each full row is then loaded
        // through get, one query per note.
        Cursor c = cr.query(DmNoteProvider.CONTENT_URI, new String[]{"id"}, selection, selectionArgs, sortOrder);
        File[] notes = null;
        if (null != c) {
            List<NoteBean> notebeans = new ArrayList<>();
            while (c.moveToNext()) {
                NoteBean bean = get(cr, c.getInt(c.getColumnIndex("id")));
                if (null != bean) {
                    notebeans.add(bean);
                }
            }

            c.close();

            // 导出笔记单独放到文件夹
            if (!Fusion.isEmpty(notebeans)) {
                // Each note becomes "<id>.note" in dir as pretty-printed JSON, shaped by the
                // NoteBean.filter.
                for (NoteBean bean: notebeans) {
                    FileUtil.writeContent(dir.getAbsolutePath() + File.separator + bean.getId() + ".note",
                            JSON.toJSONString(bean, NoteBean.filter, SerializerFeature.PrettyFormat));
                }

                // The list is rebuilt by scanning dir, so it holds every ".note" file present
                // there, not only the ones just written.
                notes = dir.listFiles((d, n) -> {
                    Log.d(n);
                    return n.endsWith(".note");
                });
            }
        }

        List<File> files = new ArrayList<>();
        if (notes != null) {
            for (int i=0; i<notes.length; ++i) {
                files.add(notes[i]);
            }
        }

        if (prefs != null) {
            for (int i=0; i<prefs.length; ++i) {
                files.add(prefs[i]);
            }
        }

        if (files.isEmpty())
            return false;

        Zip.zipFiles(files, backupFile);
        return true;
    }

    /**
     * Snapshot of one local, non-deleted note, used to match backup entries and count common
     * notes.
     */
    private static class LocalRow {
        int id;
        String content;
        int common;
    }

    /**
     * Merges backup notes into the local table without duplicating them. A backup note counts as
     * already present when a local row has the same cdate text and identical content. Present
     * notes are left alone except that they may gain the common flag; absent notes are inserted.
     * New common flags are capped by MAX_COMMON_NOTE_COUNT, with the most recently modified backup
     * notes winning.
     */
    public static void recoverDatabase(final Activity context, final List<NoteBean> beans) {
        final ContentResolver cr = context.getContentResolver();
        final Uri uri = DmNoteProvider.CONTENT_URI;

        String[] projection = {"id", "content", "cdate", "common"};
        String selection = "del=? ";
        String[] selectionArg = {"0"};
        // Groups local rows by their cdate string, so a lookup only compares content among notes
        // created at the same time.
        Map<String, List<LocalRow>> dateMapContents = new HashMap<>();
        Cursor c = cr.query(uri, projection, selection, selectionArg, null);
        int commonCount = 0;
        if (c != null) {
            while (c.moveToNext()) {
                LocalRow row = new LocalRow();
                row.id = c.getInt(c.getColumnIndex("id"));
                row.content = c.getString(c.getColumnIndex("content"));
                row.common = c.getInt(c.getColumnIndex("common"));

                String key = c.getString(c.getColumnIndex("cdate"));
                List<LocalRow> rows = dateMapContents.get(key);
                if (rows == null) {
                    rows = new ArrayList<>();
                    dateMapContents.put(key, rows);
                }
                rows.add(row);
                if (row.common == 1) {
                    commonCount++;
                }
            }
            c.close();
        }

        LocalRow[] newRows = new LocalRow[beans.size()];
        List<Integer> commonRows = new ArrayList<>();

        for (int i = 0; i < beans.size(); i++) {
            NoteBean b = beans.get(i);
            // The key is String.valueOf of the backup create date, so a match needs the same text
            // form that the cursor returns for cdate.
            List<LocalRow> rows = dateMapContents.get(String.valueOf(b.getCreateDate()));
            if (rows != null) {
                for (LocalRow r : rows) {
                    if (TextUtils.equals(b.getContent(), r.content)) {
                        newRows[i] = r;
                        break;
                    }
                }
            }
            // A backup note is a candidate for a new common flag when it is common in the backup
            // but has no local match, or its match is not common yet.
            if (b.getCommon() == 1) {
                LocalRow existRow = newRows[i];
                if (existRow == null || existRow.common != 1) {
                    commonRows.add(i);
                }
            }
        }
        // 根据时间排序
        Collections.sort(commonRows, new Comparator<Integer>() {
            @Override
            public int compare(Integer lhs, Integer rhs) {
                // Arguments are swapped so the sort is by modify date, newest first; candidates
                // with modify dates 30 and 50 end up ordered 50, 30.
                return Integer.compare(beans.get(rhs).getModifyDate(), beans.get(lhs).getModifyDate());
            }
        });
        // Free slots equal the cap minus the notes already common locally, floored at 0. For
        // example, 8 local common notes and 5 candidates give 2 slots, so only the 2 newest
        // candidates are flagged.
        int canCommonCount = MAX_COMMON_NOTE_COUNT - commonCount;
        if (canCommonCount < 0) {
            canCommonCount = 0;
        }
        Set<Integer> theNew = new HashSet<>();
        for (int i = 0; i < commonRows.size() && i < canCommonCount; i++) {
            theNew.add(commonRows.get(i));
        }

        for (int i = 0; i < beans.size(); i++) {
            NoteBean b = beans.get(i);
            LocalRow r = newRows[i];
            // A matched row changes only when chosen, and then only its common column is set to 1;
            // its content and dates stay local.
            if (r != null) {
                if (theNew.contains(i)) {
                    ContentValues cv = new ContentValues();
                    cv.put("common", 1);
                    cr.update(uri, cv, "id=? ", new String[] {String.valueOf(r.id)});
                }
            } else {
                // An inserted note that was common in the backup but got no slot is stored with
                // common 0, so the cap holds after the insert.
                if (b.getCommon() == 1 && !theNew.contains(i)) {
                    b.setCommon(0);
                }
                cr.insert(uri, b.getContentValues());
            }
        }
    }

    /**
     * The callback speaks a failure message when the merge fails, and returns true only in that
     * case.
     */
    public static void restore(Activity activity, String dmAccount, final int tag) {
        Sync.restore(activity, dmAccount, SyncType.SYNC_NOTE, tag, f -> {
            boolean rc = restore(activity, f);
            if (!rc) {
                Fusion.syncForceTTS("恢复数据失败,请您稍后再试");
            }
            return !rc;
        });
    }

    /**
     * Returns true only if unzipping, note merging and all preference rewrites finish without an
     * exception; the scratch directory is deleted either way.
     */
    public static boolean restore(Activity context, File backupFile) {
        File dir = SyncUtil.syncDir(context, "notesync");
        boolean ret = false;
        try {
            Zip.upZipFile(backupFile, dir.getAbsolutePath());

            // Each ".note" file is parsed back into a NoteBean. One unreadable file throws and
            // aborts the whole restore, including the preference step.
            File[] noteFiles = dir.listFiles((file, name) -> name.endsWith(".note"));
            if (noteFiles != null) {
                List<NoteBean> beans = new ArrayList<>();
                for (File f: noteFiles) {
                    String jsonData = FileUtil.getContent(f);
                    Log.d(jsonData);
                    beans.add(JSON.parseObject(jsonData, NoteBean.class));
                }

                if (!Fusion.isEmpty(beans)) {
                    recoverDatabase(context, beans);
                }
            }

            File[] files = dir.listFiles((file, name) -> name.endsWith(".xml"));
            if (files != null) {
                for (int i=0; i<files.length; ++i) {
                    File f = files[i];
                    String name = f.getName();
                    // Removes the 4-character ".xml" suffix, leaving the preference name that
                    // getSharedPreferences expects.
                    name = name.substring(0, name.length() - 4);

                    // The copy is placed in shared_prefs as "<tempName>.xml" so that
                    // getSharedPreferences(tempName) parses it; tempName differs per restore.
                    final String tempName = name + "temp" + System.nanoTime();
                    final File tempPrefFile = new File(context.getFilesDir().getParent(), "shared_prefs/" + tempName + ".xml");

                    fileCopy_back(f, tempPrefFile);

                    SharedPreferences oldPref = context.getSharedPreferences(name, Context.MODE_PRIVATE);
                    SharedPreferences newPref = context.getSharedPreferences(tempName, Context.MODE_PRIVATE);

                    // These three values are read from the current preferences before clearing, so
                    // the restored file cannot overwrite them. secure_enable falls back to true
                    // when it is not set locally.
                    String password = oldPref.getString("password", null);
                    String accoount = oldPref.getString("secure_dmaccount", null);
                    boolean secureEnable = oldPref.getBoolean("secure_enable", true);

                    SharedPreferences.Editor editor = oldPref.edit();
                    // Clearing first makes the result equal to the backup contents plus the three
                    // saved values, with no leftover local keys.
                    editor.clear();

                    Map<String, ?> entries = newPref.getAll();
                    Iterator<?> iter = entries.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry entry = (Map.Entry) iter.next();
                        String key = (String) entry.getKey();

                        Object value = entry.getValue();
                        // Each value is copied with the typed put matching its runtime class; a
                        // value of any other class is skipped.
                        if (value instanceof Boolean) {
                            editor.putBoolean(key, (Boolean) value);
                        } else if (value instanceof String) {
                            editor.putString(key, (String) value);
                        } else if (value instanceof Integer) {
                            editor.putInt(key, (Integer) value);
                        } else if (value instanceof Float) {
                            editor.putFloat(key, (Float) value);
                        } else if (value instanceof Long) {
                            editor.putLong(key, (Long) value);
                        } else if (value instanceof Set) {
                            editor.putStringSet(key, (Set<String>) value);
                        }
                    }

                    if (null != password) {
                        editor.putString("password", password);
                    }
                    if (null != accoount) {
                        editor.putString("secure_dmaccount", accoount);
                    }
                    editor.putBoolean("secure_enable", secureEnable);

                    // commit writes synchronously, so the preferences are on disk before the
                    // temporary file is removed.
                    editor.commit();

                    // Deleting the file alone may leave the temporary name loaded in memory.
                    // deleteSharedPreferences is looked up by reflection, and any failure,
                    // including the method being absent, is only printed.
                    tempPrefFile.delete();

                    try {
                        Method deleteMethod = Context.class.getDeclaredMethod("deleteSharedPreferences", String.class);
                        deleteMethod.invoke(context, tempName);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on success and on failure, so unzipped notes and preference copies never stay
            // in the sync directory.
            DeviceInfo2.deleteDir(dir);
        }

        return ret;
    }
}
