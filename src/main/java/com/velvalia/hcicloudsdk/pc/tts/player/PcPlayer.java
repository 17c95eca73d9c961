/*
 * Plays synthesized PCM through a Java Sound output line for the common TTS player.
 * init(TTSCommonPlayer) reads the format name, gets the line and sizes the read buffer before the
 * superclass init runs. play opens and starts the line, write pushes bytes into it and updates
 * progress, and stop closes it. setStartVoicePosition records the line's played frame count, so
 * waitVoiceEnd can block until a span of written bytes has actually been played.
 */
package com.velvalia.hcicloudsdk.pc.tts.player;

import com.velvalia.hcicloudsdk.common.utils.CloudLog;
import com.velvalia.hcicloudsdk.player.CommonPlayer;
import com.velvalia.hcicloudsdk.player.TTSCommonPlayer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

final class PcPlayer extends CommonPlayer {

	private final String TAG = getClass().getSimpleName();
	private SourceDataLine line;

	private AudioFormat format;

	private int samples;
	
	private int bits;

	/**
	 * Byte offset in the written audio stream, given to setStartVoicePosition and subtracted from
	 * end in waitVoiceEnd.
	 */
	private int startPosition;
	
	/**
	 * Line frame position at that moment; frames become bytes through bits / 8, which holds for
	 * mono.
	 */
	private long startAudioPosition;
	
	public PcPlayer() {
	}

	@Override
	public void init(TTSCommonPlayer ttsPlayer) {
		// The line and read buffer are set up before the superclass init runs.
		init(ttsPlayer.getAudioFormat());

		super.init(ttsPlayer);
	}

	/**
	 * An unrecognised format falls back to 8 kHz 16-bit. Returns 0, or -1 when no line could be
	 * had; play then reports the device error.
	 */
	public int init(String playerFormat) {
		samples = 8000;
		bits = 16;

		if ("pcm8k8bit".equalsIgnoreCase(playerFormat)) {
			samples = 8000;
			bits = 8;
		} else if ("pcm8k16bit".equalsIgnoreCase(playerFormat)) {
			samples = 8000;
			bits = 16;
		} else if ("pcm16k8bit".equalsIgnoreCase(playerFormat)) {
			samples = 16000;
			bits = 8;
		} else if ("pcm16k16bit".equalsIgnoreCase(playerFormat)) {
			samples = 16000;
			bits = 16;
		} else if ("pcm11k8bit".equalsIgnoreCase(playerFormat)) {
			samples = 11000;
			bits = 8;
		} else if ("pcm11k16bit".equalsIgnoreCase(playerFormat)) {
			samples = 11000;
			bits = 16;
		}
		
		try {
			format = new AudioFormat(
					AudioFormat.Encoding.PCM_SIGNED, samples, bits, 1, bits / 8, samples, false);
			DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
			line = (SourceDataLine) AudioSystem.getLine(info);
			// Bytes per second halved; at 16 kHz 16-bit that is 16000 bytes.
			int length = (int) (format.getFrameSize() * format.getFrameRate() / 2);
			initReadBuffer(length);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}

		return 0;
	}

	@Override
	public void play() {
		CloudLog.i(TAG, "receive threading start");

		try {
			// The line is opened here rather than in init, so a line closed by stop can be opened
			// again by the next play.
			line.open(format);
			line.start();
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalStateException("audio device error", e);
		}
	}

	@Override
	protected void pause() {
	}

	@Override
	public int write(byte[] audioData, int offsetInBytes, int sizeInBytes) {
		// SourceDataLine.write blocks until the line has taken all the bytes; the method reports 0
		// whatever was written.
		line.write(audioData, offsetInBytes, sizeInBytes);

		calcProgress();
		
		return 0;
	}

	@Override
	public void stop() {
		line.stop();
		line.close();
	}

	@Override
	protected void setStartVoicePosition(int start) {
		startPosition = start;
		
		// 播放器当前已播放的帧数
		startAudioPosition = line.getFramePosition();
	}

	/**
	 * Polls every 50 ms until the line has played end - startPosition bytes since
	 * setStartVoicePosition; 32000 bytes at 16 bits means 16000 frames. A closed line or an
	 * interrupt ends the wait.
	 */
	@Override
	protected void waitVoiceEnd(int end) {
		int writeByteCount = end - startPosition;
		
		CloudLog.i(TAG, "play byte:" + (line.getLongFramePosition() - startAudioPosition));
		CloudLog.i(TAG, "write byte:" + writeByteCount);
		while (true) {
			// 所播放的字节数
			long playBytes = (line.getLongFramePosition() - startAudioPosition) * bits / 8;
			if (playBytes < writeByteCount && line.isOpen()) {
				CloudLog.i(TAG, "play byte:" + (line.getLongFramePosition() - startAudioPosition));
				CloudLog.i(TAG, "write byte:" + writeByteCount);
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				}
				
			} else {
				break;
			}
		}
	}
}
