package com.velvalia.hcicloudsdk.player;

import com.velvalia.hcicloudsdk.common.utils.CloudLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays what the synthesizer writes into the AudioBuffer on a sound device that a subclass drives:
 * it reads the buffer, writes to the device, and reports begin, progress, end and errors through
 * the TTSCommonPlayer.
 */
public abstract class CommonPlayer implements Runnable {

	private final String TAG = "CommonPlayer";

	private TTSCommonPlayer mTtsPlayer;

	private byte[] mReadBuffer;

	/** Index of the last TextTrack reported as progress. */
	private int mProgressIndex;

	public void init(TTSCommonPlayer ttsPlayer) {
		mTtsPlayer = ttsPlayer;
		mProgressIndex = -1;
	}

	/**
	 * Sets the size of each read from the AudioBuffer, and so of each write to the device.
	 */
	protected void initReadBuffer(int length) {
		mReadBuffer = new byte[length];
	}

	/** Opens and starts the device; a RuntimeException means it can't. */
	public abstract void play();

	protected abstract void pause();

	public abstract int write(byte[] audioData, int offsetInBytes, int sizeInBytes);

	/** Stops and closes the device. */
	public abstract void stop();

	protected abstract void setStartVoicePosition(int start);

	/** Returns once the device has played the voice up to byte end. */
	protected abstract void waitVoiceEnd(int end);

	/**
	 * Reports, in order, each text segment whose voice has been handed to the device since the
	 * last report.
	 */
	protected void calcProgress() {
		AudioBuffer buffer = mTtsPlayer.getAudioBuffer();
		ArrayList<TextTrack> tracks = buffer.getDataPositionList();
		List<TextTrack> reached;
		synchronized (tracks) {
			int index = tracks.indexOf(TextTrack.search(tracks, buffer.getTotalReadSize()));
			reached = new ArrayList<TextTrack>(tracks.subList(mProgressIndex + 1, Math.max(index + 1, mProgressIndex + 1)));
			mProgressIndex = Math.max(index, mProgressIndex);
		}
		for (TextTrack track : reached) {
			mTtsPlayer.notifyProgress(track.getTextStartPosition(), track.getTextEndPosition());
		}
	}

	@Override
	public void run() {
		AudioBuffer buffer = mTtsPlayer.getAudioBuffer();
		Synthesizer synthesizer = mTtsPlayer.getSynthesizer();
		TTSCommonPlayer.PlayerEvent error = null;
		int errorCode = 0;

		try {
			play();
		} catch (RuntimeException e) {
			CloudLog.e(TAG, "device error: " + e);
			mTtsPlayer.onPlayEnd(TTSCommonPlayer.PlayerEvent.PLAYER_EVENT_DEVICE_ERROR, 0);
			return;
		}
		mTtsPlayer.notifyStateChange(TTSCommonPlayer.PlayerEvent.PLAYER_EVENT_BEGIN);
		setStartVoicePosition(0);
		while (true) {
			// Read after the state, so that an ended synthesizer has written all it had.
			int synthState = synthesizer.getSynthesizerState();
			int len = buffer.read(mReadBuffer, mReadBuffer.length);
			if (len > 0) {
				try {
					write(mReadBuffer, 0, len);
				} catch (RuntimeException e) {
					CloudLog.e(TAG, "device error: " + e);
					error = TTSCommonPlayer.PlayerEvent.PLAYER_EVENT_DEVICE_ERROR;
					break;
				}
			} else if (len == AudioBuffer.AB_EMPTY && synthState == Synthesizer.SYNTHESIZER_STATE_END) {
				waitVoiceEnd(buffer.getTotalReadSize());
				break;
			} else if (len == AudioBuffer.AB_EMPTY && synthState == Synthesizer.SYNTHESIZER_STATE_ERROR) {
				error = TTSCommonPlayer.PlayerEvent.PLAYER_EVENT_ENGINE_ERROR;
				errorCode = synthesizer.getLastEngineErrorCode();
				break;
			} else if (len == AudioBuffer.AB_EMPTY || len == AudioBuffer.AB_BUSY) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					break;
				}
			} else {
				// AB_NOT_OPEN: stopped
				break;
			}
		}
		try {
			stop();
		} catch (RuntimeException e) {
			CloudLog.e(TAG, "device stop error: " + e);
		}
		mTtsPlayer.onPlayEnd(error, errorCode);
	}
}
