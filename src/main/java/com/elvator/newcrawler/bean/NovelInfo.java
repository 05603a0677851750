package com.elvator.newcrawler.bean;

/**
 * A crawled site's novel-info settings.
 */
public class NovelInfo {
}
