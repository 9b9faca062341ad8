package com.meldatia.library.util;

import android.media.ExifInterface;

import com.norvevo.commons.codec.EncoderException;
import com.norvevo.commons.codec.binary.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Builds and reads audiosnaps. An audiosnap is an ordinary JPEG, so any decoder still shows the
 * picture, that carries the base64 text of its .m4a sound:
 * <ul>
 * <li>EXIF (APP1) ImageWidth and ImageLength hold the picture's width and height;</li>
 * <li>the base64 text (ASCII) is cut into chunks, each stored in its own APP11 segment
 * (marker FF EB, two-byte big-endian length counting itself, then the 10 bytes "AUDIOSNAP\0",
 * then the chunk). The segments follow one another right after SOI and the APP0/APP1 segments
 * that lead the file, and reading them in file order and joining the chunks gives the text
 * back.</li>
 * </ul>
 * Decoders skip APPn segments they do not know, so the picture decodes as before.
 */
public class ExifUtil {

	public static final String AUDIOSNAP_ID = "AUDIOSNAP\0";
	private static final int APP11 = 0xEB;

	/**
	 * Writes the size into the JPEG's EXIF and adds the base64 text in AUDIOSNAP segments.
	 */
	public static void mergeBase64IntoBitmap(String jpegPath, String base64Audio, int width, int height)
			throws IOException {
		ExifInterface exif = new ExifInterface(jpegPath);
		exif.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, String.valueOf(width));
		exif.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, String.valueOf(height));
		exif.saveAttributes();
		addSegments(jpegPath, AUDIOSNAP_ID, base64Audio.getBytes(StandardCharsets.US_ASCII));
	}

	/**
	 * Base64-encodes the audio file and merges it into the JPEG as above.
	 */
	public static void mergeIntoAudioSnap(String jpegPath, File audio, int width, int height)
			throws IOException, EncoderException {
		byte[] base64 = new Base64().encode(Files.readAllBytes(audio.toPath()));
		mergeBase64IntoBitmap(jpegPath, new String(base64, StandardCharsets.US_ASCII), width, height);
	}

	/**
	 * Inserts data into the JPEG as a run of APP11 segments whose payloads begin with identifier,
	 * each holding at most 65533 bytes of payload (identifier included).
	 */
	public static void addSegments(String jpegPath, String identifier, byte[] data) throws IOException {
		byte[] jpeg = Files.readAllBytes(new File(jpegPath).toPath());
		if (jpeg.length < 2 || (jpeg[0] & 0xFF) != 0xFF || (jpeg[1] & 0xFF) != 0xD8) {
			throw new IOException("Not a JPEG: " + jpegPath);
		}
		// After SOI, any leading APP0 (JFIF) and APP1 (EXIF) segments keep their place in front.
		int pos = 2;
		while (pos + 4 <= jpeg.length && (jpeg[pos] & 0xFF) == 0xFF
				&& ((jpeg[pos + 1] & 0xFF) == 0xE0 || (jpeg[pos + 1] & 0xFF) == 0xE1)) {
			pos += 2 + (((jpeg[pos + 2] & 0xFF) << 8) | (jpeg[pos + 3] & 0xFF));
		}
		byte[] id = identifier.getBytes(StandardCharsets.ISO_8859_1);
		int chunk = 0xFFFF - 2 - id.length;
		FileOutputStream out = new FileOutputStream(jpegPath);
		try {
			out.write(jpeg, 0, pos);
			for (int off = 0; off < data.length; off += chunk) {
				int len = Math.min(chunk, data.length - off);
				int segLen = 2 + id.length + len;
				out.write(new byte[] { (byte) 0xFF, (byte) APP11, (byte) (segLen >> 8), (byte) segLen });
				out.write(id);
				out.write(data, off, len);
			}
			out.write(jpeg, pos, jpeg.length - pos);
		} finally {
			out.close();
		}
	}

	/**
	 * Joins, in file order, the payloads (identifier removed) of the JPEG's APP11 segments that
	 * begin with identifier. The scan stops at the start of the image data (SOS). Empty when the
	 * file is not a JPEG or holds no such segment.
	 */
	public static byte[] readSegments(File jpegFile, String identifier) throws IOException {
		byte[] jpeg = Files.readAllBytes(jpegFile.toPath());
		byte[] id = identifier.getBytes(StandardCharsets.ISO_8859_1);
		ByteArrayOutputStream found = new ByteArrayOutputStream();
		if (jpeg.length < 2 || (jpeg[0] & 0xFF) != 0xFF || (jpeg[1] & 0xFF) != 0xD8) {
			return found.toByteArray();
		}
		int pos = 2;
		while (pos + 4 <= jpeg.length && (jpeg[pos] & 0xFF) == 0xFF) {
			int marker = jpeg[pos + 1] & 0xFF;
			if (marker == 0xFF) { // fill byte
				pos++;
				continue;
			}
			if (marker == 0xDA || marker == 0xD9) { // SOS, EOI
				break;
			}
			if (marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7)) { // no length
				pos += 2;
				continue;
			}
			int segLen = ((jpeg[pos + 2] & 0xFF) << 8) | (jpeg[pos + 3] & 0xFF);
			int start = pos + 4;
			int end = Math.min(pos + 2 + segLen, jpeg.length);
			if (marker == APP11 && startsWith(jpeg, start, end, id)) {
				found.write(jpeg, start + id.length, end - start - id.length);
			}
			pos = pos + 2 + segLen;
		}
		return found.toByteArray();
	}

	private static boolean startsWith(byte[] bytes, int start, int end, byte[] prefix) {
		if (end - start < prefix.length) {
			return false;
		}
		for (int i = 0; i < prefix.length; i++) {
			if (bytes[start + i] != prefix[i]) {
				return false;
			}
		}
		return true;
	}
}
