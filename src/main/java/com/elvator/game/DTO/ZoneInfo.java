/*
 * Describes one exchange zone and decodes a list of them from a binary packet. parseList reads a
 * signed count byte and then fixed 33-byte records (a type byte, seven ints and four skipped
 * bytes), stopping before any record that would pass dataLength. The instance methods derive
 * quotas from the parsed fields: getAvailable combines getRemaining, getRemainingLimit and cap,
 * and calcScaled applies rate with an upper clamp.
 */
package com.elvator.game.DTO;

import net.renvatec.ByteUtil;

import java.util.ArrayList;

public class ZoneInfo {
   
    public int type;       // 范围类型
    public int rate;       // 折算比例
    public int value;      // 价值
    public int total;      // 总数量
    public int limit;      // 上限
    public int used;       // 已使用数量
    public int usedLimit;  // 已使用额度
    public int cap;        // 上限（-1无限制）

    public static ArrayList<ZoneInfo> parseList(byte[] packet, int dataLength) {
        ArrayList<ZoneInfo> zones = new ArrayList<>();
        if (packet == null || dataLength < 1) {
            return zones;
        }
        int pos = 0;
        // The count is a signed byte, so raw values 128..255 read as negative and yield an empty
        // list.
        int count = packet[pos++];
        if (count <= 0) {
            return zones;
        }
        
        // 每项：1字节类型，7个int字段，另有4字节保留
        int zoneStructSize = 1 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4;

        for (int i = 0; i < count; i++){
            // Only whole records are read. With dataLength 40, the first record runs from pos 1 to
            // 34; the second would need 34 + 33 = 67 > 40, so one zone is returned.
            if (pos + zoneStructSize > dataLength) {
                break;
            }
            ZoneInfo zone = new ZoneInfo();            
            zone.type = packet[pos++];
            zone.rate = readIntSafe(packet, pos, dataLength); pos += 4;
            zone.value = readIntSafe(packet, pos, dataLength); pos += 4;
            zone.total = readIntSafe(packet, pos, dataLength); pos += 4;
            zone.limit = readIntSafe(packet, pos, dataLength); pos += 4;
            zone.used = readIntSafe(packet, pos, dataLength); pos += 4;
            zone.usedLimit = readIntSafe(packet, pos, dataLength); pos += 4;
            zone.cap = readIntSafe(packet, pos, dataLength); pos += 4;
            // Skips the four trailing bytes that map to no field.
            pos += 4;
            zones.add(zone);
        }        
        return zones;
    }

    /**
     * Returns 0 rather than reading an int that would extend past dataLength.
     */
    private static int readIntSafe(byte[] packet, int pos, int dataLength) {
        if (pos + 4 > dataLength) {
            return 0;
        }
        return ByteUtil.readIntAt(packet, pos);
    }

    /**
     * 按折算比例换算数量，溢出时取Integer.MAX_VALUE
     * @param BeidouAmount 金额
     * @return 换算后的数量
     */
    public int calcScaled(int BeidouAmount) {
        // Widening rate to long avoids int overflow: 100000 * 50000 = 5,000,000,000 exceeds
        // Integer.MAX_VALUE, so the method returns that maximum. Only the upper bound is clamped.
        long result = BeidouAmount * (long)rate;
        if (result > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return (int)result;
    }

    /**
     * 获取剩余总额度
     */
    public int getRemaining(){
        // Clamps at 0 so a used count above total never gives a negative remainder.
        return Math.max(0, total - used);
    }

    /**
     * 是否支持兑换
     */
    public boolean hasRate(){
        return rate > 0;
    }

    /**
     * 计算当前区域的可用额度（考虑全部剩余和剩余上限的最小值，以及cap限制）
     */
    public int getAvailable(){
    	int totalRemaining = getRemaining();
    	int limitRemaining = getRemainingLimit();
    	// Example: total 100, used 30, limit 50, usedLimit 40 give min(70, 10) = 10. A cap of 5
    	// then lowers this to 5, while cap -1 leaves it unchanged.
    	int available = Math.min(totalRemaining, limitRemaining);
    	
    	// 如果有cap限制，考虑cap值
    	if (hasCap()) {
    		if (cap < available) {
    			// Taking the max with 0 makes any negative cap other than -1 mean zero
    			// availability.
    			available = Math.max(0, cap);
    		}
    	}
    	
    	return available;
    }

    /**
     * 获取剩余额度上限
     */
    public int getRemainingLimit(){
        return Math.max(0, limit - usedLimit);
    }

    /**
     * 是否设置了上限
     */
    public boolean hasCap(){
        return cap != -1;
    }

    public String getZoneName(){
        // Type 2 gets one zone name; every other type value gets the other.
        return type == 2 ? "星辰商城" : "星辰圈";
    }
}
