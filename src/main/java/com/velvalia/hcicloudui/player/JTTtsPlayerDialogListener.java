package com.velvalia.hcicloudui.player;

/**
 * Hears the TTS player dialog, on the thread that made it.
 */
public interface JTTtsPlayerDialogListener {

	/**
	 * A playback error, with the engine's code.
	 */
	void onError(int errorCode);

	/**
	 * The start and end of the text now heard.
	 */
	void onProgressChange(int start, int end);

	void onComplete();
}
