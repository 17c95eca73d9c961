package com.velvalia.hcicloudsdk.common.asr;

/**
 * What the engine recognized.
 */
public class AsrRecogResult {

	private String result;

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}
}
