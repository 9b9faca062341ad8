package com.meldatia.library.util;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.TypedValue;

import com.meldatia.MyApplication;

public class BitmapUtil {

	/**
	 * Returns the smallest power of two that brings the picture within the largest texture the
	 * GPU takes (MyApplication.MAX_TEXTURE_SIZE) or, before that is known, within the screen. The
	 * long sides are compared with each other, and the short sides too. For example, 4000x3000
	 * against a 2048 texture gives 2 (2000x1500). Bounds not decoded yet (0), or no target known,
	 * give 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options) {
		int longSide = Math.max(options.outWidth, options.outHeight);
		int shortSide = Math.min(options.outWidth, options.outHeight);
		int maxLong, maxShort;
		if (MyApplication.MAX_TEXTURE_SIZE > 0) {
			maxLong = MyApplication.MAX_TEXTURE_SIZE;
			maxShort = MyApplication.MAX_TEXTURE_SIZE;
		} else {
			maxLong = Math.max(MyApplication.screenWidth, MyApplication.screenHeight);
			maxShort = Math.min(MyApplication.screenWidth, MyApplication.screenHeight);
		}
		int inSampleSize = 1;
		if (shortSide <= 0 || maxShort <= 0) {
			return inSampleSize;
		}
		while (longSide / inSampleSize > maxLong || shortSide / inSampleSize > maxShort) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	/**
	 * Converts density-independent pixels to pixels for this device, rounded.
	 */
	public static int getPixels(int dp, Context context) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics()));
	}
}
