/*
 * Exports one note as a .txt file, either into a fixed folder under the storage root or into a
 * directory the user picks with DirectorySelector. Both routes end in noteSaveAsTxt, which turns
 * the title into a file name, makes sure the directory exists, asks before overwriting and then
 * calls saveNote. saveNote first writes with a plain FileWriter. Only if that fails and
 * Notepad.SOSevice is set does it retry through the service's openFile, writeFile and closeFile
 * calls. Every outcome ends in a message through Fusion or SpeakManager, and the picked directory
 * arrives in onActivityResult under request code 2.
 */
package com.elvator.notepad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.elvator.common.BaseItem2;
import com.elvator.common.DeviceInfo2;
import com.elvator.common.SpeakManager;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.auth.sync.NoteBean;
import com.elvator.support.ui.CommandListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

public class ExportFragment extends CommonListFragment {
    /**
     * The note being exported; only its title and content are read.
     */
    private final NoteBean nb;

    /**
     * 构造函数
     */
    public ExportFragment(CommonListActivity activity, NoteBean nb) {
        super(activity);
        this.nb = nb;
    }

    private void noteSaveAsTxt(final String notePath) {
        String noteTitle = this.nb.getTitle().trim();
        // The title becomes the file name. It is trimmed, then every space and each of \ / : * ? "
        // < > | is removed, so "My: note?" becomes "Mynote". Newlines are not removed here.
        noteTitle = noteTitle.replaceAll("[ \\\\\\/\\:\\*\\?\\\"\\<\\>\\|]", "");
        // An empty cleaned title, or one of 255 characters or more, stops the export before any
        // directory is touched.
        if ((TextUtils.isEmpty(noteTitle)) || (noteTitle.length() >= 255)) {
            SpeakManager.getInstance().speakPriorityDefault("保存失败，标题不合法，编辑标题！");
            return;
        }
        File noteFile = new File(notePath);
        // Proceeds when mkdirs created the directory or the path already exists, as long as the
        // path is not a regular file. A plain file at that path leads to the failure message.
        if (((noteFile.mkdirs()) || (noteFile.exists())) && (!noteFile.isFile())) {
            final String filename = notePath + File.separator + noteTitle + ".txt";
            noteFile = new File(filename);
            // An existing file needs confirmation. Declining leaves the file untouched and says
            // nothing. Saving then runs in the dialog callback, after noteSaveAsTxt has returned.
            if (noteFile.exists()) {
                ConfirmDialog.open(this.mActivity, noteTitle + ".txt 已经存在,请确认是否覆盖", new FullScreenDialog.onResultListener() {
                    public void onResult(boolean paramBoolean) {
                        if (!paramBoolean)
                            return;
                        saveNote(filename);
                    }

                });
            } else {
                saveNote(filename);
            }
        } else {
            Fusion.syncForceTTS("保存失败,无法创建保存目录");
        }
    }

    @SuppressLint({"NewApi"})
    private void saveNote(String filepath) {
        String noteContent = this.nb.getContent();
        // The longer success message is chosen when the path contains "/示例笔记", the default export
        // folder built in fillListView.
        if (saveNote(filepath, noteContent)) {
            if (filepath.contains("/示例笔记")) {
                Fusion.syncForceTTS("保存成功, 文件被保存在根目录、示例笔记目录下");
            } else {
                Fusion.syncForceTTS("保存成功");
            }
            return;
        }
        // Service fallback, reached only after the plain FileWriter write failed. Without the
        // service, the final Android 4.4 message is given instead.
        if (Notepad.SOSevice != null) {
            try {
                // Any exception from here on, including one from createTempFile, lands in the
                // catch and ends in the SD-card failure message.
                File noteFile = File.createTempFile("note", ".txt");
                noteFile.setReadable(true, false);
                noteFile.setWritable(true, false);
                noteFile.setExecutable(true, false);
                noteFile.deleteOnExit();
                Log.d(" 临时文件" + noteFile.getCanonicalPath());

                int fd = Notepad.SOSevice.openFile(filepath, false);
                // Success needs both a positive descriptor from openFile and a positive count from
                // writeFile. closeFile runs in finally whenever a descriptor was obtained.
                if (fd > 0) {
                    try {
                        // 写文件
                        if (Notepad.SOSevice.writeFile(fd, noteContent.getBytes(), 0,
                                noteContent.getBytes().length) > 0) {
                            if (filepath.contains("/示例笔记")) {
                                Fusion.syncForceTTS("保存成功, 文件被保存在根目录、示例笔记目录下");
                            } else {
                                Fusion.syncForceTTS("保存成功");
                            }
                            return;
                        }
                    } finally {
                        Notepad.SOSevice.closeFile(fd);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            SpeakManager.getInstance().speakPriorityDefault("保存失败,无法保存到SD卡");
            return;
        }
        SpeakManager.getInstance().speakPriorityDefault("保存失败,安卓4.4以上的手机无法保存到非默认扩展卡");
    }

    @Override
    public void fillListView(List<BaseItem2> list) {
        // The default target is the "示例笔记" folder directly under the root returned by
        // DeviceInfo2.getStorageRoot.
        list.add(new CommandListItem("导出到默认目录：默认目录为根目录下的示例笔记目录", new CommandListItem.OnClickedEvent() {
            @Override
            public void onClicked(CommandListItem paramCommandListItem) {
                File SDCardFile = DeviceInfo2.getStorageRoot(mActivity);
                noteSaveAsTxt(SDCardFile.getAbsolutePath() + "/示例笔记");
            }

        }));
        list.add(new CommandListItem("导出到自选目录", new CommandListItem.OnClickedEvent() {

            @Override
            public void onClicked(CommandListItem paramCommandListItem) {
                Intent intent = new Intent(mActivity, DirectorySelector.class);
                // Request code 2 ties this launch to the matching case in onActivityResult.
                mActivity.startActivityForResult(intent, 2);
            }
        }));
    }

    @Override
    public String getPromptText() {
        return "请选择导出方式";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("onActivityResult " + requestCode);
        switch (requestCode) {
            case 2: {
                if (resultCode == Activity.RESULT_OK) {
                    String pathname = data.getStringExtra("FilePathName");
                    Log.d("选择导出到" + pathname);
                    // A null path is ignored without any message. A path that is no longer a
                    // directory is reported instead of exported.
                    if (pathname != null) {
                        File f = new File(pathname);
                        if (f.isDirectory()) {
                            noteSaveAsTxt(pathname);
                        } else {
                            Fusion.syncForceTTS("无法写入选择的目录");
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * FileWriter replaces any existing content. The method returns true only when write, flush and
     * close all succeed; any IOException returns false, so the caller tries the service fallback.
     * The finally block closes the writer when construction succeeded but a later step threw.
     */
    private boolean saveNote(String path, String content) {

        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(path));
            writer.write(content);
            writer.flush();
            writer.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

}
