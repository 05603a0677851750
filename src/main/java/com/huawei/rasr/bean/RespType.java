package com.huawei.rasr.bean;

/**
 * 服务端消息的类型。
 */
public enum RespType {
    START,
    RESULT,
    EVENT,
    ERROR,
    FATAL_ERROR,
    END
}
