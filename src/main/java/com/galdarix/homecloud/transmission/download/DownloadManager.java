package com.galdarix.homecloud.transmission.download;

import static com.galdarix.homecloud.transmission.upload.UploadManager.getWhereArgsForIds;
import static com.galdarix.homecloud.transmission.upload.UploadManager.getWhereClauseForIds;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.galdarix.homecloud.support.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's own download client, shaped like the AOSP DownloadManager. It reads and writes rows of
 * DownloadProvider, which DownloadService observes to run the downloads.
 */
public class DownloadManager {

	/**
	 * These are the column names of the query cursor, not of the table; PROJECTION maps the table
	 * columns to them.
	 */
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_LOCAL_URI = "local_uri";
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_TOTAL_SIZE_BYTES = "total_size";
	public static final String COLUMN_BYTES_DOWNLOADED_SO_FAR = "bytes_so_far";

	/**
	 * Public status values of COLUMN_STATUS, as AOSP.
	 */
	public static final int STATUS_PENDING = 1 << 0;
	public static final int STATUS_RUNNING = 1 << 1;
	public static final int STATUS_PAUSED = 1 << 2;
	public static final int STATUS_SUCCESSFUL = 1 << 3;
	public static final int STATUS_FAILED = 1 << 4;

	/**
	 * Columns of a query cursor. The stored status is mapped to the public values above: paused
	 * and waiting for a network read as paused, 4xx/5xx and other errors as failed.
	 */
	private static final String[] PROJECTION = new String[] {
			COLUMN_ID,
			Downloads.COLUMN_FILE_NAME_HINT + " AS " + COLUMN_LOCAL_URI,
			Downloads.COLUMN_TOTAL_BYTES + " AS " + COLUMN_TOTAL_SIZE_BYTES,
			Downloads.COLUMN_CURRENT_BYTES + " AS " + COLUMN_BYTES_DOWNLOADED_SO_FAR,
			"CASE WHEN status = 190 THEN " + STATUS_PENDING
					+ " WHEN status = 192 THEN " + STATUS_RUNNING
					+ " WHEN status BETWEEN 193 AND 196 THEN " + STATUS_PAUSED
					+ " WHEN status = 200 THEN " + STATUS_SUCCESSFUL
					+ " ELSE " + STATUS_FAILED + " END AS " + COLUMN_STATUS,
			Downloads.COLUMN_SPEED,
			Downloads.COLUMN_LAST_MODIFICATION + " AS last_modified_timestamp" };

	private ContentResolver mResolver;

	/**
	 * The package name is taken for the AOSP call form; all downloads belong to this app.
	 */
	public DownloadManager(ContentResolver resolver, String packageName) {
		mResolver = resolver;
	}

	/**
	 * Changes nothing: all downloads are this app's, so the manager always works on all of them.
	 */
	public void setAccessAllDownloads(boolean accessAllDownloads) {
	}

	/**
	 * A request for one download: the remote uri, where it goes and which networks may carry it.
	 */
	public static class Request {
		/**
		 * Bit flag for {@link #setAllowedNetworkTypes}, ConnectivityManager.TYPE_MOBILE.
		 */
		public static final int NETWORK_MOBILE = 1 << 0;
		/**
		 * Bit flag for {@link #setAllowedNetworkTypes}, ConnectivityManager.TYPE_WIFI.
		 */
		public static final int NETWORK_WIFI = 1 << 1;

		private Uri mUri;
		private Uri mDestinationUri;
		/**
		 * Every bit is set (-1), so whichever flag the current network maps to passes the test in
		 * DownloadService.
		 */
		private int mAllowedNetworkTypes = ~0; // all network types allowed

		public Request(Uri uri) {
			mUri = uri;
		}

		/**
		 * Sets the file the download is written to; its folder is created if needed.
		 */
		public Request setDestinationUri(Uri uri) {
			// The path must have a folder, since getParentFile gives null for a bare name. When
			// mkdirs returns false because the folder already exists, that is not checked.
			new File(uri.getPath()).getParentFile().mkdirs();
			mDestinationUri = uri;
			return this;
		}

