/* Stand-in for the Huawei cloud speech recognition SDK (com.huawei.rasr.bean): the recognized text
 * of one sentence. */
package com.huawei.rasr.bean;

public class RasrResult {
    private String text;
    private double score;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }
}
