package com.elvator.stock.net.response;

import com.elvator.stock.bean.KLineNode;

import java.util.ArrayList;
import java.util.List;

/**
 * K线接口响应中的 data 部分。klines 每行为
 * "日期,开盘,收盘,最高,最低,成交量,成交额,振幅,涨跌幅,涨跌额,换手率"，按时间由旧到新
 */
public class EastmoneyKlineResponse {
    private String code;
    private String name;
    private int decimal;
    private List<String> klines;
    private List<KLineNode> nodes;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDecimal() {
        return decimal;
    }

    public void setDecimal(int decimal) {
        this.decimal = decimal;
    }

    public void setKlines(List<String> klines) {
        this.klines = klines;
        this.nodes = null;
    }

    /** 解析后的K线节点（可修改的列表），无数据时为空列表 */
    public List<KLineNode> getKlines() {
        if (nodes == null) {
            nodes = new ArrayList<>();
            if (klines != null) {
                for (String line : klines) {
                    String[] v = line.split(",");
                    KLineNode node = new KLineNode();
                    node.setDate(v[0]);
                    node.setOpen(Double.parseDouble(v[1]));
                    node.setClose(Double.parseDouble(v[2]));
                    node.setHigh(Double.parseDouble(v[3]));
                    node.setLow(Double.parseDouble(v[4]));
                    node.setVolume(Double.parseDouble(v[5]));
                    node.setAmount(Double.parseDouble(v[6]));
                    node.setAmplitude(Double.parseDouble(v[7]));
                    node.setChangePercent(Double.parseDouble(v[8]));
                    node.setChangeAmount(Double.parseDouble(v[9]));
                    node.setTurnoverRate(Double.parseDouble(v[10]));
                    nodes.add(node);
                }
            }
        }
        return nodes;
    }

    @Override
    public String toString() {
        return "EastmoneyKlineResponse{code=" + code + ", name=" + name + ", klines=" + (klines == null ? 0 : klines.size()) + "}";
    }
}
