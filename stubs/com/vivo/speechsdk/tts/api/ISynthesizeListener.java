/* Stand-in for the vivo speech SDK (not served by any registry): the synthesis callbacks. */
package com.vivo.speechsdk.tts.api;

import android.os.Bundle;

import com.vivo.speechsdk.api.SpeechError;

public interface ISynthesizeListener {
    void onSpeakBegin();

    void onBufferProgress(int percent, int position, int sequence, byte[] audio);

    void onSpeakPaused();

    void onSpeakResumed();

    void onPlayProgress(int percent, int begin, int end);

    void onPlayCompleted();

    void onEnd();

    void onError(SpeechError error);

    void onEvent(int event, Bundle bundle);
}
