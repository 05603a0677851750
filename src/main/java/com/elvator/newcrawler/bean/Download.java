package com.elvator.newcrawler.bean;

/**
 * A crawled site's download settings.
 */
public class Download {
}
