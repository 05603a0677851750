/*
 * Game lobby menu built as a two-level list. The top level offers coin rooms, an anonymous or own
 * room, the competitive room, rankings, stats, settings and help, and entries are shown or hidden
 * by game type, anonymity and server permission. A click either sends a request through
 * GameController (room entry 503, ranking, personal info 589) or opens another activity. onPacket
 * reacts to the replies: the table list on 504, ranking results on 588 and the stats screen on
 * 590. The ranking-type picker is the second level, entered through notifyNewLevelEnter and left
 * in onBackPressed.
 */
package com.elvator.game;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.game.enumerate.GameType;
import com.elvator.game.enumerate.RankType;
import com.elvator.game.enumerate.RoomType;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;

import app.qualavik.DisabledExchangeItem;
import app.qualavik.GameLauncher;

import app.game.GameController;
import app.game.GameConnection;
import app.game.LoginConnector;
import net.renvatec.ByteUtil;
import net.renvatec.Packet;

public class GetInGameActivity extends GameListTouchFormActivity {
    /**
     * Menu order. Each id also becomes the item's command id, which the click handler compares
     * against; itemListRefresher drops some entries depending on state.
     */
    private int[] menuStringIds = {R.string.low_coin_room,
            R.string.middle_coin_room, R.string.high_coin_room,
            R.string.vip_coin_room, R.string.anonymous_room, R.string.self_room,
            R.string.competitive_room,
            R.string.ranking_list, R.string.game_stats, R.string.setting, R.string.help_section};
    private GameController gameSession = GameController.getInstance();
    /**
     * Records whether the competitive entry was shown at the last rebuild, so a 21 packet triggers
     * a rebuild only when the permission actually changes.
     */
    private boolean competitiveOpen = false;
    /**
     * Set only when stats are requested from this menu, so a 590 reply opens the stats screen just
     * once per request.
     */
    private boolean waitingGameStats = false;

    private void enterRoom(RoomType room) {
        // The room id is the RoomType ordinal plus one, so ordinal 0 becomes id 1. The same id
        // goes to the current room, the controller and the 503 request.
        GameConnection.getInstance().getCurrentRoom().setRoomType(room.ordinal() + 1);
        GameController.getInstance().setRoomId(room.ordinal() + 1);
        gameSession.enterRoom(room.ordinal() + 1,
                503);
    }

    ItemListPreparer itemListRefresher = new ItemListPreparer() {

        @Override
        public void doSomethingWithItemList() {
            mItemList.clear();
            for (int i = 0; i < menuStringIds.length; i++) {
                // The three coin rooms are listed unconditionally as DisabledExchangeItem with the
                // entry minimum for the current game type. The click handler relies on that item
                // class to block anonymous users.
                if (menuStringIds[i] == R.string.low_coin_room) {
                    mItemList.add(new DisabledExchangeItem(R.string.low_coin_room, getString(R.string.low_coin_room), "准入星光豆" + RoomType.LOW_COIN_ROOM.minEnterMoney(gameSession.getGameType())));
                } else if (menuStringIds[i] == R.string.middle_coin_room) {
                    mItemList.add(new DisabledExchangeItem(R.string.middle_coin_room, getString(R.string.middle_coin_room), "准入星光豆" + RoomType.MIDDLE_COIN_ROOM.minEnterMoney(gameSession.getGameType())));
                } else if (menuStringIds[i] == R.string.high_coin_room) {
                    mItemList.add(new DisabledExchangeItem(R.string.high_coin_room, getString(R.string.high_coin_room), "准入星光豆" + RoomType.HIGH_COIN_ROOM.minEnterMoney(gameSession.getGameType())));
                } else if (menuStringIds[i] == R.string.vip_coin_room) {
                    GameType gameType = gameSession.getGameType();
                    // The VIP entry appears only for FDZ_2, FDZ_3 and mahjong games, and it also
                    // says membership is required.
                    if (gameType == GameType.FDZ_2 || gameType == GameType.FDZ_3 || gameType.isMahjong()) {
                        mItemList.add(new DisabledExchangeItem(R.string.vip_coin_room, getString(R.string.vip_coin_room), "准入星光豆" + RoomType.VIP_COIN_ROOM.minEnterMoney(gameSession.getGameType()) + "并需要成为会员"));
                    }
                } else if (menuStringIds[i] == R.string.anonymous_room) {
                    // The anonymous room and own-room entries exclude each other: exactly one
                    // appears, chosen by the current room's anonymous flag.
                    if (GameConnection.getInstance().getCurrentRoom().isAnonymous()) {
                        mItemList.add(new CommandItem(menuStringIds[i],
                                getString(menuStringIds[i])));
                    }
                } else if (menuStringIds[i] == R.string.self_room) {
                    if (!GameConnection.getInstance().getCurrentRoom().isAnonymous()) {
                        mItemList.add(new CommandItem(menuStringIds[i],
                                getString(menuStringIds[i])));
                    }
                } else if (menuStringIds[i] == R.string.competitive_room) {
                    // Re-read on every rebuild so that competitiveOpen matches what is on screen.
                    competitiveOpen = gameSession.isTypeAllowed();
                    if (competitiveOpen) {
                        mItemList.add(new CommandItem(menuStringIds[i],
                                getString(menuStringIds[i])));
                    }
                } else if (menuStringIds[i] == R.string.setting) {
                    if (gameSession.getGameType() == GameType.ZJH) {
                        mItemList.add(new CommandItem(menuStringIds[i],
                                getString(menuStringIds[i])));
                    }
                } else {
                    mItemList.add(new CommandItem(menuStringIds[i],
                            getString(menuStringIds[i])));
                }
            }
        }
    };

