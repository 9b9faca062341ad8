package com.meldatia.library.util;

import com.meldatia.library.AudioParams;

import java.nio.ByteBuffer;

public class PCMUtil {

	/**
	 * Reads the buffer's remaining bytes as 16-bit mono samples at AudioParams.frequency, in the
	 * buffer's byte order, and returns them scaled by volume, rising linearly from 0 over the
	 * first ms milliseconds and falling to 0 over the last ms milliseconds. For example, 10 ms at
	 * 44100 Hz fades 441 samples at each end. A clip shorter than two fades fades over half its
	 * length each way. Scaled values are clipped to the 16-bit range.
	 */
	public static short[] fadeInfadeOut(ByteBuffer buffer, int ms, double volume) {
		short[] samples = new short[buffer.remaining() / 2];
		int fade = Math.min(AudioParams.frequency * ms / 1000, samples.length / 2);
		for (int i = 0; i < samples.length; i++) {
			double coeff = 1;
			if (i < fade) {
				coeff = (double) i / fade;
			} else if (i >= samples.length - fade) {
				coeff = (double) (samples.length - 1 - i) / fade;
			}
			double val = buffer.getShort() * volume * coeff;
			if (val > Short.MAX_VALUE) val = Short.MAX_VALUE;
			if (val < Short.MIN_VALUE) val = Short.MIN_VALUE;
			samples[i] = (short) val;
		}
		return samples;
	}
}
