/*
 * Lists three audio output formats, each pairing the short format name returned by getName with
 * the MIME type returned by getMime.
 */
package com.elvator.telrolix.enums;

/**
 * 音频文件输出格式
 */
public enum AudioOutputFormat {
    WAV("wav", "audio/x-wav"),
    MP3("mp3", "audio/x-mpeg"),
    M4A("m4a", "audio/mp4a-latm");

    private String name;
    private String mime;

    AudioOutputFormat(String name, String mime) {
        this.name = name;
        this.mime = mime;
    }

    /**
     * 获取输出格式 mime
     */
    public String getMime() {
        return mime;
    }

    public String getName() {
        return name;
    }
}
