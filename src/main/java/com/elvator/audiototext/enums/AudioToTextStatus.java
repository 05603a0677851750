/*
 * Lists the states of a conversion job, each carrying a Chinese display label from getName(); FC
 * states cover format conversion, ARS states cover recognition.
 */
package com.elvator.audiototext.enums;

/**
 * 转写状态
 */

public enum AudioToTextStatus {
    FC_PENDING("等待格式转换"),
    FC_RUNNING("正在格式转换"),
    ARS_PENDING("等待转换"),
    ARS_RUNNING("正在转换"),
    ARS_SUCCESS("转换完成"),
    FC_FAILED("格式转换失败"),
    ARS_FAILED("识别失败"),
    SAVE_FAILED("保存失败"),
    SUCCESS("转换成功"),
    CANCELED("取消转换");


    private String name;

    AudioToTextStatus(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
