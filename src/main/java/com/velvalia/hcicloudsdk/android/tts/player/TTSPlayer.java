package com.velvalia.hcicloudsdk.android.tts.player;

import com.velvalia.hcicloudsdk.player.TTSCommonPlayer;

/**
 * Common TTS player wired to the AudioTrack playback backend.
 */
public class TTSPlayer extends TTSCommonPlayer {

	public TTSPlayer() {
		super(new AndroidPlayer());
	}

}
