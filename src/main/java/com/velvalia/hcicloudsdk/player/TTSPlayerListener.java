package com.velvalia.hcicloudsdk.player;

/**
 * Hears a TTS player's events, on the player's own thread.
 */
public interface TTSPlayerListener {

	/**
	 * PLAYER_EVENT_ENGINE_ERROR with the engine's code, or PLAYER_EVENT_DEVICE_ERROR.
	 */
	void onPlayerEventPlayerError(TTSCommonPlayer.PlayerEvent event, int errorCode);

	/**
	 * PLAYER_EVENT_PROGRESS with the start and end of the text now heard.
	 */
	void onPlayerEventProgressChange(TTSCommonPlayer.PlayerEvent event, int start, int end);

	/**
	 * PLAYER_EVENT_BEGIN, PLAYER_EVENT_PAUSE, PLAYER_EVENT_RESUME or PLAYER_EVENT_END.
	 */
	void onPlayerEventStateChange(TTSCommonPlayer.PlayerEvent event);
}
