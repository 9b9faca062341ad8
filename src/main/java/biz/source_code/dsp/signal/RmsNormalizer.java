package biz.source_code.dsp.signal;

import com.meldatia.MyApplication;
import com.meldatia.log.MyLog;

public class RmsNormalizer {
	private static final float REF_RMS = 13106.8f; // that's 2/5 of the maximum level target
	
	/**
	 * Only IS_XPERIA devices are normalized; elsewhere the factor stays 1 and only the fades
	 * apply. A silent buffer (RMS 0) also keeps factor 1, which avoids dividing by zero.
	 */
	public static void normalizeAndFadeInOut(short[] data, int size, int per) {
		double ratio_norm = 1; 
		float target = 0;
		if (MyApplication.IS_XPERIA) {
			double rms = findMaxRmsLevel(data, size);
			if (rms != 0) {
				target = REF_RMS;
				// Scales so the loudest window reaches REF_RMS. For example, a peak window RMS of
				// 6553.4 gives a factor of 2.0.
				ratio_norm = target / rms;
			}
		}
		MyLog.d("NORMALIZER", "factor:"+ratio_norm+", target:"+target);
		amplifySignalAndFadeInOut(data, ratio_norm, per);
	}
	
	/**
	 * Each pass advances i by at least size, so size must be positive for the loop to end. For
	 * example, length 1000 and size 300 give windows 0-300, 300-600 and 600-1000.
	 */
	private static double findMaxRmsLevel(short[] data, int size) {
		double rmsMax = 0; // RMS maximum
		int r = 0; // end of the current RMS window
		for(int i=0; i < data.length;) {
			// The last window takes the remaining samples when they are too few for another one
			if ((5*size / 3) + i > data.length) r = data.length;
			else                              r = i + size;
			// Compute RMS
			double rms = computeRms(data, i, r-i);
			if (rms > rmsMax) rmsMax = rms;
			i = r;
		}
		return rmsMax;
	}
	
	private static double computeRms(short[] data, int pos, int len) {
		double rms = 0;
		for(int i=pos; i < pos+len; i++) {
			// The int product cannot overflow: 32768 * 32768 = 2^30.
			rms += data[i] * data[i];
		}
		rms /= len;
		return Math.sqrt(rms);
	}

	private static void amplifySignalAndFadeInOut(short[] array, double factor, int per) {
		final int len = array.length;
		// For example, len 44100 and per 5 give ext 2205. The fade-in rises to 1 at i == ext, and
		// the fade-out reaches 0 on the last sample.
		final int ext = (len*per/100); // fade-in and fade-out length (percentage of the signal length)
		double coeff = 0;
		double val = 0; // Need double fields to not loose division numeric precision
		for(int i=0; i < len; i++) {
			if (i <= ext)
				coeff = Double.valueOf(i)/Double.valueOf(ext); // fade-in
			else if (i >= (len - ext))
				coeff = Double.valueOf(ext - ((i - (len - ext)) + 1))/Double.valueOf(ext); // fade-out
			else
				coeff = 1;
			val = array[i] * factor * coeff;
			// Clipped to 16 bits first, as in amplifySignal, so loud peaks do not wrap
			array[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, val));
		}
	}
	
	// Amplifies the signal, clipping it to the 16-bit range
	private static void amplifySignal(short[] array, double factor) {
		double val = 0; // Need double fields to not loose division numeric precision
		for(int i=0; i < array.length; i++) {
			val = array[i] * factor;
			if (val > Short.MAX_VALUE) val = Short.MAX_VALUE;
			if (val < Short.MIN_VALUE) val = Short.MIN_VALUE;
			// Clamping must come first, because narrowing a double to short keeps only the low 16
			// bits and would flip loud samples to the opposite sign.
			array[i] = (short) val;
		}
	}
}
