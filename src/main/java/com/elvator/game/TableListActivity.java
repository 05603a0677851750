/*
 * Shows the tables of the current room as a list and sends a seat request when one is chosen.
 * Table state sits in a byte buffer: a table-count int read at index 1 and one player-count byte
 * per table from index 5. The buffer comes from the launching intent's "data" extra or a 35-byte
 * default. Server packets refresh it: one overwrites it from index 1, one changes a single table's
 * count, and one reports the result of entering a seat. List changes go through the handler, which
 * rebuilds or just redraws the adapter. In mahjong-like games in a non-anonymous room, a
 * quick-start item comes first, and every position-to-table mapping here shifts by one.
 */
package com.elvator.game;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import app.game.GameConnection;
import app.game.GameController;
import app.game.LoginConnector;
import com.elvator.common.CommandItem;
import com.elvator.common.DialogActivity;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.SpeakManager;
import com.elvator.common.Util;
import com.elvator.game.enumerate.GameType;

import net.renvatec.ByteUtil;
import net.renvatec.Packet;

public class TableListActivity extends GameListTouchFormActivity
{
    /**
     * Message 1 only redraws the list after an in-place label edit, while message 2 rebuilds the
     * items from tableData first.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what)
            {
                case 1:
                    mListAdapter.notifyDataSetChanged();
                    break;
                case 2:
                    listCallback.doSomethingWithItemList();
                    mListAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    /**
     * Index 1 starts the table-count int and index 5 + n holds table n's player count; byte 0 is
     * never read here.
     */
    private byte[] tableData;

    private void buildItemList()
    {
        // A missing or one-byte buffer leaves the current list as it is.
        if(tableData == null || tableData.length <= 1) return;
        mItemList.clear();
        int tablenum = ByteUtil.readIntAt(tableData, 1);
        int startIndex = 0;
        // This item takes position 0 with id 0, so each table moves down one place; onItemClick
        // and updateSeatInfo check the same condition to undo the shift.
        if(isMahjongTable() && !GameConnection.getInstance().getCurrentRoom().isAnonymous())
        {
            mItemList.add(new CommandItem(0,"快速开始游戏"));
        }

        // 每张桌子的人数占一个字节，从下标 5 开始
        for(int i = startIndex; i < tablenum && i + 5 < tableData.length; ++i)
        {
            mItemList.add(new CommandItem(i + 1, (i+1) + "号桌子(" + tableData[i + 5] + "人)"));
        }
    }

    private boolean isMahjongTable()
    {
        GameType gameType = GameController.getInstance().getGameType();
        return gameType == GameType.FDZ_2
            || gameType == GameType.FDZ_3
            || gameType.isMahjong() ;
    }

