/*
 * Checks AudioBuffer's ring-buffer rules with reads and writes on the test thread, using a helper
 * thread for a write that has to wait. Also checks TextTrack.search over tracks with set voice
 * start positions.
 */
package com.velvalia.hcicloudsdk.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class AudioBufferTest {

	private static byte[] bytes(int from, int count) {
		byte[] b = new byte[count];
		for (int i = 0; i < count; i++) {
			b[i] = (byte) (from + i);
		}
		return b;
	}

	private static AudioBuffer open(int size) {
		AudioBuffer buffer = new AudioBuffer();
		buffer.create(size);
		buffer.open();
		return buffer;
	}

	private static Thread writer(AudioBuffer buffer, byte[] data, AtomicInteger result) {
		Thread t = new Thread(() -> result.set(buffer.write(data, data.length)));
		t.start();
		return t;
	}

	@Test
	public void readAndWriteRules() throws Exception {
		// wrap-around: the second write and the read go past the end and on from the start
		AudioBuffer buffer = open(10);
		assertEquals(AudioBuffer.AB_EMPTY, buffer.read(new byte[4], 4));
		buffer.write(bytes(0, 8), 8);
		byte[] out = new byte[9];
		assertEquals(6, buffer.read(out, 6));
		buffer.write(bytes(8, 7), 7);
		// Trace in a buffer of 10: write 0-7, read 0-5, write 8-14 wrapping past the end, then
		// read 6-14. That is 6 + 9 = 15 bytes read in total.
		assertEquals(9, buffer.read(out, 9));
		assertArrayEquals(bytes(6, 9), out);
		assertEquals(15, buffer.getTotalReadSize());

		// pause gives AB_BUSY until resume
		buffer.write(bytes(0, 3), 3);
		buffer.pause();
		// While paused, the read gives AB_BUSY and keeps the three bytes for after resume.
		assertEquals(AudioBuffer.AB_BUSY, buffer.read(out, 3));
		buffer.resume();
		assertEquals(3, buffer.read(out, 3));

		// a full write waits, and goes on once a read leaves the buffer half empty
		buffer = open(100);
		buffer.write(bytes(0, 90), 90);
		AtomicInteger result = new AtomicInteger(1);
		Thread t = writer(buffer, bytes(90, 25), result);
		t.join(200);
		assertTrue(t.isAlive());
		assertEquals(20, buffer.read(new byte[20], 20));
		t.join(200);
		// Reading 20 leaves 70 of 100 held and 30 free, which is room enough for 25 bytes, yet the
		// writer still waits.
		assertTrue(t.isAlive());
		assertEquals(40, buffer.read(new byte[40], 40));
		t.join(2000);
		// After 40 more are read, 30 are held and 70 free, and the writer goes on.
		assertFalse(t.isAlive());
		assertEquals(AudioBuffer.AB_SUCCESS, result.get());
		out = new byte[55];
		// Asking for 100 returns the 55 held: 30 left from the first write and the 25 from the
		// waiting one.
		assertEquals(55, buffer.read(out, 100));
		assertArrayEquals(bytes(60, 55), out);

		// setComplete wakes a waiting writer, which gives up
		buffer = open(10);
		// A write of 15 can never fit a buffer of 10, so only setComplete can end its wait.
		t = writer(buffer, bytes(0, 15), result);
		t.join(200);
		assertTrue(t.isAlive());
		buffer.setComplete();
		t.join(2000);
		assertEquals(AudioBuffer.AB_NOT_OPEN, result.get());
		assertEquals(AudioBuffer.AB_NOT_OPEN, buffer.read(out, 1));
		assertEquals(AudioBuffer.AB_NOT_OPEN, buffer.write(out, 1));
	}

	/**
	 * The timeout keeps a search that never ends from hanging the run.
	 */
	@Test(timeout = 10000)
	public void textTrackSearchAtItsBoundaries() {
		ArrayList<TextTrack> tracks = new ArrayList<TextTrack>();
		for (int start : new int[] { 0, 100, 200, 300 }) {
			TextTrack track = new TextTrack();
			track.setVoiceStartPosition(start);
			tracks.add(track);
		}
		int[] voice = { 0, 50, 100, 101, 199, 200, 300, 301, 100000 };
		// search gives the last track whose voice start is at or before the position. So 199 falls
		// in the track from 100, 200 opens the next one, and anything past 300 goes to the last.
		int[] expected = { 0, 0, 1, 1, 1, 2, 3, 3, 3 };
		for (int i = 0; i < voice.length; i++) {
			assertSame("at " + voice[i], tracks.get(expected[i]), TextTrack.search(tracks, voice[i]));
		}
		assertSame(tracks.get(0), TextTrack.search(new ArrayList<TextTrack>(tracks.subList(0, 1)), 5000));
		// before the first track's voice: none
		assertNull(TextTrack.search(new ArrayList<TextTrack>(tracks.subList(1, 4)), 50));
		assertNull(TextTrack.search(new ArrayList<TextTrack>(), 0));
		assertNull(TextTrack.search(null, 0));
	}
}
