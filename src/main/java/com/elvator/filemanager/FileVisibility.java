package com.elvator.filemanager;

import androidx.documentfile.provider.DocumentFile;

import java.util.regex.Pattern;

public class FileVisibility {

    /**
     * Dot-prefixed names are hidden unless hidden files are shown. A .txt of at most 204800 bytes
     * is hidden unless its base name contains Chinese or is all digits. For example, "123.txt"
     * stays visible and "notes.txt" is hidden.
     */
    public static boolean isVisible(DocumentFile file) {
        if (!FileSettings.isShowHiddenFiles() && file.getName().startsWith(".")) {
            // 隐藏.开头的文件
            return false;
        }
        else if (!FileSettings.isShowSmallTxtFiles() && file.getName().endsWith(".txt") && file.length() <= 200 * 1024) {
            String baseName = file.getName();
            int dot = baseName.lastIndexOf(".");
            if (dot != -1) {
                baseName = baseName.substring(0, dot);
            }
            if (!FileUtils.containsChinese(baseName)) {
                if (Pattern.matches("^[0-9]+$", baseName)) {

                } else {
                    // 大小不超过200K的txt文件不显示
                    return false;
                }
            }
        }
        return true;
    }
}
