package com.huawei.rasr.bean;

/**
 * EVENT 消息的事件：检测到语音开始、语音结束，头部静音超时，音频超长。
 */
public enum EventType {
    VOICE_START,
    VOICE_END,
    EXCEEDED_SILENCE,
    EXCEEDED_AUDIO
}
