/*
 * Records microphone audio through AudioRecorderInterface, passes it to a cloud ASR session
 * through HciCloudAsr, and reports progress, volume, results and errors back to ASRCommonRecorder.
 * Callers construct it, call init to start the session, then run it on a worker thread. stop and
 * cancel may be called from another thread; they only write the volatile mRuntimeFlag, which the
 * recording loop reads on each pass. run picks one of two modes from the "realtime" config item.
 * Realtime mode streams each chunk to hciAsrRecog and finishes with a null chunk. Non-realtime
 * mode feeds chunks to hciAsrVoiceCheck for endpoint detection and then recognizes the collected
 * voice once.
 */
package com.velvalia.hcicloudsdk.recorder;

import com.velvalia.hcicloudsdk.api.asr.HciCloudAsr;
import com.velvalia.hcicloudsdk.common.Session;
import com.velvalia.hcicloudsdk.common.asr.AsrConfig;
import com.velvalia.hcicloudsdk.common.asr.AsrRecogResult;
import com.velvalia.hcicloudsdk.common.asr.VoiceCheckResult;
import com.velvalia.hcicloudsdk.common.utils.CloudAssert;
import com.velvalia.hcicloudsdk.common.utils.CloudLog;

/**
 * 录音并识别的线程.
 * stop()和cancel()只设置运行标志,录音不会立刻结束.
 */
final class RecognizeThread implements Runnable {
	/**
	 * Not final, because init appends the session id so that later log lines can be matched to
	 * their session.
	 */
	private String TAG = "RecognizeThread ";

	private ASRCommonRecorder mAsrCommonRecorder = null;
	private AudioRecorderInterface mAudioRecorderInterface = null;
	private Session mSession = null;
	private String mRecogConfig = null;
	private String mRecogGrammar = null;
	
	private byte[] mAudioBuff = null;
	
	final private int RUNTIME_FLAG_RECOGNIZING = 0;
	final private int RUNTIME_FLAG_STOP = 1;
	final private int RUNTIME_FLAG_CANCEL = 2;
	
	/**
	 * Volatile because stop, cancel and the engine's stop signal write it while the loop in run
	 * reads it on every pass.
	 */
	private volatile int mRuntimeFlag = RUNTIME_FLAG_RECOGNIZING;

	private boolean isThreadFinish = false;
	
	// 判断是否需要通知录音机，该标志变量在录音机取消时设置为false
	private volatile boolean isNotifyRecorder = false;

	/**
	 * CloudAssert is reached only when an argument is null. Setting isNotifyRecorder to true here
	 * enables all callbacks until cancel clears it.
	 */
	public RecognizeThread(ASRCommonRecorder commonRecorder, AudioRecorderInterface audioRecorder) {

		if (commonRecorder == null || audioRecorder == null) {
			CloudAssert.assertNotNull(TAG, "param is not null", commonRecorder, audioRecorder);
		}

		mAsrCommonRecorder = commonRecorder;
		mAudioRecorderInterface = audioRecorder;

		isNotifyRecorder = true;
	}

	/**
	 * Must run before run(), because run asserts when mRecogConfig is still null. It returns the
	 * code from hciAsrSessionStart unchanged; run uses mSession either way.
	 */
	public int init(String strRecogConfig, String strGrammar) {
		CloudLog.i(TAG, "init() start");

		if (strRecogConfig == null) {
			CloudAssert.assertNotNull(TAG, "recogConfig is not null", strRecogConfig);
		}

		CloudLog.v(TAG, "recogConfig: " + strRecogConfig);

		mRecogConfig = strRecogConfig;
		mRecogGrammar = strGrammar;
		mSession = new Session();

		int nRet = HciCloudAsr.hciAsrSessionStart(mRecogConfig, mSession);
		CloudLog.d(TAG, "session start: id " + mSession.getSessionId());
		TAG += mSession.getSessionId();

		CloudLog.i(TAG, "init() stop");
		return nRet;
	}

