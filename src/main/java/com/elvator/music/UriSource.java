package com.elvator.music;

import android.net.Uri;

/**
 * Pairs a content URI with the name PlayableSource shows as its title.
 */
class UriSource {
	private Uri uri;

	public UriSource(Uri uri, String name) {
		this.name = name;
		this.uri = uri;
	}

	private String name;
	

	public String getName() {
		return name;
	}

	public Uri getUri() {
		return uri;
	}

	
}
