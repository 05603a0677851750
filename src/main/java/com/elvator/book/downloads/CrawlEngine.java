package com.elvator.book.downloads;

/**
 * Logging switches of the download service.
 */
class CrawlEngine {
    static final boolean DEBUG = false;
    static final boolean VERBOSE = false;
}
