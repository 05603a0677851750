package com.elvator.music;

/**
 * A song handed in by url from another app, with the title to show for it.
 */
public class PlaylistItem {
	private String title;
	private String url;

	public PlaylistItem(String title, String url) {
		this.title = title;
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}
}
