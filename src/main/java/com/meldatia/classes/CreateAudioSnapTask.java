package com.meldatia.classes;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;

import biz.source_code.dsp.signal.RmsNormalizer;

import com.meldatia.MyApplication;
import com.meldatia.library.AudioParams;
import com.meldatia.library.util.ExifUtil;
import com.meldatia.log.MyLog;
import com.norvevo.commons.codec.EncoderException;
import com.todoroo.aacenc.AACEncoder;
import com.todoroo.aacenc.AACToM4A;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Turns the bitmap given to execute() and the recorded samples into an audiosnap,
 * DCIM/XPERIA/MELDATIA/AS_&lt;yyyyMMdd_HHmmss&gt;.audio.jpeg on external storage: the samples are
 * normalized and faded, encoded to .m4a in the tmp directory, the bitmap is saved as JPEG and
 * the .m4a merged into it (ExifUtil). The listener gets the JPEG's path on the main thread, also
 * when a step failed (the failure is logged), so the capture cycle always ends.
 */
public class CreateAudioSnapTask extends AsyncTask<Bitmap, Void, String> {

	private static final String TAG = "CreateAudioSnapTask";
	private static final int JPEG_QUALITY = 85;
	// RMS measured over 100 ms windows; fades over 5% of the clip at each end
	private static final int RMS_WINDOW = AudioParams.frequency / 10;
	private static final int FADE_PERCENT = 5;

	private Context context;
	private short[] samples;
	private CreateAudioSnapListener listener;

	public CreateAudioSnapTask(Context context, short[] samples, CreateAudioSnapListener listener) {
		this.context = context;
		this.samples = samples;
		this.listener = listener;
	}

	@Override
	protected String doInBackground(Bitmap... params) {
		Bitmap bitmap = params[0];
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/XPERIA" + MyApplication.STORAGE_PATH_PREFIX);
		dir.mkdirs();
		File jpeg = new File(dir, MyApplication.AS_FILE_PREFIX + timeStamp + MyApplication.AS_FILE_SUFFIX);
		File tmp = new MeldaTiaFileCache().getTmpDir();
		File aac = new File(tmp, timeStamp + ".aac");
		File m4a = new File(tmp, timeStamp + ".m4a");

		RmsNormalizer.normalizeAndFadeInOut(samples, RMS_WINDOW, FADE_PERCENT);
		// The encoder takes 16-bit PCM in little-endian order
		byte[] pcm = new byte[samples.length * 2];
		ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(samples);
		try {
			AACEncoder aacEncoder = new AACEncoder();
			aacEncoder.init(128000, 1, AudioParams.frequency, 16, aac.getAbsolutePath());
			aacEncoder.encode(pcm);
			aacEncoder.uninit();
			new AACToM4A().convert(context, aac.getAbsolutePath(), m4a.getAbsolutePath());

			FileOutputStream out = new FileOutputStream(jpeg);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
			} finally {
				out.close();
			}
			ExifUtil.mergeIntoAudioSnap(jpeg.getAbsolutePath(), m4a, bitmap.getWidth(), bitmap.getHeight());
		} catch (IOException | EncoderException e) {
			MyLog.e(TAG, "Audiosnap " + jpeg + " not completed: " + e);
		} finally {
			aac.delete();
			m4a.delete();
		}
		return jpeg.getAbsolutePath();
	}

	@Override
	protected void onPostExecute(String path) {
		listener.onCreateAudioSnapFinish(path);
	}
}
