package com.velvalia.hcicloudsdk.pc.tts.player;

import com.velvalia.hcicloudsdk.player.TTSCommonPlayer;

/**
 * Common TTS player wired to the javax.sound playback backend.
 */
public class TTSPlayer extends TTSCommonPlayer {

	public TTSPlayer() {
		super(new PcPlayer());
	}

}
