package com.elvator.book.entity;

/**
 * One link of a fetched resource: its url (or, for type "txt", the text itself), the link type and
 * the request method.
 */
public class LiveUrlData {
    private String title;
    private String url;
    private String type;
    private String method;

    public LiveUrlData() {
    }

    public LiveUrlData(String url, String type) {
        this.url = url;
        this.type = type;
    }

    public LiveUrlData(String title, String url, String type, String method) {
        this.title = title;
        this.url = url;
        this.type = type;
        this.method = method;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }
}
