/*
 * Captures mono, signed, little-endian PCM from a Java Sound capture line for the recorder
 * framework. initRecorder turns a format name into a sample rate and sample size and opens the
 * line. startRecorder then arms a lead-in, and read overwrites the start of the first buffers with
 * zeros until 5 * oneFrameDataLen bytes have been replaced. stopRecorder and releaseRecorder stop
 * and close that same line, so initRecorder must have succeeded first.
 */
package com.velvalia.hcicloudsdk.pc.asr.recorder;

import com.velvalia.hcicloudsdk.common.utils.CloudLog;
import com.velvalia.hcicloudsdk.recorder.AudioRecorderInterface;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

final class PcAudioRecorder implements AudioRecorderInterface {

	private final String TAG = getClass().getSimpleName();
	
	private AudioFormat audioFormat = null;

	private TargetDataLine mTargetDataLine;

	private int mBuffSize;
	
	boolean isFirstVoiceData = false;
	
	/**
	 * Bytes of zeros written over captured data since startRecorder; the lead-in ends once this
	 * reaches 5 * oneFrameDataLen.
	 */
	int writeSilenceVoiceLen = 0;
	
	private int oneFrameDataLen;
	
	private int samples;

	private int bits;
	
	public PcAudioRecorder() {
		
	}

	@Override
	public int initRecorder(String recorderFormat) {
		initSample(recorderFormat);
		// Frame size is bits / 8 bytes and the frame rate equals the sample rate, since there is
		// one channel; the final false selects little-endian.
		audioFormat = new AudioFormat(
				AudioFormat.Encoding.PCM_SIGNED,
				samples, bits, 1, bits / 8, samples, false);
		DataLine.Info info = new DataLine.Info(TargetDataLine.class, audioFormat);

		try {
			// 开启录音机
			mTargetDataLine = (TargetDataLine) AudioSystem.getLine(info);
			if (mTargetDataLine == null) {
				return -1;
			}

			mTargetDataLine.open(audioFormat);
			mBuffSize = mTargetDataLine.getBufferSize();
			CloudLog.i(TAG, "mBuffSize = " + mBuffSize);
		} catch (LineUnavailableException e) {
			mTargetDataLine = null;
			mBuffSize = -1;
			CloudLog.i(TAG, "录音机开启失败! ");
			e.printStackTrace();
		}
		
		// Returns the line's buffer size in bytes, or -1 if the line could not be opened.
		return mBuffSize;
	}
	
	@Override
	public int read(byte[] voiceData, int offsetInBytes, int sizeInBytes) {
		int readSize = mTargetDataLine.read(voiceData, offsetInBytes, sizeInBytes);
		if(isFirstVoiceData) {
			if(writeSilenceVoiceLen >= 5 * oneFrameDataLen) {
				isFirstVoiceData = false;
			} else {
				// The zeros go over the start of voiceData at index 0, not at offsetInBytes, after
				// the real samples are read, and readSize is returned unchanged. At 16 kHz
				// oneFrameDataLen is 320, so the lead-in is 1600 bytes: a 1024-byte read is fully
				// zeroed, and the next read zeroes its first 576 bytes.
				byte[] silenceVoiceData = new byte[5 * oneFrameDataLen];
				if(sizeInBytes >= (5 * oneFrameDataLen - writeSilenceVoiceLen)) {
					System.arraycopy(silenceVoiceData, 0, voiceData, 0, 5 * oneFrameDataLen - writeSilenceVoiceLen);
					writeSilenceVoiceLen = 5 * oneFrameDataLen;
				} else {
					System.arraycopy(silenceVoiceData, 0, voiceData, 0, sizeInBytes);
					writeSilenceVoiceLen += sizeInBytes;
				}
			}
		}
		
		return readSize;
	}

	@Override
	public void releaseRecorder() {
		mTargetDataLine.close();
	}

	@Override
	public void startRecorder() {
		mTargetDataLine.start();
		
		// 发送首包前插入静音
		isFirstVoiceData = true;
		writeSilenceVoiceLen = 0;
	}

	@Override
	public void stopRecorder() {
		mTargetDataLine.stop();
	}
	
	private void initSample(String recorderFormat) {
		if ("pcm8k8bit".equalsIgnoreCase(recorderFormat)) {
			samples = 8000;
			bits = 8;
		} else if ("pcm8k16bit".equalsIgnoreCase(recorderFormat)) {
			samples = 8000;
			bits = 16;
		} else if ("pcm16k8bit".equalsIgnoreCase(recorderFormat)) {
			samples = 16000;
			bits = 8;
		} else if ("pcm16k16bit".equalsIgnoreCase(recorderFormat)) {
			samples = 16000;
			bits = 16;
		} else if ("pcm11k8bit".equalsIgnoreCase(recorderFormat)) {
			samples = 11000;
			bits = 8;
		} else if ("pcm11k16bit".equalsIgnoreCase(recorderFormat)) {
			samples = 11000;
			bits = 16;
		}
		// Counts 2 bytes per sample for 10 ms, even for 8-bit formats. An unrecognised name keeps
		// samples and bits from any earlier call, or zero on the first call.
		oneFrameDataLen = (samples / 100) * 2;
	}

}
