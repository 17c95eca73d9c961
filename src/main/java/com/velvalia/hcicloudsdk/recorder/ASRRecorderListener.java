package com.velvalia.hcicloudsdk.recorder;

import com.velvalia.hcicloudsdk.common.asr.AsrRecogResult;

/**
 * Hears a recorder's events, on its recognition thread.
 */
public interface ASRRecorderListener {

	/**
	 * RECORDER_EVENT_DEVICE_ERROR (0 init, 1 start, 2 read) or RECORDER_EVENT_ENGINE_ERROR with
	 * the engine's code.
	 */
	void onRecorderEventError(ASRCommonRecorder.RecorderEvent event, int errorCode);

	/**
	 * BEGIN_RECORD, HAVING_VOICE, END_RECORD, NO_VOICE_INPUT, VOICE_BUFFER_FULL, BEGIN_RECOGNIZE.
	 */
	void onRecorderEventStateChange(ASRCommonRecorder.RecorderEvent event);

	/**
	 * Each recorded chunk with its volume, 0 to 10.
	 */
	void onRecorderRecording(byte[] voiceData, int volume);

	/**
	 * RECORDER_EVENT_RECOGNIZE_COMPLETE with the result.
	 */
	void onRecorderEventRecogFinsh(ASRCommonRecorder.RecorderEvent event, AsrRecogResult result);
}
