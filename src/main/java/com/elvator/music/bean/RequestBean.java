/*
 * Describes one HTTP request plus a path into its JSON reply, and requestLiveUrlDatas sends the
 * request and follows that path to a play URL. The response style is a chain of segments joined by
 * " > ". The first segment says whether the body is an array (with an index) or an object, the
 * middle ones step into nested objects, and the last one is the URL type passed on with the
 * result.
 */
package com.elvator.music.bean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvator.book.entity.LiveUrlData;
import com.github.kevinsawicki.http.HttpRequest;

import java.util.Map;

public class RequestBean {
    private String link;
    private Map<String, String> header;
    private int type;
    private String responseStyle;

    public Map<String, String> getHeader() {
        return header;
    }

    public String getLink() {
        return link;
    }

    public String getResponseStyle() {
        return responseStyle;
    }

    public int getType() {
        return type;
    }

    @SuppressWarnings("all")
    public LiveUrlData requestLiveUrlDatas() {
        HttpRequest request = null;
        // Type 0 sends a GET; any other value sends a POST.
        if (getType() == 0) {
            request = HttpRequest.get(link);
        } else {
            request = HttpRequest.post(link);
        }
        request.headers(header);
        // A response that is not a success gives null without reading the body.
        if (request.ok()) {
            String data = request.body();
            String responseStyle = getResponseStyle();
            try {
                String[] styles = responseStyle.split(" > ");
                if (styles.length >=2) {
                    String dataType = styles[0];
                    String urlType = styles[styles.length - 1];
                    JSONObject object;
                    // "list" is checked first, so a first segment containing both words is treated
                    // as an array.
                    if (dataType.contains("list")) {
                        // The array index follows the colon, e.g. "list:0" selects element 0.
                        int id = Integer.parseInt(dataType.substring(dataType.indexOf(":") + 1));
                        JSONArray array = JSON.parseArray(data);
                        object = array.getJSONObject(id);
                        // Middle segments are type:key pairs: object:key steps into that object,
                        // and the first string:key ends the walk. For "list:0 > object:data >
                        // string:url > m3u8" the code takes element 0, enters data, reads url and
                        // returns it with type m3u8.
                        for (int i = 1; i < styles.length - 1; i++) {
                            String sty = styles[i];
                            String[] ss = sty.split(":");
                            String type = ss[0];
                            String key = ss[1];
                            if ("string".equals(type)) {
                                String url = object.getString(key);
                                return new LiveUrlData("播放链接", url, urlType, null);
                            } else if ("object".equals(type)) {
                                object = object.getJSONObject(key);
                            }
                        }
                    } else if(dataType.contains("object")) {
                        object = JSON.parseObject(data);
                        for (int i = 1; i < styles.length - 1; i++) {
                            String sty = styles[i];
                            String[] ss = sty.split(":");
                            String type = ss[0];
                            String key = ss[1];
                            if ("string".equals(type)) {
                                String url = object.getString(key);
                                return new LiveUrlData("播放链接", url, urlType, null);
                            } else if ("object".equals(type)) {
                                object = object.getJSONObject(key);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                //ignore
            }

        }
        // The result is null after a failed request, fewer than two segments, a first segment
        // naming neither list nor object, a path with no string step, or any exception thrown
        // while parsing, which the catch swallows.
        return null;
    }

    public void setHeader(Map<String, String> header) {
        this.header = header;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setResponseStyle(String responseStyle) {
        this.responseStyle = responseStyle;
    }

    public void setType(int type) {
        this.type = type;
    }
}
