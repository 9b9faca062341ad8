/*
 * Callbacks for when playback ends or the audio file cannot be played.
 */
package com.meldatia.classes;

public interface AudioPlayerListener {
	public void onAudioPlayerComplete();
	public void onAudioPlayerFileNotFound();
}
