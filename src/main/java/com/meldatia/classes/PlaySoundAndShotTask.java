package com.meldatia.classes;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;

import com.meldatia.library.AudioParams;
import com.meldatia.log.MyLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Plays a Sound&Shot PCM file (16-bit big-endian mono at AudioParams.frequency, see SoundAndShot)
 * through a streaming AudioTrack. stopAudio() ends it early. Whether it ends, is stopped or is
 * cancelled, the listener is told on the main thread.
 */
public class PlaySoundAndShotTask extends AsyncTask<File, Void, Void> {

	private static final String TAG = "PlaySoundAndShotTask";
	private PlaySoundAndShotListener listener;
	private AudioTrack audioTrack;
	private boolean stopped = false;

	public PlaySoundAndShotTask(PlaySoundAndShotListener listener) {
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(File... params) {
		byte[] pcm;
		try {
			pcm = Files.readAllBytes(params[0].toPath());
		} catch (IOException e) {
			MyLog.e(TAG, "Cannot read " + params[0] + ": " + e);
			return null;
		}
		// The file is big-endian; AudioTrack takes the platform's little-endian order
		for (int i = 0; i + 1 < pcm.length; i += 2) {
			byte b = pcm[i];
			pcm[i] = pcm[i + 1];
			pcm[i + 1] = b;
		}
		int bufferSize = AudioTrack.getMinBufferSize(AudioParams.frequency,
				AudioFormat.CHANNEL_OUT_MONO, AudioParams.audioEncoding);
		AudioTrack track;
		synchronized (this) {
			if (stopped) {
				return null;
			}
			track = new AudioTrack(AudioManager.STREAM_MUSIC, AudioParams.frequency,
					AudioFormat.CHANNEL_OUT_MONO, AudioParams.audioEncoding, bufferSize,
					AudioTrack.MODE_STREAM);
			audioTrack = track;
			track.play();
		}
		for (int off = 0; off < pcm.length && !isStopped(); off += bufferSize) {
			track.write(pcm, off, Math.min(bufferSize, pcm.length - off));
		}
		synchronized (this) {
			// Stopping a streaming track lets the data already written play out
			if (!stopped) {
				track.stop();
			}
			track.release();
			audioTrack = null;
		}
		return null;
	}

	private synchronized boolean isStopped() {
		return stopped;
	}

	/**
	 * Stops the sound; the task then ends without writing more.
	 */
	public synchronized void stopAudio() {
		stopped = true;
		if (audioTrack != null) {
			audioTrack.pause();
			audioTrack.flush();
			audioTrack.stop();
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		listener.onSoundAndShotComplete();
	}

	@Override
	protected void onCancelled(Void result) {
		listener.onSoundAndShotComplete();
	}
}
