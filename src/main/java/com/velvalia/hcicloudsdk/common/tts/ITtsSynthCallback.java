package com.velvalia.hcicloudsdk.common.tts;

/**
 * Called by the engine with each piece that it synthesizes; returning false stops the synthesis.
 */
public interface ITtsSynthCallback {

	boolean onSynthFinish(int errorCode, TtsSynthResult result);
}
