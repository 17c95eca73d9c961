/*
 * Runs the native synthesizer over the player's sentence list on its own thread, adding audio
 * chunks to WavQueue while at most two are waiting. Each sentence is parsed once, then synthesize
 * is called until it returns nothing, and the next sentence follows. All synthesizer calls are
 * serialized on synthLock, so release cannot run during a native call.
 */
package com.evrovan.tts.offline.audio;

import android.os.Handler;
import android.os.Message;

import com.evrovan.tts.offline.SynthesizerJNI;
import com.evrovan.tts.offline.TTSPlayer;

import java.util.List;

public class SynthesisTask implements Runnable {

	private List<String> texts = null;
	private boolean running = false;
	/**
	 * While WavQueue holds this many chunks or more, the loops retry without sleeping.
	 */
	private int queueLimit = 2;
	private TTSPlayer ttsPlayer = null;
	private SynthesizerJNI synthesizer = null;
	/** The synthesizer itself, still the lock once release() has dropped the field. */
	private final Object synthLock;
	private Handler handler = null;

	public SynthesisTask(TTSPlayer ttsPlayer, Handler handler,
			SynthesizerJNI synthesizer) {
		this.ttsPlayer = ttsPlayer;
		this.synthesizer = synthesizer;
		this.synthLock = synthesizer;
		this.handler = handler;
	}

	private void sendErrorMessage(int errorCode) {
		stop();
		if (handler != null && ttsPlayer != null) {
			Message msg = handler.obtainMessage(0);
			msg.arg1 = errorCode;
			msg.sendToTarget();
		}
	}

	private void sendSynthStartMessage() {
		if (handler != null && ttsPlayer != null) {
			Message msg = handler.obtainMessage(16);
			msg.sendToTarget();
		}
	}

	private void sendSynthEndMessage() {
		// Sent only while running, so a stopped task does not mark synthesis as done.
		if (handler != null && ttsPlayer != null && running) {
			Message msg = handler.obtainMessage(17);
			msg.sendToTarget();
		}
	}

	public void stop() {
		running = false;
	}

	public void release() {
		try {
			synchronized (synthLock) {
				if (synthesizer != null) {
					synthesizer.release();
					synthesizer = null;
				}
			}
		} catch (Exception e) {
			sendErrorMessage(5);
		}
	}

	@Override
	public void run() {
		running = true;
		sendSynthStartMessage();
		texts = ttsPlayer.getInputTexts();
		try {
			for (int i = 0; i < texts.size(); i++) {
				if (!running)
					break;
				int wavQueueSize = 0;
				synchronized (ttsPlayer.WavQueue) {
					wavQueueSize = ttsPlayer.WavQueue.size();
				}
				if (wavQueueSize < queueLimit) {
					synchronized (synthLock) {
						if (synthesizer == null)
							return;
						if (!synthesizer.textparse(texts.get(i))) // 若没有合法的输入文本则跳过
							continue;
					}
					while (running) {// 逐段合成并放入队列
						int tempWavQueueSize = 0;
						synchronized (ttsPlayer.WavQueue) {
							tempWavQueueSize = ttsPlayer.WavQueue.size();
						}
						if (tempWavQueueSize < queueLimit) {
							byte[] wav = null;
							synchronized (synthLock) {
								if (synthesizer == null) {
									return;
								}
								wav = synthesizer.synthesize();
							}

							if (wav != null && wav.length > 0) {
								synchronized (ttsPlayer.WavQueue) {
									if(running){
										ttsPlayer.WavQueue.offer(wav);	
									}else{
										return;
									}
								}
							} else {
								// A null or empty result means the sentence is exhausted; leaving
								// the inner loop moves on to the next sentence.
								break;
							}

						}
					}
				} else {
					// Decrementing i makes the next pass retry the same sentence until the queue
					// drops below the limit.
					--i;
				}
			}
		} catch (Exception e) {
			// Any exception, including one from a native call, stops the task and reports code 4
			// to the player.
			sendErrorMessage(4);
			return;
		}
		sendSynthEndMessage();
	}
}
