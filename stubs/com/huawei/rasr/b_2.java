/* Stand-in for the Huawei cloud speech recognition SDK (com.huawei.rasr, no registry serves it): the
 * recognition callbacks, under the SDK's own names: a partial result, an error, end of speech
 * detected, and the end of the session. */
package com.huawei.rasr;

import com.huawei.rasr.bean.RasrResponse;

public interface b_2 {
    void a(RasrResponse response);

    void b(RasrResponse response);

    void c();

    void d();
}
