package com.norvevo.commons.codec.binary;

import com.norvevo.commons.codec.BinaryDecoder;
import com.norvevo.commons.codec.BinaryEncoder;
import com.norvevo.commons.codec.DecoderException;
import com.norvevo.commons.codec.EncoderException;

import java.nio.charset.StandardCharsets;

/**
 * Plain RFC 4648 base64 (standard alphabet, '=' padding, no line breaks). Encoded data is ASCII
 * text held in a byte array.
 */
public class Base64 implements BinaryEncoder, BinaryDecoder {

	@Override
	public byte[] encode(byte[] pArray) {
		return java.util.Base64.getEncoder().encode(pArray);
	}

	/**
	 * Accepts only a byte array.
	 */
	@Override
	public Object encode(Object pObject) throws EncoderException {
		if (!(pObject instanceof byte[])) {
			throw new EncoderException("Base64 encodes only byte[], got " + pObject);
		}
		return encode((byte[]) pObject);
	}

	/**
	 * Any character outside the alphabet, or a wrong length or padding, throws DecoderException.
	 */
	@Override
	public byte[] decode(byte[] pArray) throws DecoderException {
		try {
			return java.util.Base64.getDecoder().decode(pArray);
		} catch (IllegalArgumentException e) {
			throw new DecoderException("Invalid base64 input: " + e.getMessage(), e);
		}
	}

	/**
	 * Accepts a byte array or a String of base64 text.
	 */
	@Override
	public Object decode(Object pObject) throws DecoderException {
		if (pObject instanceof byte[]) {
			return decode((byte[]) pObject);
		} else if (pObject instanceof String) {
			return decode(((String) pObject).getBytes(StandardCharsets.US_ASCII));
		}
		throw new DecoderException("Base64 decodes only byte[] or String, got " + pObject);
	}
}
