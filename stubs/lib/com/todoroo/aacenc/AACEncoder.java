/* Stand-in for the native AAC encoder (libaacenc through JNI; not served by any registry): it
 * does no encoding. The PCM bytes given to encode() are appended unchanged to the output file
 * named in init(), so the sound travels on as it came. */
package com.todoroo.aacenc;

import java.io.FileOutputStream;
import java.io.IOException;

public class AACEncoder {

	private String outPath;
	private FileOutputStream out;

	public void init(int bitrate, int channels, int sampleRate, int bitsPerSample, String outPath) {
		this.outPath = outPath;
		out = null;
	}

	/** The first call after init() starts the output file afresh; later calls append to it. */
	public void encode(byte[] pcm) throws IOException {
		if (out == null) {
			out = new FileOutputStream(outPath);
		}
		out.write(pcm);
	}

	public void uninit() throws IOException {
		if (out != null) {
			out.close();
			out = null;
		}
	}
}
