/*
 * Computes a request signature from a parameter map. Keys are sorted without regard to case,
 * non-null entries are joined as key=value with &, and list values are expanded into indexed
 * entries. The joined text is hashed with SHA-1, and the lowercase hex of that digest is hashed
 * again with MD5, giving a 32-character lowercase hex string.
 */
package com.elvator.stock.common;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 参数签名计算工具类
 */
public class ClsSignUtil {

    /**
     * 将字节数组转换为十六进制字符串
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking to 0..255 makes each byte print as exactly two hex digits, so a 20-byte
            // SHA-1 digest gives 40 characters.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * 对参数映射计算签名
     *
     * @param params 参数映射，List类型的值按下标展开
     * @return MD5签名字符串
     */
    public static String calcSign(Map<String, Object> params) {
        // 按key排序（忽略大小写）
        TreeMap<Object, Object> treeMap = new TreeMap<>((o1, o2) -> o1.toString().toUpperCase().compareTo(o2.toString().toUpperCase()));
        // Keys that differ only in case compare equal and collapse into one entry, so only one of
        // their values is signed; a null key fails inside the comparator.
        treeMap.putAll(params);

        // 构建签名字符串
        StringBuilder stringBuilder = new StringBuilder();

        // 获取所有键
        List<String> keys = new ArrayList<>();
        Collection<Object> keySet = treeMap.keySet();
        for (Object key : keySet) {
            String k = key.toString();
            keys.add(k);
        }

        // 遍历每个键值对
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            // Lookup by the string form works because the comparator compares toString values,
            // even when the original key was not a String.
            Object value = treeMap.get(key);

            // Null values are left out entirely, with no key and no separator.
            if (value == null) {
                continue;
            }

            if (stringBuilder.length() > 0) {
                stringBuilder.append("&");
            }

            // A list value tags=[a,b] becomes tags[0]=a&tags[1]=b; for example {b=2, A=1,
            // tags=[x]} gives A=1&b=2&tags[0]=x.
            if (value instanceof List) {
                // 处理列表类型
                List<?> list = (List<?>)value;
                for (int j = 0; j < list.size(); j++) {
                    if (j > 0) {
                        stringBuilder.append("&");
                    }
                    stringBuilder.append(key);
                    stringBuilder.append("[");
                    stringBuilder.append(j);
                    stringBuilder.append("]=");
                    stringBuilder.append(list.get(j));
                }
            } else {
                // 处理其他类型
                stringBuilder.append(key);
                stringBuilder.append("=");
                stringBuilder.append(value);
            }
        }

        // 对签名字符串进行SHA-1和MD5处理
        String sha1Result = sha1(stringBuilder.toString());
        // MD5 is applied to the hex text of the SHA-1 digest, not to its raw bytes, so changing
        // either step or their order changes every signature.
        return md5(sha1Result);
    }

    /**
     * 计算MD5哈希值
     */
    private static String md5(String str) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(str.getBytes("UTF-8"));
            return bytesToHex(hash);
        } catch (Exception e) {
            throw new RuntimeException("MD5计算失败", e);
        }
    }

    /**
     * 计算SHA-1哈希值
     */
    private static String sha1(String str) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] hash = digest.digest(str.getBytes("UTF-8"));
            return bytesToHex(hash);
        } catch (Exception e) {
            throw new RuntimeException("SHA-1计算失败", e);
        }
    }
}
