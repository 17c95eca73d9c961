/*
 * Updates the play button and content area on the handler's thread for state events: begin and
 * resume give it the pause label, while pause and end give it the play label. Begin also sets
 * started and shows the spinner, and end reports completion to the dialog listener.
 */
package com.velvalia.hcicloudui.player;

import android.content.Context;
import android.widget.RelativeLayout;

import com.velvalia.hcicloudsdk.player.TTSCommonPlayer;

final class StateChangeTask extends PlayerView.PlayerTask {
	private PlayerListener playerListener;

	StateChangeTask(PlayerListener playerListener) {
		playerListener.playerView.super();
		this.playerListener = playerListener;
	}

	@Override
	public final void run() {
		TTSCommonPlayer.PlayerEvent event = getEvent();
		PlayerView playerView = playerListener.playerView;
		if (event == TTSCommonPlayer.PlayerEvent.PLAYER_EVENT_BEGIN) {
			Context context = playerView.getContext();
			playerView.started = true;
			playerView.contentLayout.removeAllViews();

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.FILL_PARENT);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			playerView.progressView = new LoadingView(context);
			playerView.progressView.stopLoading();
			playerView.progressView.startLoading();
			playerView.contentLayout.addView(playerView.progressView, lp);

			playerView.playButton.setText("暂停");
		} else if (event == TTSCommonPlayer.PlayerEvent.PLAYER_EVENT_RESUME) {
			playerView.playButton.setText("暂停");
		} else if (event == TTSCommonPlayer.PlayerEvent.PLAYER_EVENT_PAUSE) {
			playerView.playButton.setText("播放");
		} else if (event == TTSCommonPlayer.PlayerEvent.PLAYER_EVENT_END) {
			playerView.playButton.setText("播放");
			// Only an idle player re-enables the button here.
			if (playerView.ttsPlayer.getPlayerState() == TTSCommonPlayer.PLAYER_STATE_IDLE) {
				playerView.playButton.setEnabled(true);
				// started is still true only if no progress event cleared it after BEGIN, so an
				// idle end with no progress is shown as no sound output.
				if (playerView.started) {
					playerView.showError("没有声音输出！");
				}
			}

			// Completion is reported even when the no-sound message was shown.
			if (playerView.listener != null) {
				playerView.listener.onComplete();
			}
		}
	}
}
