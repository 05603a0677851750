/*
 * Holds the description of one request: a link, data and header maps, an int type and a response
 * style string, plus document, playType and document-style fields. It does no work of its own.
 * Callers fill it through the full constructor, or through the no-argument constructor and
 * setters, and read it back through getters.
 */
package com.elvator.music.bean;

import java.util.Map;

/**
 * Suppresses every compiler warning for the class.
 */
@SuppressWarnings("all")
public class LiveUrlItem {
    /**
     * Both maps are stored as passed, not copied, so later changes made by the caller show through
     * getData and getHeader.
     */
    private Map<String, String> data;
    private String documentStyle;
    private String documentType;
    private Map<String, String> header;
    private String link;
    private String playType;
    private String responseStyle;
    private int type;
    /**
     * Starts false and changes only through setDocument.
     */
    private boolean document = false;
    public LiveUrlItem() {
    }

    /**
     * Leaves documentStyle, documentType and playType null and document false; set them afterwards
     * with setters if they are needed.
     */
    public LiveUrlItem(String link, Map<String, String> data, Map<String, String> header, int type, String responseStyle) {
        this.link = link;
        this.data = data;
        this.header = header;
        this.type = type;
        this.responseStyle = responseStyle;
    }

    public Map<String, String> getData() {
        return data;
    }

    public String getDocumentStyle() {
        return documentStyle;
    }

    public String getDocumentType() {
        return documentType;
    }

    public Map<String, String> getHeader() {
        return header;
    }

    public String getLink() {
        return link;
    }

    public String getPlayType() {
        return playType;
    }

    public String getResponseStyle() {
        return responseStyle;
    }

    public int getType() {
        return type;
    }

    public boolean isDocument() {
        return document;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }

    public void setDocument(boolean document) {
        this.document = document;
    }

    public void setDocumentStyle(String documentStyle) {
        this.documentStyle = documentStyle;
    }

    public void setDocumentType(String documentType) {
        this.documentType = documentType;
    }

    public void setHeader(Map<String, String> header) {
        this.header = header;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setPlayType(String playType) {
        this.playType = playType;
    }

    public void setResponseStyle(String responseStyle) {
        this.responseStyle = responseStyle;
    }

    public void setType(int type) {
        this.type = type;
    }
}
