/*
 * Runs one playback session on its own thread: it starts the synthesizer and the player of the
 * given TTSCommonPlayer on two new threads, waits only for the player to end, then cancels the
 * synthesizer so synthesis stops with playback.
 */
package com.velvalia.hcicloudsdk.player;

import com.velvalia.hcicloudsdk.common.utils.CloudLog;

final class TTSPlayerThread extends Thread {

	private final String TAG = getClass().getSimpleName();
	private TTSCommonPlayer mTtsPlayer;

	public TTSPlayerThread(TTSCommonPlayer ttsPlayer){
		mTtsPlayer = ttsPlayer;
	}
	
	@Override
	public void run() {
		CloudLog.i(TAG, "play thread start");
		Synthesizer synthesizer = mTtsPlayer.getSynthesizer();
		CommonPlayer player = mTtsPlayer.getPlayer();

		Thread playThread = new Thread(player);
		Thread synthThread = new Thread(synthesizer);

		synthThread.start();
		playThread.start();

		try {
			playThread.join();
		} catch (InterruptedException e) {
			CloudLog.i(TAG, "join play thread exception:" + e.toString());
			e.printStackTrace();
		}
		synthesizer.cancel();
		CloudLog.i(TAG, "play thread stop");
	}
}