		/**
		 * @param flags any combination of {@link #NETWORK_MOBILE} and {@link #NETWORK_WIFI}
		 */
		public Request setAllowedNetworkTypes(int flags) {
			mAllowedNetworkTypes = flags;
			return this;
		}

		/**
		 * mDestinationUri is read here, so setDestinationUri must be called before enqueue.
		 * Control, progress and speed start at their column defaults of 0.
		 */
		ContentValues toContentValues() {
			ContentValues values = new ContentValues();
			values.put(Downloads.COLUMN_URI, mUri.toString());
			values.put(Downloads.COLUMN_FILE_NAME_HINT, mDestinationUri.toString());
			values.put(Downloads.COLUMN_STATUS, Downloads.STATUS_PENDING);
			values.put(Downloads.COLUMN_ALLOWED_NETWORK_TYPES, mAllowedNetworkTypes);
			values.put(Downloads.COLUMN_LAST_MODIFICATION, System.currentTimeMillis());
			return values;
		}
	}

	/**
	 * Filters for {@link DownloadManager#query}.
	 */
	public static class Query {
		private long[] mIds;

		/**
		 * Without this call, or with null, the query returns every download.
		 */
		public Query setFilterById(long... ids) {
			mIds = ids;
			return this;
		}

		/**
		 * Filters nothing: every download is shown in the list.
		 */
		public Query setOnlyIncludeVisibleInDownloadsUi(boolean value) {
			return this;
		}

		/**
		 * The table uri is used and not a row uri, so the ids are matched only by the where
		 * clause.
		 */
		Cursor runQuery(ContentResolver resolver, String[] projection) {
			return resolver.query(Downloads.ALL_DOWNLOADS_CONTENT_URI, projection,
					mIds == null ? null : getWhereClauseForIds(mIds),
					mIds == null ? null : getWhereArgsForIds(mIds), null);
		}
	}

	/**
	 * Adds the download to the queue; DownloadService starts it when the network allows.
	 * 
	 * @return the id of the download
	 */
	public long enqueue(Request request) {
		Uri downloadUri = mResolver.insert(Downloads.ALL_DOWNLOADS_CONTENT_URI, request.toContentValues());
		// The new row id is the last path segment of the uri the provider returns.
		return Long.parseLong(downloadUri.getLastPathSegment());
	}

	/**
	 * Returns a cursor over the downloads matching the query, with the COLUMN_* columns plus
	 * "speed" and "last_modified_timestamp".
	 */
	public Cursor query(Query query) {
		return query.runQuery(mResolver, PROJECTION);
	}

	/**
	 * Removes downloads; a running one stops. The partial file of an unfinished download is
	 * deleted, so it does not pass for a downloaded file later; finished files stay.
	 * 
	 * @return the number of downloads removed
	 */
	public int remove(long... ids) {
		// The paths are read before the rows are deleted, because the rows are their only record.
		List<File> partialFiles = new ArrayList<File>();
		Cursor cursor = mResolver.query(Downloads.ALL_DOWNLOADS_CONTENT_URI, new String[] { Downloads.COLUMN_FILE_NAME_HINT,
				Downloads.COLUMN_STATUS }, getWhereClauseForIds(ids), getWhereArgsForIds(ids), null);
		try {
			while (cursor.moveToNext()) {
				// Any status but success counts as unfinished, failed downloads included.
				if (cursor.getInt(1) != Downloads.STATUS_SUCCESS) {
					partialFiles.add(new File(Uri.parse(cursor.getString(0)).getPath()));
				}
			}
		} finally {
			cursor.close();
		}
		// Deleting the row stops a running thread, because its next progress write then matches no
		// row.
		int count = mResolver.delete(Downloads.ALL_DOWNLOADS_CONTENT_URI, getWhereClauseForIds(ids), getWhereArgsForIds(ids));
		for (File file : partialFiles) {
			// A file that was never written makes delete return false and is passed over.
			file.delete();
		}
		return count;
	}

