/*
 * Lists a controller's keys under an add-key command and sends each key click either to an
 * infrared learn request or to a nested page that manages that one key. New keys are stored
 * through DaoHelper under the controller's id, and the list is then rebuilt. Learning runs a
 * ToneVoiceChannel task that reports back to onExecute on this outer page. mLastSelectKey carries
 * the target key from the click to that callback, so it must be set before sendLearnRequest is
 * called. The nested LocalKeyPage edits the name, remark and note, sends or deletes the key, and
 * starts learning through the same outer state.
 */
package com.elvator.remotecontroller.listui;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.remotecontroller.R;
import com.elvator.remotecontroller.dao.Controller;
import com.elvator.remotecontroller.dao.DaoHelper;
import com.elvator.remotecontroller.dao.Key;
import com.elvator.support.CommandListItem;
import com.elvator.support.CommonList;
import com.elvator.support.CommonListActivity;
import com.elvator.support.ConfirmDialog;
import com.elvator.support.FullScreenDialog;
import com.elvator.support.InputDialog;
import com.elvator.support.RCFusion;
import com.elvator.voice.RaidCommandTask;

import java.util.List;

import app.audio2.ToneVoiceChannel;
import app.audio2.VoiceProtocol;

public class LocalKeyListPage extends CommonList implements RaidCommandTask.ExecuteListener {
    private final Controller mController;
    /**
     * Fixed at construction; it decides what a key click does and is copied onto every listed key.
     */
    private final boolean mLearnMode;
    /**
     * The key that a learn result will be written to; it is set right before sendLearnRequest and
     * cleared by onExecute after a non-null response.
     */
    private Key mLastSelectKey;

    public LocalKeyListPage(CommonListActivity mActivity, Controller controller, boolean learnMode) {
        super(mActivity);
        this.mController = controller;
        this.mLearnMode = learnMode;
    }

    @Override
    public void fillListView(List<BaseItem2> dataList) {
        // This is the only command item in the list, and onCmdItemClicked never checks its id, so
        // any command click opens the add-key dialog.
        dataList.add(new CommandItem(-1, mActivity.getString(R.string.list_key_add)));
        // resetKeys runs before getKeys on every fill, including the one triggered by
        // refreshListView after an insert.
        mController.resetKeys();
        List<Key> keyList = mController.getKeys();
        for (Key k : keyList) {
            // The page's learn flag is pushed onto each key before the keys are added after the
            // command item.
            k.setLearnMode(mLearnMode);
        }
        dataList.addAll(keyList);
    }

    @Override
    public String getPromptText() {
        return "遥控器" + mController.getName() + "按键管理界面";
    }

    @Override
    public void onCmdItemClicked(CommandItem cmdItem) {
        InputDialog dialog = new InputDialog(mActivity, "输入按键名称");
        dialog.setValidator(InputDialog.DefaultValidator);
        dialog.setOnResultListener(new FullScreenDialog.onResultListener() {
            @Override
            public void onResult(boolean isPositive) {
                if (isPositive) {
                    // The new key gets a null first field and the controller's id last, which ties
                    // it to this controller; refreshListView then rebuilds the rows through
                    // fillListView.
                    DaoHelper.insertKey(new Key(null, dialog.getInput(), "",
                            1000, -1, null, null, null, mController.getId()));
                    refreshListView();
                }
            }
        });
        dialog.show();
    }

    @Override
    public void onDataItemClicked(BaseItem2 dataItem) {
        // The cast holds because every data item that fillListView adds is a Key.
        Key k = (Key) dataItem;
        if (mLearnMode) {
            mLastSelectKey = k;
            sendLearnRequest();
        } else {
            mActivity.enter(new LocalKeyPage(mActivity, k));
        }

    }

    /**
     * A fresh task is built on each call, with this page as its listener, and run with argument 0
     * behind a progress dialog. The result arrives in onExecute, which reads mLastSelectKey, so
     * callers assign that field first.
     */
    private void sendLearnRequest() {
        ToneVoiceChannel raidCommandTask = new ToneVoiceChannel();
        raidCommandTask.setListener(this);
        raidCommandTask.showProgress(mActivity, "正在学习模式...", "正在学习,请将其他遥控器对准设备并且学习");
        raidCommandTask.execute(0);
    }

    /**
     * A non-static inner class, so its command handlers reach the outer mController,
     * mLastSelectKey and sendLearnRequest directly.
     */
    private class LocalKeyPage extends CommonList {
        private final Key mKey;

        public LocalKeyPage(CommonListActivity mActivity, Key k) {
            super(mActivity);
            this.mKey = k;
        }

        @Override
        public void fillListView(List<BaseItem2> dataList) {
            // The ids -2, -14, -17, -10, -11 and -3 are the cases matched in onCmdItemClicked
            // below; the third argument shows the current value, or an empty string when the field
            // is empty.
            dataList.add(new CommandListItem(-2, mActivity.getString(R.string.list_key_rename),
                    RCFusion.isEmpty(mKey.getName()) ? "" : mKey.getName(), "对按键进行重新命名,名称表示按键的功能,如温度,电源"));
            dataList.add(new CommandListItem(-14, mActivity.getString(R.string.list_key_rename_remark),
                    RCFusion.isEmpty(mKey.getRemark()) ? "" : mKey.getRemark(), "设置按键的标志,标志表明了按键在此功能下的含义,如温度下的18度 19度,电源下的开和关"));
            dataList.add(new CommandListItem(-17, mActivity.getString(R.string.list_key_rename_note),
                    RCFusion.isEmpty(mKey.getNote()) ? "" : mKey.getNote(), "为按键提供一个说明,这个说明会在使用过程中提示,同时上传时,也为其他用户提供一个帮助信息"));
            dataList.add(new CommandListItem(-10, mActivity.getString(R.string.list_key_send), "",
                    "主要用来对学习的按键进行测试验证,系统会将学习的内容原封的放送出去,家电应该有预期的反应"));
            dataList.add(new CommandListItem(-11, mActivity.getString(R.string.list_key_learn), "",
                    "直接进入遥控器的学习模式,用其他遥控器对准我们的红外设备,当手机震动后,按下其他遥控器对应的按键"));
            dataList.add(new CommandListItem(-3, mActivity.getString(R.string.list_key_delete), "",
                    "可以删除不再使用的按键,注意此过程不可逆,如果是自己创建的遥控器而且之前没有上传,您将永远丢失学习到的按键数据"));
        }

