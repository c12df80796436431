package com.galdarix.homecloud.transmission.download;

import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import com.galdarix.homecloud.transmission.RealSystemFacade;
import com.galdarix.homecloud.transmission.SystemFacade;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/**
 * Runs the downloads of DownloadProvider. On every start and every change of the table it looks at
 * the unfinished rows and starts a DownloadThread for each one that may run on the current
 * network.
 */
public class DownloadService extends Service {

	private static final String TAG = "DownloadManager";

	/**
	 * Progress is written to the provider at most this often, in milliseconds.
	 */
	private static final long PROGRESS_INTERVAL = 500;

	private SystemFacade mSystemFacade;

	private ContentObserver mObserver;

	/**
	 * Runs the observer's scans, which every progress write sets off, away from the main thread.
	 */
	private HandlerThread mObserverThread;

	/**
	 * Ids of the downloads that have a running thread.
	 */
	private Set<Long> mActiveIds = new HashSet<Long>();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mSystemFacade = new RealSystemFacade(this);
		mObserverThread = new HandlerThread("DownloadService");
		mObserverThread.start();
		// onChange runs on mObserverThread, so the scans that progress writes set off stay off the
		// main thread.
		mObserver = new ContentObserver(new Handler(mObserverThread.getLooper())) {
			@Override
			public void onChange(boolean selfChange) {
				updateFromProvider();
			}
		};
		// Passing true also covers row uris, so this service's own updates come back here as well.
		getContentResolver().registerContentObserver(Downloads.ALL_DOWNLOADS_CONTENT_URI, true,
				mObserver);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int returnValue = super.onStartCommand(intent, flags, startId);
		// This first scan runs on the main thread. updateFromProvider is synchronized, so it does
		// not overlap a scan on the observer thread or one started by a finishing download.
		updateFromProvider();
		return returnValue;
	}

	@Override
	public void onDestroy() {
		getContentResolver().unregisterContentObserver(mObserver);
		// quit drops scans that have not run yet; download threads already running go on.
		mObserverThread.quit();
		super.onDestroy();
	}

	/**
	 * Starts a thread for every unfinished download that is not paused, not already running and
	 * allowed on the current network. One that the network holds back is marked waiting; it is
	 * looked at again on the next change of the table (a network change re-points the rows).
	 */
	private synchronized void updateFromProvider() {
		// A status below STATUS_SUCCESS is taken to mean unfinished. All columns are read.
		Cursor cursor = getContentResolver().query(Downloads.ALL_DOWNLOADS_CONTENT_URI, null,
				Downloads.COLUMN_STATUS + " < ?",
				new String[] { String.valueOf(Downloads.STATUS_SUCCESS) }, null);
		// A null cursor skips this scan; the next change or start command tries again.
		if (cursor == null) {
			return;
		}
		try {
			while (cursor.moveToNext()) {
				long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
				int status = cursor.getInt(cursor.getColumnIndexOrThrow(Downloads.COLUMN_STATUS));
				// A row with a running thread is left alone whatever its status, since that thread
				// writes the row's end itself.
				if (mActiveIds.contains(id)
						|| cursor.getInt(cursor.getColumnIndexOrThrow(Downloads.COLUMN_CONTROL)) == Downloads.CONTROL_PAUSED) {
					continue;
				}
				int networkStatus = checkNetwork(cursor.getInt(cursor
						.getColumnIndexOrThrow(Downloads.COLUMN_ALLOWED_NETWORK_TYPES)));
				if (networkStatus != 0) {
					// Written only when it differs, so the change it causes does not come back
					// here for ever.
					if (status != networkStatus) {
						ContentValues values = new ContentValues();
						values.put(Downloads.COLUMN_STATUS, networkStatus);
						getContentResolver().update(
								ContentUris.withAppendedId(Downloads.ALL_DOWNLOADS_CONTENT_URI, id),
								values, null, null);
					}
					continue;
				}
				// The id is added before the thread starts, so the scan set off by its first
				// progress write skips this row.
				mActiveIds.add(id);
				mSystemFacade.startThread(new DownloadThread(id,
						cursor.getString(cursor.getColumnIndexOrThrow(Downloads.COLUMN_URI)),
						cursor.getString(cursor.getColumnIndexOrThrow(Downloads.COLUMN_FILE_NAME_HINT)),
						cursor.getLong(cursor.getColumnIndexOrThrow(Downloads.COLUMN_CURRENT_BYTES))));
			}
		} finally {
			cursor.close();
		}
	}

	/**
	 * Returns 0 when a download with these allowed network types may run now, otherwise the
	 * waiting status to store.
	 */
	private int checkNetwork(int allowedNetworkTypes) {
		Integer networkType = mSystemFacade.getActiveNetworkType();
		if (networkType == null) {
			return Downloads.STATUS_WAITING_FOR_NETWORK;
		}
		int flag = 0;
		// The Integer is unboxed for ==. A network that is neither mobile nor Wi-Fi leaves flag 0,
		// which no download allows.
		if (networkType == ConnectivityManager.TYPE_MOBILE) {
			flag = DownloadManager.Request.NETWORK_MOBILE;
		} else if (networkType == ConnectivityManager.TYPE_WIFI) {
			flag = DownloadManager.Request.NETWORK_WIFI;
		}
		// For example Wi-Fi only (2) on mobile (1) gives 2 & 1 = 0.
		if ((allowedNetworkTypes & flag) == 0) {
			return Downloads.STATUS_QUEUED_FOR_WIFI;
		}
		return 0;
	}

	/**
	 * Fetches one download into its file. A download with bytes done before goes on from the
	 * length of the file with a Range request.
	 */
	private class DownloadThread extends Thread {
		private long mId;
		private String mUri;
		private File mFile;
		private long mCurrentBytes;
		private Uri mDownloadUri;

		public DownloadThread(long id, String uri, String hint, long currentBytes) {
			super("Download " + id);
			mId = id;
			mUri = uri;
			mFile = new File(Uri.parse(hint).getPath());
			mCurrentBytes = currentBytes;
			mDownloadUri = ContentUris.withAppendedId(Downloads.ALL_DOWNLOADS_CONTENT_URI, id);
		}

		@Override
		public void run() {
			// Background priority keeps downloads from competing with the UI thread.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			HttpURLConnection conn = null;
			InputStream in = null;
			OutputStream out = null;
			try {
				// The resume point is the file length and not the stored count. The file can hold
				// up to one PROGRESS_INTERVAL of data beyond the last progress write.
				long offset = (mCurrentBytes > 0 && mFile.exists()) ? mFile.length() : 0;
				conn = (HttpURLConnection) new URL(mUri).openConnection();
				if (offset > 0) {
					conn.setRequestProperty("Range", "bytes=" + offset + "-");
				}
				// This sends the request. An IOException from here on is caught below and stored
				// as STATUS_HTTP_DATA_ERROR.
				int code = conn.getResponseCode();
				if (code == HttpURLConnection.HTTP_OK) {
					// the whole file comes again
					offset = 0;
				} else if (code != HttpURLConnection.HTTP_PARTIAL) {
					Log.w(TAG, "download " + mId + " got HTTP " + code);
					// A 4xx or 5xx code is stored as the status itself, and any other code, such
					// as a 3xx, as STATUS_UNHANDLED_HTTP_CODE. A total of 0 leaves the stored
					// total unchanged.
					finish(code >= 400 && code < 600 ? code : Downloads.STATUS_UNHANDLED_HTTP_CODE, offset, 0);
					return;
				}
				String length = conn.getHeaderField("Content-Length");
				// The Content-Length of a 206 reply counts only the remaining bytes. For example,
				// 1000 bytes on disk with a length of 4000 gives 5000. Without the header the
				// total is 0, meaning unknown.
				long totalBytes = length == null ? 0 : offset + Long.parseLong(length);
				in = conn.getInputStream();
				// The file is appended only when resuming. A 200 reply has offset 0 and overwrites
				// the file.
				out = new FileOutputStream(mFile, offset > 0);

				long currentBytes = offset;
				// Starting from 0 makes the first pass write progress at once, with speed 0.
				long lastUpdateTime = 0;
				long lastUpdateBytes = offset;
				byte[] buffer = new byte[8192];
				int count;
				while (true) {
					long now = mSystemFacade.currentTimeMillis();
					if (now - lastUpdateTime >= PROGRESS_INTERVAL) {
						// This is bytes per second over the last interval; for example, 300000
						// bytes in 500 ms gives 600000.
						long speed = lastUpdateTime == 0 ? 0 : (currentBytes - lastUpdateBytes) * 1000 / (now - lastUpdateTime);
						// The check runs before every read, so a pause or remove is noticed within
						// one interval and one read.
						if (!updateProgress(currentBytes, totalBytes, speed, now)) {
							// paused or removed
							return;
						}
						lastUpdateTime = now;
						lastUpdateBytes = currentBytes;
					}
					count = in.read(buffer);
					if (count == -1) {
						break;
					}
					out.write(buffer, 0, count);
					currentBytes += count;
				}
				// The file is closed before success is written, so a row marked successful has its
				// whole file on disk. Setting out to null keeps the finally block from closing it
				// again.
				out.close();
				out = null;
				// The total is set to the bytes read, even when Content-Length was missing.
				finish(Downloads.STATUS_SUCCESS, currentBytes, currentBytes);

				// setPackage limits the broadcast to this app.
				Intent intent = new Intent("android.intent.action.DOWNLOAD_COMPLETE");
				intent.setPackage(getPackageName());
				intent.putExtra("extra_download_id", mId);
				mSystemFacade.sendBroadcast(intent);
			} catch (IOException e) {
				Log.w(TAG, "download " + mId + " failed", e);
				// The stored count is the file's length (0 when there is no file), so a resume
				// starts where the file ends.
				finish(Downloads.STATUS_HTTP_DATA_ERROR, mFile.length(), 0);
			} finally {
				closeQuietly(in);
				closeQuietly(out);
				if (conn != null) {
					conn.disconnect();
				}
				// mActiveIds is guarded by the service's lock, the same one updateFromProvider
				// holds.
				synchronized (DownloadService.this) {
					mActiveIds.remove(mId);
				}
				// A resume that came while this thread was stopping found it still active.
				updateFromProvider();
			}
		}

		/**
		 * Writes the progress and marks the row running. Returns false when the row is paused
		 * (control 1) or gone, as the update then matches no row.
		 */
		private boolean updateProgress(long currentBytes, long totalBytes, long speed, long now) {
			// Status is set to running on every write, which turns a pending or waiting row into
			// running on the first one.
			ContentValues values = new ContentValues();
			values.put(Downloads.COLUMN_STATUS, Downloads.STATUS_RUNNING);
			values.put(Downloads.COLUMN_CURRENT_BYTES, currentBytes);
			values.put(Downloads.COLUMN_TOTAL_BYTES, totalBytes);
			values.put(Downloads.COLUMN_SPEED, speed);
			values.put(Downloads.COLUMN_LAST_MODIFICATION, now);
			// The control = CONTROL_RUN condition is what stops the thread. A paused or deleted
			// row matches nothing, so the count is 0.
			return getContentResolver().update(mDownloadUri, values,
					Downloads.COLUMN_CONTROL + " = ?",
					new String[] { String.valueOf(Downloads.CONTROL_RUN) }) > 0;
		}

		private void finish(int status, long currentBytes, long totalBytes) {
			ContentValues values = new ContentValues();
			values.put(Downloads.COLUMN_STATUS, status);
			values.put(Downloads.COLUMN_CURRENT_BYTES, currentBytes);
			// A total of 0 leaves the stored total as it was.
			if (totalBytes > 0) {
				values.put(Downloads.COLUMN_TOTAL_BYTES, totalBytes);
			}
			// The speed is reset so that a stopped download shows 0.
			values.put(Downloads.COLUMN_SPEED, 0);
			values.put(Downloads.COLUMN_LAST_MODIFICATION, mSystemFacade.currentTimeMillis());
			getContentResolver().update(mDownloadUri, values, null, null);
		}

		private void closeQuietly(Closeable closeable) {
			if (closeable != null) {
				try {
					closeable.close();
				} catch (IOException e) {
					// nothing left to do with it
				}
			}
		}
	}
}
