/* Stand-in for the Huawei cloud speech recognition SDK (com.huawei.rasr.bean): the kind of a
 * recognition message. */
package com.huawei.rasr.bean;

public enum RespType {
    START, EVENT, RESULT, ERROR, END
}
