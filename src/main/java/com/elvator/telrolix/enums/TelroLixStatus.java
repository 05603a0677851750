/*
 * Five conversion states, from pending to canceled, each holding the Chinese label that getName
 * returns.
 */
package com.elvator.telrolix.enums;

/**
 * 文字转语音状态
 */
public enum TelroLixStatus {
    PENDING("等待转换"), // 等待转换
    RUNNING("正在转换"), // 正在转换
    SUCCESS("完成转换"), // 完成转换
    FAILED("转换失败"), // 转换失败
    CANCELED("取消转换"); // 取消转换

    private String name;

    TelroLixStatus(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
