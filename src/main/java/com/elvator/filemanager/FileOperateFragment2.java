/*
 * Shows a menu of operations on one file or a batch of files, reached from an
 * AbstractFileListFragment. The constructor fixes the operation list and the selection.
 * fillListView asks each FileOperate for its command item, and a click maps the item back to its
 * FileOperate by ordinal and runs it. Open, rename and attributes act on the first file only,
 * while delete, copy and move cover every selected file. Most actions end with mActivity.back() to
 * leave the menu.
 */
package com.elvator.filemanager;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.elvator.common.CommandItem;
import com.elvator.common.Config;
import com.elvator.common.BaseItem2;
import com.elvator.common.SpeechManager;
import androidx.documentfile.provider.DocumentFile;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能：文件菜单界面
 */
public class FileOperateFragment2 extends CommonListFragment {
    /**
     * The list screen this menu came from; it is read only on OPEN, to tell a FileListModel parent
     * to skip its next fill.
     */
    private final AbstractFileListFragment parentFragment;
    private final FileListItem2 firstFile;
    private final List<FileListItem2> selectedFiles = new ArrayList<>();
    private final FileOperate[] operates;
    /**
     * True only when more than one file was passed, so a one-element list behaves exactly like the
     * single-file constructor.
     */
    private final boolean multipleFiles;

    public FileOperateFragment2(CommonListActivity parent, AbstractFileListFragment parentModel, FileListItem2 firstFile, FileOperate ...operates) {
        super(parent);
        this.parentFragment = parentModel;
        this.firstFile = firstFile;
        this.selectedFiles.add(firstFile);
        this.operates = operates;
        multipleFiles = false;
    }

    public FileOperateFragment2(CommonListActivity parent, AbstractFileListFragment parentModel, List<FileListItem2> items, FileOperate ...operates) {
        super(parent);
        this.parentFragment = parentModel;
        // items must hold at least one entry, since its first element becomes firstFile; three
        // files make multipleFiles true, and one makes it false.
        this.firstFile = items.get(0);
        this.selectedFiles.addAll(items);
        this.operates = operates;
        multipleFiles = items.size() > 1;
    }

    private void showAttributes() {
        DocumentFile file = firstFile.getFile();
        StringBuilder content = new StringBuilder();

        // Reads the size, type and name of the first file only, joined by commas; the same text is
        // spoken and shown as a short toast.
        content.append(FileUtils.formatSize(FileSettings.getNodeSize(file)));
        content.append(",");
        content.append(firstFile.getTypeName());
        content.append(",");
        content.append(firstFile.getFileName());
        SpeechManager.getInstance().speakDefault("[n2]" + content.toString());
        Toast.makeText(mActivity, content.toString(), Toast.LENGTH_SHORT).show();
    }

    private void confirmDelete() {
        String msg;

        // The warning is chosen in order: any batch gets the general message, then a single
        // directory is warned that its contents go too, and otherwise a plain file message is
        // used.
        if (multipleFiles) {
            msg = "确定要删除所有选中文件吗？";
        } else if (firstFile.getFile().isDirectory()) {
            msg = "确定要删除目录" + firstFile.getFileName() + "和该目录下的所有文件吗？";
        } else {
            msg = "确定要删除文件" + firstFile.getFileName() + "吗？";
        }

        ConfirmDialog.open(mActivity, msg, new FullScreenDialog.onResultListener() {
            @Override
            public void onResult(boolean result) {
                if (result) {
                    boolean success;

                    // Every selected file is tried. success stays true only if every delete call
                    // succeeds.
                    if (multipleFiles) {
                        success = true;

                        for (FileListItem2 item : selectedFiles) {
                            success &= item.getFile().delete();
                        }
                    } else {
                        success = firstFile.getFile().delete();
                    }

                    // Runs whether deletion succeeded or not.
                    FileSettings.pruneQuickAccess();
                    SpeechManager.getInstance().speakPriorityDefault(success ? "删除成功" : "删除失败");
                    // The first back leaves this menu; if this fragment's own list model is empty,
                    // a second back is taken as well.
                    mActivity.back();

                    if (getListModel().isEmpty()) {
                        mActivity.back();
                    }
                }
            }
        });
    }

