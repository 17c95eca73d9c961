/*
 * Plays text through the desktop TTSPlayer, whose sound device writes what it plays to
 * target/sound-out.raw, and checks state codes, callback order and output bytes. The listener logs
 * state names, and progress as start-end pairs. It can pause the player once, either on a named
 * event or on the first progress pair. synthesized runs the engine on its own to make the
 * reference bytes, and progressCovering checks that the progress pairs tile the text.
 */
package com.velvalia.hcicloudsdk.pc.tts.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velvalia.hcicloudsdk.api.tts.HciCloudTts;
import com.velvalia.hcicloudsdk.common.Session;
import com.velvalia.hcicloudsdk.player.TTSCommonPlayer.PlayerEvent;
import com.velvalia.hcicloudsdk.player.TTSPlayerListener;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The sound device is the ALSA stand-in (stubs/alsa): playback lands in target/sound-out.raw. */
public class TTSPlayerTest {

	private static final String TEXT = "今天天气很好。我们去公园散步吧！好的，马上出发。";
	private static final String CONFIG = "capKey=tts.cloud.xiaokun,audioFormat=pcm16k16bit";

	private final TTSPlayer player = new TTSPlayer();
	private final List<String> events = new CopyOnWriteArrayList<String>();
	private final CountDownLatch done = new CountDownLatch(1);
	/** The event on which the listener pauses the player, if any. */
	private volatile String pauseOn;

	private final TTSPlayerListener listener = new TTSPlayerListener() {
		public void onPlayerEventPlayerError(PlayerEvent event, int errorCode) {
			events.add(event + " " + errorCode);
			done.countDown();
		}

		public void onPlayerEventProgressChange(PlayerEvent event, int start, int end) {
			record(start + "-" + end);
		}

		public void onPlayerEventStateChange(PlayerEvent event) {
			record(event.name());
			if (event == PlayerEvent.PLAYER_EVENT_END) {
				done.countDown();
			}
		}

		private void record(String event) {
			events.add(event);
			// In record, a progress entry is the only kind with a dash; pauseOn is cleared first,
			// so the player is paused just once.
			if (event.equals(pauseOn) || (event.contains("-") && "progress".equals(pauseOn))) {
				pauseOn = null;
				player.pause();
			}
		}
	};

	/** What the engine stand-in makes for the text. */
	private static byte[] synthesized(String text, String config) {
		Session session = new Session();
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		HciCloudTts.hciTtsSessionStart(config, session);
		HciCloudTts.hciTtsSynth(session, text, config, (code, result) -> {
			pcm.write(result.getVoiceData(), 0, result.getVoiceData().length);
			return true;
		});
		HciCloudTts.hciTtsSessionStop(session);
		return pcm.toByteArray();
	}

	private static byte[] deviceOutput() throws Exception {
		return Files.readAllBytes(Paths.get("target/sound-out.raw"));
	}

	/** The progress events, checked to cover the text from its start without gaps. */
	private List<String> progressCovering(int length) {
		List<String> segments = new ArrayList<String>();
		int at = 0;
		for (String e : events) {
			if (e.contains("-")) {
				String[] se = e.split("-");
				// Each pair must start where the last one ended, and the last must end at length.
				// With TEXT this gives 0-7, 7-16, 16-19 and 19-24.
				assertEquals(at, Integer.parseInt(se[0]));
				at = Integer.parseInt(se[1]);
				segments.add(TEXT.substring(Integer.parseInt(se[0]), at));
			}
		}
		assertEquals(length, at);
		return segments;
	}

