/*
 * Three menu kinds, each bound by its constructor to a fixed configuration key string that is
 * stored in the private key field.
 */
package com.elvator.shortcut;

public enum STMenuManager$MenuType {
    ShortcutMenu("ConfigShortcutMenuItemsV1"),
    ShortcutMoreMenu("ConfigShortcutMenuMoreItemsV1"),
    OcrMenu("ConfigOCRMenuItemsV1");

        private final String key;

        STMenuManager$MenuType(String key) {
            this.key = key;
        }
}
