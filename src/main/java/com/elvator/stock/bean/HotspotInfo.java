/*
 * Models one hotspot article that works both as a list row and as detail text. getItem builds the
 * row title from topic and publish time, and getDescription cuts content to 300 characters.
 * getSpeakString joins those two with a Chinese comma, and getDetail assembles the full text shown
 * on the detail screen.
 */
package com.elvator.stock.bean;

import android.text.TextUtils;

import com.elvator.common.BaseItem2;

public class HotspotInfo extends BaseItem2 implements IDetail, IInfo {

	private String article_public_id;
	private String topic;
	private String publish_time;
	private String classification;
	private String key_words;
	private String ner;
	private int classify;
	private int sentiment;
	private float negative_score;
	private float neutrality_score;
	private float positive_score;
	private String content;

	private String source_name;
	private String source_url;

	public String getArticle_public_id() {
		return article_public_id;
	}

	public String getClassification() {
		return classification;
	}

	public int getClassify() {
		return classify;
	}

	public String getContent() {
		return content;
	}

	@Override
	protected String getDescription() {
		// Content longer than 300 characters is cut to its first 300; shorter or null content is
		// returned unchanged.
		if(content != null && content.length() > 300) {
			return content.substring(0,300);
		}
		return content;
	}

	@Override
	public String getDetail() {
		// The lines are topic, then publish time, then a 来源 line only when source_name is
		// non-empty, then two blank lines before the content. StringBuilder writes a null topic or
		// time as the text 'null'.
		StringBuilder sb = new StringBuilder();
		sb.append(topic).append("\n");
		sb.append(publish_time).append("\n");
		if(!TextUtils.isEmpty(source_name)) {
			sb.append("来源：").append(source_name).append("\n");
		}
		if(!TextUtils.isEmpty(content)) {
			sb.append("\n\n").append(content);
		}
		return sb.toString();
	}

	@Override
	protected String getItem() {
		// Without a publish time the title is just the topic; otherwise the topic and the time are
		// joined by '-'.
		if(TextUtils.isEmpty(publish_time)) {
			return topic;
		}
		return topic+"-"+publish_time;
	}

	public String getKey_words() {
		return key_words;
	}

	public float getNegative_score() {
		return negative_score;
	}

	public String getNer() {
		return ner;
	}

	public float getNeutrality_score() {
		return neutrality_score;
	}

	public float getPositive_score() {
		return positive_score;
	}

	public String getPublish_time() {
		return publish_time;
	}

	public int getSentiment() {
		return sentiment;
	}

	public String getSource_name() {
		return source_name;
	}

	public String getSource_url() {
		return source_url;
	}

	@Override
	protected String getSpeakString() {
		// With empty content only the title is spoken, so no trailing comma appears. Otherwise the
		// spoken text is the title, then '，', then up to 300 characters of content.
		if(TextUtils.isEmpty(content)) {
			return getItem();
		}
		return getItem() + "，"+ getDescription();
	}

	public String getTopic() {
		return topic;
	}

	public void setArticle_public_id(String article_public_id) {
		this.article_public_id = article_public_id;
	}

	public void setClassification(String classification) {
		this.classification = classification;
	}

	public void setClassify(int classify) {
		this.classify = classify;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setKey_words(String key_words) {
		this.key_words = key_words;
	}

	public void setNegative_score(float negative_score) {
		this.negative_score = negative_score;
	}

	public void setNer(String ner) {
		this.ner = ner;
	}

	public void setNeutrality_score(float neutrality_score) {
		this.neutrality_score = neutrality_score;
	}

	public void setPositive_score(float positive_score) {
		this.positive_score = positive_score;
	}

	public void setPublish_time(String publish_time) {
		this.publish_time = publish_time;
	}

	public void setSentiment(int sentiment) {
		this.sentiment = sentiment;
	}

	public void setSource_name(String source_name) {
		this.source_name = source_name;
	}

	public void setSource_url(String source_url) {
		this.source_url = source_url;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}
}
