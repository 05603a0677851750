/*
 * A command panel for one note: it lists the actions and carries out the one the user picks.
 * Command ids are string resource ids, except 0 for toggling the common flag and CMD_MOVE_NOTE for
 * moving. Super edit starts the detail editor with request code 3, and onActivityResult writes the
 * note back when that code returns. Other actions save through ND, then ask the shared refresh
 * handler to redraw and go back or rebuild this list.
 */
package com.elvator.notepad;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.editor.ContentDetailEditor;
import com.elvator.notepad.provider.ND;
import com.elvator.notepad.wxapi.ShareFusion;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.auth.sync.NoteBean;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

/**
 * 记事本笔记操作面板
 */
@SuppressWarnings("deprecation")
public class NoteViewFragment extends CommonListFragment {

    /**
     * Negative, so it cannot collide with the string resource ids (always positive) or with 0, the
     * other two kinds of command id.
     */
    private static final int CMD_MOVE_NOTE = -100;

    private final NoteBean nb;

    /**
     * Null when the panel is opened without a list level; the move command is then not offered.
     */
    private final NoteListLevel listLevel;

    public NoteViewFragment(final CommonListActivity activity, final NoteBean nb, final RefreshRequestHandler handler) {
        this(activity, nb, null, handler);
    }

    public NoteViewFragment(final CommonListActivity activity, final NoteBean nb, final NoteListLevel listLevel, final RefreshRequestHandler handler) {
        super(activity, handler);
        this.nb = nb;
        this.listLevel = listLevel;
    }

    @Override
    public void onActivityResult(final int reqCode, final int resultCode, final Intent data) {
        // Request code 3 matches the one passed to ContentDetailEditor.startForNote; the note is
        // saved whatever resultCode is.
        if (reqCode == 3) {
            ND.update(this.mActivity.getContentResolver(), this.nb);
        }
    }

    @Override
    public String getPromptText() {
        return "笔记操作界面";
    }

    @Override
    public void fillListView(final List<BaseItem2> items) {
        items.add(new CommandItem(R.string.super_edit, this.mActivity.getString(R.string.super_edit)));
        items.add(new CommandItem(R.string.note_modify, this.mActivity.getString(R.string.note_modify)));
        items.add(new CommandItem(R.string.note_del, this.mActivity.getString(R.string.note_del)));
        items.add(new CommandItem(R.string.note_copy, this.mActivity.getString(R.string.note_copy)));
        items.add(new CommandItem(R.string.note_share, this.mActivity.getString(R.string.note_share)));
        items.add(new CommandItem(R.string.note_export, this.mActivity.getString(R.string.note_export)));
        items.add(new CommandItem(R.string.note_print, this.mActivity.getString(R.string.note_print)));

        // The label flips with the current flag; both labels share id 0, and onCmdItemClicked
        // reads the flag to decide which way to toggle.
        if (nb.getCommon() == 1) {
            items.add(new CommandItem(0, "移除常用笔记"));
        } else {
            items.add(new CommandItem(0, "添加常用笔记"));
        }
        if (listLevel != null) {
            items.add(new CommandItem(CMD_MOVE_NOTE, "移动"));
        }
    }

