package com.galdarix.homecloud.support.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * AsyncTask in small: doInBackground runs on a worker thread, onPreExecute and onPostExecute on
 * the main thread. execute runs tasks one after another, executeOnExecutor(THREAD_POOL_EXECUTOR)
 * in parallel.
 */
public abstract class MyAsyncTask<Params, Progress, Result> {

	public enum Status {
		PENDING, RUNNING, FINISHED
	}

	/**
	 * Every worker is named "MyAsyncTask", so these threads can be told apart in a thread dump.
	 */
	private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "MyAsyncTask");
			// Worker threads must not keep the process alive
			t.setDaemon(true);
			return t;
		}
	};

	public static final Executor THREAD_POOL_EXECUTOR = Executors.newCachedThreadPool(THREAD_FACTORY);

	/**
	 * This executor has one thread, so tasks started with execute run one at a time in the order
	 * they were started.
	 */
	private static final ExecutorService SERIAL_EXECUTOR = Executors
			.newSingleThreadExecutor(THREAD_FACTORY);

	/**
	 * The field is volatile because getStatus may be called from any thread.
	 */
	private volatile Status mStatus = Status.PENDING;

	protected abstract Result doInBackground(Params... params);

	protected void onPreExecute() {
	}

	protected void onPostExecute(Result result) {
	}

	protected void onCancelled() {
	}

	public final Status getStatus() {
		return mStatus;
	}

	@SafeVarargs
	public final MyAsyncTask<Params, Progress, Result> execute(Params... params) {
		return executeOnExecutor(SERIAL_EXECUTOR, params);
	}

	/**
	 * Must be called on the main thread.
	 */
	@SafeVarargs
	public final MyAsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec,
			final Params... params) {
		// onPreExecute runs here on the calling thread, before the work is queued.
		mStatus = Status.RUNNING;
		onPreExecute();
		// Results are posted to the main looper, so onPostExecute runs on the main thread
		// whichever thread ran doInBackground.
		final Handler handler = new Handler(Looper.getMainLooper());
		exec.execute(new Runnable() {
			@Override
			public void run() {
				final Result result = doInBackground(params);
				handler.post(new Runnable() {
					@Override
					public void run() {
						onPostExecute(result);
						// FINISHED is set only after onPostExecute has returned.
						mStatus = Status.FINISHED;
					}
				});
			}
		});
		return this;
	}
}
