/*
 * Lists the card, chess and mahjong games, each with a client id, display name, seat count and
 * mahjong flag. getGameTypeById scans values() linearly. getServerGameId returns the id sent to
 * the server, which differs from the client id only for ZJH.
 */
package com.elvator.game.enumerate;

public enum GameType {

    FDZ_3(1, "三人斗地主", 3, false), FDZ_2(3, "二人斗地主", 2, false), ZJH(21, "扎金花", 6, false),
    XQ(2, "网络象棋", 2, false), MJ(6, "麻将", 4, true),

    MJ_SICHUAN(26, "四川血战到底", 4, true), MJ_GUANGDONG(27, "广东推倒胡", 4, true),
    MJ_WUHAN(28, "武汉红中赖子杠", 4, true), MJ_SHANGHAI(29, "上海清混碰", 4, true),
    MJ_CHANGSHA(30, "长沙麻将", 4, true), MJ_BEIJING(31, "北京麻将", 4, true);

    /**
     * Linear scan over all constants; an unknown id returns null, so callers must check the
     * result.
     */
    public static GameType getGameTypeById(int id) {
        GameType[] gameTypes = GameType.values();
        for (int i = 0; i < gameTypes.length; i++) {
            if (gameTypes[i].getId() == id) {
                return gameTypes[i];
            }
        }
        return null;
    }

    private int id;
    private String name;

    private int playersOnTable;

    private boolean mahjong;

    GameType(int id, String name, int playersOnTable, boolean isMJ) {
        this.id = id;
        this.name = name;
        this.playersOnTable = playersOnTable;
        this.mahjong = isMJ;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Seat count per table, for example 3 for FDZ_3, 6 for ZJH and 4 for each mahjong variant.
     */
    public int getPlaysOnTable() {
        return playersOnTable;
    }

    public int getServerGameId() {
        // ZJH's own id is 21 but its server id is 5; every other constant reports its own id.
        if (this == ZJH) {
            return 5;
        } else {
            return id;
        }
    }

    public boolean isMahjong() {
        return mahjong;
    }
}
