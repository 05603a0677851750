/*
 * Models one recognition message: its event, result type, recognized segments, error information
 * and a trace id. getContent joins the text of all segments. The error accessors translate known
 * service error codes through a static table into Chinese messages, falling back to the server's
 * raw message for codes not in the table.
 */
package com.huawei.rasr.bean;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RasrResponse {
    /**
     * Filled once in the static initializer and only read afterwards; a code missing from this
     * table falls through to error_msg in getErrorMsg.
     */
    private static final Map<String,String> errorMap=new HashMap<>();
    static {
        errorMap.put("SIS.0001","连接错误，如连接obs错误或者连接redis错误。");
        errorMap.put("SIS.0003"," token缺少用户信息或者委托已创建或者内部错误。");
        errorMap.put("SIS.0100","服务内部错误。");
        errorMap.put("SIS.0101","验证Token异常。");
        errorMap.put("SIS.0102","鉴权信息缺失。");
        errorMap.put("SIS.0012","请求体中字段缺失。");
        errorMap.put("SIS.0031","请求参数不支持。");
        errorMap.put("SIS.0032"," 请求体中的json不正确。");
        errorMap.put("SIS.0022","产品不可购买。");
        errorMap.put("SIS.0023","产品购买失败。");
        errorMap.put("SIS.0024","不允许更新限制。");
        errorMap.put("SIS.0301","输入的audio_format参数不匹配模型。");
        errorMap.put("SIS.0302","ASR内部服务异常。");
        errorMap.put("SIS.0303","引擎连接失败。");
        errorMap.put("SIS.0304","音频等待超时。");
        errorMap.put("SIS.0305","引擎异常。");
        errorMap.put("SIS.0306","语音识别异常。");
        errorMap.put("SIS.0307","任务异常。");
        errorMap.put("SIS.0310","您没有说话哦！");
    }




    /**
     * 当前消息的事件。
     */
    private EventType event;
    /**
     * 当前结果的类型。
     */
    private RespType resp_type;
    /**
     * 识别结果中的文本。
     */
    private List<RasrSentence> segments;
    /**
     * 错误原因。
     */
    private String reason;
    /**
     * 错误码
     */
    private String error_code;

    private String traceId;
    private String error_msg;


    /**
     * Sets only the trace id and segments; event, type and error fields stay null.
     */
    public RasrResponse(String traceId, List<RasrSentence> segment) {
        this.traceId = traceId;
        this.segments = segment;
    }
    /**
     * Appends segment texts in list order with no separator; a null list gives an empty string,
     * and a sentence without a result adds the four characters null, because StringBuilder.append
     * writes a null String that way.
     */
    public String getContent(){
        StringBuilder sb=new StringBuilder();
        if (segments!=null){
            for (RasrSentence sentence:segments){
                sb.append(sentence.getText());
            }
        }
        return sb.toString();
    }

    public String getErrorMsg() {
        // The table wins over the server's own message whenever the code is known, so SIS.0304
        // returns the table's audio-timeout text even when error_msg is set.
        if (!TextUtils.isEmpty(error_code)&&errorMap.containsKey(error_code)){
            return errorMap.get(error_code);
        }else {
            return error_msg;
        }
    }

    public RasrResponse() {
    }

    public String getError_code() {
        // SIS.0310, the no-speech code, comes back as an empty string here while getErrorMsg still
        // returns its table message; every other code, including null, is returned unchanged.
        if(TextUtils.equals("SIS.0310",error_code)){
            return "";
        }
        return error_code;
    }

    public String getError_msg() {
        return error_msg;
    }

    public EventType getEvent() {
        return event;
    }

    public String getReason() {
        return reason;
    }

    public RespType getResp_type() {
        return resp_type;
    }

    public List<RasrSentence> getSegments() {
        return segments;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setError_code(String error_code) {
        this.error_code = error_code;
    }

    public void setError_msg(String error_msg) {
        this.error_msg = error_msg;
    }

    public void setEvent(EventType event) {
        this.event = event;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setResp_type(RespType resp_type) {
        this.resp_type = resp_type;
    }

    public void setSegments(List<RasrSentence> segments) {
        this.segments = segments;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

}