	/**
	 * 会有一定延时才能结束录音
	 */
	public void stop() {
		CloudLog.d(TAG, "stop() invoke");
		// The loop acts on this at its next pass, after the current blocking read returns. It then
		// stops the recorder and finishes recognition with the audio already sent.
		mRuntimeFlag = RUNTIME_FLAG_STOP;
	}

	/**
	 * 会有一定延时才能结束录音
	 */
	public void cancel() {
		CloudLog.d(TAG, "cancel() invoke");

		// The notify flag is cleared before the run flag, so no callback is sent once the loop
		// sees CANCEL.
		isNotifyRecorder = false;

		mRuntimeFlag = RUNTIME_FLAG_CANCEL;
	}

	public void confirm(String strConfirm) {
		CloudLog.i(TAG, "confirm() start");
		CloudLog.i(TAG, "confirm() end");
	}

	public void finishThread() {
		isThreadFinish = true;
	}

	@Override
	public void run() {

		// Any path through either mode, success or failure, ends in hciAsrSessionStop below.
		if (mRecogConfig == null) {
			CloudAssert.assertTrue(TAG, "mRecogConfig is NULL", false);
		} else {
			boolean isRealtime = isRealtime();
			if (isRealtime) {
				CloudLog.i(TAG, "realtime mode");
				recogWithRealtimeMode();
			} else {
				CloudLog.i(TAG, "non-realtime mode");
				recogWithNonRealtimeMode();
			}

            int nRet = HciCloudAsr.hciAsrSessionStop(mSession);
			
			CloudLog.i(TAG, "session stop id: " + mSession.getSessionId() + " return:" + nRet);
		}
	}

	/**
	 * Only the exact value "yes" selects realtime mode. A missing item or any other value selects
	 * non-realtime mode.
	 */
	private boolean isRealtime() {
		AsrConfig config = new AsrConfig();
		config.parseStringConfig(mRecogConfig);
		String strRealtime = config.getParam("realtime");
		return "yes".equals(strRealtime);
	}

    /**
     * 用于反馈录音机或engine的异常
     */
    private void notifyRecorderError(ASRCommonRecorder.RecorderEvent event, int errorType) {
		// Errors are dropped after cancel, because isNotifyRecorder is false then.
		if (isNotifyRecorder) {
			mAsrCommonRecorder.notifyRecorderError(event, errorType);
			
			// 将recorder状态提前设置回off状态
			mAsrCommonRecorder.setRecorderState(1);
		}
	}

	/**
	 * Each begin event sets the recorder state before notifying. BEGIN_RECORD sets state 2 and
	 * BEGIN_RECOGNIZE sets state 3. The listed end, voice and buffer events pass through
	 * unchanged. Any other event hits the assert.
	 */
	private void notifyRecorderStateChange(ASRCommonRecorder.RecorderEvent event) {
		CloudLog.d(TAG, "notify state: " + event.name());

		if (isNotifyRecorder) {
			switch (event) {
			case RECORDER_EVENT_BEGIN_RECORD:
				// 设置recorder状态为正在录音状态
				mAsrCommonRecorder.setRecorderState(2);

				// 通知录音开始
				mAsrCommonRecorder.notifyRecorderStateChange(ASRCommonRecorder.RecorderEvent.RECORDER_EVENT_BEGIN_RECORD);
				break;
			case RECORDER_EVENT_BEGIN_RECOGNIZE:
				// 设置recorder状态为正在识别状态
				mAsrCommonRecorder.setRecorderState(3);

				// 通知识别开始
				mAsrCommonRecorder.notifyRecorderStateChange(ASRCommonRecorder.RecorderEvent.RECORDER_EVENT_BEGIN_RECOGNIZE);
				break;
			case RECORDER_EVENT_END_RECORD:
			case RECORDER_EVENT_HAVING_VOICE:
			case RECORDER_EVENT_NO_VOICE_INPUT:
				// 用于反馈静音或录音结束
			case RECORDER_EVENT_VOICE_BUFFER_FULL:
				// 录音仓库满
				mAsrCommonRecorder.notifyRecorderStateChange(event);
				break;
			default:
				CloudAssert.assertTrue(TAG, "error argment in method notifyRecorderStateChanged()", false);
			}

		}
	}

