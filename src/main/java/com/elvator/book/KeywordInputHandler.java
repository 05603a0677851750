/*
 * Receives the keyword typed for a book search and hands it, with the main menu's pager, to
 * ReadingMenuManager.searchKeyword, which runs the search in the background.
 */
package com.elvator.book;

import com.elvator.support.app.InputDialog;

class KeywordInputHandler implements InputDialog.IInputHandler {

    final MainMenuCallback outer;

    KeywordInputHandler(final MainMenuCallback mainMenuCallback) {
        this.outer = mainMenuCallback;
    }

    @Override
    public void onInput(final String text) {
        outer.manager.searchKeyword(outer.pager, text);
    }

}