        @Override
        public String getPromptText() {
            return "按键" + mKey.getName() + "管理界面";
        }

        @Override
        public void onCmdItemClicked(CommandItem cmdItem) {
            // The three edit cases follow one pattern: prefill the dialog, set its cancel text to
            // this page's prompt, and on confirm save with update, write the new value into the
            // clicked row's cmdDes, call refreshModel and speak a confirmation.
            switch (cmdItem.cmdStrId) {
                case -17:
                    final InputDialog dialog = new InputDialog(mActivity, "输入按键的说明,这在使用界面上可以自动朗读");
                    dialog.setInput(mKey.getNote());
                    dialog.setCancelText(getPromptText());
                    dialog.setOnResultListener(new FullScreenDialog.onResultListener() {
                        @Override
                        public void onResult(boolean isPositive) {
                            if (isPositive) {
                                mKey.setNote(dialog.getInput());
                                mKey.update();
                                // The clicked row's shown text is overwritten with the saved note,
                                // so the row matches the stored value; an empty note shows as an
                                // empty string.
                                cmdItem.cmdDes = RCFusion.isEmpty(mKey.getNote()) ? "" : mKey.getNote();

                                refreshModel();
                                RCFusion.syncTTS("修改说明成功");
                            }
                        }
                    });
                    dialog.show();
                    break;
                case -14:
                    InputDialog d = new InputDialog(mActivity, "输入按键的标志");
                    d.setInput(mKey.getRemark());
                    d.setCancelText(getPromptText());
                    d.setOnResultListener(new FullScreenDialog.onResultListener() {
                        @Override
                        public void onResult(boolean isPositive) {
                            if (isPositive) {
                                mKey.setRemark(d.getInput());
                                mKey.update();
                                cmdItem.cmdDes = RCFusion.isEmpty(mKey.getRemark()) ? "" : mKey.getRemark();

                                refreshModel();
                                RCFusion.syncTTS("修改标志成功");
                            }
                        }
                    });
                    d.show();
                    break;
                // 重命名
                case -2:
                    InputDialog inputDialog = new InputDialog(mActivity, "输入按键新名称");
                    inputDialog.setInput(mKey.getName());
                    inputDialog.setCancelText(getPromptText());
                    // Only the rename dialog sets DefaultValidator; the note and remark dialogs
                    // accept whatever is typed.
                    inputDialog.setValidator(InputDialog.DefaultValidator);
                    inputDialog.setOnResultListener(new FullScreenDialog.onResultListener() {

                        @Override
                        public void onResult(boolean isPositive) {
                            if (isPositive) {
                                mKey.setName(inputDialog.getInput());
                                mKey.update();
                                cmdItem.cmdDes = RCFusion.isEmpty(mKey.getName()) ? "" : mKey.getName();

                                refreshModel();
                                RCFusion.syncTTS("修改名称成功");
                            }
                        }
                    });
                    inputDialog.show();
                    break;
                case -3:
                    ConfirmDialog.open(this, "确认删除按键吗?", new FullScreenDialog.onResultListener() {
                        @Override
                        public void onResult(boolean isPositive) {
                            if (isPositive) {
                                // After the key is deleted, back leaves this page, whose key no
                                // longer exists.
                                mKey.delete();
                                mActivity.back();
                            }
                        }
                    });
                    break;
                case -10:
                    // Sends the stored key through the outer page's controller with false as the
                    // second argument.
                    mController.sendKey(mKey, false);
                    break;
                case -11:
                    // This writes the outer page's field, so the later onExecute updates this key
                    // whatever mLearnMode is.
                    mLastSelectKey = mKey;
                    sendLearnRequest();
                    break;
            }
        }
    }

    @Override
    public void onExecute(RaidCommandTask raidCommandTask) {
        byte[] response = raidCommandTask.getResponse();
        if (response == null) {
            RCFusion.toast(mActivity, raidCommandTask.getMessage());
            return;
        } else {
            // Only a response whose command equals -0x7A is processed; any other non-null response
            // just clears the selected key.
            if (raidCommandTask.getCommand() == -0x7A) {
                // A null packet counts as failure, and the toast reports success or failure on
                // that basis alone.
                byte[] sampleRate = VoiceProtocol.buildSampleRatePacket(response);
                RCFusion.toast(mActivity, "学习 " + ((sampleRate != null) ? "成功" : "失败"));
                // The key is converted and saved only when both a target key and a packet exist;
                // refreshModel then redraws the list.
                if (mLastSelectKey != null && sampleRate != null) {
                    mLastSelectKey.converToSampleCount(sampleRate);
                    mLastSelectKey.update();
                    refreshModel();
                }
            }
        }
        mLastSelectKey = null;
    }
}
