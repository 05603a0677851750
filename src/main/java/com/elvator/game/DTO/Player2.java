/*
 * Mutable state for the signed-in player and the room they are in. It covers identity and
 * credentials, lobby, room, table and seat, coins and game counts, the bag of owned items and the
 * list of players in the room. Bag entries are ProductInfo objects: the price field holds the
 * product id and discount holds the quantity, and every bag method looks entries up by price. Both
 * constructors use -1 to mark "none yet" for lobby, seat and own room, and the two-argument one
 * also sets the table to -1.
 */
package com.elvator.game.DTO;

import androidx.annotation.NonNull;

import com.elvator.game.R;
import com.elvator.game.enumerate.Prop;

import java.util.ArrayList;
import java.util.HashSet;

public class Player2 {

    private String account;

    private String password;

    private String nickname;

    private int lobbyType;

    private int roomType;

    private String roomName;

    private int seatNum;

    private int roomOwner;

    private int vip;

    private int coin;

    private int loudSpeakerNum;


    private int doubleCoinCard;
    private int freshRunawayCard;
    private int winStreak;

    private int ownRoomNum;

    private int playerId;

    private int userId;

    private String ownRoomName;
    /**
     * Owned items keyed by their price field (the product id), with discount holding the count.
     * addBagItem and mergeBagItem keep at most one entry per id; hasBagItems, findBagItem and
     * removeBagItem read or change this set.
     */
    private HashSet<ProductInfo> bagItems;

    private boolean ready;

    private boolean anonymous;

    private int tableNum;

    private int sex;

    private int countPlay;

    private int countWin;

    private int countRunaway;

    private int loginPlatform;

    /**
     * lastAction starts as the string resource id R.string.base, so this field holds resource ids
     * rather than free numbers.
     */
    private int zjhPlayingState;

    private int mingAn;

    private int lastAction;

    private int lastMoney;

    private int playerLimit;

    private byte gameMode;

    private int score;

    private String ownerName;

    /**
     * Players of the room, as the room details list them: name, seat as price, coins as discount.
     */
    private ArrayList<ProductInfo> players = new ArrayList<>();

    private int roomLimitCoin;

    private byte bonusFlag;


    /**
     * With this constructor alone tableNum stays 0, unlike the two-argument constructor, which
     * sets it to -1.
     */
    public Player2() {
        bagItems = new HashSet<>();
        lobbyType = -1;
        seatNum = -1;
        ownRoomNum = -1;
        loudSpeakerNum = 0;
        doubleCoinCard = 0;
        freshRunawayCard = 0;
        lastAction = R.string.base;
    }

    /**
     * The one name given is stored as both account and nickname; setAccount or setNickname can
     * split them later.
     */
    public Player2(String nickname, String password) {
        this();
        this.account = nickname;
        this.nickname = nickname;
        this.password = password;
        this.tableNum = -1;
        this.seatNum = -1;
    }

    public int getTableNum() {
        return tableNum;
    }

    public int getWinStreak() {
        return winStreak;
    }

    public int getZjhPlayingState() {
        return zjhPlayingState;
    }

