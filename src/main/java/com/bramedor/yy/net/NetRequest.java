package com.bramedor.yy.net;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

/**
 * One request to the speech server: its parameters, an optional recorded audio file, and after
 * SpeechHttpClient.request the outcome (serverMode 0 ok, 1 failed) with its message.
 */
public class NetRequest {

	public int serverMode = 1;

	private final TreeMap<String, String> params = new TreeMap<String, String>();
	private String filePath;
	private String sign;
	private String message;

	public void setParam(String key, String value) {
		params.put(key, value);
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFilePath() {
		return filePath;
	}

	/**
	 * The audio file's length in bytes, 0 without a file.
	 */
	public int getSpeechLength() {
		return filePath == null ? 0 : (int) new File(filePath).length();
	}

	/**
	 * The parameters as key=value pairs in key order, joined by '&'.
	 */
	public String getSignInput() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(e.getKey()).append('=').append(e.getValue());
		}
		return sb.toString();
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	/**
	 * The query that is posted: every parameter, the audio length and the sign, with the values
	 * URL-encoded as GBK.
	 */
	public String getBody() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			append(sb, e.getKey(), e.getValue());
		}
		append(sb, "speech_len", String.valueOf(getSpeechLength()));
		append(sb, "sign", sign);
		return sb.toString();
	}

	private static void append(StringBuilder sb, String key, String value) {
		if (sb.length() > 0) {
			sb.append('&');
		}
		try {
			sb.append(key).append('=').append(SpeechHttpClient.urlCodec.encode(value == null ? "" : value));
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