	@Test
	public void playsTheTextWithProgressInOrder() throws Exception {
		assertEquals(0, player.getPlayerState());
		player.init(null, listener);
		assertEquals(1, player.getPlayerState());
		player.play(TEXT, CONFIG);
		assertTrue(done.await(20, TimeUnit.SECONDS));
		// Back in state 1 after the end; the state is 0 before init and after release.
		assertEquals(1, player.getPlayerState());
		assertEquals("PLAYER_EVENT_BEGIN", events.get(0));
		assertEquals("PLAYER_EVENT_END", events.get(events.size() - 1));
		// A full-width comma closes a segment, just as the sentence ends do.
		assertEquals(Arrays.asList("今天天气很好。", "我们去公园散步吧！", "好的，", "马上出发。"),
				progressCovering(TEXT.length()));
		// Device output equals the reference byte for byte, so nothing was dropped, repeated or
		// reordered.
		assertArrayEquals(synthesized(TEXT, CONFIG), deviceOutput());
		player.release();
		assertEquals(0, player.getPlayerState());
	}

	@Test
	public void playsAn8BitFormat() throws Exception {
		String config = "capKey=tts.cloud.xiaokun,audioFormat=pcm16k8bit";
		player.init(null, listener);
		player.play(TEXT, config);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertEquals("PLAYER_EVENT_END", events.get(events.size() - 1));
		// The 8-bit format plays through the same path and still matches its own reference.
		assertArrayEquals(synthesized(TEXT, config), deviceOutput());
	}

	@Test
	public void pauseHoldsPlaybackUntilResume() throws Exception {
		pauseOn = "PLAYER_EVENT_BEGIN";
		player.init(null, listener);
		player.play(TEXT, CONFIG);
		Thread.sleep(300);
		// Paused from inside the BEGIN callback, the player is in state 3 300 ms later and has
		// given no progress.
		assertEquals(3, player.getPlayerState());
		assertEquals(Arrays.asList("PLAYER_EVENT_BEGIN", "PLAYER_EVENT_PAUSE"), events);
		player.resume();
		assertTrue(done.await(20, TimeUnit.SECONDS));
		// Resume is reported right after the pause, and the whole text still plays out.
		assertEquals("PLAYER_EVENT_RESUME", events.get(2));
		progressCovering(TEXT.length());
		assertArrayEquals(synthesized(TEXT, CONFIG), deviceOutput());
	}

	@Test
	public void stopMidwayEndsPlayback() throws Exception {
		pauseOn = "progress";
		player.init(null, listener);
		player.play(TEXT, CONFIG);
		long deadline = System.currentTimeMillis() + 10000;
		// The pause on the first progress pair holds playback; this polls for state 3 for up to 10
		// s.
		while (player.getPlayerState() != 3 && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
		}
		assertTrue(player.canStop());
		player.stop();
		// stop returns with the player already in state 1, and END follows within 1 s.
		assertEquals(1, player.getPlayerState());
		assertTrue(done.await(1, TimeUnit.SECONDS));
		assertEquals("PLAYER_EVENT_END", events.get(events.size() - 1));
		byte[] full = synthesized(TEXT, CONFIG);
		byte[] played = deviceOutput();
		assertTrue(played.length < full.length);
		// What did play is an exact prefix of the full reference.
		assertArrayEquals(Arrays.copyOf(full, played.length), played);
		// idle again: a new text plays
		player.play("好。", CONFIG);
		// Two END events: one from the stopped text and one from the new one.
		assertTrue(waitForEvents(2));
	}

	private boolean waitForEvents(int ends) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (events.stream().filter("PLAYER_EVENT_END"::equals).count() < ends) {
			if (System.currentTimeMillis() > deadline) {
				return false;
			}
			Thread.sleep(10);
		}
		return true;
	}

	@Test
	public void configWithoutCapKeyGivesTheEngineError() throws Exception {
		player.init(null, listener);
		player.play(TEXT, "audioFormat=pcm16k16bit");
		assertTrue(done.await(10, TimeUnit.SECONDS));
		// BEGIN comes before the engine error, so the missing capKey is found after playback has
		// begun; the player goes back to state 1.
		assertEquals(Arrays.asList("PLAYER_EVENT_BEGIN", "PLAYER_EVENT_ENGINE_ERROR 4"), events);
		assertEquals(1, player.getPlayerState());
	}
}
