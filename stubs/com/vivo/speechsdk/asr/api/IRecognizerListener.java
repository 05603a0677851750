/* Stand-in for the vivo speech SDK (not served by any registry): the recognition callbacks. */
package com.vivo.speechsdk.asr.api;

import android.os.Bundle;

import com.vivo.speechsdk.api.SpeechError;

public interface IRecognizerListener {
    void onEvent(int event, Bundle bundle);

    void onRecordStart();

    void onVolumeChanged(int volume, byte[] data);

    void onSpeechStart();

    void onSpeechEnd();

    void onError(SpeechError error);

    void onRecordEnd();

    void onResult(int requestId, String result);

    void onEnd();
}
