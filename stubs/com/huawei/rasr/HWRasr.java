/* Stand-in for the Huawei cloud speech recognition SDK (com.huawei.rasr): the recognizer, under the
 * SDK's own method names (o start, p end speech, k stop, n release). The cloud engine cannot be
 * reached from this host, so a start reports the engine connection error. */
package com.huawei.rasr;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.huawei.rasr.bean.RasrResponse;

public class HWRasr {
    private b_2 listener;

    public HWRasr(Context context) {
    }

    public void o(b_2 listener) {
        this.listener = listener;
        new Handler(Looper.getMainLooper()).post(() -> {
            RasrResponse response = new RasrResponse();
            response.setError_code("SIS.0303");
            response.setError_msg("引擎连接失败。");
            if (this.listener != null) {
                this.listener.b(response);
            }
        });
    }

    public void p() {
        if (listener != null) {
            listener.d();
        }
    }

    public void k() {
        listener = null;
    }

    public void n() {
        listener = null;
    }
}