    @Override
    public void onPacket(Packet packet) {
        super.onPacket(packet);
        switch(packet.cmdId){
            case 552:
                finish();
                break;
            case 558:
                updateSeatInfo(packet.body);
                break;
            case 611:
            {
                // Forwarded to the controller only while no replay is pending; otherwise the
                // packet is dropped here.
                if(!GameConnection.getInstance().isReplayPending())
                {
                    GameController.getInstance().onCommand(this, packet);
                }
                break;
            }
            case 619:
            {
                // The body is copied over tableData from index 1, so it starts with the table
                // count; the copy is cut to the existing array, which never grows. With the
                // 35-byte default, at most 34 bytes are taken, leaving room for 30 tables.
                System.arraycopy(packet.body, 0, tableData, 1, Math.min(tableData.length - 1,packet.body.length));
                handler.sendEmptyMessage(2);
                break;
            }
            case 620:
            {
                // Status 1 means too few beans; any other value is announced as too many, and in
                // both cases the player is told the room was left.
                if(packet.body[0] == 1)
                {
                    GameConnection.getInstance().speakMessage("游戏豆不足,自动退出房间");
                }
                else
                {
                    GameConnection.getInstance().speakMessage("游戏豆过多,自动退出房间");
                }
                break;
            }
            case 659:
            {
                Util.log("Util_","---------------------3");
                // Status 0xff means the table is full and 0xfe means someone else took the seat;
                // each is only announced. Only status 0 parses the rest of the body.
                if(packet.body[0] == (byte)0xff)
                {
                    GameConnection.getInstance().speakMessage("桌子已满，进入失败！");
                }
                else if(packet.body[0] == (byte)0xfe)
                {
                    GameConnection.getInstance().speakMessage("已有其他人进入，请重新选择！");
                }
                else if(packet.body[0] == 0)
                {
                    // The forwarded packet is the body from index 2 (the player count on),
                    // bodyLength - 2 bytes long. It is skipped when that would be empty or
                    // bodyLength is larger than the body received.
                    int loginFailRetLen = packet.bodyLength - 2;
                    if(loginFailRetLen < 1 || packet.bodyLength > packet.body.length)
                    {
                        break;
                    }
                    byte[] body = new byte[loginFailRetLen];
                    System.arraycopy(packet.body, 2 , body, 0, loginFailRetLen);
                    Packet loginFailRet = new Packet(659,loginFailRetLen,body);
                    // body[1] is the table number, read as a signed byte.
                    GameConnection.getInstance().getCurrentRoom().setTableNum(packet.body[1]);
                    GameController.getInstance().setRoomId(packet.body[1]);
                    int count = packet.body[2];
                    int index = 3;
                    // Each player entry is a seat byte, a name-length int, the name bytes, a
                    // player-id int and further fixed fields. For example, an entry at 3 with a
                    // 2-byte name has its id at 10–13, which moves index to 14.
                    for (int i = 0; i < count; i++) {
                        if(index < 0 || index + 1 + 4 > packet.body.length)
                        {
                            break;
                        }
                        byte myprePalyerSeatnum = packet.body[index++];
                        int myPrePalyerlen = ByteUtil.readIntAt(packet.body, index);
                        index += 4;
                        // The limit keeps room for the 4-byte player id after the name.
                        if(myPrePalyerlen < 0 || myPrePalyerlen > packet.body.length - index - 4)
                        {
                            break;
                        }
                        index += myPrePalyerlen;
                        int myPrePalyerId = ByteUtil.readIntAt(packet.body, index);
                        index += 4;
                        if(myPrePalyerId == GameConnection.getInstance().getCurrentRoom().getPlayerId())
                        {
                            // For the player's own entry, the ready flag is 17 bytes past the id
                            // (31 in the example above), and only a value of 1 counts as ready.
                            // Other entries are skipped by 19 bytes, so the next one starts at 33.
                            if(index + 17 >= packet.body.length)
                            {
                                break;
                            }
                            GameConnection.getInstance().getCurrentRoom().setSeatNum(myprePalyerSeatnum);
                            index += 17;
                            byte isReady = packet.body[index];
                            GameConnection.getInstance().getCurrentRoom().setReady(isReady == 1?true:false);
                            break;
                        }else{
                            index += 19;
                        }
                    }
                    // Forwarded even when the loop stopped early on a short entry; the seat and
                    // ready state then keep their old values.
                    GameController.getInstance().onCommand(this, loginFailRet);
                    return;
                }
                break;
            }
        }
    }




    /**
     * data is a table-index int followed by that table's player count. Table 2 with 4 players sets
     * tableData[7] = 4 and relabels the item as table 3. That item sits at position 3 when the
     * quick-start item is present, or position 2 when it is not.
     */
    public void updateSeatInfo(byte[] data) {
        if(data == null || data.length < 5) return;
        int table = ByteUtil.readInt(data);
        // Rejects indexes outside the per-table part of the buffer, so a 35-byte buffer accepts
        // tables 0–29.
        if(table < 0 || table + 5 >= tableData.length) return;
        tableData[table + 5] = data[4];


        if(isMahjongTable()&&!GameConnection.getInstance().getCurrentRoom().isAnonymous()){
            if(table + 1 < mItemList.size())
                ((CommandItem) mItemList.get(table + 1)).cmdStr = (table + 1 ) + "号桌子(" + tableData[table + 5] + "人)";
        }else{
            if(table < mItemList.size())
                ((CommandItem) mItemList.get(table)).cmdStr = (table+1) + "号桌子(" + tableData[table + 5] + "人)";
        }
        handler.sendEmptyMessage(1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode)
        {
            // Request 2 is the exit confirmation started from onBackPressed; anything but OK
            // leaves the player here.
            case 2://Exit
                if(resultCode == RESULT_OK)
                {
                    GameConnection.getInstance().speakTip("退出游戏");
                    GameConnection.getInstance().onExit();
                }
                break;
        }
    }

