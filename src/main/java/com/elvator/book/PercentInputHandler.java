/*
 * Turns a percentage typed in the main menu into a file offset, moves the reader there and closes
 * the menu.
 */
package com.elvator.book;

import com.elvator.support.app.InputDialog;

class PercentInputHandler implements InputDialog.IInputHandler {
    final MainMenuCallback outer;
    final NavigableListDialog dialog;

    PercentInputHandler(MainMenuCallback mainMenuCallback, NavigableListDialog dialog) {
        this.outer = mainMenuCallback;
        this.dialog = dialog;
    }

    @Override
    public void onInput(final String text) {
        // The input was opened with PercentValidator, which rejects anything outside 0 to 100.
        int percent = Integer.valueOf(text);
        // Multiplying before dividing keeps short files accurate: a length of 250 and 50 percent
        // give offset 125, and 100 percent gives the file length.
        long pos = outer.pager.getFileLength() * percent / 100;
        outer.manager.reader.jumpToOffset(pos, true);
        dialog.dismiss();
    }
}
