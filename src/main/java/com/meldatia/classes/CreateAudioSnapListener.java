/*
 * Callback receiving the destination path once an audio snap has been created.
 */
package com.meldatia.classes;

public interface CreateAudioSnapListener {
	public void onCreateAudioSnapFinish(String destPath);
}
