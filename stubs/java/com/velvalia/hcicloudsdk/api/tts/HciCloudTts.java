package com.velvalia.hcicloudsdk.api.tts;

import com.velvalia.hcicloudsdk.common.Session;
import com.velvalia.hcicloudsdk.common.tts.ITtsSynthCallback;
import com.velvalia.hcicloudsdk.common.tts.TtsConfig;
import com.velvalia.hcicloudsdk.common.tts.TtsSynthResult;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the cloud speech engine's text-to-speech API, which can't be had here. A session
 * needs a capKey. hciTtsSynth speaks the text piece by piece, each piece running to a punctuation
 * mark, as PCM in the config's audioFormat (pcm16k16bit when it names none): a tone for each
 * character and silence for punctuation and spaces. It hands each piece with its text to the
 * callback and stops when the callback returns false.
 */
public class HciCloudTts {

	/** Each character lasts this long. */
	private static final int CHAR_MS = 40;

	private static final String PUNCTUATION = "，。！？；、,.!?;\n";
	private static final Pattern FORMAT = Pattern.compile("pcm(8|11|16)k(8|16)bit");
	private static final Set<Integer> sessions = ConcurrentHashMap.newKeySet();
	private static final AtomicInteger nextSessionId = new AtomicInteger(1);

	/**
	 * 0, or 4 without a capKey.
	 */
	public static int hciTtsSessionStart(String config, Session session) {
		TtsConfig tc = new TtsConfig();
		tc.parseStringConfig(config);
		if (tc.getParam("capKey") == null) {
			return 4;
		}
		int id = nextSessionId.getAndIncrement();
		sessions.add(id);
		session.setSessionId(id);
		return 0;
	}

	/**
	 * 0, or 16 for a session that isn't running.
	 */
	public static int hciTtsSessionStop(Session session) {
		return sessions.remove(session.getSessionId()) ? 0 : 16;
	}

	/**
	 * 0, 16 for a session that isn't running, 1 for empty text or no callback, 3 for an audio
	 * format that it doesn't make.
	 */
	public static int hciTtsSynth(Session session, String text, String config, ITtsSynthCallback callback) {
		if (!sessions.contains(session.getSessionId())) {
			return 16;
		}
		if (text == null || text.isEmpty() || callback == null) {
			return 1;
		}
		TtsConfig tc = new TtsConfig();
		tc.parseStringConfig(config);
		String format = tc.getParam("audioFormat");
		Matcher m = FORMAT.matcher(format == null ? "pcm16k16bit" : format.toLowerCase());
		if (!m.matches()) {
			return 3;
		}
		int rate = "11".equals(m.group(1)) ? 11000 : Integer.parseInt(m.group(1)) * 1000;
		int bits = Integer.parseInt(m.group(2));

		int start = 0;
		while (start < text.length()) {
			int end = start;
			while (end < text.length() && PUNCTUATION.indexOf(text.charAt(end)) < 0) {
				end++;
			}
			end = Math.min(end + 1, text.length());
			TtsSynthResult result = new TtsSynthResult();
			result.setCurrentSynthText(text.substring(start, end));
			result.setVoiceData(speak(text.substring(start, end), rate, bits));
			result.setHasMoreData(end < text.length());
			start = end;
			if (!callback.onSynthFinish(0, result)) {
				break;
			}
		}
		return 0;
	}

	private static byte[] speak(String piece, int rate, int bits) {
		int samples = rate * CHAR_MS / 1000;
		int bytes = bits / 8;
		byte[] pcm = new byte[piece.length() * samples * bytes];
		for (int c = 0; c < piece.length(); c++) {
			char ch = piece.charAt(c);
			if (PUNCTUATION.indexOf(ch) >= 0 || Character.isWhitespace(ch)) {
				continue;
			}
			double hz = 200 + (ch % 16) * 30;
			for (int i = 0; i < samples; i++) {
				double v = Math.sin(2 * Math.PI * hz * i / rate);
				int at = (c * samples + i) * bytes;
				if (bits == 8) {
					pcm[at] = (byte) (v * 60);
				} else {
					short s = (short) (v * 8000);
					pcm[at] = (byte) s;
					pcm[at + 1] = (byte) (s >> 8);
				}
			}
		}
		return pcm;
	}
}
