/*
 * Receives the TTS player's callbacks and forwards each one to the view's handler as a PlayerTask
 * subclass carrying the event, code or progress span, so the UI work happens on the handler's
 * thread.
 */
package com.velvalia.hcicloudui.player;

import android.util.Log;

import com.velvalia.hcicloudsdk.player.TTSCommonPlayer;
import com.velvalia.hcicloudsdk.player.TTSPlayerListener;

final class PlayerListener implements TTSPlayerListener {
	final PlayerView playerView;

	PlayerListener(PlayerView view) {
		this.playerView = view;
	}

	@Override
	public final void onPlayerEventPlayerError(TTSCommonPlayer.PlayerEvent event, int errorCode) {
		Log.i("JTTtsPlayerView", "Error! playerEvent:" + event);
		PlayerView.PlayerTask task = new PlayErrorTask(this);
		task.setEvent(event);
		task.setErrorCode(errorCode);
		playerView.handler.post(task);
	}

	@Override
	public final void onPlayerEventProgressChange(TTSCommonPlayer.PlayerEvent event, int start, int end) {
		// The spoken segment is cut from the view's text by the reported offsets, e.g. start 4 and
		// end 9 give characters 4 to 8.
		if (playerView.text != null) {
			String text = playerView.text.substring(start, end);
			PlayerView.PlayerTask task = new ProgressTask(this);
			task.setStart(start);
			task.setEnd(end);
			task.setText(text);
			playerView.handler.post(task);
		}
		// Progress reaches the dialog listener directly from this callback, even when no text is
		// set.
		playerView.listener.onProgressChange(start, end);
	}

	@Override
	public final void onPlayerEventStateChange(TTSCommonPlayer.PlayerEvent event) {
		PlayerView.PlayerTask task = new StateChangeTask(this);
		task.setEvent(event);
		playerView.handler.post(task);
	}
}