    public boolean hasBagItems() {
        return bagItems.size() > 0;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public boolean isReady() {
        return ready;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    public void setCoin(int coin) {
        this.coin = coin;
    }

    public void setCountPlay(int countPlay) {
        this.countPlay = countPlay;
    }

    public void setCountRunaway(int countRunaway) {
        this.countRunaway = countRunaway;
    }

    public void setCountWin(int countWin) {
        this.countWin = countWin;
    }

    public void setPlayerId(int playerId) {
        this.playerId = playerId;
    }

    public void setVip(int vip) {
        this.vip = vip;
    }

    public void setLastAction(int lastAction) {
        this.lastAction = lastAction;
    }

    public void setLastMoney(int lastMoney) {
        this.lastMoney = lastMoney;
    }

    public void setLobbyType(int lobbyType) {
        this.lobbyType = lobbyType;
    }

    public void setLoginPlatform(int loginPlatform) {
        this.loginPlatform = loginPlatform;
    }

    public void setMingAn(int mingAn) {
        this.mingAn = mingAn;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setOwnRoomName(String ownRoomName) {
        this.ownRoomName = ownRoomName;
    }

    public void setOwnRoomNum(int ownRoomNum) {
        this.ownRoomNum = ownRoomNum;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public void setRoomType(int roomType) {
        this.roomType = roomType;
    }

    /**
     * When an entry with the same id exists, its count is replaced rather than added and the
     * argument is dropped. Existing (id 5, count 3) plus (5, 2) leaves (5, 2). Otherwise the
     * argument object itself goes into the set.
     */
    public void addBagItem(ProductInfo productInfo) {
        for (ProductInfo info : bagItems) {
            if (info.price == productInfo.price) {
                info.discount = productInfo.discount;
                return;
            }
        }
        bagItems.add(productInfo);
    }

    public void setPlayerLimit(int playerLimit) {
        this.playerLimit = playerLimit;
    }

    public void setGameMode(byte gameMode) {
        this.gameMode = gameMode;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    /**
     * The room's player list is emptied here and refilled one entry at a time through addPlayer.
     */
    public void clearPlayers() {
        players.clear();
    }

    public void addPlayer(ProductInfo player) {
        players.add(player);
    }

    public void setRoomLimitCoin(int roomLimitCoin) {
        this.roomLimitCoin = roomLimitCoin;
    }

    public void setBonusFlag(byte bonusFlag) {
        this.bonusFlag = bonusFlag;
    }

    public void setLoudSpeakerNum(int loudSpeakerNum) {
        this.loudSpeakerNum = loudSpeakerNum;
    }

    public void setSeatNum(int seatNum) {
        this.seatNum = seatNum;
    }

    /**
     * Unlike addBagItem, this adds the counts: (id 5, count 3) merged with (5, 2) gives (5, 5). It
     * returns the existing entry, or null when the item was new and was inserted, so callers can
     * tell the two cases apart.
     */
    public ProductInfo mergeBagItem(ProductInfo item) {
        ProductInfo bagItem = findBagItem(item.price);
        if (bagItem != null) {
            bagItem.discount += item.discount;
        } else {
            addBagItem(item);
        }
        return bagItem;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public void clearBagItems() {
        bagItems.clear();
    }

    public void setTableNum(int tableNum) {
        this.tableNum = tableNum;
    }

    /**
     * The loudspeaker item is used up all at once (count set to 0); any other item loses one. An
     * entry whose count drops to 0 or below leaves the set, e.g. (id 7, count 1) becomes 0 and is
     * removed. The returned object still shows the new count, and the result is null when the id
     * is not owned.
     */
    public ProductInfo removeBagItem(int productId) {
        ProductInfo bagItem = findBagItem(productId);
        if (bagItem != null) {
            if (productId == Prop.LOUD_SPEAKER.getId()) {
                bagItem.discount = 0;
            } else {
                bagItem.discount--;
            }
            if (bagItem.discount <= 0) {
                bagItems.remove(bagItem);
            }
        }
        return bagItem;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getAccount() {
        return account;
    }

    public void setWinStreak(int winStreak) {
        this.winStreak = winStreak;
    }

    /**
     * Returns the live set, not a copy, so changes made by the caller change this player's bag.
     */
    public HashSet<ProductInfo> getBagItems() {
        return bagItems;
    }

    public void setZjhPlayingState(int zjhPlayingState) {
        this.zjhPlayingState = zjhPlayingState;
    }

    public int getCoin() {
        return coin;
    }

    public int getCountPlay() {
        return countPlay;
    }

    public int getCountRunaway() {
        return countRunaway;
    }

    public int getCountWin() {
        return countWin;
    }

    public int getPlayerId() {
        return playerId;
    }

    public int getVip() {
        return vip;
    }

    public int getLastAction() {
        return lastAction;
    }

    public int getLastMoney() {
        return lastMoney;
    }

    public int getLobbyType() {
        return lobbyType;
    }

    public int getLoginPlatform() {
        return loginPlatform;
    }

    public int getMingAn() {
        return mingAn;
    }

    public String getNickname() {
        return nickname;
    }

    public String getOwnRoomName() {
        return ownRoomName;
    }

    public int getOwnRoomNum() {
        return ownRoomNum;
    }

    public String getPassword() {
        return password;
    }

    /**
     * A linear scan that returns the first entry whose price equals the id, or null when there is
     * none.
     */
    public ProductInfo findBagItem(int productId) {
        for (ProductInfo item : bagItems) {
            if (item.price == productId)
                return item;
        }
        return null;
    }

    public String getRoomName() {
        return roomName;
    }

    public int getRoomType() {
        return roomType;
    }

    public int getSeatNum() {
        return seatNum;
    }

    public int getSex() {
        return sex;
    }

    @NonNull
    @Override
    public String toString() {
        // Covers most scalar fields and the bag, but not the room player list, score, gameMode,
        // playerLimit, ownerName, roomLimitCoin or bonusFlag.
        return "Player{" +
            "account='" + account + '\'' +
            ", password='" + password + '\'' +
            ", nickname='" + nickname + '\'' +
            ", roomtype=" + roomType +
            ", roomName='" + roomName + '\'' +
            ", lobbyType=" + lobbyType +
            ", tablenum=" + tableNum +
            ", seatnum=" + seatNum +
            ", isRoomOwner=" + roomOwner +
            ", isVip=" + vip +
            ", coin=" + coin +
            ", loudSpeakernum=" + loudSpeakerNum +
            ", doubleCoinCard=" + doubleCoinCard +
            ", freshRunawayCard=" + freshRunawayCard +
            ", OwnRoomNum=" + ownRoomNum +
            ", id=" + playerId +
            ", userId=" + userId +
            ", OwnRoomName='" + ownRoomName + '\'' +
            ", bagProductSet=" + bagItems +
            ", isReady=" + ready +
            ", isAnonymous=" + anonymous +
            ", countPlay=" + countPlay +
            ", countWin=" + countWin +
            ", winStreak=" + winStreak +
            ", countRunaway=" + countRunaway +
            ", loginPlatform=" + loginPlatform +
            ", sex=" + sex +
            ", zjhPlayingState=" + zjhPlayingState +
            ", mingAn=" + mingAn +
            ", lastAction=" + lastAction +
            ", lastMoney=" + lastMoney +
            '}';
    }
}
