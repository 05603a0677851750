/*
 * JSON-shaped wrapper with a stat string and a list of EastDayEntry news items. Each entry shows
 * its title as the item. Its description is made from an optional tag plus a relative time from
 * DateUtils.formatTimeAgo.
 */
package com.elvator.news;

import com.elvator.common.BaseItem2;
import com.elvator.news.chanel.DateUtils;

import java.util.List;

public class EastDayItem {

    private String stat;
    private List<EastDayEntry> data;

    public List<EastDayEntry> getData() {
        return data;
    }

    public String getStat() {
        return stat;
    }

    public void setData(List<EastDayEntry> data) {
        this.data = data;
    }

    public void setStat(String stat) {
        this.stat = stat;
    }

    /**
     * The constructor sets title, time, summary and url but leaves tag null, so entries built
     * through it describe only their time.
     */
    public static class EastDayEntry extends BaseItem2 {
        private String title;

        private String summary;

        private String time;
        private String url;

        private String tag;

        public EastDayEntry(String title, String time, String summary, String url) {
            this.title = title;
            this.summary = summary;
            this.time = time;
            this.url = url;
        }

        @Override
        protected String getItem() {
            return title;
        }

        /**
         * Tag and formatted time are joined by an ASCII comma only when both are present. With
         * neither, the result is an empty string rather than null, so getSpeakString still appends
         * its comma after the title.
         */
        @Override
        protected String getDescription() {
            StringBuffer buffer = new StringBuffer();
            if(tag != null) {
                buffer.append(tag);
            }
            if(time != null) {
                String s = DateUtils.formatTimeAgo(time);
                if(buffer.length() > 0) {
                    buffer.append(",");
                }
                buffer.append(s);
            }
            return buffer.toString();
        }

        @Override
        protected String getSpeakString() {
            return title + "," + getDescription();
        }

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }
    }

}
