package com.velvalia.hcicloudsdk.common.asr;

/**
 * The end point detection's state after a chunk (1 ended after voice and silence, 2 buffer full,
 * 3 voice going on, 4 ended by the caller, 5 no voice), and the voiced audio once it has ended.
 */
public class VoiceCheckResult {

	private int voiceCheckState;
	private byte[] voiceData;

	public int getVoiceCheckState() {
		return voiceCheckState;
	}

	public void setVoiceCheckState(int voiceCheckState) {
		this.voiceCheckState = voiceCheckState;
	}

	public byte[] getVoiceData() {
		return voiceData;
	}

	public void setVoiceData(byte[] voiceData) {
		this.voiceData = voiceData;
	}
}
