/*
 * Runs a game table screen: it keeps the static seats array in step with server packets, builds a
 * spoken list of table items from it, and sends ready, sit, leave, kick, robot and chat commands.
 * Packets arrive in onPacket, which parses each body into seat entries or into the current room
 * record, then calls rebuildItemList and posts to handler so the list view redraws.
 * updateReadyStatus runs after ready and seat changes and drives a countdown that leaves the table
 * when it runs out. Dialogs and the game screen report back through onActivityResult by request
 * code, and selectedSeat carries the chosen seat into those results.
 */
package com.elvator.game.xiangqi;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import app.game.GameConnection;
import app.game.GameController;
import app.game.LoginConnector;
import app.qualavik.DisabledExchangeItem;
import app.qualavik.MahjongSoundManager;
import app.gesture.MotionTracker;
import app.gesture.TouchGestureHandler;
import net.renvatec.ByteUtil;
import net.renvatec.Packet;

import com.elvator.common.CommandItem;
import com.elvator.common.DeviceInfo2;
import com.elvator.common.DialogActivity;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.Util2;
import com.elvator.game.ChatListActivity;
import com.elvator.game.DTO.Player2;
import com.elvator.game.GameListTouchFormActivity;
import com.elvator.game.R;
import com.elvator.game.enumerate.GameType;
import com.elvator.game.enumerate.RoomType;

import java.util.Arrays;

public class TableActvity extends GameListTouchFormActivity {

    /**
     * Countdown length in milliseconds; 15000 matches the fifteen seconds announced when everyone
     * else is ready.
     */
    private int timeoutMillis = 15000;

    private CountDownTimer countdownTimer;

    /**
     * Counts ready seats, then restarts the countdown only when this user is seated, not yet
     * ready, and every other seat is ready. For example, with seats.length 2, the other seat ready
     * and our own not ready, readyCnt is 1, which equals 2 - 1, so the prompt is spoken and the
     * timer restarts from fifteen seconds. Any other state cancels the timer. When all seats are
     * ready, sendCode641 is sent.
     */
    private void updateReadyStatus() {
        int readyCnt = 0;
        for (int i = 0; i < seats.length; i++) {
            if (seats[i] != null && seats[i].isReady()) {
                readyCnt++;
            }
        }
        DeviceInfo2.log("Util_", "readyCount:" + readyCnt);
        // A seat number of -1 means this user is standing, so the countdown is left alone; the
        // cancel before each start keeps a running countdown from being doubled.
        if (GameConnection.getInstance().getCurrentRoom().getSeatNum() != -1) {
            if (seats[GameConnection.getInstance().getCurrentRoom().getSeatNum()] != null &&
                    !seats[GameConnection.getInstance().getCurrentRoom().getSeatNum()].isReady() &&
                    (seats.length - 1) == readyCnt) {
                GameConnection.getInstance().speakMessage("大家已准备,请准备,时间还剩十五秒");
                countdownTimer.cancel();
                countdownTimer.start();
            }
            else {
                countdownTimer.cancel();
            }
        }

        // An empty seat counts as not ready, so this holds only when every slot is filled and
        // ready.
        if (readyCnt == seats.length) {
            XiangqiCommands.getInstance().sendCode641();
        }
    }

    /**
     * The message content is ignored; any posted message just redraws the list from mItemList,
     * which is why every rebuildItemList call is followed by sendEmptyMessage.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mListAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Maps the cmdStrId of the tapped CommandItem to an action: 0 readies, 1 cancels ready, 2 and
     * 3 choose seats 0 and 1, and 4 leaves the table. The header item carries id 5 and has no
     * case, so tapping it does nothing.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            // While checkCommandTimeout reports true, the tap is refused and the description of
            // the current command is spoken instead.
            if (GameConnection.getInstance().checkCommandTimeout()) {
                GameConnection.getInstance().speakTip(GameConnection.getInstance().getCurrentCmdDes());
                return;
            }

            int cmdId = ((CommandItem) mItemList.get(pos)).cmdStrId;
            switch (cmdId) {
                case 0:
                    countdownTimer.cancel();
                    // The countdown is stopped before the ready request is sent, so it cannot
                    // leave the table while the reply is on its way.
                    XiangqiCommands.getInstance().sendReady(513);
                    break;
                case 1:
                    XiangqiCommands.getInstance().sendCancelReady(514);
                    break;
                case 2:
                case 3:
                    sitDown(cmdId - 2);
                    break;
                // A ready, seated user must confirm through a dialog with request code 0, and
                // onActivityResult sends the leave. Anyone else leaves at once, with the countdown
                // cancelled first so onFinish does not send a second leave.
                case 4: {
                    if (GameConnection.getInstance().getCurrentRoom().getSeatNum() != -1) {
                        if (GameConnection.getInstance().getCurrentRoom().isReady()) {
                            // 如果自己已经准备，需要询问用户是否真的退出桌子
                            Intent intent = new Intent(TableActvity.this, DialogActivity.class);
                            intent.putExtra("PromptString", "你确定要离开当前桌子吗？");
                            startActivityForResult(intent, 0);
                        } else {
                            countdownTimer.cancel();
                            XiangqiCommands.getInstance().leaveTable(519);
                        }
                    } else {
                        countdownTimer.cancel();
                        XiangqiCommands.getInstance().leaveTable(519);
                    }
                    break;
                }
            }
        }
    };

    /**
     * Both the prepare and refresh callbacks given to the list level rebuild the items from the
     * current seats.
     */
    ListTouchFormActivity.ItemListPreparer itemListRefresher =
            new ListTouchFormActivity.ItemListPreparer() {
                @Override
                public void doSomethingWithItemList() {
                    rebuildItemList();
                }
            };

