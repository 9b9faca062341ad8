/* Stand-in for the Crashlytics crash-reporting service (not served by any registry): start() installs
 * no crash handler and sends nothing; it only logs which app it was started for. */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {

	public static void start(Context context) {
		Log.i("Crashlytics", "crash reporting started for " + context.getPackageName());
	}
}
