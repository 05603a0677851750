/*
 * Specializes FileItem for list display. An entry is described by its name, plus a formatted
 * modified time for regular files only, and the spoken string is built from that description.
 * Entries are ordered first by sort group, then by name or recency as FileSettings selects.
 */
package com.elvator.filemanager;

import com.elvator.common.Config;

import java.io.File;

public class FileListItem extends FileItem {

    public FileListItem(File f) {
        super(f);
    }

    @Override
    protected String describe(boolean withSpaceInModifyTime) {
        StringBuilder sb = new StringBuilder();
        sb.append(displayName);
        File f = getFile();
        // Directories and missing paths fail isFile, so their description is the display name
        // alone.
        if(f.isFile()) {
            sb.append(',').append(FileUtils.formatModifiedTime(f.lastModified(), withSpaceInModifyTime));
        }
        return sb.toString();
    }

    @Override
    protected String getDescription() {
        return describe(false);
    }

    @Override
    protected String getSpeakString() {
        StringBuilder sb = new StringBuilder();
        if(Config.getInstance().GBool("AllowEnglishFileNameTranslate", false))
            sb.append("[h1]");
        sb.append(getItem()).append(",[n2]").append(describe(true));
        return sb.toString();
    }

    @Override
    public int compareTo(Object another) {
        // The argument must be a FileListItem; any other FileItem subtype throws
        // ClassCastException here.
        FileItem item = (FileListItem) another;
        int type = getSortGroup();
        int anotherType = item.getSortGroup();
        if(type != anotherType) return type - anotherType;
        int t = FileSettings.getClassifySortType();
        // 0 sorts by name, anything else by modification time, newest first
        if(t == 0) {
            return nameComparator.compare(getFileName(), item.getFileName());
        } else {
            // Only the sign of the long difference is returned, so large gaps are not cut down to
            // int. For example, this at 1000 and the other at 2000 gives 1000 and returns 1, so
            // the newer item sorts first.
            long result = item.getFile().lastModified() - getFile().lastModified();
            if(result > 0) {
                return 1;
            } else if(result < 0) {
                return -1;
            } else {
                return 0;
            }
        }
    }
}
