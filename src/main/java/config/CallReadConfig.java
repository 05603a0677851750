package config;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvator.news.NewsServiceHelper;

/**
 * Settings of the news auto-reading and its clock, kept in the "dmnews" preferences.
 */
public class CallReadConfig {
	private static final CallReadConfig instance = new CallReadConfig();

	private static final String NEWS_SOURCE = "news_source";
	private static final String CLOCK_ENABLED = "clock_enabled";
	private static final String CLOCK_TIME = "clock_time";
	private static final String AUTO_SPEAK = "auto_speak";
	private static final String AUTO_READ_NEXT = "auto_read_next";
	private static final String CRAWL_RULE_JSON = "crawl_rule_json";
	private static final String CATEGORY_LINK = "category_link";
	private static final String CATEGORY_NAME = "category_name";
	private static final String FIRST_AUTO_READ_HELP = "first_auto_read_help";

	public static CallReadConfig getInstance() {
		return instance;
	}

	private SharedPreferences sp() {
		return NewsServiceHelper.getInstance().getContext().getSharedPreferences("dmnews", Context.MODE_PRIVATE);
	}

	public String getNewsSource() {
		return sp().getString(NEWS_SOURCE, null);
	}

	public void setNewsSource(String source) {
		sp().edit().putString(NEWS_SOURCE, source).commit();
	}

	public boolean isClockEnabled() {
		return sp().getBoolean(CLOCK_ENABLED, false);
	}

	public void setClockEnabled(boolean enabled) {
		sp().edit().putBoolean(CLOCK_ENABLED, enabled).commit();
	}

	/**
	 * The clock is read only while it is enabled.
	 */
	public boolean isClockReadEnabled() {
		return isClockEnabled();
	}

	/**
	 * "hour-minute" without padding, e.g. "7-5"; 7:30 until set.
	 */
	public String getClockTime() {
		return sp().getString(CLOCK_TIME, "7-30");
	}

	public void setClockTime(String time) {
		sp().edit().putString(CLOCK_TIME, time).commit();
	}

	/**
	 * The clock time as spoken, e.g. "7点05分".
	 */
	public String getClockTimeText() {
		String[] time = getClockTime().split("-");
		return time[0] + "点" + String.format("%02d", Integer.parseInt(time[1])) + "分";
	}

	public boolean isAutoSpeak() {
		return sp().getBoolean(AUTO_SPEAK, false);
	}

	public void setAutoSpeak(boolean autoSpeak) {
		sp().edit().putBoolean(AUTO_SPEAK, autoSpeak).commit();
	}

	public boolean isAutoReadNext() {
		return sp().getBoolean(AUTO_READ_NEXT, true);
	}

	/**
	 * The crawl rule of the chosen source, as set by setCrawlRuleJson.
	 */
	public String getCrawlSourceJson() {
		return sp().getString(CRAWL_RULE_JSON, null);
	}

	public void setCrawlRuleJson(String json) {
		sp().edit().putString(CRAWL_RULE_JSON, json).commit();
	}

	public String getCrawlCategoryLink() {
		return sp().getString(CATEGORY_LINK, null);
	}

	public void setCategoryLink(String link) {
		sp().edit().putString(CATEGORY_LINK, link).commit();
	}

	public void setCategoryName(String name) {
		sp().edit().putString(CATEGORY_NAME, name).commit();
	}

	public boolean isFirstAutoReadHelp() {
		return sp().getBoolean(FIRST_AUTO_READ_HELP, true);
	}

	public void setFirstAutoReadHelp(Boolean first) {
		sp().edit().putBoolean(FIRST_AUTO_READ_HELP, first).commit();
	}
}
