/*
 * Describes one recognized segment with a final flag, its start and end position in the audio
 * stream, and an optional result that supplies its text and score.
 */
package com.huawei.rasr.bean;

public class RasrSentence {
    /**
     * 是否为最后一条识别结果。
     */
    private boolean isFinal;
    /**
     * 识别到的分段在音频流中的起始位置。
     */
    private int startTime;
    /**
     * 识别到的分段在音频流中的结束位置。
     */
    private int endTime;
    private RasrResult result;

    public RasrSentence(boolean isFinal, int startTime, int endTime) {
        this.isFinal = isFinal;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public RasrResult getResult() {
        return result;
    }

    /**
     * Returns 0.0 when no result is attached instead of throwing.
     */
    public double getScore(){
        if(result!=null){
            return result.getScore();
        }
        return 0.0;
    }

    public int getStartTime() {
        return startTime;
    }

    /**
     * Returns null when no result is attached, and RasrResponse.getContent then appends that null
     * as text.
     */
    public String getText() {
        if(result!=null){
            return result.getText();
        }
        return null;
    }

    public boolean isFinal() {
        return isFinal;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public void setFinal(boolean aFinal) {
        isFinal = aFinal;
    }

    public void setResult(RasrResult result) {
        this.result = result;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public RasrSentence() {
    }
}
