/*
 * Plays a two-sentence text through the Android TTSPlayer under Robolectric and checks both the
 * callbacks and the bytes given to the AudioTrack. Progress callbacks are turned into the
 * substrings of TEXT they point at. A second synthesis of the same text through HciCloudTts gives
 * the reference that the played audio must equal byte for byte.
 */
package com.velvalia.hcicloudsdk.android.tts.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioTrack;

import com.velvalia.hcicloudsdk.api.tts.HciCloudTts;
import com.velvalia.hcicloudsdk.common.Session;
import com.velvalia.hcicloudsdk.player.TTSCommonPlayer.PlayerEvent;
import com.velvalia.hcicloudsdk.player.TTSPlayerListener;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class TTSPlayerTest {

	private static final String TEXT = "今天天气很好。我们去公园吧！";
	private static final String CONFIG = "capKey=tts.cloud.xiaokun,audioFormat=pcm16k16bit";

	@Test
	public void playsTheTextThroughTheAudioTrack() throws Exception {
		ByteArrayOutputStream played = new ByteArrayOutputStream();
		ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
			public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
				played.write(data, 0, data.length);
			}
		});
		List<String> events = new CopyOnWriteArrayList<String>();
		// Either the end or an error releases the wait, so a failure shows up in events rather
		// than as a timeout.
		CountDownLatch done = new CountDownLatch(1);
		TTSPlayer player = new TTSPlayer();
		player.init(null, new TTSPlayerListener() {
			public void onPlayerEventPlayerError(PlayerEvent event, int errorCode) {
				events.add(event + " " + errorCode);
				done.countDown();
			}

			public void onPlayerEventProgressChange(PlayerEvent event, int start, int end) {
				// start and end are character offsets into TEXT, so each sentence shows up with
				// its own punctuation.
				events.add(TEXT.substring(start, end));
			}

			public void onPlayerEventStateChange(PlayerEvent event) {
				events.add(event.name());
				if (event == PlayerEvent.PLAYER_EVENT_END) {
					done.countDown();
				}
			}
		});
		player.play(TEXT, CONFIG);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertEquals(Arrays.asList("PLAYER_EVENT_BEGIN", "今天天气很好。", "我们去公园吧！", "PLAYER_EVENT_END"), events);
		// State 1 once the end has been reported, and 0 after release.
		assertEquals(1, player.getPlayerState());

		Session session = new Session();
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		// The reference relies on synthesis giving the same bytes for the same text and config
		// each time.
		HciCloudTts.hciTtsSessionStart(CONFIG, session);
		HciCloudTts.hciTtsSynth(session, TEXT, CONFIG, (code, result) -> {
			pcm.write(result.getVoiceData(), 0, result.getVoiceData().length);
			return true;
		});
		assertArrayEquals(pcm.toByteArray(), played.toByteArray());
		player.release();
		assertEquals(0, player.getPlayerState());
	}
}
