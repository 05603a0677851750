package com.elvator.newcrawler.bean;

/**
 * A crawled site's source definition, known by its name.
 */
public class Source {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
