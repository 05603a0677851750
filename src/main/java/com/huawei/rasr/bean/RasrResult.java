package com.huawei.rasr.bean;

/**
 * 分段的识别文本和置信度。
 */
public class RasrResult {
    private String text;
    private double score;

    public RasrResult() {
    }

    public String getText() {
        return text;
    }

    public double getScore() {
        return score;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setScore(double score) {
        this.score = score;
    }
}
