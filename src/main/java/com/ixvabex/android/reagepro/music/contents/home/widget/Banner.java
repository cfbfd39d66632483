package com.ixvabex.android.reagepro.music.contents.home.widget;

import android.os.Bundle;

/**
 * One banner of the new home screen, from an entry of the action's
 * <code>images[]</code>.
 * <p>
 * Keys of an entry:
 * <ul>
 * <li><code>contents_home_banner_image_url</code>: URL of the banner image</li>
 * <li><code>contents_home_banner_url</code>: URL opened on a tap (a URL ending
 * in "xml" is a discography detail feed)</li>
 * <li><code>contents_home_banner_title</code>: text shown over the banner</li>
 * </ul>
 */
public class Banner {

	static final String KEY_IMAGE_URL = "contents_home_banner_image_url";
	static final String KEY_URL = "contents_home_banner_url";
	static final String KEY_TITLE = "contents_home_banner_title";

	private final String mImageUrl;
	private final String mUrl;
	private final String mTitle;

	private Banner(String imageUrl, String url, String title) {
		mImageUrl = imageUrl;
		mUrl = url;
		mTitle = title;
	}

	/**
	 * Create a banner from an <code>images[]</code> entry
	 *
	 * @param config the entry
	 * @return the banner
	 */
	public static Banner fromConfig(Bundle config) {
		return new Banner(getText(config, KEY_IMAGE_URL), getText(config, KEY_URL), getText(config, KEY_TITLE));
	}

	private static String getText(Bundle config, String key) {
		// the configuration turns numeric values into ints
		Object value = (config != null ? config.get(key) : null);
		return (value != null ? String.valueOf(value) : null);
	}

	public String getImageUrl() {
		return mImageUrl;
	}

	/**
	 * @return URL opened on a tap, "" if none
	 */
	public String getUrl() {
		return (mUrl != null ? mUrl : "");
	}

	public String getTitle() {
		return mTitle;
	}
}
