package com.velvalia.hcicloudsdk.api.asr;

import com.velvalia.hcicloudsdk.common.Session;
import com.velvalia.hcicloudsdk.common.asr.AsrConfig;
import com.velvalia.hcicloudsdk.common.asr.AsrGrammarId;
import com.velvalia.hcicloudsdk.common.asr.AsrRecogResult;
import com.velvalia.hcicloudsdk.common.asr.VoiceCheckResult;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the cloud speech engine's recognition API, which can't be had here. It finds voice
 * by its energy: a burst is a run of 10 ms frames louder than the threshold, and the voice ends
 * after 500 ms of silence. It "recognizes" each burst by its pitch (from its zero crossings) and
 * answers the pitches in Hz; with a loaded grammar it answers the grammar's entry whose number is
 * the count of bursts, counting round. Sessions need a capKey.
 */
public class HciCloudAsr {

	private static final int THRESHOLD = 1000;
	private static final int TAIL_MS = 500;
	private static final int NO_VOICE_MS = 3000;
	private static final int MAX_MS = 30000;
	private static final Pattern FORMAT = Pattern.compile("pcm(8|11|16)k(8|16)bit");

	private static final Map<Integer, Recognition> sessions = new ConcurrentHashMap<Integer, Recognition>();
	private static final Map<Integer, List<String>> grammars = new ConcurrentHashMap<Integer, List<String>>();
	private static final AtomicInteger nextId = new AtomicInteger(1);

	/** A session's audio so far, in its format. */
	private static final class Recognition {
		final int rate;
		final int bits;
		final ByteArrayOutputStream audio = new ByteArrayOutputStream();
		boolean checking;

		Recognition(int rate, int bits) {
			this.rate = rate;
			this.bits = bits;
		}

		int ms(int bytes) {
			return (int) (bytes * 1000L / (rate * bits / 8));
		}
	}

	/** Voiced runs of frames, as [first frame, frame after the last]. */
	private static final class Voice {
		final List<int[]> bursts = new ArrayList<int[]>();
		int frames;
		int frameBytes;

		int silentTailMs() {
			int last = bursts.isEmpty() ? 0 : bursts.get(bursts.size() - 1)[1];
			return (frames - last) * 10;
		}
	}

	private static AsrConfig parse(String config) {
		AsrConfig c = new AsrConfig();
		c.parseStringConfig(config);
		return c;
	}

	/**
	 * 0, 4 without a capKey, 3 for an audio format that it doesn't take.
	 */
	public static int hciAsrSessionStart(String config, Session session) {
		AsrConfig c = parse(config);
		if (c.getParam("capKey") == null) {
			return 4;
		}
		String format = c.getParam("audioFormat");
		Matcher m = FORMAT.matcher(format == null ? "pcm16k16bit" : format.toLowerCase());
		if (!m.matches()) {
			return 3;
		}
		int rate = "11".equals(m.group(1)) ? 11000 : Integer.parseInt(m.group(1)) * 1000;
		int id = nextId.getAndIncrement();
		sessions.put(id, new Recognition(rate, Integer.parseInt(m.group(2))));
		session.setSessionId(id);
		return 0;
	}

	/**
	 * 0, or 16 for a session that isn't running.
	 */
	public static int hciAsrSessionStop(Session session) {
		return sessions.remove(session.getSessionId()) != null ? 0 : 16;
	}

	/**
	 * End point detection: flag 0 begins, 1 feeds a chunk, 2 feeds the last one. The state
	 * answered is 0 before any voice, 3 while voice goes on, 1 once voice is followed by silence,
	 * 4 after flag 2, 2 when the buffer is full and 5 when no voice came; with 1, 2 and 4 the
	 * voiced audio comes along. Returns 0, 16 for an unknown session, 203 for a chunk without a
	 * begun check.
	 */
	public static int hciAsrVoiceCheck(Session session, int flag, byte[] data, String config, VoiceCheckResult result) {
		Recognition r = sessions.get(session.getSessionId());
		if (r == null) {
			return 16;
		}
		if (flag == 0) {
			r.audio.reset();
			r.checking = true;
			result.setVoiceCheckState(0);
			return 0;
		}
		if (!r.checking) {
			return 203;
		}
		r.audio.write(data, 0, data.length);
		byte[] audio = r.audio.toByteArray();
		Voice voice = findVoice(audio, r);
		int state;
		if (flag == 2) {
			state = 4;
		} else if (voice.bursts.isEmpty()) {
			state = r.ms(audio.length) >= NO_VOICE_MS ? 5 : 0;
		} else if (r.ms(audio.length) >= MAX_MS) {
			state = 2;
		} else if (voice.silentTailMs() >= TAIL_MS) {
			state = 1;
		} else {
			state = 3;
		}
		if (state == 1 || state == 2 || state == 4) {
			r.checking = false;
			result.setVoiceData(voice.bursts.isEmpty() ? new byte[0] : Arrays.copyOfRange(audio,
					voice.bursts.get(0)[0] * voice.frameBytes,
					voice.bursts.get(voice.bursts.size() - 1)[1] * voice.frameBytes));
		}
		result.setVoiceCheckState(state);
		return 0;
	}

