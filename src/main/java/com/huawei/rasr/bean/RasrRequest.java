/*
 * Holds the settings of a streaming recognition session and serializes them into a JSON START
 * command. Fields start with defaults: no punctuation, no interim results, 10000 ms head silence,
 * 500 ms tail silence, a 30 s maximum and an empty vocabulary id. Setters override these before
 * constructParams reads them.
 */
package com.huawei.rasr.bean;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;

public class RasrRequest {
    /**
     * This default is in seconds, while the two silence defaults below are in milliseconds.
     */
    private static final int DEFAULT_CONTINUE_SECONDS=30;
    private static final int DEFAULT_TAIL_SILENCE_TIME=500;
    private static final int DEFAULT_HEAD_SILENCE_TIME=10000;



    /**
     * 是否添加标点，默认no
     */
    private String addPunc="no";
    /**
     * 音频格式
     */
    private String audioFormat;
    /**
     * 中间结果显示方式，可选值不返回中间识别结果no，返回中间识别结果yes，默认值为no
     */
    private String intermediateResult="no";
    /**
     * 语音识别属性，语言+领域
     */
    private String property;
    /**
     * 判定为头部无声的静音时长，头部vad等待语音时间，单位ms
     */
    private int vadHead=DEFAULT_HEAD_SILENCE_TIME;
    /**
     * 尾部vad等待时间，单位ms
     */
    private int vadTail=DEFAULT_TAIL_SILENCE_TIME;
    /**
     * 流识别总音频最大处理时长/s，默认值为30s
     */
    private int maxSeconds=DEFAULT_CONTINUE_SECONDS;

    /**
     * 自学习模型的vocabulary_id
     */
    private String vocabularyId="";


    /**
     * Only audio format and property are given here; every other field keeps its default.
     */
    public RasrRequest(String audioFormat, String property) {
        this.audioFormat = audioFormat;
        this.property = property;
    }
    /**
     * Each call builds a fresh object from the current field values; with defaults the config
     * holds add_punc "no", vad_head 10000, vad_tail 500, max_seconds 30 and interim_results "no",
     * and the intermediateResult field is sent under the key interim_results.
     */
    public String constructParams() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("command", "START");
        JSONObject config = new JSONObject();
        config.put("audio_format", getAudioFormat());
        config.put("property", getProperty());
        config.put("add_punc", getAddPunc());
        config.put("vad_head", getVadHead());
        config.put("vad_tail", getVadTail());
        config.put("max_seconds", getMaxSeconds());
        config.put("interim_results", getIntermediateResult());
        // vocabulary_id is sent only when set to a non-empty value, so both the default empty
        // string and null leave the key out.
        if (!TextUtils.isEmpty(getVocabularyId())){
            config.put("vocabulary_id", getVocabularyId());
        }
        jsonObject.put("config", config);
        return jsonObject.toJSONString();
    }

    public String getAddPunc() {
        return addPunc;
    }

    public String getAudioFormat() {
        return audioFormat;
    }

    public String getIntermediateResult() {
        return intermediateResult;
    }

    public int getMaxSeconds() {
        return maxSeconds;
    }

    public String getProperty() {
        return property;
    }

    public int getVadHead() {
        return vadHead;
    }

    public int getVadTail() {
        return vadTail;
    }

    public String getVocabularyId() {
        return vocabularyId;
    }

    public void setAddPunc(String addPunc) {
        this.addPunc = addPunc;
    }

    public void setAudioFormat(String audioFormat) {
        this.audioFormat = audioFormat;
    }

    public void setIntermediateResult(String intermediateResult) {
        this.intermediateResult = intermediateResult;
    }

    public void setMaxSeconds(int maxSeconds) {
        this.maxSeconds = maxSeconds;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public void setVadHead(int vadHead) {
        this.vadHead = vadHead;
    }

    public void setVadTail(int vadTail) {
        this.vadTail = vadTail;
    }

    public void setVocabularyId(String vocabularyId) {
        this.vocabularyId = vocabularyId;
    }

    /**
     * Leaves audioFormat and property null until their setters are called.
     */
    public RasrRequest() {
    }
}
