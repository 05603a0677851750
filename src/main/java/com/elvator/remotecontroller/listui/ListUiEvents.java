/*
 * Declares a final class with no fields, methods or behavior.
 */
package com.elvator.remotecontroller.listui;

public final class ListUiEvents {
}