	/**
	 * 通知录音数据及其音量
	 */
	private void notifyRecorderRecording(byte[] voiceData) {
		if (isNotifyRecorder) {

			// The chunk is read as 16-bit samples, giving a volume from 0 to Volume.MAX_VOLUME.
			int volume = Volume.calculateVolume(voiceData, 16);

			mAsrCommonRecorder.notifyRecorderRecording(voiceData, volume);
		}
	}

	private String getConfigItemValue(String strConfig, String strKey) {
		AsrConfig config = new AsrConfig();
		config.parseStringConfig(strConfig);
		return config.getParam(strKey);
	}

	/**
	 * Returns the buffer size from initRecorder, or -1 on failure. Device error type 0 means init
	 * failed and type 1 means start threw. In the second case the device is released before
	 * returning.
	 */
	private int startRecorder() {
		CloudLog.i(TAG, "init recorder");

		String strAudioFormat = getConfigItemValue(mRecogConfig, "audioFormat");
		int nBufferSize = mAudioRecorderInterface.initRecorder(strAudioFormat);

		if (nBufferSize == -1) {
			notifyRecorderError(ASRCommonRecorder.RecorderEvent.RECORDER_EVENT_DEVICE_ERROR, 0);
		} else {
			try {
				mAudioRecorderInterface.startRecorder();
			} catch (IllegalStateException e) {
				e.printStackTrace();
				// 这种情况开启录音异常通知函数
				notifyRecorderError(ASRCommonRecorder.RecorderEvent.RECORDER_EVENT_DEVICE_ERROR, 1);
				// The device was initialised, so it is released here.
				stopRecorder();
				nBufferSize = -1;
			}
		}

		return nBufferSize;
	}

	private void stopRecorder() {
		mAudioRecorderInterface.stopRecorder();
		mAudioRecorderInterface.releaseRecorder();
	}

