/* Stand-in for the AAC-to-M4A muxer that comes with the native AAC encoder (not served by any
 * registry): it does no muxing. convert() copies the input file to the output file unchanged. */
package com.todoroo.aacenc;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class AACToM4A {

	public void convert(Context context, String inPath, String outPath) throws IOException {
		Files.copy(new File(inPath).toPath(), new File(outPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
