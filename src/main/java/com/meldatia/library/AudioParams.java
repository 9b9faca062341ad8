package com.meldatia.library;

import android.media.AudioFormat;

/**
 * Recording format of the audio kept with each picture: mono 16-bit PCM, and how many of the
 * last seconds before the shutter are kept.
 */
public class AudioParams {
	public static int frequency = 44100;
	public static int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
	public static int timeInSeconds = 5;
}
