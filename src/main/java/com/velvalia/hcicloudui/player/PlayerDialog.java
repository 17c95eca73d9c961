package com.velvalia.hcicloudui.player;

import android.app.Dialog;
import android.content.Context;

/**
 * A dialog that initializes the cloud SDK with its config, checks the authorization and plays the
 * text given to it, with a button to pause and resume and one to cancel.
 */
public class PlayerDialog extends Dialog {

	final PlayerView playerView;

	public PlayerDialog(Context context, String config, JTTtsPlayerDialogListener listener) {
		super(context);
		playerView = new PlayerView(context, this, config);
		// The white title reads on the buttons' blue (btn_large_normal.png), not on a light window.
		playerView.findViewById(1).setBackgroundColor(0xFF2F6FC0);
		playerView.setListener(listener);
		setContentView(playerView);
	}

	/**
	 * The text to play; while the dialog shows, it plays once the player is idle.
	 */
	public void setText(String text) {
		playerView.setText(text);
		if (isShowing()) {
			playerView.playIfReady();
		}
	}

	/**
	 * The engine config of each play (capKey, audioFormat, ...).
	 */
	public void setPlayParam(String playParam) {
		playerView.setPlayParam(playParam);
	}

	public void setDataPath(String dataPath) {
		playerView.setDataPath(dataPath);
	}

	public void pausePlayback() {
		playerView.pausePlayback();
	}

	public void resumePlayback() {
		playerView.resumePlayback();
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerView.start();
	}

	@Override
	protected void onStop() {
		playerView.stop();
		playerView.destroy();
		super.onStop();
	}
}
