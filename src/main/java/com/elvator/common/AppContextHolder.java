package com.elvator.common;

/**
 * DeviceInfo2 under the name some apps import.
 */
public class AppContextHolder extends DeviceInfo2 {
}