    @Override
    public void onCmdItemClicked(final CommandItem item) {
        final int cmdStrId = item.cmdStrId;
        if (cmdStrId == R.string.note_modify) {
            (new NoteCreater(this.mActivity)).updateNode(this.nb, this.handler);
        } else if (cmdStrId == R.string.super_edit) {
            ContentDetailEditor.startForNote(this.mActivity, nb.getId(), nb.getContent(), 3);
        } else if (cmdStrId == R.string.note_del) {
            ConfirmDialog.open(this.mActivity, "确定要删除此笔记吗?", new FullScreenDialog.onResultListener() {

                @Override
                public void onResult(final boolean result) {
                    if (result) {
                        final ContentResolver cr = mActivity.getContentResolver();
                        // A soft delete: the row is kept with its delete flag set to 1, which the
                        // sync code's "del=0" queries then skip.
                        nb.setDelete(1);
                        ND.saveNote(cr, nb, false);
                        Fusion.syncForceTTS("删除笔记成功");
                        handler.onRefreshRequest(nb);
                        mActivity.back();
                        // After leaving this panel, a second back is taken when no notes remain
                        // and the activity is deeper than level 1, so the user is not left on an
                        // empty list.
                        if (ND.TotalCount == 0 && mActivity.mCurrentLevel > 1) {
                            mActivity.back();
                        }
                    }
                }
            });
        } else if (cmdStrId == R.string.note_copy) {
            this.addIntoClipboardApi11();
            Fusion.syncTTS("笔记内容已经添加到剪切板,您现在可以在其他地方进行粘贴");
        } else if (cmdStrId == R.string.note_share) {
            ShareFusion.share(this.mActivity, nb.getTitle(), nb.getContent());
        } else if (cmdStrId == R.string.note_export) {
            this.mActivity.enter(new ExportFragment(this.mActivity, nb));
        } else if (cmdStrId == R.string.note_print) {
            final XprinterSettings settings = new XprinterSettings(mActivity);
            final SharedPreferences sp = settings.getSharedPreferences();

            // The printer is found from the address stored under "xprint_addr"; printing needs a
            // device that is already bonded.
            String bluetoothDeviceAddress = sp.getString("xprint_addr", null);

            BluetoothDevice dev = settings.getBluetoothDevice(bluetoothDeviceAddress);
            if(dev != null && dev.getBondState() == BluetoothDevice.BOND_BONDED) {
                // The title is printed only when the print-title option is on; otherwise null is
                // passed as the title.
                final boolean printTitle = settings.getPrintType(mActivity, XprinterKeyUtils.PRINT_TITLE);
                final String title = printTitle ? nb.getTitle() : null;
                String content = settings.getContent(nb);
                settings.printBill(title, content);
            } else {
                Fusion.syncForceTTS("蓝牙打印设备未设置好，请先设置好后再试");
                // Without a bonded printer the user is sent to the printer settings screen.
                mActivity.enter(new XprinterSettings(mActivity));
            }
        } else if (cmdStrId == 0) {
            // Only adding is limited. When commonAddEnable says no slot is free, nothing is saved
            // and the limit message is spoken; removing is always allowed.
            if (nb.getCommon() == 0 && !ND.commonAddEnable(mActivity.getContentResolver())) {
                Fusion.syncTTS("常用笔记条数已达到10条上限！");
                return;
            }
            // Maps 0 to 1 and 1 to 0.
            final int common = 1 - nb.getCommon();
            final ContentResolver cr = mActivity.getContentResolver();
            nb.setCommon(common);
            ND.saveNote(cr, nb, false);
            Fusion.syncForceTTS(common == 1 ? "添加成功" : "移除成功");
            handler.onRefreshRequest(nb);
            // Rebuilds the list so the add/remove label shows the new flag.
            refreshFragment();
        } else if (cmdStrId == CMD_MOVE_NOTE) {
            this.mActivity.enter(new NoteMoveMenuFragment(mActivity, listLevel, nb.getId(), nb));
        }
    }

    @SuppressLint("NewApi")
    private void addIntoClipboardApi11() {
        final android.content.ClipboardManager manager = (android.content.ClipboardManager) this.mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The note title becomes the clip label and the note content the clip text.
        final ClipData clipData = ClipData.newPlainText(this.nb.getTitle(), this.nb.getContent());
        manager.setPrimaryClip(clipData);
    }

    /**
     * Puts only the note content on the clipboard, using the older text-based ClipboardManager.
     */
    @SuppressWarnings("warnings")
    private void addIntoClipboard() {
        final android.text.ClipboardManager cManager = (android.text.ClipboardManager) this.mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        cManager.setText(this.nb.getContent());
    }

}
