/* Stand-in for the vivo speech SDK (not served by any registry): the engine init callback. */
package com.vivo.speechsdk.api;

public interface InitListener {
    void onSuccess();

    void onError(SpeechError error);
}
