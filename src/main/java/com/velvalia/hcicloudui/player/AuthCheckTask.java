/*
 * Runs on a worker thread to confirm SDK authorization, then posts the outcome to the view's
 * handler: success when the stored expiry lies ahead or hciCheckAuth returns 0, otherwise an error
 * task carrying that code.
 */
package com.velvalia.hcicloudui.player;

import com.velvalia.hcicloudsdk.api.HciCloudSys;
import com.velvalia.hcicloudsdk.common.AuthExpireTime;

final class AuthCheckTask implements Runnable {
	final PlayerView playerView;

	AuthCheckTask(PlayerView view) {
		this.playerView = view;
	}

	@Override
	public final void run() {
		if (!playerView.destroyed) {
			AuthExpireTime et = new AuthExpireTime();
			HciCloudSys.hciGetAuthExpireTime(et);
			PlayerView.PlayerTask task;
			// The expiry is multiplied by 1000 so it can be compared with the millisecond clock.
			if (et.getExpireTime() * 1000L > System.currentTimeMillis()) {
				task = new AuthSuccessTask(this);
				playerView.handler.post(task);
			} else {
				int initResult = HciCloudSys.hciCheckAuth();
				// Checked again because the view may be destroyed while the blocking check runs.
				if (playerView.destroyed) {
					return;
				}
				if (initResult != 0) {
					PlayerView.PlayerTask errorTask = new AuthErrorTask(this);
					errorTask.setErrorCode(initResult);
					playerView.handler.post(errorTask);
				} else {
					task = new AuthSuccessTask(this);
					playerView.handler.post(task);
				}
			}
		}
	}
}
