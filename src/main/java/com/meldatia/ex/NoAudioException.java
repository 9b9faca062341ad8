package com.meldatia.ex;

/**
 * Thrown when a picture carries no audio that can be read out of it.
 */
public class NoAudioException extends Exception {

	private static final long serialVersionUID = 1L;

	public NoAudioException(String message) {
		super(message);
	}
}