	/**
	 * Pauses downloads; a running one stops at its next progress write.
	 */
	public void pauseDownload(long... ids) {
		ContentValues values = new ContentValues();
		// With CONTROL_PAUSED, the running thread's progress update matches no row, so the thread
		// stops. DownloadService also skips rows with this control.
		values.put(Downloads.COLUMN_CONTROL, Downloads.CONTROL_PAUSED);
		values.put(Downloads.COLUMN_STATUS, Downloads.STATUS_PAUSED_BY_APP);
		mResolver.update(Downloads.ALL_DOWNLOADS_CONTENT_URI, values, getWhereClauseForIds(ids), getWhereArgsForIds(ids));
	}

	/**
	 * Resumes paused downloads from the bytes already on disk.
	 */
	public void resumeDownload(long... ids) {
		ContentValues values = new ContentValues();
		// Current bytes are kept, so the thread that the change starts goes on from the length of
		// the file.
		values.put(Downloads.COLUMN_CONTROL, Downloads.CONTROL_RUN);
		values.put(Downloads.COLUMN_STATUS, Downloads.STATUS_PENDING);
		mResolver.update(Downloads.ALL_DOWNLOADS_CONTENT_URI, values, getWhereClauseForIds(ids), getWhereArgsForIds(ids));
	}

	/**
	 * Starts downloads over from the first byte, e.g. after a failure.
	 */
	public void restartDownload(long... ids) {
		ContentValues values = new ContentValues();
		// With current bytes at 0, DownloadThread ignores the old file, asks for the whole file
		// and overwrites it instead of appending.
		values.put(Downloads.COLUMN_CURRENT_BYTES, 0);
		values.put(Downloads.COLUMN_TOTAL_BYTES, 0);
		values.put(Downloads.COLUMN_CONTROL, Downloads.CONTROL_RUN);
		values.put(Downloads.COLUMN_STATUS, Downloads.STATUS_PENDING);
		mResolver.update(Downloads.ALL_DOWNLOADS_CONTENT_URI, values, getWhereClauseForIds(ids), getWhereArgsForIds(ids));
	}

	/**
	 * Points the unfinished downloads at a new host after a network change; each uri keeps its
	 * path and query (token and file path).
	 */
	public void updateDownloadHost(String newHost) {
		// Only rows with a status below STATUS_SUCCESS are re-pointed; the others keep their uri.
		Cursor cursor = mResolver.query(Downloads.ALL_DOWNLOADS_CONTENT_URI, new String[] {
				COLUMN_ID, Downloads.COLUMN_URI }, Downloads.COLUMN_STATUS + " < ?",
				new String[] { String.valueOf(Downloads.STATUS_SUCCESS) }, null);
		try {
			while (cursor.moveToNext()) {
				ContentValues values = new ContentValues();
				values.put(Downloads.COLUMN_URI, Utils.updateHost(cursor.getString(1), newHost));
				// Each row is updated through its own row uri. Every update notifies observers, so
				// DownloadService rescans the table once per row.
				mResolver.update(ContentUris.withAppendedId(Downloads.ALL_DOWNLOADS_CONTENT_URI,
						cursor.getLong(0)), values, null, null);
			}
		} finally {
			cursor.close();
		}
	}

	/**
	 * Sets the allowed network types of every download (2 Wi-Fi only, -1 any).
	 */
	public void updateDownloadByAllowNetworkType(int flags) {
		ContentValues values = new ContentValues();
		values.put(Downloads.COLUMN_ALLOWED_NETWORK_TYPES, flags);
		// There is no selection, so finished downloads change too. The change makes
		// DownloadService look at waiting rows again under the new flags.
		mResolver.update(Downloads.ALL_DOWNLOADS_CONTENT_URI, values, null, null);
	}
}
