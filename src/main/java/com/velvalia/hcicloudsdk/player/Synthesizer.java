/*
 * Runs one text-to-speech synthesis as a Runnable. run starts a cloud TTS session from the config
 * string and submits the play text with a SynthResultProcess callback that feeds the shared
 * AudioBuffer, then stops the session. Errors from session start, synthesis, the callback or
 * session stop set SYNTHESIZER_STATE_ERROR and keep the engine code in mLastEngineErrorCode.
 * cancel may come from another thread: it deactivates the callback so no more chunks are
 * requested, and it detaches the buffer. Each return path of run drops the buffer reference.
 */
package com.velvalia.hcicloudsdk.player;

import com.velvalia.hcicloudsdk.api.tts.HciCloudTts;
import com.velvalia.hcicloudsdk.common.Session;
import com.velvalia.hcicloudsdk.common.tts.TtsConfig;
import com.velvalia.hcicloudsdk.common.utils.CloudAssert;
import com.velvalia.hcicloudsdk.common.utils.CloudLog;

import java.io.BufferedOutputStream;
import java.util.ArrayList;

final class Synthesizer implements Runnable {

	private final String TAG = this.getClass().getSimpleName();

	protected static final int SYNTHESIZER_STATE_NOT_INIT = 0;

	protected static final int SYNTHESIZER_STATE_INITING = 1;

	protected static final int SYNTHESIZER_STATE_INITED = 2;

	protected static final int SYNTHESIZER_STATE_IDLE = 3;

	protected static final int SYNTHESIZER_STATE_SYNTHESIZING = 4;

	protected static final int SYNTHESIZER_STATE_WAITING = 5;

	protected static final int SYNTHESIZER_STATE_END = 6;

	protected static final int SYNTHESIZER_STATE_ERROR = 7;

	protected static final int SYNTHESIZER_ERROR_NONE = 0;

	protected static final int SYNTHESIZER_ERROR_WRONG_STATE = 1;

	protected static final int SYNTHESIZER_ERROR_ENGINE_ERROR = 2;

	private static BufferedOutputStream bos = null;

	private String mTtsConfig;

	private String mTtsPlayText;

	private String mCapKey;

	private final String FEATURE_CLOUD_KEY = "cloud";

	private Session mSession = new Session();

	private int mSynthesizerState = SYNTHESIZER_STATE_NOT_INIT;

	private SynthResultProcess mSynthProcess;

	private int mLastEngineErrorCode;

	private AudioBuffer mAudioBuffer;

	/**
	 * The player argument is not kept.
	 */
	public Synthesizer(TTSCommonPlayer player) {

	}

	/**
	 * Guarded by this, like getAudioBuffer, so the callback thread sees a buffer set or cleared by
	 * other threads.
	 */
	public void setAudioBuffer(AudioBuffer audioBuffer) {
		synchronized (this) {
			mAudioBuffer = audioBuffer;
		}
	}

	public int getLastEngineErrorCode() {
		return mLastEngineErrorCode;
	}

	private int startSession() {
		TtsConfig tc = new TtsConfig();
		tc.parseStringConfig(mTtsConfig);
		// capKey is read from the same config string, and the session is started with the full
		// config, which fills mSession.
		mCapKey = tc.getParam("capKey");
		return HciCloudTts.hciTtsSessionStart(mTtsConfig, mSession);
	}

	protected synchronized AudioBuffer getAudioBuffer() {
		return mAudioBuffer;
	}

	protected Session getSession() {
		return mSession;
	}

	/**
	 * Called from the callback during hciTtsSynth; run keeps this error state rather than
	 * overwriting it with END.
	 */
	protected void notifySynthError(int errCode) {
		mLastEngineErrorCode = errCode;
		mSynthesizerState = SYNTHESIZER_STATE_ERROR;
	}

	public void setConfig(String config) {
		mTtsConfig = config;
	}

	public String getConfig() {
		return mTtsConfig;
	}

	public int getSynthesizerState() {
		return mSynthesizerState;
	}

