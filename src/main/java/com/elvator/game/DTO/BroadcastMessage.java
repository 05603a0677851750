/*
 * Decodes one broadcast record from a byte array at a given offset into an immutable message, and
 * reports how many bytes the record used. A caller can advance by that count to read the next
 * record. Both strings are decoded with the platform default charset. The long fields are read
 * little-endian by readLong. The int fields come from ByteUtil.readIntAt. Any short buffer or
 * negative length makes parse return null instead of throwing.
 */
package com.elvator.game.DTO;

import net.renvatec.ByteUtil;

public class BroadcastMessage {
    /**
     * The wire value for SysBroad is 1 and for PlyBroad is 0; typeOf maps values back to these
     * constants.
     */
    public enum BroadType {
        SysBroad(1),
        PlyBroad(0);
        private final int type;
        private BroadType(int t) {
            type = t;
        }
        public int getTypeValue() {
            return type;
        }
    }

    private final String text;
    private final String name;
    private final long senderId;
    /** 广播类型 */
    private final BroadType type;

    /**
     * Set only for SysBroad records that have 8 more bytes after seat_count; in every other case
     * it stays 0.
     */
    private final long extra;
    private int seatCount;

    public BroadcastMessage(int seatCount, String name, String text, long senderId, BroadType type, long extra) {
        this.text = text;
        this.name = name;
        this.senderId = senderId;
        this.type = type;
        this.seatCount = seatCount;
        this.extra = extra;
    }

    /**
     * Builds the value little-endian: a[offset] is the lowest byte, so bytes 01 00 00 00 00 00 00
     * 00 give 1. The caller must make sure offset + 8 does not pass a.length.
     */
    private static long readLong(byte[] a, int offset)
    {
        return (long)(a[offset] & 0xFF) |
            (long)((a[offset + 1] & 0xFF)) << 8 |
            (long)((a[offset + 2] & 0xFF)) << 16 |
            (long)((a[offset + 3] & 0xFF)) << 24 |
            (long)((a[offset + 4] & 0xFF)) << 32 |
            (long)((a[offset + 5] & 0xFF)) << 40 |
            (long)((a[offset + 6] & 0xFF)) << 48|
            (long)((a[offset + 7] & 0xFF)) << 56;
    }

    /**
     * Pairs the decoded message with the bytes it consumed, counted from the offset handed to
     * parse.
     */
    public static class ParsedMessage {
        /** 解析出的消息对象 */
        public final BroadcastMessage message;
        /** 本次解析占用的字节数（解析起始到消费结束的总字节长度） */
        public final int length;
        public ParsedMessage(BroadcastMessage message, int length) {
            this.message = message;
            this.length = length;
        }
    }

    /** 按整数类型值转换为 BroadType 枚举 */
    public static BroadType typeOf(int type) {
        // Only 1 maps to SysBroad; 0, negative values and any other number all fall through to
        // PlyBroad.
        if (type == BroadType.SysBroad.getTypeValue()) return BroadType.SysBroad;
        // 其他一律按 PlyBroad 处理
        return BroadType.PlyBroad;
    }

    /**
     * 从指定偏移开始解析一条广播消息
     * @param payload 原始数据
     * @param offset  起始下标（绝对下标）
     * @return 解析结果与消费长度；解析失败返回 null
     *
     * 数据结构：
     * [type(1)]
     * [name_len(4)][name(N)]
     * [text_len(4)][text(M)]
     * [senderId(8)]
     * [seat_count(4)]
     * 其中 SysBroad 消息在 seat_count 之后若数据足够还有额外的 8 字节 extra
     */
    public static ParsedMessage parse(byte[] payload, int offset) {
        if (payload == null) return null;
        // 最小长度：
        // 1B type + 4B nameLen + 0B name + 4B textLen + 0B text + 8B senderId + 4B seat_count
        if (offset + 1 + 4 + 4 + 8 + 4 > payload.length) return null;
        // off is the moving read cursor, while offset stays fixed so the consumed length can be
        // worked out at the end.
        int off = offset;
        
        // read type
        byte type = payload[off];
        off += 1;

        // read name
        int nameLen = ByteUtil.readIntAt(payload, off);
        off += 4;

        // A negative length rejects the whole record instead of letting new String throw.
        if (nameLen < 0) {
            return null;
        }

        // Before decoding the name, this checks that the name and the whole fixed tail (textLen 4,
        // senderId 8, seat_count 4) still fit.
        if (off + nameLen + 4 + 8 + 4 > payload.length) return null;
        String name = new String(payload, off, nameLen);
        off += nameLen;

        // read text
        int textLen = ByteUtil.readIntAt(payload, off);
        off += 4;

        if (textLen < 0) {
            return null;
        }

        // The same check for the text: the text plus senderId and seat_count must fit in the
        // buffer.
        if (off + textLen + 8 + 4 > payload.length) return null;
        String text = new String(payload, off, textLen);
        off += textLen;

        // read senderId (long)
        if (off + 8 > payload.length) return null;
        long senderId = readLong(payload, off);
        off += 8;

        // read seat_count
        if (off + 4 > payload.length) return null;
        int seatCount = ByteUtil.readIntAt(payload, off);
        off += 4;

        // read extra
        long extra = 0L;
        // Extra bytes are taken only when they are present, so a SysBroad record at the end of the
        // buffer still parses. With name "ab" and empty text the record uses 23 bytes, or 31 when
        // 8 more bytes follow. Any 8 bytes that follow a SysBroad record are read as its extra.
        if (type == BroadType.SysBroad.getTypeValue() && off + 8 <= payload.length) {
            extra = readLong(payload, off);
            off += 8;
        }

        BroadcastMessage msg = new BroadcastMessage(seatCount, name, text, senderId, BroadcastMessage.typeOf(type), extra);
        // For example, parse(payload, 10) on a 23-byte record gives off 33, so consumed is 23.
        int consumed = off - offset;
        return new ParsedMessage(msg, consumed);
    }

    public int getSeatCount() {
        return seatCount;
    }

    public String getText() {
        return text;
    }

    public String getName() {
        return name;
    }

    public long getSenderId() {
        return senderId;
    }

    public BroadType getType() {
        return type;
    }

}
