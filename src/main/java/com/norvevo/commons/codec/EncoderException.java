package com.norvevo.commons.codec;

/**
 * Thrown when an Encoder is given something it cannot encode.
 */
public class EncoderException extends Exception {

	private static final long serialVersionUID = 1L;

	public EncoderException(String message) {
		super(message);
	}
}
