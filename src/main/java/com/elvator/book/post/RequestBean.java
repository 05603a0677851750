/*
 * Describes a follow-up request, filled by fastjson from a JSON string: link, headers, a type that
 * picks GET or POST, and a responseStyle path. requestLiveUrlDatas sends the request and follows
 * that path through the JSON reply to extract one string into a LiveUrlData. It returns null on a
 * non-OK status, a malformed path or any parse error.
 */
package com.elvator.book.post;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvator.book.entity.LiveUrlData;
import com.github.kevinsawicki.http.HttpRequest;

import java.util.Map;

public class RequestBean {
    public String getResponseStyle() {
        return responseStyle;
    }

    public void setResponseStyle(String responseStyle) {
        this.responseStyle = responseStyle;
    }

    private String responseStyle;
    private Map<String,String> header;
    private String link;
    private int type;

    public Map<String, String> getHeader() {
        return header;
    }

    public String getLink() {
        return link;
    }

    public int getType() {
        return type;
    }

    public void setHeader(Map<String, String> header) {
        this.header = header;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setType(int type) {
        this.type = type;
    }


    /**
     * A type of 0 sends GET and any other value sends POST; the header map is applied as it is.
     */
    public LiveUrlData requestLiveUrlDatas() {
        HttpRequest httpRequest = null;
        if(getType()==0){
            httpRequest = HttpRequest.get(link);
        }else{
            httpRequest = HttpRequest.post(link);
        }
        httpRequest.headers(header);
        if (httpRequest.ok()){
            String body = httpRequest.body();
            String responseStyle1 = getResponseStyle();
            try{
                // responseStyle is segments joined by " > ": a root, then type:key steps, then a
                // tail. E.g. "object > object:data > string:url > hls" parses the body as an
                // object, descends into data, and returns data.url with "hls" as the third
                // LiveUrlData argument; fewer than two segments gives null.
                String[] split1 = responseStyle1.split(" > ");
                if(split1.length<2){
                    return null;
                }
                String total = split1[0];
                String endPlayUrl = split1[split1.length-1];
                String value;
                String[] values;
                String type;
                String key;
                // "list" is checked first, so a root containing both words is treated as a list; a
                // root containing neither falls through to null.
                if(total.contains("list")){
                    // The digits after the first colon index the top-level array, e.g. "list:2"
                    // picks element 2; a root without a colon makes parseInt fail, and the catch
                    // returns null.
                    int index = Integer.parseInt(total.substring(total.indexOf(":") + 1));

                    JSONArray jsonArray = JSON.parseArray(body);
                    JSONObject jsonObject = jsonArray.getJSONObject(index);

                    // Steps run from the second segment to the one before the tail, so the tail is
                    // never read as a step. An "object" step descends, the first "string" step
                    // returns, and a path with no string step ends in null.
                    for(int i = 1;i < split1.length - 1;i++){
                        //拆分键值对
                        value = split1[i];
                        values = value.split(":");
                        type = values[0];
                        key = values[1];
                        if("string".equals(type)) {
                            String bodyString = jsonObject.getString(key);
                            return new LiveUrlData("播放链接", bodyString, endPlayUrl, null);
                        }else if("object".equals(type)){
                            jsonObject = jsonObject.getJSONObject(key);
                        }
                    }
                }else if(total.contains("object")){
                    JSONObject jsonObject = JSON.parseObject(body);
                    for(int i = 1;i < split1.length - 1;i++){
                        //拆分键值对
                        value = split1[i];
                        values = value.split(":");
                        type = values[0];
                        key = values[1];
                        if("string".equals(type)) {
                            String bodyString = jsonObject.getString(key);
                            return new LiveUrlData("播放链接", bodyString, endPlayUrl, null);
                        }else if("object".equals(type)){
                            jsonObject = jsonObject.getJSONObject(key);
                        }
                    }
                }
            }catch (Exception exception){
                exception.printStackTrace();
            }
        }
        return null;
    }
}
