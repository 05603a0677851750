/*
 * An empty static touch method that takes an instance and does nothing.
 */
package com.elvator.music;

public class StubHelper {
    public static void touch(StubHelper stubHelper) {
    }
}
