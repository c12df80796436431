/*
 * Backs a content provider with one SQLite table whose database file, table name, column
 * definitions and notify uri come from the subclass constructor. onCreate builds the helper that
 * query, insert, update and delete all go through, so it must run before them. getWhere and
 * getWhereArgs together turn a uri ending in digits into a row filter joined with the caller's
 * selection.
 */
package com.galdarix.homecloud.transmission;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Serves one SQLite table, as the download and upload providers do: a uri with a row id appended
 * limits the selection to that row, and every change is notified on the given uri, under which
 * inserted rows are returned.
 */
public abstract class TableProvider extends ContentProvider {

	private final String mDbName;
	private final String mTable;
	private final String mColumns;
	private final Uri mUri;
	private SQLiteOpenHelper mDbHelper;

	protected TableProvider(String dbName, String table, String columns, Uri uri) {
		mDbName = dbName;
		mTable = table;
		mColumns = columns;
		mUri = uri;
	}

	@Override
	public boolean onCreate() {
		// The table is created from mColumns when the database file is first opened, not here.
		mDbHelper = new SQLiteOpenHelper(getContext(), mDbName, null, 1) {

			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + mTable + " (" + mColumns + ")");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				// Upgrading drops the table with all its rows before creating it again.
				db.execSQL("DROP TABLE IF EXISTS " + mTable);
				onCreate(db);
			}
		};
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return (isRowUri(uri) ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/") + mTable;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return mDbHelper.getReadableDatabase().query(mTable, projection,
				getWhere(uri, selection), getWhereArgs(uri, selectionArgs), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = mDbHelper.getWritableDatabase().insert(mTable, null, values);
		notifyChange();
		// The result is built on mUri, not the request uri; a failed insert gives id -1 and so a
		// uri ending in "-1".
		return ContentUris.withAppendedId(mUri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = mDbHelper.getWritableDatabase().update(mTable, values,
				getWhere(uri, selection), getWhereArgs(uri, selectionArgs));
		// Observers are notified only when rows changed, so an update that matches nothing wakes
		// no one.
		if (count > 0) {
			notifyChange();
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = mDbHelper.getWritableDatabase().delete(mTable,
				getWhere(uri, selection), getWhereArgs(uri, selectionArgs));
		if (count > 0) {
			notifyChange();
		}
		return count;
	}

	private void notifyChange() {
		getContext().getContentResolver().notifyChange(mUri, null);
	}

	private boolean isRowUri(Uri uri) {
		return TextUtils.isDigitsOnly(uri.getLastPathSegment());
	}

	private String getWhere(Uri uri, String selection) {
		if (!isRowUri(uri)) {
			return selection;
		}
		// For example, a uri ending in "5" with selection "control = ?" gives "_id = ? AND
		// (control = ?)"; the parentheses keep an OR in the selection inside the row limit.
		return "_id = ?" + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
	}

	private String[] getWhereArgs(Uri uri, String[] selectionArgs) {
		if (!isRowUri(uri)) {
			return selectionArgs;
		}
		List<String> args = new ArrayList<String>();
		// The id goes first because "_id = ?" is the first placeholder, giving args {"5", "0"} in
		// that example.
		args.add(uri.getLastPathSegment());
		if (selectionArgs != null) {
			args.addAll(Arrays.asList(selectionArgs));
		}
		return args.toArray(new String[args.size()]);
	}
}
