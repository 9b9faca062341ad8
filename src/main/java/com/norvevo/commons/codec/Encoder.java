package com.norvevo.commons.codec;

import java.io.UnsupportedEncodingException;

/**
 * <p>
 * Provides the highest level of abstraction for Encoders.
 * </p>
 * <p>
 * This is the sister interface of {@link Decoder}. Every implementation of the
 * Decoder interface uses an implementation of the Encoder interface to do its
 * work.
 * </p>
 * <p>
 * One of the two interfaces at the center of the codec package.
 * </p>
 * 
 */
public interface Encoder {

	/**
	 * <p>
	 * Encodes an "Object" and returns the encoded content as an Object. The
	 * Objects here may just be <code>byte[]</code> or <code>String</code>s depending on the
	 * implementation used.
	 * </p>
	 *
	 * @param pObject
	 *            An object to encode
	 * @return An "encoded" Object
	 * @throws EncoderException
	 *             An encoder exception is thrown if the encoder experienced a
	 *             failure condition during the encoding process.
	 * @throws UnsupportedEncodingException
	 */
	Object encode(Object pObject) throws EncoderException, UnsupportedEncodingException;

}
