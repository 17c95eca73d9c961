/*
 * Shows the failed authorization code on the handler's thread and re-enables the play button as a
 * retry, whose click leads back to start() because initialized is still false.
 */
package com.velvalia.hcicloudui.player;

final class AuthErrorTask extends PlayerView.PlayerTask {
	private AuthCheckTask checkTask;

	AuthErrorTask(AuthCheckTask checkTask) {
		checkTask.playerView.super();
		this.checkTask = checkTask;
	}

	@Override
	public final void run() {
		int errCode = getErrorCode();
		checkTask.playerView.showErrorCode(errCode, "获取授权文件失败");
		checkTask.playerView.playButton.setEnabled(true);
		checkTask.playerView.playButton.setText("重新初始化");
	}
}
