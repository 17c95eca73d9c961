package com.bramedor.yy.net;

import java.util.HashMap;

/**
 * The speech server's reply: the parameters of its query and the path of its saved audio tail.
 */
public class NetResponse {

	private HashMap params = new HashMap();
	private String audioPath;

	public void setParams(HashMap params) {
		this.params = params;
	}

	public String getString(String key) {
		Object value = params.get(key);
		return value == null ? null : value.toString();
	}

	/**
	 * The reply's text parameter.
	 */
	public String getText() {
		return getString("text");
	}

	/**
	 * The parameter as a number, or defaultValue when it is missing or not a number.
	 */
	public int getInt(String key, int defaultValue) {
		try {
			return Integer.parseInt(getString(key));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public void setAudioPath(String audioPath) {
		this.audioPath = audioPath;
	}

	public String getAudioPath() {
		return audioPath;
	}
}
