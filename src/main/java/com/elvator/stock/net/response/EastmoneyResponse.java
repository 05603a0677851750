package com.elvator.stock.net.response;

/**
 * 东方财富行情接口的通用响应：{"rc":0,"data":{...}}，代码不存在时 data 为 null
 */
public class EastmoneyResponse<T> {
    private int rc;
    private T data;

    public int getRc() {
        return rc;
    }

    public void setRc(int rc) {
        this.rc = rc;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
