package com.velvalia.hcicloudsdk.android.tts.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.velvalia.hcicloudsdk.common.utils.CloudLog;
import com.velvalia.hcicloudsdk.player.CommonPlayer;
import com.velvalia.hcicloudsdk.player.TTSCommonPlayer;

/**
 * Plays synthesized PCM through a streaming AudioTrack and waits on its playback head position.
 */
final class AndroidPlayer extends CommonPlayer {

	private final String TAG = getClass().getSimpleName();
	private AudioTrack track;

	private int samples;

	private int bits;

	private int startPosition;

	private int startAudioPosition;

	@Override
	public void init(TTSCommonPlayer ttsPlayer) {
		init(ttsPlayer.getAudioFormat());

		super.init(ttsPlayer);
	}

	/**
	 * An unrecognised format falls back to 8 kHz 16-bit, as on the PC.
	 */
	private void init(String playerFormat) {
		samples = 8000;
		bits = 16;
		if (playerFormat != null && playerFormat.toLowerCase().matches("pcm(8|11|16)k(8|16)bit")) {
			String[] parts = playerFormat.toLowerCase().substring(3).split("k|bit");
			samples = Integer.parseInt(parts[0]) * 1000;
			bits = Integer.parseInt(parts[1]);
		}
		int encoding = bits == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
		int length = AudioTrack.getMinBufferSize(samples, AudioFormat.CHANNEL_OUT_MONO, encoding);
		track = new AudioTrack(AudioManager.STREAM_MUSIC, samples, AudioFormat.CHANNEL_OUT_MONO,
				encoding, length * 2, AudioTrack.MODE_STREAM);
		initReadBuffer(length);
	}

	@Override
	public void play() {
		CloudLog.i(TAG, "receive threading start");
		track.play();
	}

	@Override
	protected void pause() {
		track.pause();
	}

	/**
	 * Starts a paused track again, since the player writes only after resume.
	 */
	@Override
	public int write(byte[] audioData, int offsetInBytes, int sizeInBytes) {
		if (track.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
			track.play();
		}
		int written = track.write(audioData, offsetInBytes, sizeInBytes);
		if (written < 0) {
			throw new IllegalStateException("AudioTrack write error " + written);
		}

		calcProgress();

		return 0;
	}

	@Override
	public void stop() {
		track.stop();
		track.release();
	}

	@Override
	protected void setStartVoicePosition(int start) {
		startPosition = start;
		startAudioPosition = track.getPlaybackHeadPosition();
	}

	@Override
	protected void waitVoiceEnd(int end) {
		int writeByteCount = end - startPosition;
		while ((long) (track.getPlaybackHeadPosition() - startAudioPosition) * bits / 8 < writeByteCount) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				break;
			}
		}
	}
}
