package com.meldatia.library;

import com.meldatia.classes.MeldaTiaFileCache;
import com.meldatia.library.util.ExifUtil;
import com.meldatia.log.MyLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A "Sound&Shot" picture: a JPEG that carries its sound as raw PCM, 16-bit signed big-endian
 * samples, mono, 44100 Hz, with no header. The PCM bytes are cut into chunks, each stored in its
 * own APP11 segment before the image data (SOS): marker FF EB, a two-byte big-endian length that
 * counts itself, the identifier, then the chunk. The identifier is the 11 bytes "SOUND&SHOT\0"
 * (ASCII, then a zero byte); an audiosnap's segments use "AUDIOSNAP\0" instead. The chunks, joined
 * in file order, are the whole PCM stream. ExifUtil.addSegments(path, IDENTIFIER, pcm) writes such
 * segments.
 */
public class SoundAndShot {

	private static final String TAG = "SoundAndShot";
	public static final String IDENTIFIER = "SOUND&SHOT\0";

	private File file;

	public SoundAndShot(File file) {
		this.file = file;
	}

	/**
	 * True when the file is a JPEG holding Sound&Shot PCM. An unreadable file is not one.
	 */
	public boolean is() {
		try {
			return ExifUtil.readSegments(file, IDENTIFIER).length > 0;
		} catch (IOException e) {
			MyLog.e(TAG, "is: " + e);
			return false;
		}
	}

	/**
	 * Writes the picture's PCM to &lt;picture name&gt;.pcm in the app's cache directory and returns
	 * that file's path. The bytes keep their big-endian order.
	 */
	public String getAudioPath() {
		try {
			byte[] pcm = ExifUtil.readSegments(file, IDENTIFIER);
			File out = new File(new MeldaTiaFileCache().getCacheDir(), file.getName() + ".pcm");
			FileOutputStream fos = new FileOutputStream(out);
			try {
				fos.write(pcm);
			} finally {
				fos.close();
			}
			return out.getAbsolutePath();
		} catch (IOException e) {
			throw new RuntimeException("Could not write the Sound&Shot PCM of " + file, e);
		}
	}
}
