package com.norvevo.commons.codec;

/**
 * Thrown when a Decoder meets input it cannot decode.
 */
public class DecoderException extends Exception {

	private static final long serialVersionUID = 1L;

	public DecoderException(String message) {
		super(message);
	}

	public DecoderException(String message, Throwable cause) {
		super(message, cause);
	}
}
