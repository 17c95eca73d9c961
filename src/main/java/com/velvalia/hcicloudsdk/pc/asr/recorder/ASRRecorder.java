/*
 * Builds the common speech-recognition recorder on a desktop sound-capture backend.
 */
package com.velvalia.hcicloudsdk.pc.asr.recorder;

import com.velvalia.hcicloudsdk.recorder.ASRCommonRecorder;

public class ASRRecorder extends ASRCommonRecorder {

	public ASRRecorder() {
		super(new PcAudioRecorder());
	}

}
