/*
 * Turns a chunk of PCM audio into a coarse volume level from 0 to MAX_VOLUME. calculateVolume
 * converts the bytes to samples, takes the standard deviation, and maps it onto a log scale.
 */
package com.velvalia.hcicloudsdk.recorder;

final class Volume {
	public static final int MAX_VOLUME = 10;

	/**
	 * 计算录音数据音量
	 * 
	 * @param voiceData
	 *            录音数据
	 * @param bits
	 *            表示录音的精度 8位和16位精度的某一个
	 * @return int
	 */
	public static int calculateVolume(byte[] voiceData, int bits) {
		int[] samples = convertData(voiceData, bits);

		int result = 0;
		if (samples == null || samples.length == 0) {
			return result;
		}

		float fSquareSum = 0;
		for (int i = 0; i < samples.length; i++) {
			fSquareSum += samples[i] * samples[i];
		}
		fSquareSum = fSquareSum / samples.length;


		float fSum = 0;
		for (int i = 0; i < samples.length; i++) {
			fSum += samples[i];
		}

		fSum /= samples.length;
		
		// For 16 bits this is 32767. Example: a deviation of 2317 gives 10*2317*1.414/32767 ≈ 1.0,
		// and 10*log10(2) ≈ 3.01, which truncates to 3.
		final int SHORT_MAX_VALUE = (int) (Math.pow(2, bits - 1) - 1);
		double dbPow = Math
				.sqrt(fSquareSum - fSum * fSum);

		result = (int) (10 * Math
				.log10(10 * dbPow * Math.sqrt(2) / SHORT_MAX_VALUE + 1));

		if(result<0){
			result = 0;
		}
		
		if(result>MAX_VOLUME){
			result = MAX_VOLUME;
		}
		
		return result;
	}

	private static int[] convertData(byte[] byteArray, int bits) {
		int[] result = null;
		int nLength = byteArray.length;
		if (bits == 8) {
			result = new int[nLength];
			for (int i = 0; i < nLength; i++) {
				result[i] = byteArray[i];
			}
		} else if (bits == 16) {
			// Samples are little-endian, low byte first. An odd trailing byte is ignored.
			result = new int[nLength / 2];
			for (int i = 0; i < nLength / 2; i++) {
				byte lowByte = byteArray[i * 2];
				byte highByte = byteArray[i * 2 + 1];
				result[i] = bytes2short(lowByte, highByte);
			}
		}

		return result;
	}

	private static short bytes2short(byte b1, byte b2) {
		short s0 = (short) (b1 & 0xff);// 最低位
		short s1 = (short) (b2 & 0xff);
		s1 <<= 8;
		return (short) (s0 | s1);
	}
}
