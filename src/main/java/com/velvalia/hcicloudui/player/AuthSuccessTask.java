/*
 * On the handler's thread, marks authorization done, builds the player and starts playback if it
 * came up idle, holding the view's lock so playIfReady cannot interleave.
 */
package com.velvalia.hcicloudui.player;

import com.velvalia.hcicloudsdk.player.TTSCommonPlayer;

final class AuthSuccessTask extends PlayerView.PlayerTask {
	private AuthCheckTask checkTask;

	AuthSuccessTask(AuthCheckTask checkTask) {
		checkTask.playerView.super();
		this.checkTask = checkTask;
	}

	@Override
	public final void run() {

		synchronized (checkTask.playerView) {
			checkTask.playerView.initialized = true;
			checkTask.playerView.initPlayer();
			if (checkTask.playerView.ttsPlayer.getPlayerState() == TTSCommonPlayer.PLAYER_STATE_IDLE) {
				checkTask.playerView.play();
			}
		}
	}
}