	/**
	 * With realtime=yes, each chunk answers 211, or 214 once the voice has ended, and the closing
	 * null chunk answers 0 with the result of all the chunks; otherwise the result of the data at
	 * once. With grammarId in the config the result is one of that grammar's entries. Returns 16
	 * for an unknown session, 210 for an unknown grammar, 1 for no data.
	 */
	public static int hciAsrRecog(Session session, byte[] data, String config, String grammar, AsrRecogResult result) {
		Recognition r = sessions.get(session.getSessionId());
		if (r == null) {
			return 16;
		}
		AsrConfig c = parse(config);
		List<String> entries = null;
		if (c.getParam("grammarId") != null) {
			entries = grammars.get(Integer.valueOf(c.getParam("grammarId")));
			if (entries == null) {
				return 210;
			}
		}
		if ("yes".equals(c.getParam("realtime"))) {
			if (data != null) {
				r.audio.write(data, 0, data.length);
				Voice voice = findVoice(r.audio.toByteArray(), r);
				return !voice.bursts.isEmpty() && voice.silentTailMs() >= TAIL_MS ? 214 : 211;
			}
			data = r.audio.toByteArray();
			r.audio.reset();
		} else if (data == null || data.length == 0) {
			return 1;
		}
		Voice voice = findVoice(data, r);
		StringBuilder text = new StringBuilder();
		if (entries != null && !voice.bursts.isEmpty()) {
			text.append(entries.get((voice.bursts.size() - 1) % entries.size()));
		} else {
			for (int[] burst : voice.bursts) {
				text.append(text.length() > 0 ? " " : "").append(pitch(data, burst, r, voice.frameBytes));
			}
		}
		result.setResult(text.toString());
		return 0;
	}

	/**
	 * Loads a grammar whose entries are separated by '|' or line breaks. Returns 0, or 208 for a
	 * grammar without entries.
	 */
	public static int hciAsrLoadGrammar(String config, String grammarData, AsrGrammarId grammarId) {
		List<String> entries = new ArrayList<String>();
		for (String entry : (grammarData == null ? "" : grammarData).split("[|\n]")) {
			if (!entry.trim().isEmpty()) {
				entries.add(entry.trim());
			}
		}
		if (entries.isEmpty()) {
			return 208;
		}
		int id = nextId.getAndIncrement();
		grammars.put(id, entries);
		grammarId.setGrammarId(id);
		return 0;
	}

	/**
	 * 0, or 210 for a grammar that isn't loaded.
	 */
	public static int hciAsrUnloadGrammar(AsrGrammarId grammarId) {
		return grammars.remove(grammarId.getGrammarId()) != null ? 0 : 210;
	}

	private static int sample(byte[] audio, int i, int bits) {
		return bits == 8 ? audio[i] * 256 : (short) ((audio[2 * i] & 0xff) | (audio[2 * i + 1] << 8));
	}

	private static Voice findVoice(byte[] audio, Recognition r) {
		Voice voice = new Voice();
		int frameSamples = r.rate / 100;
		voice.frameBytes = frameSamples * r.bits / 8;
		voice.frames = audio.length / voice.frameBytes;
		int[] burst = null;
		for (int f = 0; f < voice.frames; f++) {
			double sum = 0;
			for (int i = f * frameSamples; i < (f + 1) * frameSamples; i++) {
				double s = sample(audio, i, r.bits);
				sum += s * s;
			}
			if (Math.sqrt(sum / frameSamples) > THRESHOLD) {
				if (burst == null) {
					burst = new int[] { f, f + 1 };
					voice.bursts.add(burst);
				}
				burst[1] = f + 1;
			} else {
				burst = null;
			}
		}
		return voice;
	}

	/** The burst's pitch from its zero crossings, to 10 Hz. */
	private static int pitch(byte[] audio, int[] burst, Recognition r, int frameBytes) {
		int first = burst[0] * frameBytes * 8 / r.bits;
		int end = burst[1] * frameBytes * 8 / r.bits;
		int crossings = 0;
		for (int i = first + 1; i < end; i++) {
			if ((sample(audio, i - 1, r.bits) < 0) != (sample(audio, i, r.bits) < 0)) {
				crossings++;
			}
		}
		double hz = crossings / 2.0 * r.rate / (end - first);
		return (int) Math.round(hz / 10) * 10;
	}
}
