/*
 * Binds the native synthesizer: the static block loads its libraries in order when the class first
 * loads. Callers run init once, then for each sentence textparse followed by repeated synthesize
 * calls, and finally release.
 */
package com.evrovan.tts.offline;

import android.content.res.AssetManager;

import java.io.FileDescriptor;

public class SynthesizerJNI {

	static {
		try {
			System.loadLibrary("sguex");
			System.loadLibrary("sgsegtp");
			System.loadLibrary("sgtex");
			System.loadLibrary("sgsex");
			System.loadLibrary("sgtegtp");
			System.loadLibrary("sgregtp");
			System.loadLibrary("ttsoff");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized native boolean textparse(String text);

	public synchronized native byte[] synthesize();

	public native boolean init(AssetManager assetManager, FileDescriptor fd,
			long offset, long len);

	public native boolean release();

}