	/**
	 * Does not stop the session itself; run sees the cleared flag once the current hciTtsSynth
	 * returns.
	 */
	public void cancel() {
		if (mSynthProcess != null) {
			mSynthProcess.setActivate(false);
		}

		mSynthesizerState = SYNTHESIZER_STATE_END;

		synchronized (this) {
			mAudioBuffer = null;
		}
	}

	public void setPlayText(String playText) {
		mTtsPlayText = playText;
	}

	/**
	 * Only sets the state; run does not check it.
	 */
	public void prepareSynth() {
		mSynthesizerState = SYNTHESIZER_STATE_INITED;
	}

	@Override
	public void run() {
		CloudLog.i(TAG, "synth thread begin");
		Session session = mSession;

		int errorCode = startSession();
		if (errorCode != 0) {
			mLastEngineErrorCode = errorCode;
			mSynthesizerState = SYNTHESIZER_STATE_ERROR;
			synchronized (this) {
				mAudioBuffer = null;
			}
			CloudLog.i(TAG, "synth thread error end");
			return;
		}

		SynthResultProcess callback = new SynthResultProcess(this, bos);
		mSynthProcess = callback;

		// A cancel() during the session start found no callback to clear, but left its state.
		callback.setActivate(mSynthesizerState != SYNTHESIZER_STATE_END);

		// The text is submitted as one entry, so the loop below runs once.
		ArrayList<String> playList = new ArrayList<String>();
		playList.add(mTtsPlayText);

		int detailSize = playList.size();
		CloudLog.i(TAG, "synth thread begin loop");
		for (int playIndex = 0; playIndex < detailSize; playIndex++) {

			String curText = playList.get(playIndex);
			CloudLog.v(TAG, "separate text:" + curText);

			CloudLog.d(TAG, "mTtsConfig " + mTtsConfig);
			errorCode = HciCloudTts
					.hciTtsSynth(session, curText, mTtsConfig, callback);
			CloudLog.i(TAG, "HciCloudTts.hciTtsSynth = " + errorCode);

			if (errorCode != 0) {
				mLastEngineErrorCode = errorCode;
				mSynthesizerState = SYNTHESIZER_STATE_ERROR;
				synchronized (this) {
					mAudioBuffer = null;
				}

				// The session is stopped even after a failed synth; codes 16 and 502 go through
				// CloudAssert, which logs them or, in debug mode, fails.
				int sessionErrorCode = HciCloudTts.hciTtsSessionStop(session);
				if (sessionErrorCode != 0) {
					// 16: HCI_ERR_SESSION_INVALID, 502: HCI_ERR_TTS_SESSION_BUSY
					CloudAssert
							.assertTrue(
									TAG,
									"程序bug，不应该出现的错误码：HCI_ERR_SESSION_INVALID",
									sessionErrorCode != 16);
					CloudAssert
							.assertTrue(
									TAG,
									"程序bug，不应该出现的错误码：HCI_ERR_TTS_SESSION_BUSY",
									sessionErrorCode != 502);
				}
				CloudLog.i(TAG, "synth thread error end");
				return;
			}

			// A callback deactivated by cancel ends the loop, and the session is still stopped
			// below.
			if (!callback.isActivate()) {
				break;
			}

			CloudLog.i(TAG, "synth thread now " + playIndex);
		}

		CloudLog.i(TAG, "synth thread end loop");

		// Detaches the callback from this Synthesizer once no more chunks are expected.
		callback.release();

		errorCode = HciCloudTts.hciTtsSessionStop(session);
		if (errorCode != 0) {
			mLastEngineErrorCode = errorCode;
			mSynthesizerState = SYNTHESIZER_STATE_ERROR;
			synchronized (this) {
				mAudioBuffer = null;
			}
		}

		CloudLog.i(TAG, "synth thread end 4");

		// An error from the engine's callback or the session stop stays for the player to report.
		if (mSynthesizerState != SYNTHESIZER_STATE_ERROR) {
			mSynthesizerState = SYNTHESIZER_STATE_END;
		}

		// Cleared on every path, so getAudioBuffer returns null once synthesis is over.
		synchronized (this) {
			mAudioBuffer = null;
		}

		CloudLog.i(TAG, "synth thread end 3");
	}
}
