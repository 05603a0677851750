/* Stand-in for the Huawei cloud speech recognition SDK (com.huawei.rasr.bean): the event of a
 * recognition message. */
package com.huawei.rasr.bean;

public enum EventType {
    START, END, ERROR, FATAL_ERROR, EXCEEDED_SILENCE
}
