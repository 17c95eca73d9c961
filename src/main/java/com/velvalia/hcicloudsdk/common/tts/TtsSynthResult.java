package com.velvalia.hcicloudsdk.common.tts;

/**
 * One synthesized piece: the text that it speaks, its audio, and whether more pieces follow.
 */
public class TtsSynthResult {

	private String currentSynthText;
	private byte[] voiceData;
	private boolean hasMoreData;

	public String getCurrentSynthText() {
		return currentSynthText;
	}

	public void setCurrentSynthText(String currentSynthText) {
		this.currentSynthText = currentSynthText;
	}

	public byte[] getVoiceData() {
		return voiceData;
	}

	public void setVoiceData(byte[] voiceData) {
		this.voiceData = voiceData;
	}

	public boolean isHasMoreData() {
		return hasMoreData;
	}

	public void setHasMoreData(boolean hasMoreData) {
		this.hasMoreData = hasMoreData;
	}
}
