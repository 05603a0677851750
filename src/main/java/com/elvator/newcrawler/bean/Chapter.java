package com.elvator.newcrawler.bean;

/**
 * A site's chapter rules, each "selector、mode": list selects the chapter entries, name and url
 * are read inside each entry, content on the chapter page; clean is JSON of text to replace.
 */
public class Chapter {
    private String list;
    private String name;
    private String url;
    private String content;
    private String clean;

    public String getList() {
        return list;
    }

    public void setList(String list) {
        this.list = list;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getClean() {
        return clean;
    }

    public void setClean(String clean) {
        this.clean = clean;
    }
}
