/* Stand-in for the vivo speech SDK (not served by any registry): an engine error, its code and description. */
package com.vivo.speechsdk.api;

public class SpeechError {
    private final int code;
    private final String description;

    public SpeechError(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
