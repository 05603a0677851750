package com.huawei.rasr;

import com.huawei.rasr.bean.RasrResponse;

/**
 * HWRasr 的回调，都在主线程上调用。
 */
public interface RasrListener {
    void onResult(RasrResponse response);

    void onError(RasrResponse response);

    void onSpeechEnd();

    void onComplete();
}
