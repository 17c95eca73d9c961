/*
 * Checks three things. BufferedAudioRecorder's own buffer is tested with a device that yields no
 * data, so only writeToBuffer fills it. GrammarLoader is checked for its blocking id and its
 * release. Volume.calculateVolume is checked on built samples.
 */
package com.velvalia.hcicloudsdk.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import java.util.Arrays;

import org.junit.Test;

public class BufferedAudioRecorderTest {

	private static byte[] bytes(int from, int count) {
		byte[] b = new byte[count];
		for (int i = 0; i < count; i++) {
			b[i] = (byte) ((from + i) * 7);
		}
		return b;
	}

	/**
	 * Fails unless the whole count comes back.
	 */
	private static byte[] read(BufferedAudioRecorder recorder, int count) {
		byte[] b = new byte[count];
		assertEquals(count, recorder.readFromBuffer(b, 0, count));
		return b;
	}

	/** A device that opens with no buffer, so that nothing loads from it. */
	private static BufferedAudioRecorder recorder() {
		BufferedAudioRecorder recorder = new BufferedAudioRecorder(new AudioRecorderInterface() {
			public int initRecorder(String recorderFormat) { return 0; }
			public void startRecorder() { }
			// read returns 0, so the device never adds bytes of its own.
			public int read(byte[] voiceData, int offsetInBytes, int sizeInBytes) { return 0; }
			public void stopRecorder() { }
			public void releaseRecorder() { }
		});
		recorder.initRecorder("pcm16k16bit");
		return recorder;
	}

	@Test
	public void bufferGrowsAndCompactsWithoutLosingData() {
		// growth: 520000 + 8192 bytes do not fit in the first 512 KB
		BufferedAudioRecorder recorder = recorder();
		recorder.writeToBuffer(bytes(0, 520000), 520000);
		recorder.writeToBuffer(bytes(520000, 8192), 8192);
		// All 528192 bytes come back in order across the growth.
		assertArrayEquals(bytes(0, 528192), read(recorder, 528192));
		// Once empty, a read gives 0.
		assertEquals(0, recorder.readFromBuffer(new byte[10], 0, 10));

		// compaction: once more than a third is read, the rest moves to the front
		recorder = recorder();
		recorder.writeToBuffer(bytes(0, 300000), 300000);
		assertArrayEquals(bytes(0, 200000), read(recorder, 200000));
		recorder.writeToBuffer(bytes(300000, 1000), 1000);
		recorder.writeToBuffer(bytes(301000, 400000), 400000);
		byte[] rest = new byte[600000];
		// The 200000 bytes read are more than a third of 524288. Left in place, the 501000 unread
		// bytes would run from 200000 to 701000, past 524288, yet all come back in order.
		assertEquals(501000, recorder.readFromBuffer(rest, 0, rest.length));
		assertArrayEquals(bytes(200000, 501000), Arrays.copyOf(rest, 501000));
	}

	@Test
	public void grammarLoaderWaitsForItsLoadAndEndsOnRelease() throws Exception {
		String config = "capKey=asr.cloud.grammar";
		GrammarLoader loader = new GrammarLoader("打开|关闭", config);
		Thread thread = new Thread(loader);
		thread.start();
		// The test reads the id with no wait of its own, so getGrammarId must hold until the load
		// gives a nonzero id.
		assertNotEquals(0, loader.getGrammarId().getGrammarId());
		loader.release();
		thread.join(2000);
		// release must end the run within 2 s.
		assertFalse(thread.isAlive());

		// released before its thread runs
		loader = new GrammarLoader("打开|关闭", config);
		loader.release();
		thread = new Thread(loader);
		thread.start();
		thread.join(2000);
		// A loader released before run still lets its thread exit.
		assertFalse(thread.isAlive());
	}

	@Test
	public void volumeRules() {
		byte[] loud16 = new byte[400];
		byte[] quiet16 = new byte[400];
		byte[] loud8 = new byte[200];
		for (int i = 0; i < 200; i++) {
			int s = i % 2 == 0 ? 32767 : -32767;
			loud16[2 * i] = (byte) s;
			loud16[2 * i + 1] = (byte) (s >> 8);
			// Each sample is low byte first; quiet16 uses full scale divided by 8, that is 4095.
			quiet16[2 * i] = (byte) (s / 8);
			quiet16[2 * i + 1] = (byte) ((s / 8) >> 8);
			loud8[i] = (byte) (i % 2 == 0 ? 127 : -127);
		}
		assertEquals(0, Volume.calculateVolume(new byte[400], 16));
		assertEquals(10, Volume.calculateVolume(loud16, 16));
		assertEquals(10, Volume.calculateVolume(loud8, 8));
		// little-endian samples: the quiet ones are well under the loud ones, above silence
		int quiet = Volume.calculateVolume(quiet16, 16);
		// One eighth of full scale gives 4, not 10 / 8, so the volume is not proportional to
		// amplitude.
		assertEquals(4, quiet);
		// an odd trailing byte is left out; other bit depths give 0
		assertEquals(quiet, Volume.calculateVolume(Arrays.copyOf(quiet16, 401), 16));
		assertEquals(0, Volume.calculateVolume(loud16, 12));
	}
}
