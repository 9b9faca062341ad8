package com.meldatia.library.util;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

public class IOUtil {

	/**
	 * The whole file in a buffer that reads multi-byte values in the given order.
	 */
	public static ByteBuffer readFileByteBuffer(File file, ByteOrder order) throws IOException {
		return ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(order);
	}

	/**
	 * Replaces the file's content with the samples, two bytes each, big-endian.
	 */
	public static void writeShortArrayToFile(short[] samples, File file) throws IOException {
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
		try {
			for (short s : samples) {
				out.writeShort(s);
			}
		} finally {
			out.close();
		}
	}
}