    /**
     * Set at the end of onCreate so the first onResume sends no empty command; each later resume
     * sends one and clears the flag.
     */
    private boolean skipResumeRefresh = false;

    @Override
    public void onBackPressed()
    {
        // While checkCommandTimeout reports true, back asks for confirmation first. Without a
        // usable login connection the app exits at once; otherwise only the room is left.
        if(GameConnection.getInstance().checkCommandTimeout())
        {
            Intent intent = new Intent(this, DialogActivity.class);
            intent.putExtra("PromptString", ",正在等待服务器响应，你确定要退出游戏吗？");
            startActivityForResult(intent, 2);
        }
        else if(!LoginConnector.getInstance().isConnected() ||
            LoginConnector.getInstance().isLoginTaskRunning() ||
            LoginConnector.getInstance().isPendingReconnect())
        {
            GameConnection.getInstance().onExit();
        }
        else
        {
            GameController.getInstance().leaveRoom(551);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without restored controller state the screen closes before any setup.
        if (!GameController.restoreInstance(this)){
            finish();
            return;
        }
        Util.prepareActivity(this);
        Util.attachActivity(this);
        tableData = this.getIntent().getByteArrayExtra("data");
        if(tableData == null)
        {
            // The default buffer's only non-zero byte is index 4; buildItemList still stops at the
            // array end, so it can list at most 30 tables.
            tableData = new byte[35];
            tableData[4] = 30;
        }
        SpeakManager.getInstance().initAccessibility(this);
        // listCallback is passed in both preparer slots, so both rebuild the table list from
        // tableData.
        LevelInfo leveinfo = new ListTouchFormActivity.LevelInfo(
            null,
            itemClickListener,
            listCallback,
            listCallback
        );

        leveinfo.setStrings(
            getString(R.string.tablelist),
            getString(R.string.tablelist)+", 此界面列出房间所有的桌子,选中并点击，进入相应的桌子"
        );

        this.notifyNewLevelEnter(
            this,
            leveinfo
        );
        skipResumeRefresh = true;
    }

    AdapterView.OnItemClickListener itemClickListener =
        new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView,
                                    View view, int i, long l)
            {
                if(GameConnection.getInstance().checkCommandTimeout())
                {
                    GameConnection.getInstance().speakTip(GameConnection.getInstance().getCurrentCmdDes());
                    return;
                }
                Util.log("Util_","---------------------1");
                // Position 0 starts quick play, and position n enters table n - 1. The table
                // number and room id are stored before request 610 is sent.
                if(isMahjongTable() && !GameConnection.getInstance().getCurrentRoom().isAnonymous()){
                    if(i == 0){
                        Util.log("Util_","---------------------2");
                        GameController.getInstance().enterTable();
                    }else{
                        GameConnection.getInstance().getCurrentRoom().setTableNum(i - 1);
                        GameController.getInstance().setRoomId(i - 1);
                        GameController.getInstance().sendEnterSeat(610,i - 1);
                    }
                }else{
                    GameConnection.getInstance().getCurrentRoom().setTableNum(i);
                    GameController.getInstance().setRoomId(i);
                    GameController.getInstance().sendEnterSeat(610,i);
                }
            }
        };

    ListTouchFormActivity.ItemListPreparer listCallback
        = new ItemListPreparer()
    {
        @Override
        public void doSomethingWithItemList()
        {
            buildItemList();
        }
    };

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // The menu key works as the quick-start item, but only where that item is shown, and not
        // while checkCommandTimeout reports true.
        if(keyCode == KeyEvent.KEYCODE_MENU){
            if(isMahjongTable() && !GameConnection.getInstance().getCurrentRoom().isAnonymous()){
                if(GameConnection.getInstance().checkCommandTimeout())
                {
                    GameConnection.getInstance().speakTip(GameConnection.getInstance().getCurrentCmdDes());
                    return super.onKeyUp(keyCode, event);
                }
                GameController.getInstance().enterTable();
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(!skipResumeRefresh) GameController.getInstance().sendEmptyCommand();
        skipResumeRefresh = false;
    }
}
