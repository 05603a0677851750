package com.elvator.common;

/**
 * HoverEventHelper under the name some views import.
 */
public class MotionEventCopier extends HoverEventHelper {
}
