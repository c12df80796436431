package com.galdarix.homecloud.transmission.download;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Serves the "downloads" table of downloads.db under Downloads.CONTENT_URI and
 * Downloads.ALL_DOWNLOADS_CONTENT_URI, with or without a row id appended.
 */
public class DownloadProvider extends ContentProvider {

	private static final String DB_NAME = "downloads.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE = "downloads";

	private static final int DOWNLOADS = 1;
	private static final int DOWNLOADS_ID = 2;

	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		sUriMatcher.addURI(Downloads.AUTHORITY, "my_downloads", DOWNLOADS);
		sUriMatcher.addURI(Downloads.AUTHORITY, "my_downloads/#", DOWNLOADS_ID);
		sUriMatcher.addURI(Downloads.AUTHORITY, "all_downloads", DOWNLOADS);
		sUriMatcher.addURI(Downloads.AUTHORITY, "all_downloads/#", DOWNLOADS_ID);
	}

	private SQLiteOpenHelper mDbHelper;

	@Override
	public boolean onCreate() {
		mDbHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		switch (sUriMatcher.match(uri)) {
		case DOWNLOADS:
			return "vnd.android.cursor.dir/download";
		case DOWNLOADS_ID:
			return "vnd.android.cursor.item/download";
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// The projection may hold expressions ("hint AS local_uri"), which DownloadManager uses to
		// give its cursor the public column names.
		return mDbHelper.getReadableDatabase().query(TABLE, projection,
				getWhere(uri, selection), getWhereArgs(uri, selectionArgs), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = mDbHelper.getWritableDatabase().insert(TABLE, null, values);
		notifyChange();
		return ContentUris.withAppendedId(Downloads.CONTENT_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = mDbHelper.getWritableDatabase().update(TABLE, values,
				getWhere(uri, selection), getWhereArgs(uri, selectionArgs));
		if (count > 0) {
			notifyChange();
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = mDbHelper.getWritableDatabase().delete(TABLE,
				getWhere(uri, selection), getWhereArgs(uri, selectionArgs));
		if (count > 0) {
			notifyChange();
		}
		return count;
	}

	/**
	 * Both base uris are notified, so observers of either one (descendants included) see every
	 * change.
	 */
	private void notifyChange() {
		getContext().getContentResolver().notifyChange(Downloads.CONTENT_URI, null);
		getContext().getContentResolver().notifyChange(Downloads.ALL_DOWNLOADS_CONTENT_URI, null);
	}

	/**
	 * A uri with a row id limits the selection to that row.
	 */
	private String getWhere(Uri uri, String selection) {
		if (matchUri(uri) != DOWNLOADS_ID) {
			return selection;
		}
		return "_id = ?" + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
	}

	private String[] getWhereArgs(Uri uri, String[] selectionArgs) {
		if (matchUri(uri) != DOWNLOADS_ID) {
			return selectionArgs;
		}
		List<String> args = new ArrayList<String>();
		args.add(uri.getLastPathSegment());
		if (selectionArgs != null) {
			args.addAll(Arrays.asList(selectionArgs));
		}
		return args.toArray(new String[args.size()]);
	}

	private int matchUri(Uri uri) {
		int match = sUriMatcher.match(uri);
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return match;
	}

	private static final class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ Downloads.COLUMN_URI + " TEXT, "
					+ Downloads.COLUMN_FILE_NAME_HINT + " TEXT, "
					+ Downloads.COLUMN_STATUS + " INTEGER, "
					+ Downloads.COLUMN_CONTROL + " INTEGER DEFAULT 0, "
					+ Downloads.COLUMN_TOTAL_BYTES + " INTEGER DEFAULT 0, "
					+ Downloads.COLUMN_CURRENT_BYTES + " INTEGER DEFAULT 0, "
					+ Downloads.COLUMN_SPEED + " INTEGER DEFAULT 0, "
					+ Downloads.COLUMN_LAST_MODIFICATION + " INTEGER, "
					+ Downloads.COLUMN_ALLOWED_NETWORK_TYPES + " INTEGER, "
					+ Downloads.COLUMN_IS_VISIBLE_IN_DOWNLOADS_UI + " INTEGER DEFAULT 1)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE);
			onCreate(db);
		}
	}
}
