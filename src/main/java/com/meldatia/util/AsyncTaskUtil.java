package com.meldatia.util;

import android.os.AsyncTask;

/**
 * Runs tasks on the shared thread pool, so that several tasks run at once instead of queuing
 * behind each other on the serial executor.
 */
public class AsyncTaskUtil {

	@SafeVarargs
	public static <T> void executeAsyncTask(AsyncTask<T, ?, ?> task, T... params) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
}
