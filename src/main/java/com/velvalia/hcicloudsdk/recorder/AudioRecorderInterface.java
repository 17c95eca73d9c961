package com.velvalia.hcicloudsdk.recorder;

/**
 * A sound capture device.
 */
public interface AudioRecorderInterface {

	/**
	 * Opens the device for the format (pcm16k16bit, ...); returns its buffer size in bytes, or -1.
	 */
	int initRecorder(String recorderFormat);

	void startRecorder();

	/**
	 * Returns the bytes read, 0 for none yet, or -1 on an error.
	 */
	int read(byte[] voiceData, int offsetInBytes, int sizeInBytes);

	void stopRecorder();

	void releaseRecorder();
}
