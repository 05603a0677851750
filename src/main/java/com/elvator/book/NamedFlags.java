/*
 * An immutable holder that pairs a label with two boolean flags, all set once in the constructor.
 */
package com.elvator.book;

public class NamedFlags {
    public final String label;
    public final boolean enabledFlag;
    public final boolean secondaryFlag;

    public NamedFlags(String label, boolean primary, boolean secondary) {
        this.label = label;
        this.enabledFlag = primary;
        this.secondaryFlag = secondary;
    }
}
