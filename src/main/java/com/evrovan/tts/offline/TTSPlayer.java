/*
 * Speaks text offline. play splits the text into sentences, then starts a synthesis thread that
 * fills WavQueue with audio chunks and a playback thread that drains it. Both threads report back
 * through handler messages, which update audioState and call the listener. WavQueue, mSynthEnd and
 * inputTexts are shared with those threads, which lock the queue and the flag around each access.
 * init must succeed before play so that the native synthesizer has its model.
 */
package com.evrovan.tts.offline;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.evrovan.tts.offline.audio.AudioPlayer;
import com.evrovan.tts.offline.audio.SynthesisTask;
import com.evrovan.tts.offline.listener.TTSPlayerListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicReference;

public class TTSPlayer {

	private final AtomicReference<AudioState> audioState = new AtomicReference<AudioState>(
			AudioState.AUDIO_ON_IDEL);
	private SynthesizerJNI synthesizer = null; // JNI Object
	private SynthesisTask synthTask = null;
	private AudioPlayer audioPlayer = null;

	public Boolean mSynthEnd = false;
	public Queue<byte[]> WavQueue = new LinkedList<byte[]>();
	public Boolean mSynthStop = false;

	private TTSPlayerListener listener = null;

	private List<String> inputTexts = null;

	/**
	 * This uses the no-argument Handler constructor, so the player must be created on a thread
	 * that has a Looper, and every message is handled on that thread.
	 */
	private Handler handler = new TTSPlayerHandler(this);

	public TTSPlayer() {
		synthesizer = new SynthesizerJNI();
	}

	/**
	 * The brackets make a character class, so any single listed character or line break ends a
	 * piece, and pieces that are empty after trimming are dropped. For example, A。 B followed by
	 * two newlines gives [A, B]. Null or empty input returns null, not an empty list.
	 */
	private List<String> splitSentences(String str) {
		List<String> paragraphs = null;
		if ((str != null) && (str.length() > 0)) {
			paragraphs = new ArrayList<String>();
			String regex = "[。|？|！|。＂|？＂|！＂|。”|？”|！”|。\"|？\"|！\"|\r|\n]"; // 按句末标点和换行分句
			String[] split = str.split(regex);
			for (String piece : split) {
				String sentence = piece.trim();
				if (sentence.length() > 0) {
					paragraphs.add(sentence);
				}
			}

		}
		return paragraphs;
	}

	private void sendErrorMessage(int errorCode) {
		if (handler != null) {
			Message msg = handler.obtainMessage(0);
			msg.arg1 = errorCode;
			msg.sendToTarget();
		}
	}

	/**
	 * Only a real change notifies the listener: IDLE calls onEnd, PLAY calls onStart, and PAUSE
	 * notifies nothing.
	 */
	void setAudioState(AudioState state) {
		if (state != audioState.get()) {
			audioState.set(state);
			Log.e("TTSPlayer", "Audio State:" + state);
			switch (state) {
			case AUDIO_ON_IDEL:
				listener.onEnd();
				break;
			case AUDIO_ON_PLAY:
				listener.onStart();
				break;
			default:
				break;
			}
		}
	}

	final void handleError(int errorCode) {
		if (listener != null) {
			setAudioState(AudioState.AUDIO_ON_IDEL);
			listener.onError(errorCode);
		}
	}

	public List<String> getInputTexts() {
		return inputTexts;
	}

	public boolean init(Context context, String path, TTSPlayerListener listener) {
		this.listener = listener;
		if ((context == null) || (path == null) || (listener == null)) {
			sendErrorMessage(1);
			return false;
		}

		try {
			AssetManager am = context.getResources().getAssets();

			// The asset is passed as a descriptor plus an offset and a length, so the native side
			// reads it directly from inside the APK.
			AssetFileDescriptor fd = am.openFd("sogou_wn.awb.mp3");

			return synthesizer.init(am, fd.getFileDescriptor(),
					fd.getStartOffset(), fd.getLength());
		} catch (Resources.NotFoundException | IOException e) {
			sendErrorMessage(1);
			return false;
		}
	}

	public void pause() {
		if (audioState.get() == AudioState.AUDIO_ON_PLAY && audioPlayer != null) {
			audioPlayer.pause();
		}
	}

	/**
	 * If a player exists from an earlier session, that session is stopped first. With no player,
	 * any state other than IDLE returns at once.
	 */
	public void play(String content, String id) {
		if (audioPlayer != null) {
			stop();
		} else if (audioState.get() != AudioState.AUDIO_ON_IDEL
				|| audioState.get() == AudioState.AUDIO_ON_HANDLING) {
			return;
		}
		audioState.set(AudioState.AUDIO_ON_HANDLING);
		inputTexts = splitSentences(content);

		if (inputTexts == null || inputTexts.size() <= 0) {
			audioState.set(AudioState.AUDIO_ON_IDEL);
			return;
		}

		audioPlayer = new AudioPlayer(this, handler);
		synthTask = new SynthesisTask(this, handler, synthesizer);
		new Thread(synthTask).start();
		new Thread(audioPlayer).start();

	}

	public void release() {
		if (audioPlayer != null) {
			audioPlayer.stop();
			audioPlayer.release();
		}
		if (synthTask != null) {
			synthTask.stop();
			synthTask.release();
		}

	}

	/**
	 * Restarts the same AudioPlayer on a new thread; its kept writeOffset lets it continue inside
	 * the chunk it was playing.
	 */
	public void resume() {
		if (audioState.get() == AudioState.AUDIO_ON_PAUSE && audioPlayer != null) {
			new Thread(audioPlayer).start();
		}
	}

	public void setInputTexts(List<String> inputTexts) {
		this.inputTexts = inputTexts;
	}

	/**
	 * Clearing the queue and the end flag stops a later session from playing leftover audio or
	 * from ending at once.
	 */
	public void stop() {
		if (audioPlayer != null) {
			audioPlayer.stop();
		}
		if (synthTask != null) {
			synthTask.stop();
		}

		synchronized (WavQueue) {
			WavQueue.clear();
		}

		synchronized (mSynthEnd) {
			mSynthEnd = false;
		}

		if (inputTexts != null) {
			inputTexts.clear();
		}
	}

}
