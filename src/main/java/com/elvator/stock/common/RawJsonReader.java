package com.elvator.stock.common;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

/**
 * 从 raw 目录读取 JSON 文件的工具类
 */
public class RawJsonReader {

    /**
     * 读取 raw 目录中的 JSON 文件为字符串
     * @param context Context 用于访问资源
     * @param resId raw 文件资源ID
     * @return JSON 字符串内容，读取失败返回 null
     */
    public static String readJsonString(Context context, int resId) {
        // Line terminators are dropped while reading, so the result is the lines joined without
        // newlines.
        StringBuilder stringBuilder = new StringBuilder();

        // Both the stream and the reader are closed by try-with-resources, even when reading
        // fails.
        try (InputStream inputStream = context.getResources().openRawResource(resId);
            BufferedReader reader = new BufferedReader(
                new InputStreamReader(inputStream, "UTF-8"))) {

            String line;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including an unknown resource id, is printed and reported as null
            // rather than thrown.
            return null;
        }

        // An empty resource gives an empty string, not null.
        return stringBuilder.toString();
    }

    /**
     * 读取 raw 目录中的 JSON 文件并转换为 JavaBean
     * @param context Context 用于访问资源
     * @param resId raw 文件资源ID
     * @param clazz 目标 JavaBean 的 Class 对象
     * @param <T> 泛型类型
     * @return JavaBean 对象，解析失败返回 null
     */
    public static <T> T readJsonToBean(Context context, int resId, Class<T> clazz) {
        // A read failure and a parse failure both give null, so callers cannot tell them apart.
        // The same holds for every reader below.
        String jsonStr = readJsonString(context, resId);
        if (jsonStr == null) {
            return null;
        }

        try {
            return JSON.parseObject(jsonStr, clazz);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 读取 raw 目录中的 JSON 文件并转换为 JSONObject
     * @param context Context 用于访问资源
     * @param resId raw 文件资源ID
     * @return JSONObject 对象，解析失败返回 null
     */
    public static JSONObject readJsonToJSONObject(Context context, int resId) {
        String jsonStr = readJsonString(context, resId);
        if (jsonStr == null) {
            return null;
        }

        try {
            return JSON.parseObject(jsonStr);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 读取 raw 目录中的 JSON 文件并转换为 JSONArray
     * @param context Context 用于访问资源
     * @param resId raw 文件资源ID
     * @return JSONArray 对象，解析失败返回 null
     */
    public static JSONArray readJsonToJSONArray(Context context, int resId) {
        String jsonStr = readJsonString(context, resId);
        if (jsonStr == null) {
            return null;
        }

        try {
            return JSON.parseArray(jsonStr);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 读取 raw 目录中的 JSON 文件并转换为 List
     * @param context Context 用于访问资源
     * @param resId raw 文件资源ID
     * @param clazz 目标元素的 Class 对象
     * @param <T> 泛型类型
     * @return List 对象，解析失败返回 null
     */
    public static <T> java.util.List<T> readJsonToList(Context context, int resId, Class<T> clazz) {
        String jsonStr = readJsonString(context, resId);
        if (jsonStr == null) {
            return null;
        }

        try {
            return JSON.parseArray(jsonStr, clazz);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