	private void recogWithRealtimeMode() {
		CloudLog.i(TAG, "recogWithRealtimeMode() start");

		// 1.启动录音机
		int nBufferSize = startRecorder();

		// When startRecorder fails, nothing here runs and run only stops the session.
		if (nBufferSize > 0) {
			CloudLog.v(TAG, "Realtime Mode ~ recog config: " + mRecogConfig);
			// 初始化识别结果
			AsrRecogResult recogResult = new AsrRecogResult();

			// 缓存器
			mAudioBuff = new byte[nBufferSize];

			boolean isFinished = false;
			
			// 通知录音已开始
			notifyRecorderStateChange(ASRCommonRecorder.RecorderEvent.RECORDER_EVENT_BEGIN_RECORD);
			CloudLog.i(TAG, "record & recognize start");

			// 等于true的时候表示已经调用过hciAsrRecog()送入录音数据
			// 当stop的时候只有该值等于true的时候才有以null数据结束识别的必要
			boolean isRecogStart = false;
			int nRet = 0;
			while (!isFinished) {
				// 刚从录音机中读到的录音数据结果
				int nReadBufferSize = mAudioRecorderInterface.read(mAudioBuff, 0, mAudioBuff.length);

				// A read error is reported as device error type 2. The loop ends without finishing
				// recognition.
				if (nReadBufferSize == -1) {
					/*
					 * 如果是读到错误,则报出录音机错误
					 */
					notifyRecorderError(ASRCommonRecorder.RecorderEvent.RECORDER_EVENT_DEVICE_ERROR, 2);
					stopRecorder();
					break;
				} else if (nReadBufferSize == 0) {
					if (mRuntimeFlag == RUNTIME_FLAG_CANCEL) {
						stopRecorder();
						break;
					}
					if (mRuntimeFlag == RUNTIME_FLAG_RECOGNIZING) {
						continue;
					}
				}

				// 通知录音机,正在录音数据
				byte[] dataByte = new byte[nReadBufferSize];
				System.arraycopy(mAudioBuff, 0, dataByte, 0, dataByte.length);
				notifyRecorderRecording(dataByte);

				if (mRuntimeFlag == RUNTIME_FLAG_RECOGNIZING) {
					CloudLog.d(TAG, "-->recognize");

					// Code 211 means more audio is expected. Code 214 switches the flag to STOP,
					// so the next pass takes the stop branch. Any other code ends the loop with an
					// engine error.
					nRet = HciCloudAsr.hciAsrRecog(mSession, dataByte, mRecogConfig, mRecogGrammar, recogResult);
					isRecogStart = true;

					if (nRet == 211) {
						// 识别过程还没有结束
						continue;
					} else if (nRet == 214) {
						CloudLog.i(TAG, "engine return stop signature...");
						// 引擎通知录音已结束,继续执行下去
						mRuntimeFlag = RUNTIME_FLAG_STOP;
						continue;
					} else {
						CloudLog.e(TAG, "Realtime Mode : recognize Error, Code: " + nRet);
						notifyRecorderError(ASRCommonRecorder.RecorderEvent.RECORDER_EVENT_ENGINE_ERROR, nRet);
						isFinished = true;

						stopRecorder();
					}
				} else if (mRuntimeFlag == RUNTIME_FLAG_STOP) {
					CloudLog.d(TAG, "-->recognize");

					// 通知录音机开始识别
					notifyRecorderStateChange(ASRCommonRecorder.RecorderEvent.RECORDER_EVENT_BEGIN_RECOGNIZE);

					// 先停录音,再调用识别接口
					stopRecorder();

					// The null terminating call is made only if at least one chunk was sent.
					// Otherwise completion is reported with an empty recogResult.
					if (isRecogStart) {
						// 传入null数据结束识别
						CloudLog.i(TAG, "Realtime Mode: recog start");
						nRet = HciCloudAsr.hciAsrRecog(mSession, null, mRecogConfig, mRecogGrammar, recogResult);
						CloudLog.i(TAG, "Realtime Mode: recog stop");

						if (isNotifyRecorder) {
							mAsrCommonRecorder.setRecorderState(1);
						}

						// Checked again because cancel may arrive during the final call. The
						// completion callback below is not guarded by isNotifyRecorder, so this
						// check keeps it from firing after a cancel.
						if (mRuntimeFlag == RUNTIME_FLAG_STOP) {

							if (nRet == 0) {
								CloudLog.i(TAG, "Realtime Mode : recognize success ");
								// 录音,识别成功
								mAsrCommonRecorder.notifyRecorderRecogFinsh(ASRCommonRecorder.RecorderEvent.RECORDER_EVENT_RECOGNIZE_COMPLETE, recogResult);
							} else {
								CloudLog.w(TAG, "Realtime Mode : recognize Error, Code: " + nRet);
								notifyRecorderError(ASRCommonRecorder.RecorderEvent.RECORDER_EVENT_ENGINE_ERROR, nRet);
							}
						}

					} else {
						CloudLog.i(TAG, "Realtime Mode : recognize no voice input!");
						if (isNotifyRecorder) {
							mAsrCommonRecorder.setRecorderState(1);
						}
						mAsrCommonRecorder.notifyRecorderRecogFinsh(ASRCommonRecorder.RecorderEvent.RECORDER_EVENT_RECOGNIZE_COMPLETE, recogResult);
					}

					isFinished = true;
				} else if (mRuntimeFlag == RUNTIME_FLAG_CANCEL) {
					CloudLog.d(TAG, "-->recognize");

					stopRecorder();

					if (isNotifyRecorder) {
						mAsrCommonRecorder.setRecorderState(1);
					}

					isFinished = true;
				}

			}

			CloudLog.i(TAG, "recogWithRealtimeMode() stop : ");
		}
	}

