/*
 * Three cancellation modes; declaration order fixes each constant's ordinal value.
 */
package com.elvator.audiototext.enums;

/**
 * 取消转换
 */
public enum CancelStatus {
    NONE,
    DELETE,
    CANCEL
}
