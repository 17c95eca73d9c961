package com.evrovan.tts.offline;

/**
 * The offline player's states: idle, playing, paused, and handling a new text.
 */
public enum AudioState {
	AUDIO_ON_IDEL, AUDIO_ON_PLAY, AUDIO_ON_PAUSE, AUDIO_ON_HANDLING
}
