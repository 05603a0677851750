/*
 * Turns tile codes into Chinese tile labels and summarizes hands. name reads a code as an unsigned
 * byte and picks a label table by range. describe counts each code in a 42-slot array, then walks
 * that array in code order and calls name for each tile present.
 */
package app.mahjong.game;

import java.util.Arrays;

/**
 * Utilities for creating text labels for Mahjong tiles.
 */
public class MahjongTileNames {
    private static final String[] wanNames = {"一万", "二万", "三万", "四万", "五万", "六万", "七万", "八万", "九万"};
    private static final String[] tiaoNames = {"一条", "二条", "三条", "四条", "五条", "六条", "七条", "八条", "九条"};
    private static final String[] tongNames = {"一筒", "二筒", "三筒", "四筒", "五筒", "六筒", "七筒", "八筒", "九筒"};

    private static final String[] honorNames = {"东风", "南风", "西风", "北风", "红中", "发财", "白板"};
    private static final String[] flowerNames = {"春", "夏", "秋", "冬", "梅", "兰", "竹", "菊"};

    public static String name(byte tile) {
        int card = tile & 0xff;

        // Codes 0-8 are wan, 9-17 tiao, 18-26 tong, 27-33 honors and 34-41 flowers. 0xff gives an
        // empty label, and any other code gives the unknown-tile label. For example, 20 gives
        // tongNames[2].
        if (card == 0xff) return "";
        if (card >= 0 && card <= 8) return wanNames[card];
        if (card >= 9 && card <= 17) return tiaoNames[card - 9];
        if (card >= 18 && card <= 26) return tongNames[card - 18];
        if (card >= 27 && card <= 33) return honorNames[card - 27];
        if (card >= 34 && card <= 41) return flowerNames[card - 34];

        return "未知牌";
    }

    public static byte[] sortedCopy(byte[] cards) {
        if (cards == null)
            return null;
        final byte[] copy = Arrays.copyOf(cards, cards.length);
        // Sorts as signed bytes, so 0xff (-1) comes before code 0.
        Arrays.sort(copy);
        return copy;
    }

    public static String describe(byte[] cards) {
        if (cards == null || cards.length == 0)
            return "没有牌";
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        // Every card must be below 42, or the count index runs past the array. For example, {5, 5,
        // 20} gives "2个六万、三筒", listed in code order rather than input order.
        final int[] counts = new int[42];
        for (byte card : cards) {
            ++counts[card & 0xff];
        }
        for (int i = 0; i < 42; ++i) {
            if (counts[i] > 0) {
                if (!first)
                    builder.append("、");
                if (counts[i] > 1) {
                    builder.append(counts[i]);
                    builder.append("个");
                }
                builder.append(name((byte) i));
                first = false;
            }
        }
        return builder.toString();
    }
}