	/**
	 * Runs three steps: voice check mode 0 initializes endpoint detection, mode 1 takes each chunk
	 * while recording, and mode 2 takes the chunk read after stop. The voice data returned by the
	 * check is then recognized in one call.
	 */
	private void recogWithNonRealtimeMode() {
		CloudLog.i(TAG, "recogWithNonRealtimeMode() start");

		// 1.启动录音机
		int nBufferSize = startRecorder();

		if (nBufferSize > 0) {

			CloudLog.v(TAG, "non-Realtime Mode ~ recog config: " + mRecogConfig);
			// 开始端点检测
			int nRet = HciCloudAsr.hciAsrVoiceCheck(mSession, 0, new byte[10], mRecogConfig, new VoiceCheckResult());

			if (nRet == 0) {
				// 缓存器
				mAudioBuff = new byte[nBufferSize];

				// 开启录音,录音结束的标志位
				boolean isFinished = false;
				// Cleared on every path that must skip recognition: read error, cancel, engine
				// error and no voice input.
				boolean isNeededToRecognize = true;
				byte[] recogData = null;

				// 通知录音已开始
				notifyRecorderStateChange(ASRCommonRecorder.RecorderEvent.RECORDER_EVENT_BEGIN_RECORD);

				CloudLog.i(TAG, "voice check begin");
				while (!isFinished) {
					int nReadBufferSize = mAudioRecorderInterface.read(mAudioBuff, 0, mAudioBuff.length);

					// Unlike realtime mode, the recorder is not released here; it is released once
					// after the loop.
					if (nReadBufferSize == -1) {
						notifyRecorderError(ASRCommonRecorder.RecorderEvent.RECORDER_EVENT_DEVICE_ERROR, 2);
						isNeededToRecognize = false;
						break;
					} else if (nReadBufferSize == 0) {
						if (mRuntimeFlag == RUNTIME_FLAG_CANCEL) {
							isNeededToRecognize = false;
							break;
						}
						if (mRuntimeFlag == RUNTIME_FLAG_RECOGNIZING) {
							continue;
						}
					}

					// 如果正确读到录音机的数据或者是掐断录音机了,就取数据
					byte[] dataByte = null;
					// A zero-length read can reach here only under STOP. It yields a 10-byte array
					// with nothing copied into it, so the mode 2 call still receives a buffer.
					if (nReadBufferSize == 0) {
						dataByte = new byte[10];
					} else {
						dataByte = new byte[nReadBufferSize];
					}

					System.arraycopy(mAudioBuff, 0, dataByte, 0, nReadBufferSize);

					// 通知录音程序的运行状态
					notifyRecorderRecording(dataByte);

					VoiceCheckResult vadResult = new VoiceCheckResult();
					// In either mode, a non-zero check code reports an engine error and skips
					// recognition.
					if (mRuntimeFlag == RUNTIME_FLAG_RECOGNIZING) {
						CloudLog.d(TAG, "-->recognize");

						nRet = HciCloudAsr.hciAsrVoiceCheck(mSession, 1, dataByte, mRecogConfig, vadResult);

						if (nRet != 0) {
							recogData = null;
							notifyRecorderError(ASRCommonRecorder.RecorderEvent.RECORDER_EVENT_ENGINE_ERROR, nRet);
							isFinished = true;
							isNeededToRecognize = false;
							break;
						}

					} else if (mRuntimeFlag == RUNTIME_FLAG_STOP) {
						CloudLog.d(TAG, "-->stop");

						nRet = HciCloudAsr.hciAsrVoiceCheck(mSession, 2, dataByte, mRecogConfig, vadResult);

						if (nRet != 0) {
							recogData = null;
							notifyRecorderError(ASRCommonRecorder.RecorderEvent.RECORDER_EVENT_ENGINE_ERROR, nRet);
							isFinished = true;
							isNeededToRecognize = false;
							break;
						}

					} else if (mRuntimeFlag == RUNTIME_FLAG_CANCEL) {
						CloudLog.d(TAG, "-->cancel");

						recogData = null;
						isNeededToRecognize = false;
						isFinished = true;
						break;
					}

					CloudLog.d(TAG, "non-realtime mode,current state: " + vadResult.getVoiceCheckState());
					// States 1 and 4 (end point) and state 2 (buffer full) take the detected voice
					// data and finish. State 3 only reports that voice is present. State 5
					// finishes without recognition. Any other state keeps reading.
					switch (vadResult.getVoiceCheckState()) {
					case 1:
					case 4:
						// 触发后端点结束录音
						notifyRecorderStateChange(ASRCommonRecorder.RecorderEvent.RECORDER_EVENT_END_RECORD);
						recogData = vadResult.getVoiceData();
						isFinished = true;
						// Set so that the cancel check before the completion callback treats this
						// as a normal stop.
						mRuntimeFlag = RUNTIME_FLAG_STOP;
						break;
					case 2:
						// 录音机缓存存满
						CloudLog.d(TAG, "buff full");
						notifyRecorderStateChange(ASRCommonRecorder.RecorderEvent.RECORDER_EVENT_VOICE_BUFFER_FULL);
						recogData = vadResult.getVoiceData();
						isFinished = true;
						mRuntimeFlag = RUNTIME_FLAG_STOP;
						break;
					case 3:
						// 正在录音中
						notifyRecorderStateChange(ASRCommonRecorder.RecorderEvent.RECORDER_EVENT_HAVING_VOICE);
						break;
					case 5:
						// 判定为无声音输入
						notifyRecorderStateChange(ASRCommonRecorder.RecorderEvent.RECORDER_EVENT_NO_VOICE_INPUT);
						recogData = null;
						isNeededToRecognize = false;
						isFinished = true;
						break;
					}

				}
				CloudLog.i(TAG, "voice check end");

				// Reached on every exit from the loop, so the device is released exactly once in
				// this branch.
				stopRecorder();

				if (isNeededToRecognize) {
					CloudLog.i(TAG, "recognize begin");
					// When no voice data was captured, NO_VOICE_INPUT is reported instead of
					// calling the recognizer.
					if (recogData != null && recogData.length > 0) {
						notifyRecorderStateChange(ASRCommonRecorder.RecorderEvent.RECORDER_EVENT_BEGIN_RECOGNIZE);

						AsrRecogResult recogResult = new AsrRecogResult();
						nRet = HciCloudAsr.hciAsrRecog(mSession, recogData, mRecogConfig, mRecogGrammar, recogResult);
						CloudLog.v(TAG, "recognize error code: " + nRet);

						if (isNotifyRecorder) {
							mAsrCommonRecorder.setRecorderState(1);
						}

						if (nRet == 0) {
							// The completion callback is not guarded by isNotifyRecorder, so a
							// cancel during recognition suppresses it here.
							if (mRuntimeFlag != RUNTIME_FLAG_CANCEL) {
								// 录音,识别成功
								mAsrCommonRecorder.notifyRecorderRecogFinsh(ASRCommonRecorder.RecorderEvent.RECORDER_EVENT_RECOGNIZE_COMPLETE, recogResult);
							}
						} else {
							notifyRecorderError(ASRCommonRecorder.RecorderEvent.RECORDER_EVENT_ENGINE_ERROR, nRet);
						}
					} else {
						notifyRecorderStateChange(ASRCommonRecorder.RecorderEvent.RECORDER_EVENT_NO_VOICE_INPUT);
						if (isNotifyRecorder) {
							mAsrCommonRecorder.setRecorderState(1);
						}
					}
				} else {
					// Cancel, error and no-voice paths only reset the state; any notice was
					// already sent in the loop.
					if (isNotifyRecorder) {
						mAsrCommonRecorder.setRecorderState(1);
					}
				}
				CloudLog.i(TAG, "recogWithNonRealtimeMode() stop ");
			} else {
				notifyRecorderError(ASRCommonRecorder.RecorderEvent.RECORDER_EVENT_ENGINE_ERROR, nRet);
				stopRecorder();
			}
		}
	}
}
