/*
 * Parameters keep their insertion order, and adding an existing key replaces its value in its
 * original place. Build appends the encoded query to the base.
 */
package com.yy.gamesdk.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds a URL with parameters: base?k1=v1&k2=v2, the values encoded as UTF-8.
 */
public class UrlBuilder {
	private final String mBase;
	private final Map<String, String> mParams = new LinkedHashMap<String, String>();

	public UrlBuilder(String base) {
		mBase = base;
	}

	public UrlBuilder add(String key, String value) {
		mParams.put(key, value);
		return this;
	}

	public UrlBuilder add(String key, int value) {
		return add(key, String.valueOf(value));
	}

	public String Build() {
		String query = makeUrl(mParams);
		// With no parameters the base is returned unchanged, without a trailing ?.
		if (query.length() == 0) {
			return mBase;
		}
		// A base that already contains ? gets & instead; for example, base a?x=1 with b=2 gives
		// a?x=1&b=2.
		return mBase + (mBase.indexOf('?') < 0 ? "?" : "&") + query;
	}

	/**
	 * Encodes the parameters as k1=v1&k2=v2; a null value is an empty string.
	 */
	public static String makeUrl(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// The & goes before every entry except the first.
				if (sb.length() > 0) {
					sb.append('&');
				}
				String value = entry.getValue() == null ? "" : entry.getValue();
				// URLEncoder uses form encoding, so a space becomes +, and keys are encoded as
				// well as values.
				sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}
}
