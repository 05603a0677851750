package com.huawei.rasr;

import com.huawei.rasr.bean.RasrResponse;

/**
 * HWRasr 的回调，都在主线程上调用：a 识别结果，b 出错，c 说话结束，d 识别完成。
 */
public interface b_2 {
    void a(RasrResponse response);

    void b(RasrResponse response);

    void c();

    void d();
}
