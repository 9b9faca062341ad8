package com.meldatia.library.util;

import android.app.ActivityManager;
import android.content.Context;

public class MemoryUtil {

	/**
	 * Memory the system reports as available, in MB (whole MB, rounded down).
	 */
	public static long getAvailableMemory(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		return mi.availMem / 1048576L;
	}
}
