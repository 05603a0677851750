/*
 * List row used by the music screens. It holds a title, two descriptions, optional speech text and
 * an arbitrary entity. getSpeakString builds the text read aloud from the title and descriptions.
 * The text fields are marked serialize=false, and toJSONString also applies the shared filter to
 * drop the base-class display properties. As a result, the JSON output carries mainly the entity.
 */
package com.elvator.music.post;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.PropertyFilter;
import com.elvator.common.BaseItem2;
import com.elvator.support.Fusion;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BeanListItem extends BaseItem2 {
    private String item;
    private String description;
    private String speakString;
    private String description2;
    private Object entity;
    /**
     * This static list is shared by every instance and by the filter. Adding a name here removes
     * that property from every item's JSON output.
     */
    private static List<String> fieldSet = new ArrayList<String>();

    static {
        fieldSet.add("commonIconId");
        fieldSet.add("multiSelected");
        fieldSet.add("transFormedCommonTitle");
        fieldSet.add("isDummy");
        fieldSet.add("itemId");
        fieldSet.add("commonTitle");
        fieldSet.add("item");
        fieldSet.add("speakString");
        fieldSet.add("description");
    }

    // Leaves the listed properties out of the JSON output
    protected static final PropertyFilter filter = new PropertyFilter() {
        // This does a linear scan over fieldSet for each property written. A matching name returns
        // false, so the property is skipped; any other name returns true.
        public boolean apply(Object object, String name, Object value) {
            Iterator iterator = fieldSet.iterator();

            while (iterator.hasNext()) {
                String fieldName = (String) iterator.next();
                if (fieldName.equals(name)) {
                    return false;
                }
            }
            return true;
        }
    };

    public BeanListItem() {

    }

    /**
     * The two-argument form leaves description2, speakString and entity null.
     */
    public BeanListItem(String item, String description) {
        this.item = item;
        this.description = description;
    }

    public BeanListItem(String item, String description, String description2, String speakString) {
        this.item = item;
        this.description = description;
        this.description2 = description2;
        this.speakString = speakString;
    }

    /**
     * This form pairs a title with a backing object and leaves all the text fields null.
     */
    public BeanListItem(String item, Object entity) {
        this.item = item;
        this.entity = entity;
    }

    public BeanListItem(String item, String description, String speakString) {
        this.item = item;
        this.description = description;
        this.speakString = speakString;
    }

    public static PropertyFilter getPropertyFilter() {
        return filter;
    }

    @JSONField(serialize = false)
    public String getDescription() {
        return description;
    }

    @JSONField(serialize = false)
    public String getDescription2() {
        return description2;
    }

    public Object getEntity() {
        return entity;
    }

    @JSONField(serialize = false)
    public String getItem() {
        return item;
    }

    @JSONField(serialize = false)
    public String getSpeakString() {
        // When item or description is non-null, the text is rebuilt on every call and overwrites
        // any speakString set earlier. Only when both are null does a stored speakString come
        // back. The description gets a full-width comma and description2 an ASCII one. For
        // example, item "A", description "B" and description2 "C" give "A，B,C". An empty item with
        // description "B" gives a leading "，B".
        if (item != null || description != null) {
            StringBuilder tts = new StringBuilder();
            if (!Fusion.isEmpty(item)) {
                tts.append(item);
            }
            if (!Fusion.isEmpty(description)) {
                tts.append("，");
                tts.append(description);
            }
            if (!Fusion.isEmpty(description2)) {
                tts.append(",");
                tts.append(description2);
            }
            speakString = tts.toString();
        }
        return speakString;
    }

    @JSONField(serialize = false)
    public void setDescription(String description) {
        this.description = description;
    }

    @JSONField(serialize = false)
    public void setDescription2(String description2) {
        this.description2 = description2;
    }

    public void setEntity(Object entity) {
        this.entity = entity;
    }

    @JSONField(serialize = false)
    public void setItem(String item) {
        this.item = item;
    }

    @JSONField(serialize = false)
    public void setSpeakString(String speakString) {
        this.speakString = speakString;
    }

    /**
     * The filter removes the listed properties, and serialize=false has already excluded the text
     * getters, so entity and any remaining BaseItem2 properties are what stay.
     */
    public String toJSONString() {
        return JSON.toJSONString(this, filter);
    }
}
