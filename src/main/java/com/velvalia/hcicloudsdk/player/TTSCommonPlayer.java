package com.velvalia.hcicloudsdk.player;

import com.velvalia.hcicloudsdk.common.tts.TtsConfig;

/**
 * Cloud text-to-speech player over a sound device back end (a CommonPlayer): play synthesizes the
 * text on one thread into an AudioBuffer while the back end plays it on another, and the listener
 * hears the events. States: 0 not initialized, 1 idle, 2 playing, 3 paused.
 */
public abstract class TTSCommonPlayer {

	public enum PlayerEvent {
		PLAYER_EVENT_BEGIN, PLAYER_EVENT_PAUSE, PLAYER_EVENT_RESUME, PLAYER_EVENT_PROGRESS,
		PLAYER_EVENT_BUFFERING, PLAYER_EVENT_END, PLAYER_EVENT_ENGINE_ERROR, PLAYER_EVENT_DEVICE_ERROR
	}

	public static final int PLAYER_STATE_NOT_INIT = 0;
	public static final int PLAYER_STATE_IDLE = 1;
	public static final int PLAYER_STATE_PLAYING = 2;
	public static final int PLAYER_STATE_PAUSE = 3;

	/** The engine's format when the play config names none. */
	private static final String DEFAULT_AUDIO_FORMAT = "pcm16k16bit";

	private static final int AUDIO_BUFFER_SIZE = 64 * 1024;

	private final CommonPlayer mPlayer;
	private TTSPlayerListener mListener;
	private volatile int mPlayerState = PLAYER_STATE_NOT_INIT;
	private String mAudioFormat = DEFAULT_AUDIO_FORMAT;
	private AudioBuffer mAudioBuffer;
	private Synthesizer mSynthesizer;
	private Thread mPlayThread;

	protected TTSCommonPlayer(CommonPlayer player) {
		mPlayer = player;
	}

	/**
	 * Readies the player for the listener (the player reads nothing from the SDK's init config);
	 * a null listener leaves it not initialized.
	 */
	public synchronized void init(String initConfig, TTSPlayerListener listener) {
		mListener = listener;
		mPlayerState = listener == null ? PLAYER_STATE_NOT_INIT : PLAYER_STATE_IDLE;
	}

	/**
	 * Plays text with the engine config (capKey, audioFormat, ...), from the idle state only.
	 */
	public synchronized void play(String text, String config) {
		if (mPlayerState != PLAYER_STATE_IDLE) {
			return;
		}
		TtsConfig tc = new TtsConfig();
		tc.parseStringConfig(config);
		mAudioFormat = tc.getParam("audioFormat") == null ? DEFAULT_AUDIO_FORMAT : tc.getParam("audioFormat");

		mAudioBuffer = new AudioBuffer();
		mAudioBuffer.create(AUDIO_BUFFER_SIZE);
		mAudioBuffer.open();
		mSynthesizer = new Synthesizer(this);
		mSynthesizer.setConfig(config);
		mSynthesizer.setPlayText(text);
		mSynthesizer.setAudioBuffer(mAudioBuffer);
		mSynthesizer.prepareSynth();
		mPlayer.init(this);

		mPlayerState = PLAYER_STATE_PLAYING;
		mPlayThread = new TTSPlayerThread(this);
		mPlayThread.start();
	}

	public synchronized void pause() {
		if (mPlayerState == PLAYER_STATE_PLAYING) {
			mAudioBuffer.pause();
			mPlayer.pause();
			mPlayerState = PLAYER_STATE_PAUSE;
			notifyStateChange(PlayerEvent.PLAYER_EVENT_PAUSE);
		}
	}

	public synchronized void resume() {
		if (mPlayerState == PLAYER_STATE_PAUSE) {
			mAudioBuffer.resume();
			mPlayerState = PLAYER_STATE_PLAYING;
			notifyStateChange(PlayerEvent.PLAYER_EVENT_RESUME);
		}
	}

	/**
	 * Ends synthesis and playback, and returns once the player is idle (unless called from the
	 * player's own thread).
	 */
	public void stop() {
		Thread playThread;
		synchronized (this) {
			if (!canStop()) {
				return;
			}
			mSynthesizer.cancel();
			mAudioBuffer.setComplete();
			playThread = mPlayThread;
		}
		if (playThread != Thread.currentThread()) {
			try {
				playThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public void release() {
		stop();
		mPlayerState = PLAYER_STATE_NOT_INIT;
	}

	public boolean canStop() {
		return mPlayerState == PLAYER_STATE_PLAYING || mPlayerState == PLAYER_STATE_PAUSE;
	}

	public int getPlayerState() {
		return mPlayerState;
	}

	/** The audio format of the text now played, which the back end opens its device with. */
	public String getAudioFormat() {
		return mAudioFormat;
	}

	Synthesizer getSynthesizer() {
		return mSynthesizer;
	}

	CommonPlayer getPlayer() {
		return mPlayer;
	}

	AudioBuffer getAudioBuffer() {
		return mAudioBuffer;
	}

	void notifyStateChange(PlayerEvent event) {
		mListener.onPlayerEventStateChange(event);
	}

	void notifyProgress(int start, int end) {
		mListener.onPlayerEventProgressChange(PlayerEvent.PLAYER_EVENT_PROGRESS, start, end);
	}

	/**
	 * Called by the back end when playback has ended: idle again, then the error or the end.
	 */
	void onPlayEnd(PlayerEvent error, int errorCode) {
		synchronized (this) {
			mPlayerState = PLAYER_STATE_IDLE;
		}
		if (error != null) {
			mListener.onPlayerEventPlayerError(error, errorCode);
		} else {
			notifyStateChange(PlayerEvent.PLAYER_EVENT_END);
		}
	}
}
