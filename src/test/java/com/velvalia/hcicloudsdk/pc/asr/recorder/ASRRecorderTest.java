/*
 * Runs ASRRecorder against a sound device whose capture reads target/sound-in.raw, which each test
 * writes first with input. One shared listener logs state changes, errors and results as strings,
 * and records each chunk's volume. It can also stop the recorder from inside a callback at a
 * chosen point. Tests start recording with a config, wait on done or for state 1, and then compare
 * the event list. tearDown releases the recorder after each test.
 */
package com.velvalia.hcicloudsdk.pc.asr.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.velvalia.hcicloudsdk.common.asr.AsrRecogResult;
import com.velvalia.hcicloudsdk.recorder.ASRCommonRecorder;
import com.velvalia.hcicloudsdk.recorder.ASRCommonRecorder.RecorderEvent;
import com.velvalia.hcicloudsdk.recorder.ASRRecorderListener;
import com.velvalia.hcicloudsdk.recorder.BufferedAudioRecorder;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/** The sound device is the ALSA stand-in (stubs/alsa): capture reads target/sound-in.raw. */
public class ASRRecorderTest {

	private static final String CONFIG = "capKey=asr.cloud.freetalk,audioFormat=pcm16k16bit";

	private final ASRRecorder recorder = new ASRRecorder();
	private final List<String> events = new CopyOnWriteArrayList<String>();
	private final List<Integer> volumes = new CopyOnWriteArrayList<Integer>();
	private final CountDownLatch recorded = new CountDownLatch(3);
	private final CountDownLatch done = new CountDownLatch(1);
	/** The chunk on which the listener stops the recorder, 0 for none, -1 as recording begins. */
	private volatile int stopAt;
	/**
	 * Read inside the result callback, to show the state the recorder is in when the result
	 * arrives.
	 */
	private volatile int stateAtResult;

	private final ASRRecorderListener listener = new ASRRecorderListener() {
		public void onRecorderEventError(RecorderEvent event, int errorCode) {
			events.add(event + " " + errorCode);
			done.countDown();
		}

		public void onRecorderEventStateChange(RecorderEvent event) {
			// Repeats of the last logged state are dropped, so the list does not depend on how
			// often a state is reported.
			if (!event.name().equals(last())) {
				events.add(event.name());
			}
			if (stopAt == -1 && event == RecorderEvent.RECORDER_EVENT_BEGIN_RECORD) {
				recorder.stop();
			}
		}

		public void onRecorderRecording(byte[] voiceData, int volume) {
			volumes.add(volume);
			recorded.countDown();
			// volumes.size() counts the chunks so far, so with stopAt at 3 the stop comes from
			// within the third chunk's callback.
			if (volumes.size() == stopAt) {
				recorder.stop();
			}
		}

		public void onRecorderEventRecogFinsh(RecorderEvent event, AsrRecogResult result) {
			events.add(event + " " + result.getResult());
			stateAtResult = recorder.getRecorderState();
			done.countDown();
		}
	};

	private String last() {
		return events.isEmpty() ? null : events.get(events.size() - 1);
	}

	/** Writes the device's input: a tone of hz for each positive length in ms, silence for each negative. */
	private static void input(int hz, int... ms) throws Exception {
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		for (int length : ms) {
			// 16 samples per ms at 16 kHz. For example, input(500, -1500, 800, -1000) makes 3300
			// ms, that is 52800 samples or 105600 bytes.
			for (int i = 0; i < Math.abs(length) * 16; i++) {
				int s = length > 0 ? (int) (8000 * Math.sin(2 * Math.PI * hz * i / 16000.0)) : 0;
				pcm.write(s & 0xff);
				// Low byte, then high byte, giving 16-bit little-endian samples. The arithmetic
				// shift keeps the sign in the high byte, and write keeps only its low 8 bits.
				pcm.write(s >> 8);
			}
		}
		Files.createDirectories(Paths.get("target"));
		Files.write(Paths.get("target/sound-in.raw"), pcm.toByteArray());
	}

	private void awaitIdle() throws InterruptedException {
		long deadline = System.currentTimeMillis() + 20000;
		// Polls for up to 20 s for state 1, which init sets and which the recorder must return to
		// after each run.
		while (recorder.getRecorderState() != 1 && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
		}
		assertEquals(1, recorder.getRecorderState());
	}

	@After
	public void tearDown() {
		recorder.release();
	}

	@Test
	public void recognizesTheVoiceFoundByVoiceCheck() throws Exception {
		input(500, -1500, 800, -1000);
		assertEquals(0, recorder.getRecorderState());
		recorder.init(null, listener);
		assertEquals(1, recorder.getRecorderState());
		recorder.start(CONFIG, null);
		assertTrue(done.await(20, TimeUnit.SECONDS));
		// Without realtime, the recorder reports voice found and recording ended before
		// recognition begins; the expected result, 500, matches the tone's frequency.
		assertEquals(Arrays.asList("RECORDER_EVENT_BEGIN_RECORD", "RECORDER_EVENT_HAVING_VOICE",
				"RECORDER_EVENT_END_RECORD", "RECORDER_EVENT_BEGIN_RECOGNIZE",
				"RECORDER_EVENT_RECOGNIZE_COMPLETE 500"), events);
		awaitIdle();
		// The first chunk falls in the leading 1.5 s of silence, so its volume is 0; the tone
		// lifts some chunk to 5 or more.
		assertEquals(volumes.toString(), 0, (int) volumes.get(0));
		assertTrue(volumes.toString(), volumes.stream().anyMatch(v -> v >= 5));
	}

