/*
 * Streams 16-bit mono PCM from the player's WavQueue to an AudioTrack on its own thread. run peeks
 * at the head chunk, writes it in pieces, and removes it only once it is fully written. It
 * finishes when the queue is empty and synthesis is flagged done. pause, stop and release clear
 * running from other threads, and every state change is posted to the handler.
 */
package com.evrovan.tts.offline.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;

import com.evrovan.tts.offline.TTSPlayer;

public class AudioPlayer implements Runnable {

	private Handler handler = null;
	private AudioTrack audioTrack = null;
	private int writeOffset = 0;
	private int minBufferSize = -1;
	private boolean running = false;
	private int sampleRate = 16000;
	private int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
	private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	private boolean initialized = false;
	private TTSPlayer ttsPlayer;
	private boolean keepPlaying = true;

	public AudioPlayer(TTSPlayer ttsPlayer, Handler handler) {
		this.handler = handler;
		this.ttsPlayer = ttsPlayer;
		// On failure, initialized stays false, so run returns at once and the player receives
		// error code 3.
		if (!initAudioTrack()) { // 设置audiotrack 异常时，捕获
			initialized = false;
			reportError();
		} else {
			initialized = true;
		}

	}

	private void reportError() {
		release();
		if (handler != null && ttsPlayer != null) {
			Message msg = handler.obtainMessage(0);
			msg.arg1 = 3;
			msg.sendToTarget();
		}
	}

	private void sendPlayMessage() {
		if (handler != null && ttsPlayer != null) {
			Message msg = handler.obtainMessage(1);
			msg.sendToTarget();
		}
	}
	
	private void sendResumeMessage(){
		if (handler != null && ttsPlayer != null) {
			Message msg = handler.obtainMessage(4);
			msg.sendToTarget();
		}
	}

	private void sendStopMessage() {
		if (handler != null && ttsPlayer != null) {
			Message msg = handler.obtainMessage(3);
			msg.sendToTarget();
		}
	}

	private void sendPauseMessage() {
		if (handler != null && ttsPlayer != null) {
			Message msg = handler.obtainMessage(2);
			msg.sendToTarget();
		}
	}

	private void sendReleaseMessage() {
		if (handler != null && ttsPlayer != null) {
			Message msg = handler.obtainMessage(5);
			msg.sendToTarget();
		}
	}

	/**
	 * Falls back from 16000 to 8000 Hz when 16000 gives no valid minimum. The minimum is doubled
	 * to get the write size and doubled again for the track buffer: a reported 1280 gives
	 * 2560-byte writes into a 5120-byte buffer.
	 */
	public boolean initAudioTrack() {
		release();

		if (minBufferSize <= 0) {
			minBufferSize = AudioTrack.getMinBufferSize(sampleRate,
					channelConfig, audioFormat);
			if (minBufferSize <= 0) {
				if (sampleRate == 16000) {
					sampleRate = 8000;
					minBufferSize = AudioTrack.getMinBufferSize(sampleRate,
							channelConfig, audioFormat);
					if (minBufferSize <= 0) {
						return false;
					}
				} else {
					return false;
				}
			}
		}
		minBufferSize *= 2;
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
				channelConfig, audioFormat, minBufferSize * 2,
				AudioTrack.MODE_STREAM);
		return audioTrack.getState() == AudioTrack.STATE_INITIALIZED;
	}

	public void release() {
		running = false;
		if (audioTrack != null) {
			synchronized (audioTrack) {
				audioTrack.release();
				audioTrack = null;
				sendReleaseMessage();
			}
		}
	}

	/**
	 * Releases the track, so this instance cannot play again. Code 3 returns the player to IDLE,
	 * which calls onEnd.
	 */
	public boolean stop() {
		running = false;
		if (audioTrack == null)
			return true;
		synchronized (audioTrack) {
			audioTrack.stop();
			keepPlaying = false;
			audioTrack.release();
			audioTrack = null;
			sendStopMessage();
		}
		return true;
	}

	/**
	 * Keeps the track and writeOffset, so resume can run this object again on a new thread and
	 * continue partway through a chunk.
	 */
	public boolean pause() {
		running = false;
		if (audioTrack == null)
			return true;
		if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
			audioTrack.pause();
			keepPlaying = true;
			sendPauseMessage();
		}
		return true;
	}

	@Override
	public void run() {
		running = true;
		if (initialized) {
			while (running) {
				boolean isEnd = false;
				synchronized (ttsPlayer.mSynthEnd) {
					isEnd = ttsPlayer.mSynthEnd;
				}
				int queueSize = 0;
				synchronized (ttsPlayer.WavQueue) {
					queueSize = ttsPlayer.WavQueue.size();
				}
				// The finish path calls stop, whose code 3 sets the player to IDLE and calls
				// onEnd.
				if (queueSize == 0 && isEnd) {// 若合成结束且整个播放队列播放完毕
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					stop();
					return;
				}
				if (queueSize > 0) {// 有数据等待播放
					// keepPlaying true sends code 1 and false sends code 4; both set PLAY in the
					// handler, which notifies the listener only on a real change.
					if (keepPlaying) {
						sendPlayMessage();
					}else{
						sendResumeMessage();
					}
					
					// The chunk is peeked, not polled, so it stays queued until fully written and
					// still counts toward the synthesis thread's queue limit.
					byte[] buffer = ttsPlayer.WavQueue.peek();
					while (writeOffset < buffer.length) {
						// stop() or release() may drop the field at any time; the lock is the track seen.
						AudioTrack track = audioTrack;
						if (!running || track == null)
							return;
						try {
							// Writes at most minBufferSize bytes per call; for example, a
							// 6000-byte chunk with 2560-byte writes goes out as 2560, 2560 and
							// 880.
							int count = buffer.length - writeOffset > minBufferSize ? minBufferSize
									: buffer.length - writeOffset;
							int written;
							synchronized (track) {
								if (audioTrack == null || !running)
									return;
								written = audioTrack.write(buffer,
										writeOffset, count);
								// play is called after every write, so output starts again after a
								// pause.
								audioTrack.play();
							}
							if (written == AudioTrack.ERROR_INVALID_OPERATION) {
								reportError();
								return;
							} else if (written == AudioTrack.ERROR_BAD_VALUE) {
								reportError();
								return;
							}
							// A short write advances the offset only by the bytes taken, and the
							// loop writes the rest.
							writeOffset += written;
						} catch (Exception e) {
							reportError();
							return;
						}
					}
					writeOffset = 0;
					synchronized (ttsPlayer.WavQueue) {
						if (!running)
							return;

						ttsPlayer.WavQueue.poll();
					}

				}
			}
		}
	}
}
