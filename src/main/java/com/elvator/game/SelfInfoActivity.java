/*
 * Shows the player's own profile as a list parsed from a byte array passed in the data extra, and
 * lets the player change nickname and gender. Rows are read field by field, but the nickname and
 * gender rows show values from the current room. Tapping the nickname opens an editor and the
 * server reply restores the old name on failure; tapping gender asks for confirmation, then pushes
 * a gender list whose choice is sent to the server and stored once a confirming packet arrives.
 * Changes refresh the list through a handler.
 */
package com.elvator.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import com.elvator.common.CommandItem;
import com.elvator.common.DialogActivity;
import com.elvator.common.ListTouchFormActivity;

import app.game.GameConnection;
import app.game.GameController;

import net.renvatec.ByteUtil;
import net.renvatec.Packet;

import java.text.SimpleDateFormat;

public class SelfInfoActivity extends GameListTouchFormActivity {
    private String nickname;
    /**
     * Raw profile record from the launching intent; when it is null refreshItems leaves the list
     * empty.
     */
    private byte[] infoData;

    private int[] genderLabels = new int[]{R.string.boy,
            R.string.girl};
    /**
     * Pending gender: set when chosen, copied into the room only when the server confirms.
     */
    private int gender;

    @Override
    public void onPacket(Packet packet) {
        super.onPacket(packet);
        switch (packet.cmdId) {
            // Confirms the gender change: the stored choice goes to the room, the gender level is
            // closed and the rows rebuilt.
            case 633:
                GameConnection.getInstance().getCurrentRoom().setSex(gender);
                GameConnection.getInstance().speakMessage("性别设置成功");
                notifyBackToPreviousLevel(this);
                refreshHandler.sendEmptyMessage(3);
                break;
            case 101:
                onNicknameResult(packet.body);
                break;
        }
    }

    /**
     * Both message codes rebuild the rows and notify the adapter; posting through the handler runs
     * this on the thread that created it.
     */
    Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    refreshItems();
                    mListAdapter.notifyDataSetChanged();
                    break;
                case 3:
                    refreshItems();
                    mListAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    AdapterView.OnItemClickListener genderClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (position >= genderLabels.length) {
                return;
            }

            int arg = genderLabels[position];
            // Only sends the choice; the room is updated when the confirming packet reaches
            // onPacket.
            if (arg == R.string.boy) {
                gender = 0;
                GameController.getInstance().setGender(0);
            }

