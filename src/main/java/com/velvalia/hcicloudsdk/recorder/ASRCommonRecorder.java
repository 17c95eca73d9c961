package com.velvalia.hcicloudsdk.recorder;

import com.velvalia.hcicloudsdk.common.asr.AsrRecogResult;
import com.velvalia.hcicloudsdk.common.utils.CloudLog;

/**
 * Records through a buffered capture device and recognizes the speech on a RecognizeThread of its
 * own; the listener hears the events. States: 0 not initialized, 1 idle, 2 recording, 3
 * recognizing.
 */
public class ASRCommonRecorder {

	public enum RecorderEvent {
		RECORDER_EVENT_BEGIN_RECORD, RECORDER_EVENT_HAVING_VOICE, RECORDER_EVENT_END_RECORD,
		RECORDER_EVENT_NO_VOICE_INPUT, RECORDER_EVENT_VOICE_BUFFER_FULL, RECORDER_EVENT_BEGIN_RECOGNIZE,
		RECORDER_EVENT_RECOGNIZE_COMPLETE, RECORDER_EVENT_DEVICE_ERROR, RECORDER_EVENT_ENGINE_ERROR
	}

	private final String TAG = "ASRCommonRecorder";

	private final BufferedAudioRecorder mRecorder;
	private ASRRecorderListener mListener;
	private volatile int mRecorderState = 0;
	private RecognizeThread mRecognizeThread;
	private Thread mThread;
	private GrammarLoader mGrammarLoader;

	public ASRCommonRecorder(AudioRecorderInterface audioRecorder) {
		mRecorder = new BufferedAudioRecorder(audioRecorder);
	}

	/**
	 * Readies the recorder for the listener (the recorder reads nothing from the SDK's init
	 * config); a null listener leaves it not initialized.
	 */
	public synchronized void init(String initConfig, ASRRecorderListener listener) {
		mListener = listener;
		mRecorderState = listener == null ? 0 : 1;
	}

	/**
	 * Records and recognizes with the config (capKey, audioFormat, realtime=yes, ...), from the
	 * idle state only. A grammar is loaded once and used while it stays the same.
	 */
	public synchronized void start(final String recogConfig, String grammar) {
		if (mRecorderState != 1) {
			return;
		}
		if (grammar != null && (mGrammarLoader == null || !mGrammarLoader.isSame(grammar, recogConfig))) {
			releaseGrammar();
			mGrammarLoader = new GrammarLoader(grammar, recogConfig);
			new Thread(mGrammarLoader, "GrammarLoader").start();
		}
		final GrammarLoader loader = grammar == null ? null : mGrammarLoader;
		final RecognizeThread recognizer = new RecognizeThread(this, mRecorder);
		mRecognizeThread = recognizer;
		mRecorderState = 2;
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				String config = recogConfig;
				if (loader != null) {
					config += ",grammarType=id,grammarId=" + loader.getGrammarId().getGrammarId();
				}
				recognizer.init(config, null);
				recognizer.run();
				synchronized (ASRCommonRecorder.this) {
					if (mRecognizeThread == recognizer) {
						setRecorderState(1);
					}
				}
			}
		}, "RecognizeThread");
		mThread.start();
	}

	/**
	 * Ends the recording; the recognition then runs on what was recorded.
	 */
	public synchronized void stop() {
		if (mRecognizeThread != null && mRecorderState == 2) {
			mRecognizeThread.stop();
		}
	}

	/**
	 * Ends the recording and recognition with no result and no further events, and returns once
	 * they have ended (unless called from the recognition thread).
	 */
	public void cancel() {
		Thread thread;
		synchronized (this) {
			if (mRecognizeThread == null || mRecorderState < 2) {
				return;
			}
			mRecognizeThread.cancel();
			thread = mThread;
		}
		if (thread != Thread.currentThread()) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public void release() {
		cancel();
		synchronized (this) {
			releaseGrammar();
			mRecorderState = 0;
		}
	}

	private void releaseGrammar() {
		if (mGrammarLoader != null) {
			mGrammarLoader.release();
			mGrammarLoader = null;
		}
	}

	public int getRecorderState() {
		return mRecorderState;
	}

	void setRecorderState(int state) {
		CloudLog.d(TAG, "state " + state);
		mRecorderState = state;
	}

	void notifyRecorderError(RecorderEvent event, int errorType) {
		mListener.onRecorderEventError(event, errorType);
	}

	void notifyRecorderStateChange(RecorderEvent event) {
		mListener.onRecorderEventStateChange(event);
	}

	void notifyRecorderRecording(byte[] voiceData, int volume) {
		mListener.onRecorderRecording(voiceData, volume);
	}

	void notifyRecorderRecogFinsh(RecorderEvent event, AsrRecogResult result) {
		mListener.onRecorderEventRecogFinsh(event, result);
	}
}