    AdapterView.OnItemClickListener mainItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            BaseItem2 itm = mItemList.get(position);
            int cmdStrId = ((CommandItem) itm).cmdStrId;
            // Anonymous users are refused every DisabledExchangeItem (the three coin rooms and
            // VIP) and the competitive room before any request is sent.
            if (GameConnection.getInstance().getCurrentRoom().isAnonymous()) {
                if (itm instanceof DisabledExchangeItem || cmdStrId == R.string.competitive_room) {
                    GameConnection.getInstance().speakTip("匿名用户只能进入匿名房间");
                    return;
                }
            }
            if (cmdStrId == R.string.low_coin_room) {

                enterRoom(RoomType.LOW_COIN_ROOM);
            } else if (cmdStrId == R.string.middle_coin_room) {
                enterRoom(RoomType.MIDDLE_COIN_ROOM);
            } else if (cmdStrId == R.string.high_coin_room) {

                enterRoom(RoomType.HIGH_COIN_ROOM);
            } else if (cmdStrId == R.string.vip_coin_room) {
                // Entry is sent only when the current room's vip value is exactly 1; any other
                // value just speaks a tip.
                if (GameConnection.getInstance().getCurrentRoom().getVip() == 1) {
                    enterRoom(RoomType.VIP_COIN_ROOM);
                } else {
                    GameConnection.getInstance().speakTip("会员房间需要VIP会员");
                }
            } else if (cmdStrId == R.string.anonymous_room) {

                enterRoom(RoomType.ANONYMOUS_ROOM);
            } else if (cmdStrId == R.string.self_room) {
                Intent intent = new Intent(GetInGameActivity.this, SelfRoom.class);
                GetInGameActivity.this.startActivity(intent);
            } else if (cmdStrId == R.string.ranking_list) {

                // Switches the same list to the ranking picker level with its own click listener
                // and preparer. onBackPressed returns from it through notifyBackToPreviousLevel.
                LevelInfo levelInfo = new LevelInfo(null, rankItemClickListener,
                        rankListRefresher, rankListRefresher);
                levelInfo.setStrings("排行榜选择界面", "排行榜选择界面");
                notifyNewLevelEnter(GetInGameActivity.this, levelInfo);
            } else if (cmdStrId == R.string.help_section) {
                GameType gameType = gameSession.getGameType();
                Intent intent = new Intent(GetInGameActivity.this, HelpSectionListActivity.class);
                intent.putExtra("extra_game_id", gameType.getServerGameId());
                intent.putExtra("extra_game_name", gameType.getName());
                GetInGameActivity.this.startActivity(intent);
            } else if (cmdStrId == R.string.competitive_room) {
                Intent intent = new Intent(GetInGameActivity.this,
                        CompetitiveRoomActivity.class);
                GetInGameActivity.this.startActivity(intent);
            } else if (cmdStrId == R.string.game_stats) {
                // The flag is raised before the 589 query so that the 590 reply is recognised in
                // onPacket.
                waitingGameStats = true;
                gameSession.queryPersonalInfo(589);
            } else if (cmdStrId == R.string.setting) {
                GameLauncher.openSettings(GetInGameActivity.this, gameSession.getGameType());
            }
        }

    };

    AdapterView.OnItemClickListener rankItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            CommandItem itm = (CommandItem) mItemList.get(position);
            int cmdString = itm.cmdStrId;
            // Item ids are RankType ordinals set by rankListRefresher, so values()[id] recovers
            // the chosen type. The same id is passed to enterRanking.
            GameConnection.getInstance().rankType = RankType.values()[cmdString];
            gameSession.enterRanking(false, cmdString);
        }
    };

    ItemListPreparer rankListRefresher = new ItemListPreparer() {

        @Override
        public void doSomethingWithItemList() {
            mItemList.clear();
            // Only these three rank types are offered, in this order. Their ordinals become the
            // item ids.
            for (RankType eRankType : new RankType[]{RankType.WINNINGSTREAK, RankType.WINCOUNT, RankType.TOTALCOUNT}) {
                mItemList.add((new CommandItem(eRankType.ordinal(), eRankType.getRankName())));
            }
        }
    };

    @Override
    public void onPacket(Packet receivePacket) {
        super.onPacket(receivePacket);

        switch (receivePacket.cmdId) {
            case 21:
                // The list is rebuilt only when the permission changed and the top level is
                // showing, so an open ranking picker is not replaced by the main menu.
                if (competitiveOpen != gameSession.isTypeAllowed()) {
                    if (mCurrentLevel == 1) {
                        itemListRefresher.doSomethingWithItemList();
                        mListAdapter.notifyDataSetChanged();
                    }
                }
                break;
            case 504:
                // A first byte of -1 means refusal, with the coin limit as an int at offset 1. Any
                // other first byte passes the whole body to TableListActivity under "data", unless
                // a replay is pending.
                if (receivePacket.body[0] != -1) {
                    if (!GameConnection.getInstance().isReplayPending()) {
                        Intent intent = new Intent(this,
                                TableListActivity.class);
                        intent.putExtra("data", receivePacket.body);
                        startActivity(intent);
                    }
                } else {
                    int roomLimitCoin = ByteUtil
                            .readIntAt(receivePacket.body, 1);
                    GameConnection.getInstance().getCurrentRoom()
                            .setRoomLimitCoin(roomLimitCoin);
                    GameConnection.getInstance().speakTip(
                            "进入房间失败，星光豆不足，您可以到商城中领取星光豆");
                }
                break;

            case 588:
                startActivity(new Intent(this, RankListActivity.class));// 直接显示排名结果
                break;

            case 645:
                finish();
                break;
            case 590:
                if (waitingGameStats) {
                    // The flag is cleared before the visibility check, so a reply that comes while
                    // a stats screen is already in front opens nothing. That screen picks up 590
                    // in its own onPacket.
                    waitingGameStats = false;
                    if (!GameConnection.statsScreenVisible) {
                        Intent intent = new Intent(this, GameStatsActivity.class);
                        intent.putExtra("data", receivePacket.body);
                        startActivity(intent);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves the ranking picker; only at the top level can it lead to exiting.
        if (mCurrentLevel > 1) {
            notifyBackToPreviousLevel(this);
        } else if (GameConnection.getInstance().checkCommandTimeout()) {
            ConfirmDialog.open(this, "正在等待服务器响应，你确定要退出游戏吗？",
                    new FullScreenDialog.onResultListener() {

                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                GameConnection.getInstance().onExit();
                            }

                        }
                    });
        } else {
            // If the login link is down, logging in, or waiting to reconnect, the app exits at
            // once. Otherwise the user confirms before leaveGame returns to game selection.
            if (!LoginConnector.getInstance().isConnected()
                    || LoginConnector.getInstance().isLoginTaskRunning()
                    || LoginConnector.getInstance().isPendingReconnect()) {
                GameConnection.getInstance().onExit();
            } else {
                ConfirmDialog.open(this, "确定要退出到游戏选择界面吗？", new FullScreenDialog.onResultListener() {
                    @Override
                    public void onResult(boolean success) {
                        if (success) {
                            GameController.getInstance()
                                    .leaveGame();
                        }
                    }
                });
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // gameSession is taken from GameController.getInstance() at field setup. When that is
        // null, the controller is rebuilt from the id saved under CURRENT_GAME_TYPE, and the
        // screen closes if the id maps to no game type.
        if (gameSession == null) {
            final GameType game = GameType.getGameTypeById(PreferenceManager.getDefaultSharedPreferences(this)
                    .getInt("CURRENT_GAME_TYPE", -1));
            if (game == null) {
                this.finish();
                return;
            }
            GameController.createInstance(game);
            gameSession = GameController.getInstance();
        }
        GameLauncher.applyGameSettings(this, gameSession.getGameType());
        LevelInfo levelInfo = new LevelInfo(null, mainItemClickListener,
                itemListRefresher, itemListRefresher);
        levelInfo.setStrings(getString(R.string.gamemenu), getString(R.string.gamemenu) + ", 在此界面您可以选择进入新手房，初级房，高手房，以及私人房间，商城等选项");
        notifyNewLevelEnter(GetInGameActivity.this, levelInfo);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the menu unmutes speech and sets the controller's coin use to false.
        GameConnection.getInstance().setTtsMuted(false);
        GameController.getInstance()
                .setUseCoins(false);
    }
}
