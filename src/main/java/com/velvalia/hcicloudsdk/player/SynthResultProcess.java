/*
 * Receives each chunk of synthesis results from the TTS engine for one Synthesizer. For each chunk
 * it records which slice of the input text the chunk covers, as a TextTrack keyed by the buffer's
 * running write total. It then writes the audio into the shared AudioBuffer, waiting there while
 * the buffer is full, and copies it to the output stream when one is given. Its return value tells
 * the engine whether to keep calling back.
 */
package com.velvalia.hcicloudsdk.player;

import com.velvalia.hcicloudsdk.common.Session;
import com.velvalia.hcicloudsdk.common.tts.ITtsSynthCallback;
import com.velvalia.hcicloudsdk.common.tts.TtsSynthResult;
import com.velvalia.hcicloudsdk.common.utils.CloudLog;

import java.io.BufferedOutputStream;
import java.io.IOException;

class SynthResultProcess implements ITtsSynthCallback {

	private final String TAG = "SynthResultProcess";
	private final String SPECIAL_DISTINGUISH_TAG = "";
	/**
	 * Character offset in the whole input where the next chunk's text begins; each chunk's text
	 * length moves it forward.
	 */
	private int mCurrentTextStartPosition;

	private BufferedOutputStream bos = null;

	private int mCallbackSessionId;

	private Synthesizer mSynthesizer;

	private boolean activate;

	public SynthResultProcess(Synthesizer synthesizer, BufferedOutputStream bos) {
		this.bos = bos;
		mSynthesizer = synthesizer;
		// Session id taken at construction and compared on each callback with the Synthesizer's
		// current session.
		mCallbackSessionId = synthesizer.getSession().getSessionId();
		mCurrentTextStartPosition = 0;
	}

	protected void setActivate(boolean activate) {
		this.activate = activate;
	}

	protected boolean isActivate() {
		return activate;
	}

	protected void release() {
		mSynthesizer = null;
	}

	@Override
	public boolean onSynthFinish(int errorCode, TtsSynthResult result) {
		boolean isDoNext = false;
		CloudLog.i(TAG, "onSynthFinish() start" + errorCode);

		// 判断sessionid
		Session session = mSynthesizer.getSession();
		// Processing goes on when the session is null; a different id skips the chunk and returns
		// false.
		if (session == null || mCallbackSessionId == session.getSessionId()) {
			if (errorCode != 0) {
				this.mSynthesizer.notifySynthError(errorCode);
			} else {
				// session存在
				AudioBuffer audioBuffer = mSynthesizer.getAudioBuffer();
				if (audioBuffer != null) {
					// 记录是哪段文本
					String currentSynthText = result.getCurrentSynthText();

					if (currentSynthText != null) {
						// Starting at 0 with a 12-character chunk gives the range 0 to 12, and the
						// next chunk starts at 12.
						int textEndPosition = mCurrentTextStartPosition
								+ currentSynthText.length();

						TextTrack dataToPositionPair = new TextTrack();
						dataToPositionPair.setTextStartPosition(mCurrentTextStartPosition);
						dataToPositionPair.setTextEndPosition(textEndPosition);
						// Taken before this chunk's bytes are written, so it marks where this
						// chunk's audio begins in the stream.
						dataToPositionPair.setVoiceStartPosition(audioBuffer
								.getTotalWriteSize());
		
						audioBuffer.setLastPosition(dataToPositionPair);

						mCurrentTextStartPosition = textEndPosition;
					}

					// 写入音频
					byte[] voiceData = result.getVoiceData();
					if (voiceData != null) {

						// May wait until the player drains the buffer; it returns early if the
						// buffer is closed.
						audioBuffer.write(voiceData, voiceData.length);

						if (bos != null) {
							try {
								bos.write(voiceData);
							} catch (IOException e) {
								CloudLog.e(TAG,
										"output to voice data file error");
							}
						}

						CloudLog.v(TAG, "voice data len: " + voiceData.length);
					}
				}

				// 是否需要继续回调
				if (result.isHasMoreData()) {
					CloudLog.i(TAG, "onSynthFinish() stop");

					// Continue only while the engine has more data and cancel has not cleared
					// activate.
					isDoNext = activate;
				}
			}
		} else {// session不存在
			CloudLog.i(TAG, "onSynthFinish = session no same!");
		}
		return isDoNext;
	}

}
