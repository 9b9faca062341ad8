package com.meldatia.classes;

/**
 * Called on the main thread when a Sound&Shot sound has finished playing or was stopped.
 */
public interface PlaySoundAndShotListener {
	public void onSoundAndShotComplete();
}
