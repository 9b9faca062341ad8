package com.norvevo.commons.codec;

import java.io.UnsupportedEncodingException;

/**
 * A decoder for binary data (such as a byte array).
 * 
 */
public interface BinaryDecoder extends Decoder {

	/**
	 * Decodes a byte array and returns the results as a byte array.
	 *
	 * @param pArray
	 *            A byte array which has been encoded with the appropriate
	 *            encoder
	 * @return A byte array containing the decoded data
	 * @throws DecoderException
	 *             A decoder exception is thrown if a Decoder encounters a
	 *             failure condition during the decode process.
	 * @throws UnsupportedEncodingException
	 */
	byte[] decode(byte[] pArray) throws DecoderException, UnsupportedEncodingException;
}
