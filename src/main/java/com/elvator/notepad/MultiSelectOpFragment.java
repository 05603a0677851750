/*
 * Applies one action to a list of selected notes: export all of them as .txt files, mark them
 * deleted, or move them to another category. Export checks the target directory once and turns
 * each title into a file name. It collects warnings about skipped or overwritten files into one
 * confirmation, then saveNotes writes the files inside an AsyncTaskDialog. That task stops at the
 * first note that neither FileWriter nor Notepad.SOSevice could write. Delete and move change each
 * NoteBean, save it with ND.saveNote, pass the same list to the refresh handler and leave with
 * mActivity.back(). The custom directory arrives from DirectorySelector under request code 2, as
 * in ExportFragment.
 */
package com.elvator.notepad;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.text.TextUtils;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.common.DeviceInfo2;
import com.elvator.notepad.provider.ND;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.DefaultAsyncTask;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.auth.sync.NoteBean;
import com.elvator.support.ui.CommandListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MultiSelectOpFragment extends CommonListFragment {
    /**
     * The selected notes as passed in. Delete and move change these same objects in place, and
     * this list is what the refresh handler receives.
     */
    private List<NoteBean> datas;

    public MultiSelectOpFragment(CommonListActivity activity, List<NoteBean> data, RefreshRequestHandler refreshHandler) {
        super(activity, refreshHandler);

        this.datas = data;
    }

    private void noteSaveAsTxt(String path) {
        File noteFile = new File(path);
        // The directory check runs once for the whole batch. It passes when mkdirs created the
        // path or it already exists, as long as it is not a regular file. Otherwise no note is
        // saved.
        if (((noteFile.mkdirs()) || (noteFile.exists())) && (!noteFile.isFile())) {

        } else {
            Fusion.syncForceTTS("保存失败,无法创建保存目录");
            return;
        }
        StringBuilder sb = new StringBuilder();
        final String notePath = path;
        List<NoteBean> noteBeans = new ArrayList<>();
        List<String> fileNames = new ArrayList<>();
        for (int i = 0; i < datas.size(); i++) {
            final NoteBean nb = datas.get(i);
            String noteTitle = nb.getTitle();
            // Same character removal as ExportFragment plus newlines, but without trim. The
            // unmodified title is used in the warning text.
            String filenameTitle = noteTitle.replaceAll("[ \\\\\\/\\:\\*\\?\\\"\\<\\>\\|\n]", "");
            // Notes whose cleaned title is empty or 255 characters or longer are left out of
            // noteBeans and named in the warning.
            if ((TextUtils.isEmpty(filenameTitle)) || (filenameTitle.length() >= 255)) {
                sb.append(noteTitle).append(" 提取文件名不合法将不保存。\n");
            } else {
                final String p = notePath + File.separator + filenameTitle + ".txt";
                noteFile = new File(p);
                // Warns when the file already exists on disk and also when an earlier selected
                // note cleaned to the same name. For example, titles "a b" and "ab" both map to
                // "ab.txt", so the later note overwrites the earlier one during saving.
                if (noteFile.exists() || fileNames.contains(filenameTitle)) {
                    sb.append(noteTitle).append(" 文件已存在将覆盖。\n");
                }
                fileNames.add(filenameTitle);
                noteBeans.add(nb);
            }
        }

        // Three outcomes. If nothing is valid, only a message is given. Any warning text needs
        // confirmation with a "保存" button first. No warnings means saving starts at once.
        if (noteBeans.isEmpty()) {
            Fusion.syncForceTTS("没有可保存的笔记");
        } else if (sb.length() > 0) {
            ConfirmDialog.open(mActivity, sb.toString(), "保存", new FullScreenDialog.onResultListener() {
                @Override
                public void onResult (boolean back){
                    if (!back) {
                        return;
                    }

                    // Skipped notes are already absent from noteBeans, so confirming saves only
                    // the valid ones.
                    saveNotes(notePath, noteBeans);

                }
            });
        } else {
            saveNotes(notePath, noteBeans);
        }
    }

    private boolean saveNote(String path, String content) {

        // try-with-resources closes the writer on every path. The method returns true only when
        // the write and flush completed without an IOException.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(path))) {
            writer.write(content);
            writer.flush();
            writer.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void saveNotes(final String notePath, final List<NoteBean> noteBeans) {
        AsyncTaskDialog.open(mActivity, null, "保存", new DefaultAsyncTask() {
            @Override
            public Integer doInBackground(AsyncTaskDialog dialog) {
                // This runs inside AsyncTaskDialog. File names are rebuilt from each title with
                // the same pattern as noteSaveAsTxt, so they match the names checked there.
                int size = noteBeans.size();
                for (int i = 0; i < size; i++) {
                    // Progress is shown before each write and counts from zero. With 3 notes it
                    // shows 0/3, 1/3 and 2/3, never 3/3.
                    dialog.setContent("保存: " + i + "/" + size);

                    final NoteBean nb = noteBeans.get(i);
                    String finalTitle = nb.getTitle();
                    finalTitle = finalTitle.replaceAll("[ \\\\\\/\\:\\*\\?\\\"\\<\\>\\|\n]", "");
                    String filePath = notePath + File.separator + finalTitle + ".txt";
                    String noteContent = nb.getContent();
                    if (!saveNote(filePath, noteContent)) {
                        // Per-note fallback, reached only when the plain write failed.
                        if (Notepad.SOSevice != null) {
                            try {
                                File noteFile = File.createTempFile("note", ".txt");
                                noteFile.setReadable(true, false);
                                noteFile.setWritable(true, false);
                                noteFile.setExecutable(true, false);
                                noteFile.deleteOnExit();
                                Log.d(" 临时文件" + noteFile.getCanonicalPath());

                                int fd = Notepad.SOSevice.openFile(filePath, false);
                                if (fd > 0) {
                                    try {
                                        // 写文件
                                        Notepad.SOSevice.writeFile(fd, noteContent.getBytes(), 0,
                                                noteContent.getBytes().length);
                                    } finally {
                                        Notepad.SOSevice.closeFile(fd);
                                    }
                                    // Once openFile gives a descriptor and the write ends without
                                    // an exception, the note counts as handled, whatever
                                    // writeFile returned.
                                    continue;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Reached when the plain write failed and there is no service, openFile
                        // gave no positive descriptor, or an exception occurred. The notes after
                        // this one are not attempted, and files already written stay on disk.
                        return -1;
                    }
                }

                // Returned only after every note was written, either directly or through the
                // service.
                return 200;
            }

            @Override
            public boolean onFail(int code) {
                // A single generic message, whichever note failed.
                Fusion.syncForceTTS("保存失败");
                return true;
            }

            @Override
            public boolean onSuccess() {
                // The success message depends on the target directory, not on individual files.
                if (notePath.contains("/示例笔记")) {
                    Fusion.syncForceTTS("保存成功, 文件被保存在根目录、示例笔记目录下");
                } else {
                    Fusion.syncForceTTS("保存成功");
                }
                return true;
            }
        });
    }


    @Override
    public void fillListView(List<BaseItem2> list) {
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
                mActivity.startActivityForResult(intent, 2);
            }
        }));

        // These two CommandItems have no click listener; onCmdItemClicked picks them out by their
        // string id.
        list.add(new CommandItem(R.string.note_del, this.mActivity.getString(R.string.note_del), "可批量删除选中笔记"));
        list.add(new CommandItem(R.string.note_cate_update, this.mActivity.getString(R.string.note_cate_update), "可批量移动笔记到其它分类组"));
    }

    @Override
    public String getPromptText() {
        return "笔记操作界面";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 2: {
                if (resultCode == Activity.RESULT_OK) {
                    String pathname = data.getStringExtra("FilePathName");
                    Log.d("选择导出到" + pathname);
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

    @Override
    public void onCmdItemClicked(CommandItem item) {
        // Deletion is soft. Each note gets the delete flag 1 and is saved back with ND.saveNote,
        // not removed.
        if (item.cmdStrId == R.string.note_del) {
            ConfirmDialog.open(this.mActivity, "确定要删除所有选中笔记吗?", new FullScreenDialog.onResultListener() {
                @Override
                public void onResult(boolean back) {
                    if (back) {
                        ContentResolver contentResolver = mActivity.getContentResolver();
                        for (NoteBean bean : datas) {
                            bean.setDelete(1);
                            ND.saveNote(contentResolver, bean, false);
                        }

                        // Refresh, message and back come only after every note was saved.
                        // Declining the dialog changes nothing.
                        handler.onRefreshRequest(datas);
                        Fusion.syncForceTTS("已删除");
                        mActivity.back();
                    }
                }
            });
        } else if (item.cmdStrId == R.string.note_cate_update) {
            Fusion.syncTTS("请选择移动到的分组。");
            // The target group comes from TagSelectFragment. A null or empty category leaves every
            // note unchanged and stays on this screen.
            mActivity.enter(new TagSelectFragment(mActivity, null, new ITagSelectHandler() {
                @Override
                public void onSelect (String category){
                    if (!TextUtils.isEmpty(category)) {

                        ContentResolver contentResolver = mActivity.getContentResolver();
                        for (NoteBean bean : datas) {
                            // Every selected note gets the same category and is saved one after
                            // another on the calling thread.
                            bean.setCategory(category);
                            ND.saveNote(contentResolver, bean, false);
                        }

                        handler.onRefreshRequest(datas);
                        Fusion.syncForceTTS("移动成功");
                        mActivity.back();
                    }
                }
            }));
        }
    }
}