    public static void openFile(CommonListActivity parent, FileListItem2 item) {
        // Folders open inside the app as a new FileListModel screen and never reach the intent
        // path.
        if (item.getFileType() == FileType.FOLDER) {
            parent.enter(new FileListModel(parent, item));
            return;
        }

        try {
            DocumentFile file = item.getFile();
            Intent intent = new Intent(Intent.ACTION_VIEW);

            // The viewer gets the URI from SafUtils.fixAndroidDataUri, the MIME type from
            // DocumentFile.getType, and the title and isLocal extras.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(SafUtils.fixAndroidDataUri(file), file.getType());
            intent.putExtra("title", file.getName());
            intent.putExtra("isLocal", true);

            // Any failure here, such as no activity handling the intent, is printed and the user
            // hears that opening failed.
            parent.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            SpeechManager.getInstance().speakPriorityDefault("打开失败");
        }
    }

    private void rename() {
        String existing = firstFile.getFileName();// 文件或文件夹完整名
        String suffix = "";

        // Unless AllowChangeFileSuffix is set, a file's extension is split off at its last dot and
        // added back after input: for report.final.txt the dialog shows report.final and keeps
        // .txt. Directories and names without a dot are edited whole.
        if (!Config.getInstance().GBool("AllowChangeFileSuffix", false)) {
            if (firstFile.getFile().isFile() && (existing.lastIndexOf(".") != -1)) {
                suffix = existing.substring(existing.lastIndexOf("."));
                existing = existing.substring(0, existing.lastIndexOf("."));
            }
        }

        final String initialName = existing;
        final String keptSuffix = suffix;

        InputDialog.openInput(this, mActivity.getString(R.string.input_newfile_name), existing,
                1, InputDialog.DefaultValidator, new InputDialog.IInputHandler() {

                    @Override
                    public void onInput(String text) {
                        // Unchanged input returns early, with no rename and no back.
                        if (TextUtils.equals(text, initialName)) {
                            return;
                        }

                        boolean success;
                        // The kept suffix is appended, so typing notes for report.txt renames it
                        // to notes.txt.
                        success = firstFile.getFile().renameTo(text + keptSuffix);

                        if (success) {
                            // After a successful rename the same DocumentFile is handed back to
                            // the item; on failure nothing is announced and the menu still closes.
                            firstFile.setFile(firstFile.getFile());
                        }

                        mActivity.back();
                    }
                });
    }

    @Override
    public void fillListView(List<BaseItem2> listItems) {
        // An operation whose getCmdListItem returns null, for this file or for a batch, is left
        // out of the menu.
        for (FileOperate fc : operates) {
            CommandItem operate = fc.getCmdListItem(mActivity, firstFile, multipleFiles);

            if (operate == null) {
                continue;
            }

            listItems.add(operate);
        }
    }

    @Override
    public String getPromptText() {
        // The directory prompt is used only for a single directory; batches always get the file
        // prompt.
        return !multipleFiles && firstFile.getFile().isDirectory() ? mActivity.getString(R.string.diroperatemenu_w)
                : mActivity.getString(R.string.fileoperatemenu_w);
    }

    @Override
    public void onCmdItemClicked(CommandItem item) {
        // Setting items toggle in place and keep the menu open.
        if (item instanceof SettingListItem) {
            ((SettingListItem) item).toggleValue(this);
            return;
        }

        FileOperate operate = null;

        // A match needs the command item's cmdStrId to equal its FileOperate ordinal, and only the
        // operations passed to this menu are searched.
        for (FileOperate fc : operates) {
            if (item.cmdStrId == fc.ordinal()) {
                operate = fc;
                break;
            }
        }

        switch (operate) {
            case OPEN:
                // For a folder, the parent is told to skip its next fill and this menu is closed
                // first, so openFile enters the new folder screen from the list instead of from
                // the menu.
                if (firstFile.getFileType() == FileType.FOLDER) {
                    if (parentFragment instanceof FileListModel) {
                        ((FileListModel) parentFragment).skipNextFill();
                    }
                    mActivity.back();
                }

                openFile(mActivity, firstFile);

                break;
            case DELETE:
                confirmDelete();
                break;
            case RENAME:
                rename();
                break;
            case COYP:
            case MOVE:
                // The whole selection goes to the clipboard, with true for copy and false for
                // move; the spoken confirmation reuses the clicked item's text.
                FileOperationPage.setClipboard(operate == FileOperate.COYP, selectedFiles);
                SpeechManager.getInstance().speakPriorityDefault("已" + item.cmdStr);
                mActivity.back();

                break;
            case ATTRIBUTE:
                showAttributes();
                break;
        }
    }
}
