package com.meldatia.classes;

import android.os.Environment;

import com.meldatia.MyApplication;
import com.meldatia.ex.NoAudioException;
import com.meldatia.library.util.ExifUtil;
import com.norvevo.commons.codec.DecoderException;
import com.norvevo.commons.codec.binary.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * The app's working directories on external storage, and the reading of an audiosnap's sound
 * (see ExifUtil for how the sound is stored in the JPEG).
 */
public class MeldaTiaFileCache {

	/**
	 * External storage + TMP_MELDATIA_FILES, created when missing. Null when external storage is
	 * not mounted.
	 */
	public File getTmpDir() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
		File dir = new File(Environment.getExternalStorageDirectory() + MyApplication.TMP_MELDATIA_FILES);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * External storage + CACHE_MELDATIA_FILES, created when missing: where extracted sounds go.
	 */
	public File getCacheDir() {
		File dir = new File(Environment.getExternalStorageDirectory() + MyApplication.CACHE_MELDATIA_FILES);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * The base64 text of the audiosnap's sound. NoAudioException when the file holds none or
	 * cannot be read.
	 */
	public String extraeBase64(File audiosnap) throws NoAudioException {
		byte[] text;
		try {
			text = ExifUtil.readSegments(audiosnap, ExifUtil.AUDIOSNAP_ID);
		} catch (IOException e) {
			throw new NoAudioException("Cannot read " + audiosnap + ": " + e);
		}
		if (text.length == 0) {
			throw new NoAudioException("No audio in " + audiosnap);
		}
		return new String(text, StandardCharsets.US_ASCII);
	}

	/**
	 * Decodes the audiosnap's sound into &lt;prefix&gt;&lt;picture name up to its first dot&gt;.m4a
	 * in the cache directory, replacing any earlier copy, and returns that file. For example,
	 * AS_20240101_120000.audio.jpeg with prefix "" gives AS_20240101_120000.m4a. Text that is not
	 * base64 throws DecoderException; a file that cannot be written throws NoAudioException.
	 */
	public File extraeAudio(File audiosnap, String prefix)
			throws NoAudioException, DecoderException, UnsupportedEncodingException {
		String base64 = extraeBase64(audiosnap);
		byte[] audio = new Base64().decode(base64.getBytes("US-ASCII"));
		String name = audiosnap.getName();
		int dot = name.indexOf('.');
		if (dot > 0) {
			name = name.substring(0, dot);
		}
		File m4a = new File(getCacheDir(), prefix + name + ".m4a");
		try {
			FileOutputStream out = new FileOutputStream(m4a);
			try {
				out.write(audio);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new NoAudioException("Cannot write " + m4a + ": " + e);
		}
		return m4a;
	}
}
