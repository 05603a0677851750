/*
 * Keeps a static table of storage roots and uses it, together with the FileSettings flags, to
 * decide which files a listing shows; it also has helpers that turn times, sizes and free space
 * into Chinese display strings. initRoots fills roots and rootCount from the volume paths
 * ExtraModeChecker reports. findRoot and isInRoot match a file against those roots first and then
 * against StorageWatcher.usbStorageRoot, so until initRoots has run only the USB root can match.
 */
package com.elvator.filemanager;

import android.annotation.SuppressLint;
import android.content.Context;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import storage.ExtraModeChecker;

@SuppressLint("SimpleDateFormat")
public class FileUtils {
    // 目录最多16个
    public static File[] roots = new File[16];
    /**
     * Number of valid leading entries in roots; findRoot ignores slots at or past this index even
     * when an earlier initRoots call left files there.
     */
    public static int rootCount = 0;

    public static boolean accept(File file) {
        return fileFilter.accept(file);
    }

    public static FileFilter fileFilter = new FileFilter() {
        @Override
        public boolean accept(File f1) {
            // The settings are read on every call, so a change takes effect on the next listing
            // without rebuilding the filter.
            if (!FileSettings.isShowHiddenFiles()) {
                // With hidden files off, a file is also rejected when it lies outside every known
                // root, so the result depends on initRoots having run.
                if (f1.isHidden() || !isInRoot(f1)) {
                    return false;
                }
            }

            if (!FileSettings.isShowSmallTxtFiles()) {
                // The suffix test is case-sensitive: a name ending in ".TXT" counts as a non-text
                // file and is accepted.
                if (!f1.getName().endsWith(".txt")) {
                    return true;
                }
                // A .txt file of at most 204800 bytes is kept only if its base name has a CJK
                // character or is all digits. For example, a 10 KB "123.txt" is kept, a 10 KB
                // "notes.txt" is dropped and a 300 KB "notes.txt" is kept.
                if (f1.length() <= 200 * 1024) {
                    // 小于200K的txt文件
                    String fn = f1.getName();
                    int idx = fn.lastIndexOf(".");
                    if (idx != -1) {
                        fn = fn.substring(0, idx);
                    }
                    if (FileUtils.containsChinese(fn)) {
                        return true;
                    }
                    if (Pattern.matches("^[0-9]+$", fn)) {
                        return true;
                    }
                    return false;
                }
            }
            return true;
        }
    };

    public static boolean containsChinese(String string) {
        // Any one character in U+4E00..U+9FA5 anywhere in the string gives true; an empty string
        // gives false.
        Pattern p = Pattern.compile("[\\u4e00-\\u9fa5]");
        Matcher m = p.matcher(string);
        if (m.find()) {
            return true;
        } else {
            return false;
        }
    }


    private static final SimpleDateFormat shortDateFormat = new SimpleDateFormat("MM月dd号HH点mm分ss秒");
    private static final SimpleDateFormat fullDateFormat = new SimpleDateFormat("yyyy年MM月dd号HH点mm分ss秒");

    /**
     * The short pattern, without the year, is used when the timestamp falls in the current
     * calendar year in the default time zone; otherwise the full pattern is used.
     */
    public static String formatModifiedTime(long lastModified, boolean isPlaying) {
        Calendar now = Calendar.getInstance();
        Calendar target = Calendar.getInstance();
        target.setTimeInMillis(lastModified);
        if (target.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
            // 文件的修改日期和当前日期的年份一致
            return shortDateFormat.format(target.getTime());
        }

        if (isPlaying) {
            // Only for other years and with isPlaying set is the year number with 年 wrapped
            // between the [n1] and [n2] markers.
            return fullDateFormat.format(target.getTime()).replace(target.get(Calendar.YEAR) + "年", "[n1]" + target.get(Calendar.YEAR) + "年[n2]");
        } else {
            return fullDateFormat.format(target.getTime());
        }
    }

    @SuppressLint("NewApi")
    public static String formatSpaceInfo(File file) {
        long freeSpace = file.getFreeSpace();
        long totalSpace = file.getTotalSpace();
        // Each figure uses the largest unit of G, 兆 or K that is at least 1. Below 1 G the modulo
        // leaves the whole size, so a total of 3.5 G with 512 兆 free gives "剩余512.0兆，共3.5G", with
        // the free part in front.
        double g = (double) totalSpace / 1024.0 / 1024.0 / 1024.0;
        double m = (double) totalSpace % (1024.0 * 1024.0 * 1024.0) / 1024.0 / 1024.0;
        double k = (double) totalSpace % (1024.0 * 1024.0) / 1024.0;
        String s = "共";
        if (g >= 1.0) {
            s += String.format(Locale.ENGLISH, "%.1fG", g);
        } else if (m >= 1.0) {
            s += String.format(Locale.ENGLISH, "%.1f兆", m);
        } else {
            s += String.format(Locale.ENGLISH, "%.1fK", k);
        }

        g = (double) freeSpace / 1024.0 / 1024.0 / 1024.0;
        m = (double) freeSpace % (1024.0 * 1024.0 * 1024.0) / 1024.0 / 1024.0;
        k = (double) freeSpace % (1024.0 * 1024.0) / 1024.0;
        s = (g >= 1.0 ? String.format(Locale.ENGLISH, "剩余%.1fG，", g) :
                (m >= 1.0 ? String.format(Locale.ENGLISH, "剩余%.1f兆，", m) :
                        String.format(Locale.ENGLISH, "剩余%.1fK，", k))) + s;
        return s;
    }

    @SuppressLint("DefaultLocale")
    public static String formatSize(long size) {
        // Below 1024 the size is an integer byte count; above that it has two decimals in the
        // default locale. For example, 1536 gives "1.50K" and 3145728 gives "3.00兆".
        if (size < 1024) {
            return size + "字节";
        }
        if (size < 1024 * 1024) {
            return String.format("%.2fK", (float) (size / 1024.0));
        }
        if (size < 1024 * 1024 * 1024) {
            return String.format("%.2f兆", (float) (size / 1024 / 1024.0));
        }
        return String.format("%.2fG", (float) (size / 1024 / 1024 / 1024.0));
    }

    @SuppressLint("NewApi")
    public static int initRoots(Context ctx) {
        // The count is reset first, so a repeated call rebuilds the table instead of appending to
        // it.
        rootCount = 0;
        String[] paths = ExtraModeChecker.getVolumePaths(ctx, false);
        if (paths != null) {
            for (String p : paths) {
                File f1 = new File(p);
                // A volume is kept only if it is a directory, reports nonzero total space and can
                // be listed.
                if (f1.isDirectory() && f1.getTotalSpace() > 0) {
                    if (f1.listFiles() != null) {
                        roots[rootCount++] = f1;
                    }
                }
            }
        }
        return rootCount;
    }

    public static File findRoot(File f) {
        String path = f.getAbsolutePath();
        // Roots are tried in stored order and the first whose absolute path is a string prefix of
        // the file's path wins; the USB root is tried only after all of them.
        for (int i = 0; i < rootCount; i++) {
            if (path.startsWith(roots[i].getAbsolutePath())) {
                return roots[i];
            }
        }
        if (StorageWatcher.usbStorageRoot != null && path.startsWith(StorageWatcher.usbStorageRoot.getAbsolutePath())) {
            return StorageWatcher.usbStorageRoot;
        }
        return null;
    }

    public static boolean isInRoot(File f) {
        return findRoot(f) != null;
    }
}
