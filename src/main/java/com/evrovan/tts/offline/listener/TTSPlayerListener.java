package com.evrovan.tts.offline.listener;

/**
 * Hears the offline player's start, end and errors, on the thread that made the player.
 */
public interface TTSPlayerListener {

	void onStart();

	void onEnd();

	void onError(int errorCode);
}