	@Test
	public void realtimeRecognitionEndsWhenStopped() throws Exception {
		input(300, 10000);
		stopAt = 3;
		recorder.init(null, listener);
		recorder.start(CONFIG + ",realtime=yes", null);
		assertTrue(done.await(20, TimeUnit.SECONDS));
		// In realtime mode no HAVING_VOICE or END_RECORD is logged, and stopping from the third
		// chunk still leads to a result.
		assertEquals(Arrays.asList("RECORDER_EVENT_BEGIN_RECORD", "RECORDER_EVENT_BEGIN_RECOGNIZE",
				"RECORDER_EVENT_RECOGNIZE_COMPLETE 300"), events);
		awaitIdle();
	}

	@Test
	public void realtimeStopBeforeAnyChunkIsIdleAtTheResult() throws Exception {
		input(300, 1000);
		stopAt = -1;
		recorder.init(null, listener);
		recorder.start(CONFIG + ",realtime=yes", null);
		assertTrue(done.await(20, TimeUnit.SECONDS));
		// Stopped as recording began, the result text is null, and the recorder was already back
		// in state 1 when the result was delivered.
		assertEquals("RECORDER_EVENT_RECOGNIZE_COMPLETE null", last());
		assertEquals(1, stateAtResult);
	}

	@Test
	public void anEngineErrorAtTheStartReleasesTheDevice() throws Exception {
		input(500, 1000);
		recorder.init(null, listener);
		recorder.start("audioFormat=pcm16k16bit", null);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		// A config without capKey fails at the start with engine error 16, and nothing else is
		// logged.
		assertEquals(Arrays.asList("RECORDER_EVENT_ENGINE_ERROR 16"), events);
		Field device = ASRCommonRecorder.class.getDeclaredField("mRecorder");
		device.setAccessible(true);
		BufferedAudioRecorder buffered = (BufferedAudioRecorder) device.get(recorder);
		long deadline = System.currentTimeMillis() + 2000;
		// The reads drain whatever was buffered; the device counts as released once read returns
		// -1, which must happen within 2 s.
		while (buffered.read(new byte[10], 0, 10) != -1 && System.currentTimeMillis() < deadline) {
		}
		assertEquals(-1, buffered.read(new byte[10], 0, 10));
	}

	@Test
	public void silenceIsNoVoiceInput() throws Exception {
		input(0, -3500);
		recorder.init(null, listener);
		recorder.start(CONFIG, null);
		// Silence gives no result, so done never fires; the sleep lets recording begin before
		// awaitIdle looks for state 1.
		Thread.sleep(200);
		awaitIdle();
		assertEquals(Arrays.asList("RECORDER_EVENT_BEGIN_RECORD", "RECORDER_EVENT_NO_VOICE_INPUT"), events);
		assertTrue(volumes.stream().allMatch(v -> v == 0));
	}

	@Test
	public void cancelEndsWithoutResultOrEvents() throws Exception {
		input(500, 10000);
		recorder.init(null, listener);
		recorder.start(CONFIG + ",realtime=yes", null);
		// Three chunks must have arrived, so cancel interrupts a recording that is under way.
		assertTrue(recorded.await(10, TimeUnit.SECONDS));
		recorder.cancel();
		assertEquals(1, recorder.getRecorderState());
		List<String> seen = new ArrayList<String>(events);
		int chunks = volumes.size();
		Thread.sleep(300);
		// After 300 ms no more events or chunks have arrived and done is still at 1, so cancel
		// gave no result.
		assertEquals(seen, events);
		assertEquals(chunks, volumes.size());
		assertEquals(1, done.getCount());
	}

	@Test
	public void missingInputIsADeviceError() throws Exception {
		Files.deleteIfExists(Paths.get("target/sound-in.raw"));
		recorder.init(null, listener);
		recorder.start(CONFIG, null);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		// With no input file, the start fails with device error 0, and the recorder still returns
		// to state 1.
		assertEquals(Arrays.asList("RECORDER_EVENT_DEVICE_ERROR 0"), events);
		awaitIdle();
	}

	@Test
	public void grammarIsLoadedOnceWhileTheSame() throws Exception {
		input(500, 500, -200, 500, -1000);
		Field loader = ASRCommonRecorder.class.getDeclaredField("mGrammarLoader");
		loader.setAccessible(true);
		recorder.init(null, listener);
		recorder.start(CONFIG, "打开收音机|关闭收音机");
		// Read straight after start, so the loader is already in place when start returns.
		Object first = loader.get(recorder);
		assertTrue(done.await(20, TimeUnit.SECONDS));
		assertEquals("RECORDER_EVENT_RECOGNIZE_COMPLETE 关闭收音机", last());
		awaitIdle();
		recorder.start(CONFIG, "打开收音机|关闭收音机");
		// The same grammar text keeps the same loader object, and a different text replaces it.
		assertSame(first, loader.get(recorder));
		awaitIdle();
		recorder.start(CONFIG, "播放音乐");
		assertNotSame(first, loader.get(recorder));
		awaitIdle();
		assertEquals("RECORDER_EVENT_RECOGNIZE_COMPLETE 播放音乐", last());
	}
}
