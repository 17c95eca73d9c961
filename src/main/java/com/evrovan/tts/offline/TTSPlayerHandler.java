/*
 * Runs on the player's looper thread and turns codes from the worker threads into player state: 0
 * reports the error held in arg1, 1 and 4 mean playing, 2 means paused, 3 means idle, and 16 and
 * 17 clear and set the synthesis-end flag.
 */
package com.evrovan.tts.offline;

import android.os.Handler;
import android.os.Message;

class TTSPlayerHandler extends Handler {

	final TTSPlayer player;

	TTSPlayerHandler(TTSPlayer player) {
		this.player = player;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		case 0:
			player.handleError(msg.arg1);
			break;
		case 1:
			player.setAudioState(AudioState.AUDIO_ON_PLAY);
			break;
		case 2:
			player.setAudioState(AudioState.AUDIO_ON_PAUSE);
			break;
		case 3:
			player.setAudioState(AudioState.AUDIO_ON_IDEL);
			break;
		case 4:
			player.setAudioState(AudioState.AUDIO_ON_PLAY);
			break;
		case 17: // 合成结束
			synchronized (player.mSynthEnd) {
				player.mSynthEnd = true;
			}
			break;
		case 16: // 合成开始
			synchronized (player.mSynthEnd) {
				player.mSynthEnd = false;
			}
			break;

		default:
			break;
		}
	}



}
