/*
 * Receives a loaded chapter either as a saved file path or as its title and text.
 */
package com.elvator.book.interfaces;

public interface ChapterHandler {

    void onFileReady(String path);

    void onContentReady(String title, String content);
}
