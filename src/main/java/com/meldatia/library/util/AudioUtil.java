package com.meldatia.library.util;

import android.content.Context;
import android.media.AudioManager;

/**
 * Mutes the system stream, which carries the sounds the device plays when recording starts and
 * when the shutter fires.
 */
public class AudioUtil {

	public static void mute(Context context, boolean mute) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		am.adjustStreamVolume(AudioManager.STREAM_SYSTEM,
				mute ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0);
	}
}
