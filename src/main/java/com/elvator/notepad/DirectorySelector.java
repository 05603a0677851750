/*
 * Lets the user walk down from the storage roots through visible, writable subdirectories and
 * return one chosen directory to the calling activity. onCreate pushes an SDCardLevel built from
 * the storage paths. Each root or subdirectory entry pushes a FileExploreLevel, which lists its
 * directory's children through list() and the shared filter. The first entry of every
 * FileExploreLevel puts that directory's absolute path under the "FilePathName" extra, sets
 * RESULT_OK and finishes. ExportFragment and MultiSelectOpFragment receive that choice under
 * request code 2.
 */
package com.elvator.notepad;

import android.content.Intent;
import android.os.Bundle;

import com.elvator.common.BaseItem2;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommandListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import storage.ExtraModeChecker;

public class DirectorySelector extends CommonListActivity {
    /**
     * Keeps only entries that are not hidden, are directories and are writable by this process, so
     * the user can never descend into hidden or read-only folders.
     */
    private final FilenameFilter filter = new FilenameFilter() {
        public boolean accept(File dir, String name) {
            File file = new File(dir.getAbsolutePath()
                    + File.separator + name);
            if (!file.isHidden() && file.isDirectory() && file.canWrite()) {
                return true;
            }
            return false;
        }
    };

    /**
     * Returns null when listFiles cannot list the directory. Otherwise it returns the filtered
     * children sorted by name with String.compareTo, so uppercase names come before lowercase ones
     * ("Zed" before "apple"). The returned list comes from Arrays.asList, so its size is fixed.
     */
    private List<File> list(File dir) {
        if (dir.listFiles(this.filter) == null)
            return null;
        List files = Arrays.asList(dir.listFiles(this.filter));
        Collections.sort(files, new Comparator<File>() {
            public int compare(File file1, File file2) {
                if ((file1.isDirectory()) && (file2.isFile()))
                    return -1;
                if ((file1.isFile()) && (file2.isDirectory()))
                    return 1;
                return file1.getName().compareTo(file2.getName());
            }
        });
        return files;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEnterString = "选择目录界面,右滑选择当前目录";
        String[] mounts = ExtraModeChecker.getStoragePaths(this, false);
        // Selection always starts at the storage-root level, whatever directory was chosen last
        // time.
        enter(new SDCardLevel(this, mounts));
    }

    /**
     * One directory level. dir is fixed at construction, but list() runs on every fillListView, so
     * a refill shows the current disk contents.
     */
    public class FileExploreLevel extends CommonListFragment {
        final File dir;
        public FileExploreLevel(CommonListActivity activity, File dir) {
            super(activity);
            this.dir = dir;
        }

        @Override
        public void fillListView(List<BaseItem2> items) {
            // files is null for a directory that cannot be listed. The select entry is still added
            // first, so the current directory can be chosen even when it has no writable
            // subfolders.
            List<File> files = DirectorySelector.this.list(this.dir);
            items.add(new CommandListItem("选择此目录", new CommandListItem.OnClickedEvent() {
                @Override
                public void onClicked(CommandListItem cmdItem) {
                    // 返回当前选中的目录
                    Intent intent = new Intent();
                    intent.putExtra("FilePathName", dir.getAbsolutePath());
                    DirectorySelector.this.setResult(RESULT_OK, intent);
                    DirectorySelector.this.finish();
                }
            }));
            if (!Fusion.isEmpty(files)) {
                for (int i = 0; i < files.size(); i ++) {
                    // The final local gives each click listener its own File, so a click opens the
                    // directory listed at that position.
                    final File file = files.get(i);
                    items.add(new CommandListItem(file.getName(), new CommandListItem.OnClickedEvent() {

                        @Override
                        public void onClicked(CommandListItem cmdItem) {
                            enter(new FileExploreLevel(mActivity, file));
                        }
                    }));
                }
            }
        }

        @Override
        public String getPromptText() {
            return "当前目录:" + this.dir.getName();
        }
    }

    /**
     * 存储卡列表，有可能出现多次存储卡设备
     */
    public class SDCardLevel extends CommonListFragment {
        final String[] sdcards;

        public SDCardLevel(CommonListActivity paramActivity, String[] sdcards) {
            super(paramActivity);
            this.sdcards = sdcards;
        }

        @Override
        public void fillListView(List<BaseItem2> items) {
            // Numbering counts only the cards actually listed, so the labels stay consecutive.
            // With three paths where the second does not exist, the entries are "存储卡1" and "存储卡2".
            int i = 1;
            for (String card : this.sdcards) {
                final File file = new File(card);
                // Paths that do not exist, or that report zero total space, are skipped before the
                // writability check.
                if (file.exists() && file.getTotalSpace() > 0) {
                    // 不可写的存储卡仅在服务可用时列出
                    if (Notepad.SOSevice == null && !file.canWrite())
                        continue;
                    items.add(new CommandListItem("存储卡" + (i ++), new CommandListItem.OnClickedEvent() {
                        public void onClicked(CommandListItem cmdItem) {
                            enter(new FileExploreLevel(mActivity, file));
                        }
                    }));
                }
            }
        }

        @Override
        public String getHelpText() {
            return super.getHelpText();
        }

        @Override
        public String getPromptText() {
            return "请选择扩展存储卡";
        }
    }
}
