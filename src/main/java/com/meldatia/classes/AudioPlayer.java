/*
 * Plays one audio file with MediaPlayer on the music stream, optionally holding audio focus and
 * reporting completion or a failed start to a listener. setFileSource must run before play; play
 * lazily builds the player and a focus listener, requests focus, then startPlaying opens the file
 * and starts playback. Completion releases the player, so the next play builds a new one.
 */
package com.meldatia.classes;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;

import com.meldatia.log.MyLog;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

public class AudioPlayer {
	private static String TAG = "AudioPlayer";
	private File file;
	private AudioPlayerListener  apListener;
	private MediaPlayer mp;
	private String filePath;
	private String currentFilePath;
	private Context context;
	private AudioManager.OnAudioFocusChangeListener afChangeListener;
	private FileInputStream fileInputStream;
	private OnCompletionListener listener;
	
	/**
	 * Without a listener there is no context, so no focus is requested; completion frees the
	 * player and closes the open file stream.
	 */
	public AudioPlayer(){
		listener = new OnCompletionListener(){
			@Override
			public void onCompletion(MediaPlayer arg0) {		
				try {
					mp.release();
					mp = null;
					fileInputStream.close();
				} catch (IOException e) {e.printStackTrace();}
			}
		};
	}
	
	public AudioPlayer(AudioPlayerListener aplistener){
		this.apListener = aplistener;
		// The listener must also be a Context, otherwise this cast throws ClassCastException.
		this.context = (Context)aplistener;
		listener = new OnCompletionListener(){
			@Override
			public void onCompletion(MediaPlayer arg0) {		
				// Gives focus back, frees the player and notifies the listener; the file stream
				// stays open until startPlaying closes it on the next play.
				AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				am.abandonAudioFocus(afChangeListener);
				afChangeListener = null;
				mp.release();
				mp = null;
				
				if(apListener != null)
					apListener.onAudioPlayerComplete();
			}
		};
	}
	
	public void setFileSource(File f){
		filePath = f.getAbsolutePath();
		file = f;
	}
	
	public void play(){
		// A player made without a listener has no context, so it plays without asking for focus.
		AudioManager am = context == null ? null : (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		
		if(mp == null){
			mp = new MediaPlayer();
			mp.setOnCompletionListener(listener);
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mp.setVolume(1, 1);
			
			afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
			    public void onAudioFocusChange(int focusChange) {
			        // A transient loss is only logged and playback continues; regained focus
			        // restarts playback if it is stopped; a full loss gives up focus and stops.
			        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ) {
			            MyLog.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
			        } else if (focusChange==AudioManager.AUDIOFOCUS_GAIN) {
			            MyLog.d(TAG, "AUDIOFOCUS_GAIN");
			            if(mp != null && !mp.isPlaying())
			            	startPlaying();
			        } else if (focusChange==AudioManager.AUDIOFOCUS_LOSS) {
			            MyLog.d(TAG, "AUDIOFOCUS_LOSS");
			            am.abandonAudioFocus(afChangeListener);
			            stop();
			        }
			    }
			};
		}
		
		// Request audio focus for playback
		int result = am == null ? AudioManager.AUDIOFOCUS_REQUEST_GRANTED : am.requestAudioFocus(afChangeListener,
		                                 // Use the music stream.
		                                 AudioManager.STREAM_MUSIC,
		                                 // Request permanent focus.
		                                 AudioManager.AUDIOFOCUS_GAIN);
		
		// When focus is refused, the stop below does nothing unless the player is already playing.
		if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			MyLog.d(TAG, "AUDIOFOCUS_REQUEST_GRANTED");
			if(!mp.isPlaying())
				startPlaying();
		} else {
		    stop();
		}
	}
	
	private void startPlaying(){
		MyLog.d(TAG, "startPlaying");
		try {
			// The stream from the previous start is closed before a new one is opened on the
			// current file.
			if(fileInputStream != null){
				try {
					fileInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				currentFilePath = filePath;
			}
			fileInputStream = new FileInputStream(file);
			FileDescriptor fd = fileInputStream.getFD(); 
			
			mp.setDataSource(fd);
			mp.prepare();
			mp.start();
		}catch(Exception e){
			e.printStackTrace();
			MyLog.e(TAG, e.toString());
			currentFilePath = null;
			// Back to idle, so the next attempt can set the data source again.
			mp.reset();
			
			if(apListener != null)
				apListener.onAudioPlayerFileNotFound();
		}
	}
	
	public void stop(){
		MyLog.d(TAG, "stopAudio");
		try{
			if(mp != null && mp.isPlaying()){
				mp.stop();
				// Reset returns the player to idle, so a later play can set the data source again
				// without building a new player.
				mp.reset();
				if(apListener != null)
					apListener.onAudioPlayerComplete();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Stops and frees the player; the next play builds a new one.
	 */
	public void release(){
		MyLog.d(TAG, "release");
		if(mp != null){
			if(mp.isPlaying())
				mp.stop();
			mp.release();
			mp = null;
		}
	}
}
