/*
 * Drives the offline TTSPlayer under Robolectric and checks what reaches the AudioTrack. A
 * ShadowAudioTrack listener copies every written buffer into played, and it can hold one chosen
 * write at a gate. The player's start, end and error callbacks are logged as strings in events.
 * Tests set blockAt before play and wait on reached to know the audio thread is held. They then
 * call pause or stop, open the gate, and compare events and byte counts, reckoned per spoken
 * character.
 */
package com.evrovan.tts.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;
import android.media.AudioFormat;

import org.robolectric.RuntimeEnvironment;

import com.evrovan.tts.offline.listener.TTSPlayerListener;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TTSPlayerTest {

	/** The stand-in speaks 100 ms of 16 kHz 16-bit audio per character. */
	private static final int BYTES_PER_CHAR = 3200;

	/**
	 * Copy-on-write, because callbacks can add entries while the test thread compares the list in
	 * idleUntil.
	 */
	private final List<String> events = new CopyOnWriteArrayList<String>();
	private final ByteArrayOutputStream played = new ByteArrayOutputStream();
	private final TTSPlayerListener listener = new TTSPlayerListener() {
		public void onStart() { events.add("start"); }
		public void onEnd() { events.add("end"); }
		public void onError(int errorCode) { events.add("error " + errorCode); }
	};
	/** The write that blocks until the gate opens, 0 for none. */
	private volatile int blockAt;
	/**
	 * Touched only from the audio-data callback, so it numbers the writes in order; with blockAt
	 * at 3, the third write is the one held.
	 */
	private int writes;
	private final CountDownLatch reached = new CountDownLatch(1);
	private final CountDownLatch gate = new CountDownLatch(1);
	private TTSPlayer player;

	@Before
	public void setUp() {
		ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
			public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
				// Written on the audio thread and read by the test thread, so both sides lock
				// played.
				synchronized (played) {
					played.write(data, 0, data.length);
				}
				if (++writes == blockAt) {
					reached.countDown();
					try {
						// The wait is bounded, so a test that never opens the gate still lets
						// playback go on after 10 s.
						gate.await(10, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						throw new RuntimeException(e);
					}
				}
			}
		});
		player = new TTSPlayer();
		assertTrue(player.init(RuntimeEnvironment.getApplication(), "tts", listener));
	}

	private void idleUntil(String... expected) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		// Each pass runs the main looper's queued tasks so that callbacks delivered through it
		// reach events, then sleeps briefly to let the audio thread move. The list must match
		// exactly, so an extra or a missing event fails.
		while (!events.equals(Arrays.asList(expected)) && System.currentTimeMillis() < deadline) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertEquals(Arrays.asList(expected), events);
	}

	private int playedSize() {
		synchronized (played) {
			return played.size();
		}
	}

	@Test
	public void playsEachSentenceThroughTheAudioTrack() throws Exception {
		player.play("你好。世界！", "1");
		idleUntil("start", "end");
		// Punctuation is not spoken: 你好 and 世界 give four characters, 4 × 3200 = 12800 bytes.
		assertEquals(4 * BYTES_PER_CHAR, playedSize());
		byte[] audio = played.toByteArray();
		// Compared with an all-zero array of the same length, so pure silence would fail.
		assertFalse(Arrays.equals(new byte[audio.length], audio));
		player.release();
		// a second release is quiet
		player.release();
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("start", "end"), events);
	}

	@Test
	public void pauseHoldsPlaybackAndResumeGoesOn() throws Exception {
		blockAt = 3; // in the middle of the second character's buffer
		player.play("一二三四", "1");
		assertTrue(reached.await(10, TimeUnit.SECONDS));
		idleUntil("start");
		player.pause();
		gate.countDown();
		// The sleep gives the audio thread time to go on, which it would do if pause had not held
		// it.
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		int held = playedSize();
		assertTrue(held < 4 * BYTES_PER_CHAR);
		assertEquals(Collections.singletonList("start"), events);

		player.resume();
		// Resume reports onStart again, and the rest of the text then plays to the end.
		idleUntil("start", "start", "end");
		assertEquals(4 * BYTES_PER_CHAR, playedSize());
	}

	@Test
	public void stopEndsPlaybackAndANewPlayWorks() throws Exception {
		blockAt = 2;
		player.play("一二三四。五六", "1");
		assertTrue(reached.await(10, TimeUnit.SECONDS));
		idleUntil("start");
		// Opening the gate from another thread 200 ms later lets stop run while the second write
		// is still held, whether or not stop waits for that write to return.
		new Thread(() -> {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}
			gate.countDown();
		}).start();
		player.stop();
		idleUntil("start", "end");
		int stoppedAt = playedSize();
		// Fewer bytes than the six characters need, so stop cut the text short.
		assertTrue(stoppedAt < 6 * BYTES_PER_CHAR);

		player.play("再见", "2");
		idleUntil("start", "end", "start", "end");
		// Exactly two more characters' worth, so nothing of the stopped text plays once the new
		// one begins.
		assertEquals(stoppedAt + 2 * BYTES_PER_CHAR, playedSize());
	}

	@Test
	public void initWithANullArgumentReportsError1() throws Exception {
		assertFalse(new TTSPlayer().init(null, "tts", listener));
		idleUntil("error 1");
	}

	@Test
	public void playSplitsSentencesAndDropsEmptyPieces() throws Exception {
		// nothing to say, before any player exists: the next text still plays
		player.play("。", "0");
		player.play(" 第一句。\n\n  ？第二句|第三句\r\n", "1");
		// The pieces are ready as soon as play returns: the text is split at 。, ？, | and line
		// breaks, trimmed, and empty pieces are dropped.
		assertEquals(Arrays.asList("第一句", "第二句", "第三句"), player.getInputTexts());
		idleUntil("start", "end");

		player.play("。\n！", "2");
		player.play("好", "3");
		// A text of only punctuation and line breaks adds no events, so the second pair comes from
		// 好 alone.
		idleUntil("start", "end", "start", "end");
	}
}