    /**
     * Static table state, one slot per seat and null for an empty one. loadSeats replaces the
     * array, the seat handlers fill or clear slots, and resetSeats sets it back to null.
     */
    public static Player2[] seats = null;

    /**
     * Byte 0 is the result code. On success the body from offset 1 is a full seat list, starting
     * with a count byte. On failure the local seat claim that sitDown made early is dropped, and
     * the single seat record from offset 1 is applied, with its name length read as an int at
     * offset 2.
     */
    private void onSitResponse(byte[] data) {
        if (data[0] == 0) {
            // 当前座位没有人
            loadSeats(data, data.length, 1);
            GameConnection.getInstance().speakMessage("坐下");
            updateReadyStatus();
        } else {
            // 修改当前自己所在的座位
            GameConnection.getInstance().getCurrentRoom().setSeatNum(-1);
            updateSeatFromBytes(data, 1, ByteUtil.readIntAt(data, 2));
            GameConnection.getInstance().speakMessage("坐下失败");
            rebuildItemList();
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * Rebuilds the list from scratch in a fixed order: a header naming the room, the 1-based table
     * number, the stake and the step time; then a ready or cancel-ready item when our own seat is
     * filled; then one item per seat with id i + 2; then the leave item with id 4. Callers must
     * post to handler afterwards so the view shows the new items.
     */
    private void rebuildItemList() {
        int i = 0;
        mItemList.clear();

        int roomType = GameConnection.getInstance().getCurrentRoom().getRoomType();
        int tableNo = GameConnection.getInstance().getCurrentRoom().getTableNum() + 1;
        RoomType roomTypeInfo =  RoomType.getRoomTypeById(roomType);
        String roomInfo = roomTypeInfo.getName();

        StringBuilder builder = new StringBuilder();
        builder.append("每局").append(roomTypeInfo.getMinMoney(GameType.XQ)).append(roomTypeInfo.getUnit()).append(",").append("步时2分钟");

        mItemList.add(new CommandItem(5, roomInfo + tableNo + "号桌子", builder.toString()));

        // The ready item depends on our own seat entry, which updateSeatFromBytes links to the
        // current room record, so its ready flag follows every ready change for this user.
        if (GameConnection.getInstance().getCurrentRoom().getSeatNum() != -1) {
            Player2 player = seats[GameConnection.getInstance().getCurrentRoom().getSeatNum()];
            if (player != null) {
                if (player.isReady()) {
                    mItemList.add(new CommandItem(1, "取消准备"));
                }
                else {
                    mItemList.add(new CommandItem(0, "准备"));
                }
            }
        }

        while (i < seats.length) {
            Player2 player = seats[i];
            StringBuilder sb = new StringBuilder();
            sb.append("座位").append(i+1);
            if (player != null) {
                sb.append("(").append(player.getLoginPlatform() != 1?"":"用户").append(player.getNickname()).append(",");
                sb.append(player.isReady()?"已准备":"未准备").append(")");

                StringBuilder sb2 = new StringBuilder();
                // Sex value 2 adds no gender word, 1 adds female, and any other value adds male.
                if (player.getSex() != 2 ) {
                    String title = player.getSex()==1?"女":"男";
                    sb2.append(title).append(",");
                }
                String title = player.getLoginPlatform()==1?"手机登录":"机器人";
                sb2.append(title).append(",");
                // Rates use integer percent and guard zero games to avoid dividing by zero. For
                // example, 7 wins in 10 games gives 700 / 10 = 70, so the text reads 百分之70.
                sb2.append("胜率:").append(player.getCountPlay()==0?"0":("百分之" + (player.getCountWin() * 100) / player.getCountPlay())).append(",");
                sb2.append("逃跑率:").append(player.getCountPlay()==0?"0":("百分之" + (player.getCountRunaway() * 100) / player.getCountPlay())).append(",");
                sb2.append("最长连胜:").append(player.getWinStreak());
                // Occupied seats become DisabledExchangeItem entries carrying the stats text as a
                // second line; empty seats are plain CommandItems.
                mItemList.add(new DisabledExchangeItem(i+2, sb.toString(), sb2.toString()));
            } else {
                mItemList.add(new CommandItem(i + 2, sb.toString()));
            }
            i++;
        }

        mItemList.add(new CommandItem(4, "退出桌子"));
    }

    private int selectedSeat = 0;

    private boolean isValidSeat(int seatId) {
        return seats != null && seatId >= 0 && seatId < seats.length;
    }

    /**
     * selectedSeat is kept for the robot and kick confirmation results in onActivityResult.
     */
    private void sitDown(int seatId) {
        selectedSeat = seatId;

        // Standing with an empty seat chosen: the seat number is set locally before the server
        // answers. onSitResponse clears it again on failure.
        if (GameConnection.getInstance().getCurrentRoom().getSeatNum() == -1 && seats[seatId] == null) {
            GameConnection.getInstance().getCurrentRoom().setSeatNum(seatId);
            XiangqiCommands.getInstance().enterSeat(559, GameConnection.getInstance().getCurrentRoom().getTableNum(), seatId);
        } else if (GameConnection.getInstance().getCurrentRoom().getSeatNum() != -1 && seats[seatId] == null) {
            // 加机器人: confirmation comes back as request 5.
            Intent intent = new Intent(this, DialogActivity.class);
            intent.putExtra("PromptString", "桌子上还没有玩家，您可以添加个机器人和您游戏, 要添加机器人吗？");
            startActivityForResult(intent, 5);
        } else {
            // The kick prompt needs a taken seat that is not our own, while we are seated and the
            // room reports vip 1; any other combination ignores the tap.
            if (seats[seatId] != null
                    && GameConnection.getInstance().getCurrentRoom().getSeatNum() != -1
                    && seats[seatId] != null
                    && GameConnection.getInstance().getCurrentRoom().getVip() == 1
                    && GameConnection.getInstance().getCurrentRoom().getSeatNum() != seatId) {
                Intent intent = new Intent(this, DialogActivity.class);
                intent.putExtra("PromptString", "您要把玩家" + seats[seatId].getNickname() + "踢出桌子吗？");
                startActivityForResult(intent, 4);
            }
        }
    }

    /**
     * Body layout: result byte, seat byte, name length int at 2, name bytes from 6, then four ints
     * for games played, wins, runaways and longest streak. The length guard checks that 6 header
     * bytes, the name and 16 count bytes fit. For example, a 6-byte name needs at least 28 bytes.
     */
    private void onAddRobotResponse(byte[] data) {
        boolean sitOk = (data[0] == 0);
        if (sitOk) {
            // 坐下成功
            byte seatId = data[1];
            int nameLength = ByteUtil.readIntAt(data, 2);
            if (nameLength < 0 || nameLength > data.length - 22) {
                return;
            }
            String name = new String(data, 6, nameLength);
            int offset = 6 + nameLength;

            int matchesCount = ByteUtil.readIntAt(data, offset);
            offset += 4;
            int winsCount = ByteUtil.readIntAt(data, offset);
            offset += 4;
            int runawayCount = ByteUtil.readIntAt(data, offset);
            offset += 4;
            int maxWinCont = ByteUtil.readIntAt(data, offset);

            // The seat byte is checked before indexing. A new entry is created when the slot is
            // empty, and the robot is always marked ready.
            if (seatId >= 0 && seatId < seats.length) {
                if (seats[seatId] == null) {
                    seats[seatId] = new Player2();
                }
                seats[seatId].setSeatNum(seatId);
                seats[seatId].setReady(true);
                seats[seatId].setNickname(name);
                seats[seatId].setCountPlay(matchesCount);
                seats[seatId].setCountRunaway(runawayCount);
                seats[seatId].setCountWin(winsCount);
                seats[seatId].setWinStreak(maxWinCont);
            }
            rebuildItemList();
            handler.sendEmptyMessage(1);
            GameConnection.getInstance().speakTip("添加机器人成功");
        } else {
            // 坐下失败，
            GameConnection.getInstance().speakTip("添加机器人失败");
        }

        // A failed reply longer than one byte also carries the occupying seat record, which is
        // applied from offset 1 so the list shows who holds that seat.
        if (!sitOk && data.length > 1) {
            updateSeatFromBytes(data, 1, ByteUtil.readIntAt(data, 2));
            rebuildItemList();
            handler.sendEmptyMessage(1);
        }
    }

    @SuppressLint("NewApi")
    private void onStartGameMessage(byte[] data) {
        // Byte 0 must be 0 for anything to happen. Byte 1 equal to 1 starts the game and any other
        // value leaves the table. Byte 2 chooses between entering the game at once (1) and
        // reloading the seated players from offset 3.
        boolean gameCanStart = (data[0] == 0);
        if (gameCanStart) {
            // 1 开始游戏; 0 关闭游戏
            boolean gameStart = (data[1] == 1);
            if (gameStart) {
                int startType = data[2];
                // 1, 直接进入游戏
                if (startType == 1) {
                    // An embedded packet follows: its command id is the int at offset 3, and its
                    // body runs from offset 7 to the end.
                    if (data.length >= 7) {
                        // 有推送消息，一块发进来;
                        byte[] pushData = Arrays.copyOfRange(data, 7, data.length);
                        if (pushData != null) {
                            Packet pushPack = new Packet(ByteUtil.readIntAt(data, 3), pushData.length, pushData);

                            if (pushPack.cmdId != 103) {
                                // 进入游戏;
                                Intent intent = new Intent(TableActvity.this, ChessGame.class);
                                intent.putExtra("PlayOnline", true);
                                // Our seat is flipped for the game screen. For example, seat 0
                                // passes 1 and seat 1 passes 0.
                                intent.putExtra("SeatId", (GameConnection.getInstance().getCurrentRoom().getSeatNum() + 1) % 2);
                                startActivityForResult(intent, 1);
                                for (int i = 0; i < seats.length; i++) {
                                    seats[i].setReady(false);
                                }
                                rebuildItemList();
                                handler.sendEmptyMessage(1);
                                countdownTimer.cancel();
                                // Ready flags are cleared and the countdown is stopped before the
                                // embedded packet is queued, so the table does not count stale
                                // ready states once the game screen returns.
                                GameConnection.getInstance().enqueueCommand(pushPack);
                            } else {
                                // An embedded command 103 takes the same path as a direct 103
                                // packet, which reads the seat id from that packet's own body.
                                onPacket(pushPack);
                            }
                        }
                    }
                } else {
                    // 2，坐下的人
                    loadSeats(data, data.length, 3);
                    updateReadyStatus();
                }
            }
            // 退出
            else {
                resetSeats();
                finish();
            }
        }
    }

    private void onKickResponse(byte[] data) {
        byte retCode = data[0];
        if (retCode == 0) {
            // 踢人成功。
            if (data[1] == GameConnection.getInstance().getCurrentRoom().getSeatNum()) {
                GameConnection.getInstance().speakMessage("踢人成功");
            } else {
                GameConnection.getInstance().speakMessage("你被vip玩家:" + (isValidSeat(data[1]) && seats[data[1]] != null ? seats[data[1]].getNickname() : "") + "请出桌子");
            }

            rebuildItemList();
            handler.sendEmptyMessage(1);
        } else if (retCode == 1) {
            GameConnection.getInstance().speakMessage("您不能踢除高级会员玩家");
        } else if (retCode == 2) {
            GameConnection.getInstance().speakMessage("您不能踢除机器人");
        }
    }

    /**
     * The parent handles each packet first, then this switch updates table state by command id.
     * Most branches end by rebuilding the list, posting to handler, or re-running
     * updateReadyStatus.
     */
    @Override
    public void onPacket(Packet pack) {
        super.onPacket(pack);

        switch (pack.cmdId) {
            case 560:
                onSitResponse(pack.body);
                break;
            case 520:
                // The coin value is an int at offset 1 of the body. Both branches reset the table
                // and seat and close the screen.
                if (pack.body != null) {
                    int coin = ByteUtil.readIntAt(pack.body, 1);
                    GameConnection.getInstance().getCurrentRoom().setCoin(coin);
                    DeviceInfo2.log("Util_", "LEAVE_TABLE_RESPONSE with coin::" + coin);
                    resetSeats();
                    finish();
                } else {
                    resetSeats();
                    finish();
                }
                break;
            case 515:
                onReadyChanged(pack.body, true);
                updateReadyStatus();
                break;
            case 516:
                onReadyChanged(pack.body, false);
                updateReadyStatus();
                break;
            case 594:
                // 有机器人加入座位
                onAddRobotResponse(pack.body);
                break;
            case 518:
                // 踢人回应
                onKickResponse(pack.body);
                break;
            case 603: {
                // 开始游戏
                if (pack.body != null) {
                    onStartGameMessage(pack.body);
                }
            }
            break;
            case 614:
                // 有人进入房间，使用文字就可以了，不需要语音
                onPlayerSeated(pack.body);
                // A newcomer changes the seat layout, so any running countdown is dropped. The
                // next ready change decides whether it starts again.
                countdownTimer.cancel();
                break;
            case 615:
                // 有人离开房间
                onPlayerLeft(pack.body);
                updateReadyStatus();
                break;
            case 616:
                // 有人准备
                onReadyChanged(pack.body, true);
                updateReadyStatus();
                break;
            case 617:
                // 有人取消准备
                onReadyChanged(pack.body, false);
                updateReadyStatus();
                break;
            case 23:
                // 有人掉线
                switch (pack.body[8]) {
                    case 1:
                        // 短线
                        onShotDisconnect(ByteUtil.readIntAt(pack.body, 4));
                        break;
                    case 2:
                        // 长时间掉线
                        onLongDisconnect(ByteUtil.readIntAt(pack.body, 4));
                        break;
                    case 3:
                        // 有人回来
                        onBackToGame(ByteUtil.readIntAt(pack.body, 4));
                        break;
                }
                break;
            case 9:
                // 棋桌消息
                onTableChat(pack.body);
                break;
            case 620:
                finish();
                break;
            case 701:
                // 禁言
                GameConnection.getInstance().speakMessage("禁言中，不允许聊天");
                break;
            case 103: {
                Intent intent = new Intent(TableActvity.this, ChessGame.class);
                intent.putExtra("PlayOnline", true);
                // The game screen is opened for result code 1, so onActivityResult clears ready
                // flags and re-checks readiness when the game ends.
                intent.putExtra("SeatId", ByteUtil.readInt(pack.body));
                startActivityForResult(intent, 1);
                for (int i = 0; i < seats.length; i++) {
                    seats[i].setReady(false);
                }
                rebuildItemList();
                handler.sendEmptyMessage(1);
                countdownTimer.cancel();
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes: 0 confirms leaving, 1 is the return from the game screen, 2 confirms
        // exiting while a command is pending, 4 and 5 confirm kicking or adding a robot for
        // selectedSeat, and 40 returns chat content.
        if (requestCode == 0) {
            // 离开桌子
            if (resultCode == RESULT_OK) {
                countdownTimer.cancel();
                XiangqiCommands.getInstance().leaveTable(519);
            }

            return;
        }
        // Returning from a game resets every ready flag, so each player must ready again, and
        // updateReadyStatus may restart the countdown.
        if (requestCode == 1) {
            for (Player2 player : seats) {
                if (player != null) {
                    player.setReady(false);
                }
            }
            rebuildItemList();
            handler.sendEmptyMessage(1);
            updateReadyStatus();
        } else if (requestCode == 2) {
            // 退出游戏
            if (resultCode == RESULT_OK) {
                countdownTimer.cancel();
                GameConnection.getInstance().onExit();
            }

            return;
        } else if (requestCode == 3) { //踢出机器人
            if (resultCode == RESULT_OK) {
                GameController.getInstance().kickPlayer(this.selectedSeat);
            }
        } else if (requestCode == 4) { //踢出vip玩家。
            if (resultCode == RESULT_OK) {
                GameController.getInstance().kickPlayer(this.selectedSeat);
            }
        } else if (requestCode == 5) { //添加机器人
            if (resultCode == RESULT_OK) {
                GameController.getInstance().addRobot(this.selectedSeat);
            }
        } else if (requestCode == 40 && resultCode == RESULT_OK) {
            if (data != null) {
                String content = data.getStringExtra("ChatContent");
                // The chat text goes out with the current table and seat numbers through
                // sendCreateRoom.
                XiangqiCommands.getInstance().sendCreateRoom(GameConnection.getInstance().getCurrentRoom().getTableNum(),
                        GameConnection.getInstance().getCurrentRoom().getSeatNum(),
                        content);
            }
        }
    }

    /**
     * The seat id is the int at the start of the body. An out-of-range id updates no entry but is
     * still announced. When it is our own seat, the pending command is cleared, so
     * checkCommandTimeout no longer blocks input for it.
     */
    public void onReadyChanged(byte[] data, boolean isReady) {
        int seatId = ByteUtil.readInt(data);

        Player2 player = isValidSeat(seatId) ? seats[seatId] : null;
        if (player != null) {
            player.setReady(isReady);
        }

        boolean doMe = (seatId == GameConnection.getInstance().getCurrentRoom().getSeatNum());
        if (doMe) {
            GameConnection.getInstance().speakMessage(isReady ? "您已准备" : "您已取消准备");
            GameConnection.getInstance().clearCurrentCommand();
        } else {
            GameConnection.getInstance().speakMessage("座位" + (seatId + 1) + (isReady ? "已准备" : "已取消准备"));
            // 别人准备
        }

        rebuildItemList();
        handler.sendEmptyMessage(1);
    }

    /**
     * Uses the seat title from GameConnection and falls back to the 1-based seat label when that
     * title is empty.
     */
    public void onBackToGame(int seatId) {
        DeviceInfo2.log("Util_", "Enter into BackToGame seatid:" + seatId);
        String userName = GameConnection.getSeatTitle(seatId);
        if (userName.isEmpty()) {
            userName = "座位" + (seatId + 1);
        }
        GameConnection.getInstance().speakMessage(userName + "回来了");
    }

    /**
     * A long disconnect frees the seat the same way a leave does, and the nickname is announced
     * only if a player was there.
     */
    public void onLongDisconnect(int seatId) {
        if (!isValidSeat(seatId)) {
            return;
        }
        Player2 player = seats[seatId];
        seats[seatId] = null;
        DeviceInfo2.log("Util_", "Enter into long disconnect seatid:" + seatId);
        if (player != null) {
            GameConnection.getInstance().speakMessage("玩家" + player.getNickname() + "离开桌子");
        }
        rebuildItemList();
        handler.sendEmptyMessage(1);
    }

    /**
     * Parses one seat record whose seat byte sits at offset. After it come a 4-byte name length
     * (the caller passes it already read), the name, user id int, gender byte, ints for games,
     * wins, longest streak and runaways, a ready byte and a loudspeaker byte. The record takes
     * nameLength + 28 bytes, and the guard requires the 23 bytes after the name to fit.
     */
    public void updateSeatFromBytes(byte[] data, int offset, int nameLength) {
        byte seatId = data[offset];
        offset++;

        int readIndex = offset + 4;
        if (nameLength < 0 || nameLength > data.length - readIndex - 23) {
            return;
        }
        String name = new String(data, readIndex, nameLength);
        readIndex += nameLength;

        int userId = ByteUtil.readIntAt(data, readIndex);
        readIndex += 4;

        byte gender = data[readIndex];
        readIndex++;

        int matchesCount = ByteUtil.readIntAt(data, readIndex);
        readIndex += 4;
        int winsCount = ByteUtil.readIntAt(data, readIndex);
        readIndex += 4;

        int maxWinCont = ByteUtil.readIntAt(data, readIndex);
        readIndex += 4;

        int escapeCount = ByteUtil.readIntAt(data, readIndex);
        readIndex += 4;

        byte isReady = data[readIndex];
        byte loudSpeakerNum = data[readIndex + 1];

        if (seatId >= 0 && seatId < seats.length) {
            if (seats[seatId] == null) {
                seats[seatId] = new Player2();
            }

            // For our own seat, the slot is replaced with the current room record, so the setters
            // below also update that record; its ready flag is what the leave prompt and the menu
            // key check.
            if (seatId == GameConnection.getInstance().getCurrentRoom().getSeatNum()) {
                seats[seatId] = GameConnection.getInstance().getCurrentRoom();
            }

            seats[seatId].setSeatNum(seatId);
            seats[seatId].setReady(isReady == 1);
            seats[seatId].setNickname(name);
            seats[seatId].setUserId(userId);
            seats[seatId].setSex(gender);

            seats[seatId].setCountPlay(matchesCount);
            seats[seatId].setCountRunaway(escapeCount);
            seats[seatId].setCountWin(winsCount);
            seats[seatId].setWinStreak(maxWinCont);
            seats[seatId].setLoudSpeakerNum(loudSpeakerNum);
        }
    }

    /**
     * 有其它玩家刚进入此房间
     */
    public void onPlayerSeated(byte[] data) {
        byte seatId = data[0];
        // Clearing our own seat number here, before updateSeatFromBytes runs, keeps the newcomer's
        // data from being written into the current room record.
        if (seatId == GameConnection.getInstance().getCurrentRoom().getSeatNum())  // 如果当前自己未知已经被站起，则重新设置位置
        {
            GameConnection.getInstance().getCurrentRoom().setSeatNum(-1);
        }

        // The name length is an int at offset 1 and the name starts at offset 5, matching the
        // record layout that updateSeatFromBytes reads from offset 0.
        int nameLength = ByteUtil.readIntAt(data, 1);
        if (nameLength < 0 || nameLength > data.length - 5) {
            return;
        }
        String name = new String(data, 5, nameLength);
        updateSeatFromBytes(data, 0, nameLength);
        GameConnection.getInstance().speakMessage("玩家" + name + "进入桌子座位" + (seatId + 1));
        rebuildItemList();
        handler.sendEmptyMessage(1);
    }

    /**
     * The seat is a single byte at offset 0. An invalid seat is ignored, and a valid one is
     * emptied whether or not a player was recorded there.
     */
    public void onPlayerLeft(byte[] data) {
        byte seatId = data[0];
        if (!isValidSeat(seatId)) {
            return;
        }
        Player2 player = seats[seatId];
        seats[seatId] = null;
        if (player != null) {
            GameConnection.getInstance().speakMessage("玩家" + player.getNickname() + "离开桌子");
        }
        rebuildItemList();
        handler.sendEmptyMessage(1);
    }

    public void onShotDisconnect(int seatId) {
        DeviceInfo2.log("Util_", "Enter into shot disconnect seatid:" + seatId);
        String userName = GameConnection.getSeatTitle(seatId);
        if (userName.isEmpty()) {
            userName = "座位" + (seatId + 1);
        }
        GameConnection.getInstance().speakMessage(userName + "掉线了");
    }

    /**
     * Clears the table and seat numbers and drops the seat array. Callers finish the screen right
     * after, because rebuildItemList needs a non-null seats array.
     */
    public void resetSeats() {
        GameConnection.getInstance().getCurrentRoom().setTableNum(-1);
        GameConnection.getInstance().getCurrentRoom().setSeatNum(-1);
        seats = null;
    }

    /**
     * 坐下的人和机器人
     */
    public void loadSeats(byte[] data, int dataLength, int offset) {
        // The byte at offset holds the record count. The array is always reallocated at the table
        // size from GameController, so any seat not listed ends up empty.
        int pos = offset;
        int count = data[pos];
        seats = null;
        seats = new Player2[GameController.getPlaysOnTable()];
        DeviceInfo2.log("Util_", "playerCount-------"+count);
        pos++;
        for (int i = 0; i < count; ++i) {
            // Stops when fewer than 5 bytes remain, the size of a seat byte plus a name length
            // int.
            if (pos + 5 > data.length) {
                break;
            }
            int nameLen = ByteUtil.readIntAt(data, pos + 1);
            updateSeatFromBytes(data, pos, nameLen);
            // Moves to the next record by the size of this one. For example, starting at offset 1
            // with a 6-byte name, the next record begins at 1 + 6 + 28 = 35.
            pos = pos + nameLen + 28;
        }

        rebuildItemList();
        handler.sendEmptyMessage(1);
    }

    public void onTableChat(byte[] data) {
        // The seat id is an int at offset 4, the text length an int at offset 8, and the text
        // starts at offset 12. The length is checked against what remains before decoding.
        int seatId = ByteUtil.readIntAt(data, 4);
        int length = ByteUtil.readIntAt(data, 8);
        if (length < 0 || length > data.length - 12) {
            return;
        }
        String content = new String(data, 12, length);
        DeviceInfo2.log("Util_", "Enter into tableChat with content : " + content);

        boolean findChat = false;
        // A message that exactly equals one of the preset phrase codes is played as its sound clip
        // after the sender's nickname. Any other text is spoken with the nickname as a prefix.
        for (int i = 0; i < MahjongSoundManager.getCharCodes().length; i++) {
            if (MahjongSoundManager.getCharCodes()[i].equals(content)) {
                if (isValidSeat(seatId) && seats[seatId] != null) {
                    GameConnection.getInstance().speakMessage(seats[seatId].getNickname());
                }
                MahjongSoundManager.playChatPhraseByIndex(this, i);
                findChat = true;
                break;
            }
        }

        if (!findChat) {
            if (isValidSeat(seatId) && seats[seatId] != null) {
                content = seats[seatId].getNickname() + ":" + content;
            }
            GameConnection.getInstance().speakMessage(content);
        }
    }

    @Override
    public void onBackPressed() {
        // While a command is pending, back asks whether to exit the whole game, as request 2.
        if (GameConnection.getInstance().checkCommandTimeout()) {
            Intent intent = new Intent(TableActvity.this, DialogActivity.class);
            intent.putExtra("PromptString", ",正在等待服务器响应，你确定要退出游戏吗？");
            startActivityForResult(intent, 2);
        } else {
            // When the login is gone, invalid or ending, back is handed to
            // GameConnection.onExit and the table is not left normally.
            if (!LoginConnector.getInstance().isLoggedIn() ||
                    LoginConnector.getInstance().isOffline()) {
                GameConnection.getInstance().onExit();
                return;
            }

            // When seated, back behaves like the leave item; only a standing user closes the
            // screen directly, and onDestroy then clears the table and seat numbers.
            if (GameConnection.getInstance().getCurrentRoom().getSeatNum() != -1) {
                if (GameConnection.getInstance().getCurrentRoom().isReady()) {
                    // 如果自己已经准备，需要询问用户是否真的退出桌子
                    Intent intent = new Intent(TableActvity.this, DialogActivity.class);
                    intent.putExtra("PromptString", "你确定要离开当前桌子吗？");
                    startActivityForResult(intent, 0);
                } else {
                    countdownTimer.cancel();
                    XiangqiCommands.getInstance().leaveTable(519);
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        byte[] data = intent.getByteArrayExtra("cmddata");
        // The length extra defaults to the array length, and loadSeats reads the seat list from
        // offset 0.
        int dataLength = intent.getIntExtra("datalength", data.length);
        loadSeats(data, dataLength, 0);

        String title = getString(R.string.tableview);
        ListTouchFormActivity.LevelInfo m_LevelInfo = new ListTouchFormActivity.LevelInfo(
                null,
                itemClickListener,
                itemListRefresher,
                itemListRefresher);
        m_LevelInfo.setStrings(title, getString(R.string.tableview) + ",该界面是个列表界面，包括座位1, 座位2，查询当前桌子和退出桌子四个选项，点击座位1座位2进入座位后，准备以开始游戏");
        notifyNewLevelEnter(this, m_LevelInfo);


        /**
         * 开始一个计时
         * 总时间就是15秒
         */
        countdownTimer = new CountDownTimer(timeoutMillis, 1000) {
            @SuppressLint({"ShowToast", "ShowToast"})
            @Override
            public void onTick(long millisUntilFinished) {
                int leftTime = (int) (millisUntilFinished / 1000);
                if (leftTime == 10) {
                    DeviceInfo2.log("checkTime", "时间还剩十秒");
                } else if (leftTime < 10) {
                    GameConnection.getInstance().speakMessage(leftTime + "");
                    Toast.makeText(getApplicationContext(), leftTime + "", Toast.LENGTH_SHORT);
                    DeviceInfo2.log("checkTime", leftTime + "");
                }
            }

            @Override
            public void onFinish() {
                // Not readying before the countdown ends sends the leave request, the same one the
                // leave item sends.
                XiangqiCommands.getInstance().leaveTable(519);
            }

        };

        // Gesture id 4 opens the chat list as request 40. It works only when seated and when at
        // least 20000 ms have passed since the last send.
        mListView.setGestureListener(4, new TouchGestureHandler.GestureAction() {
            @Override
            public void onTouchActionPerformed(MotionEvent ev, MotionTracker.MotionSnapshot Event) {
                if (GameConnection.getInstance().getCurrentRoom().getSeatNum() == -1) {
                    GameConnection.getInstance().speakMessage("请坐下后再使用聊天功能");
                } else {
                    if (System.currentTimeMillis() - XiangqiCommands.getInstance().getLastSendTime() >= 20000L) {
                        Intent intent = new Intent(TableActvity.this, ChatListActivity.class);
                        startActivityForResult(intent, 40);
                    } else {
                        GameConnection.getInstance().speakMessage("请不要连续使用聊天功能，请稍后再试");
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // The timer is cancelled here so it cannot send a leave after the screen is gone. The
        // table and seat numbers are cleared only when the screen is really finishing, not when it
        // is destroyed to be recreated.
        XiangqiCommands.getInstance().setTableStarted(false);
        if (isFinishing()) {
            GameConnection.getInstance().getCurrentRoom().setTableNum(-1);
            GameConnection.getInstance().getCurrentRoom().setSeatNum(-1);
        }

        countdownTimer.cancel();
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Key 0 opens chat under the same seated and 20-second rules as the gesture.
        if (keyCode == KeyEvent.KEYCODE_0) {
            if (GameConnection.getInstance().getCurrentRoom().getSeatNum() == -1) {
                GameConnection.getInstance().speakMessage("请坐下后再使用聊天功能");
                return super.onKeyUp(keyCode, event);
            }

            if (System.currentTimeMillis() - XiangqiCommands.getInstance().getLastSendTime() >= 20000L) {
                Util2.playEffect(Util2.EffectType.EFFECT_TYPE_NAV_LEFT);
                Intent intent = new Intent(TableActvity.this, ChatListActivity.class);
                startActivityForResult(intent, 40);
            } else {
                GameConnection.getInstance().speakMessage("请不要连续使用聊天功能，请稍后再试");
            }
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (GameConnection.getInstance().checkCommandTimeout()) {
                GameConnection.getInstance().speakTip(GameConnection.getInstance().getCurrentCmdDes());
            } else {
                if (GameConnection.getInstance().getCurrentRoom().getSeatNum() != -1) {
                    if (GameConnection.getInstance().getCurrentRoom().isReady()) {
                        XiangqiCommands.getInstance().sendCancelReady(514);
                    } else {
                        countdownTimer.cancel();
                        XiangqiCommands.getInstance().sendReady(513);
                    }
                    return true;
                }
            }
        }

        return super.onKeyUp(keyCode, event);
    }
}
