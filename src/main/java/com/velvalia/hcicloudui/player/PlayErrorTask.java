/*
 * Shows a player error on the handler's thread: device errors get a fixed message, engine errors
 * the decoded code, any other event no message, and in every case the code goes to the dialog
 * listener's onError.
 */
package com.velvalia.hcicloudui.player;

import com.velvalia.hcicloudsdk.player.TTSCommonPlayer;

final class PlayErrorTask extends PlayerView.PlayerTask {
	private PlayerListener playerListener;

	PlayErrorTask(PlayerListener playerListener) {
		playerListener.playerView.super();
		this.playerListener = playerListener;
	}

	@Override
	public final void run() {
		TTSCommonPlayer.PlayerEvent event = getEvent();
		int errorCode = getErrorCode();
		PlayerView view = playerListener.playerView;
		if (event == TTSCommonPlayer.PlayerEvent.PLAYER_EVENT_DEVICE_ERROR) {
			view.showError("开启声音播放设备失败！");
		} else if (event == TTSCommonPlayer.PlayerEvent.PLAYER_EVENT_ENGINE_ERROR) {
			view.showErrorCode(errorCode, "播放失败");
		}
		view.listener.onError(errorCode);
	}
}