            if (arg == R.string.girl) {
                gender = 1;
                GameController.getInstance().setGender(1);
            }
        }
    };

    // The nickname row opens ChangNickName (request 1), the gender row a confirmation (request 2).
    AdapterView.OnItemClickListener infoClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // cmdStrId is the row id given in refreshItems, not the list position.
            int row = ((CommandItem) mItemList.get(position)).cmdStrId;
            if (row == 1) {
                // Saved so a failed nickname change can put it back.
                nickname = GameConnection.getInstance().getCurrentRoom().getNickname();
                startActivityForResult(new Intent(SelfInfoActivity.this, ChangNickName.class), 1);
            } else if (row == 2) {
                Intent intent = new Intent(SelfInfoActivity.this, DialogActivity.class);
                intent.putExtra("PromptString", "是否修改性别?");
                startActivityForResult(intent, 2);
            }
        }
    };

    public void refreshItems() {
        // Fields are read in sequence with a running offset, and each hasBytes check stops parsing
        // where data runs short, keeping rows added so far.
        mItemList.clear();
        int offset = 0;
        // Eight bytes cover the user id and the nickname length.
        if (!hasBytes(offset, 8)) {
            return;
        }
        int userId = ByteUtil.readIntAt(infoData, offset);
        mItemList.add(new CommandItem(0, "用户ID:" + userId));
        offset = offset + 4;
        int nickNameSize = ByteUtil.readIntAt(infoData, offset);
        offset = offset + 4;
        String currentNickname = GameConnection.getInstance().getCurrentRoom().getNickname();

        mItemList.add(new CommandItem(1, "昵称:" + currentNickname));
        if (!hasBytes(offset, nickNameSize)) {
            return;
        }
        offset = offset + nickNameSize;
        // Six bytes: gender byte, member flag byte and the 4-byte bean count.
        if (!hasBytes(offset, 6)) {
            return;
        }
        // Read to advance the offset; the room's value replaces it on the next line.
        gender = infoData[offset++];
        gender = GameConnection.getInstance().getCurrentRoom().getSex();
        String genderString = "保密";
        if (gender == 0) {
            genderString = "男";
        } else if (gender == 1) {
            genderString = "女";
        }
        mItemList.add(new CommandItem(2, "性别:" + genderString));
        byte vipProp = infoData[offset++];
        int payOffSet = ByteUtil.readIntAt(infoData, offset);
        offset = offset + 4;
        mItemList.add(new CommandItem(3, "星光豆数:" + payOffSet));
        mItemList.add(new CommandItem(4, "高级会员:" + (vipProp == 1 ? "是" : "否")));
        int itemIndex = 5;
        if (vipProp == 1) {
            // Twelve bytes: the 8-byte expiry and the 4-byte room number.
            if (!hasBytes(offset, 12)) {
                return;
            }
            byte[] timePart = new byte[8];
            System.arraycopy(infoData, offset, timePart, 0, 8);
            offset = offset + 8;
            // little-endian 64-bit timestamp
            long vipDate = (long) (timePart[0] & 0xFF) | (long) (timePart[1] & 0xFF) << 8
                    | (long) (timePart[2] & 0xFF) << 16 | (long) (timePart[3] & 0xFF) << 24
                    | (long) (timePart[4] & 0xFF) << 32 | (long) (timePart[5] & 0xFF) << 40
                    | (long) (timePart[6] & 0xFF) << 48 | (long) (timePart[7] & 0xFF) << 56;
            // Taken as milliseconds since the epoch, as java.util.Date expects, and formatted in
            // the device's default time zone.
            String vipDateString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    .format(new java.util.Date(vipDate));
            mItemList.add(new CommandItem(5, "高级会员截止日期:" + vipDateString));
            int vipRoom = ByteUtil.readIntAt(infoData, offset);
            offset = offset + 4;
            // -1 means no room; otherwise a name and a password follow, each as a length then that
            // many bytes.
            if (vipRoom == -1) {
                mItemList.add(new CommandItem(6, "没有申请VIP房间"));
            } else {
                if (!hasBytes(offset, 4)) {
                    return;
                }
                int vipRoomNameLen = ByteUtil.readIntAt(infoData, offset);
                offset = offset + 4;
                if (!hasBytes(offset, vipRoomNameLen)) {
                    return;
                }
                String vipRoomName = new String(infoData, offset, vipRoomNameLen);
                offset = offset + vipRoomNameLen;
                if (!hasBytes(offset, 4)) {
                    return;
                }
                int vipRoomPSWLen = ByteUtil.readIntAt(infoData, offset);
                offset = offset + 4;
                if (!hasBytes(offset, vipRoomPSWLen)) {
                    return;
                }
                String vipRoomPSW = new String(infoData, offset, vipRoomPSWLen);
                offset = offset + vipRoomPSWLen;
                mItemList.add(new CommandItem(6, "高级会员房间号:" + vipRoom + ",高级会员房间名称:" + vipRoomName
                        + ",高级会员房间密码:" + vipRoomPSW));
            }
            // Member rows use ids 5 and 6, so the remaining-time row takes 7 instead of 5.
            itemIndex = 7;
        }

        // Twenty bytes: four card counts and the remaining time, all 4-byte ints.
        if (!hasBytes(offset, 20)) {
            return;
        }
        int normalDoubleCardNumber = ByteUtil.readIntAt(infoData, offset);
        offset = offset + 4;
        int bronzeDoubleCardNumber = ByteUtil.readIntAt(infoData, offset);
        offset = offset + 4;
        int diamondCardNumber = ByteUtil.readIntAt(infoData, offset);
        offset = offset + 4;
        int starCardNumber = ByteUtil.readIntAt(infoData, offset);
        offset = offset + 4;

        int normalDoubleCardRestTime = ByteUtil.readIntAt(infoData, offset);
        // Seconds split into hours, minutes and seconds, e.g. 3725 gives 1, 2 and 5; zero or less
        // adds no row.
        if (normalDoubleCardRestTime > 0) {
            int hours = normalDoubleCardRestTime / 3600;
            int minutes = (normalDoubleCardRestTime % 3600) / 60;
            int seconds = (normalDoubleCardRestTime % 60);

            mItemList.add(new CommandItem(itemIndex, "双倍卡剩余时间:" + hours + "小时" + minutes + "分钟" + seconds + "秒"));
        }
    }

    private boolean hasBytes(int offset, int count) {
        // Written as offset <= length - count so a large count cannot overflow offset + count and
        // pass.
        return infoData != null && offset >= 0 && count >= 0
                && offset <= infoData.length - count;
    }

    public void onNicknameResult(byte[] nicknameResult) {

        // Zero is success; any other code restores the nickname saved before the editor opened.
        int resultCode = ByteUtil.readInt(nicknameResult);
        if (resultCode == 0) { // modified successfully
            GameConnection.getInstance().speakMessage("昵称修改成功");
        } else {
            GameConnection.getInstance().getCurrentRoom().setNickname(nickname);
            GameConnection.getInstance().speakMessage("昵称修改失败");

        }

        refreshHandler.sendEmptyMessage(1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refreshes after the editor returns, whatever its result.
        if (requestCode == 1) {
            refreshHandler.sendEmptyMessage(1);
        }

        // Only a confirmed dialog opens the gender list.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            ListTouchFormActivity.LevelInfo genderLevelInfo = new ListTouchFormActivity.LevelInfo(genderLabels, genderClickListener, null, null);
            genderLevelInfo.setStrings("性别设置界面", "性别设置界面，该界面是一个列表界面，有两个选项，请设置您的性别");
            notifyNewLevelEnter(this, genderLevelInfo);
        }
    }

    @Override
    public void onBackPressed() {
        GameConnection.getInstance().speakMessage("返回");
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        infoData = intent.getByteArrayExtra("data");
        // refreshListener is passed for both preparer arguments, so either one rebuilds the rows
        // from the record.
        ListTouchFormActivity.LevelInfo levelInfo = new ListTouchFormActivity.LevelInfo(null, infoClickListener, refreshListener, refreshListener);
        levelInfo.setStrings(getString(R.string.my_info),
                getString(R.string.my_info) + ",此界面列出所以个人信息选项，选中察看");
        notifyNewLevelEnter(this, levelInfo);
    }

    private ListTouchFormActivity.ItemListPreparer refreshListener = new ListTouchFormActivity.ItemListPreparer() {
        @Override
        public void doSomethingWithItemList() {
            refreshItems();
        }
    };
}
