package com.galdarix.homecloud.file;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

/**
 * Stand-in for the phone's media store ("media" authority): one SQLite table per kind
 * (images, video, audio, file), as MediaStore's external uris name them.
 */
public class LocalMedia extends ContentProvider {

	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		// In memory, so each provider set up starts with empty tables.
		mDb = SQLiteDatabase.create(null);
		// Only the columns the tests fill and the app reads.
		for (String table : new String[] { "images", "video", "audio", "file" }) {
			mDb.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT,"
					+ " bucket_id INTEGER, bucket_display_name TEXT, date_modified INTEGER)");
		}
		return true;
	}

	// content://media/external/images/media names the table "images"
	private static String table(Uri uri) {
		// Segment 1 of "external/images/media" is "images"; the files uri "external/file" gives
		// "file".
		return uri.getPathSegments().get(1);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		// the builder puts the selection in brackets, as the media store does
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(table(uri));
		// No grouping; the selection and arguments go through unchanged.
		return builder.query(mDb, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The new row's uri; a failed insert gives id -1.
		return ContentUris.withAppendedId(uri, mDb.insert(table(uri), null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Nothing is changed, so 0 rows.
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
