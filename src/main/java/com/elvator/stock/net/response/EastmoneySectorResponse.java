package com.elvator.stock.net.response;

import java.util.List;
import java.util.Map;

/**
 * clist 列表接口响应中的 data 部分：总条数和本页各行（字段名 f2、f12……）
 */
public class EastmoneySectorResponse {
    private int total;
    private List<Map<String, Object>> diff;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<Map<String, Object>> getDiff() {
        return diff;
    }

    public void setDiff(List<Map<String, Object>> diff) {
        this.diff = diff;
    }

    @Override
    public String toString() {
        return "EastmoneySectorResponse{total=" + total + ", diff=" + diff + "}";
    }
}
