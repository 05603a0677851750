/*
 * Declares static hooks for NavigableListDialog pages: command picked, item picked and page
 * loaded. Their bodies are empty, so calling them has no effect.
 */
package com.elvator.book;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;

public final class ListDialogUtils {

    public static void onCommandPicked(final NavigableListDialog.ListPageProvider page,
                                       final NavigableListDialog holder, final CommandItem tag) {
    }

    public static void onItemPicked(final NavigableListDialog.ListPageProvider page,
                                    final NavigableListDialog holder, final BaseItem2 item) {
    }

    public static void onPageLoaded(final NavigableListDialog.ListPageProvider page) {
    }
}
