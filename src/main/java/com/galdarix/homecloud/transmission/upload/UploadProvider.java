package com.galdarix.homecloud.transmission.upload;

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
 * Serves the "uploads" table of uploads.db under Uploads.CONTENT_URI, with or without a row id
 * appended. Every change is notified on Uploads.CONTENT_URI, which UploadService observes.
 */
public class UploadProvider extends ContentProvider {

    private static final String DB_NAME = "uploads.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "uploads";

    private static final int UPLOADS = 1;
    private static final int UPLOADS_ID = 2;

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI(Uploads.AUTHORITY, "uploads", UPLOADS);
        sUriMatcher.addURI(Uploads.AUTHORITY, "uploads/#", UPLOADS_ID);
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
            case UPLOADS:
                return "vnd.android.cursor.dir/upload";
            case UPLOADS_ID:
                return "vnd.android.cursor.item/upload";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        return mDbHelper.getReadableDatabase().query(TABLE, projection,
                getWhere(uri, selection), getWhereArgs(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mDbHelper.getWritableDatabase().insert(TABLE, null, values);
        getContext().getContentResolver().notifyChange(Uploads.CONTENT_URI, null);
        return ContentUris.withAppendedId(Uploads.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mDbHelper.getWritableDatabase().update(TABLE, values,
                getWhere(uri, selection), getWhereArgs(uri, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(Uploads.CONTENT_URI, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mDbHelper.getWritableDatabase().delete(TABLE,
                getWhere(uri, selection), getWhereArgs(uri, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(Uploads.CONTENT_URI, null);
        }
        return count;
    }

    /**
     * A uri with a row id limits the selection to that row.
     */
    private String getWhere(Uri uri, String selection) {
        if (matchUri(uri) != UPLOADS_ID) {
            return selection;
        }
        return "_id = ?" + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
    }

    private String[] getWhereArgs(Uri uri, String[] selectionArgs) {
        if (matchUri(uri) != UPLOADS_ID) {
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
            // "seesion_id" is spelled as UploadManager and UploadInfo spell it.
            db.execSQL("CREATE TABLE " + TABLE + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "path TEXT, "
                    + "uri TEXT, "
                    + "host TEXT, "
                    + "total_bytes INTEGER DEFAULT 0, "
                    + "seesion_id INTEGER, "
                    + "speed INTEGER DEFAULT 0, "
                    + "allowed_network_types INTEGER, "
                    + "control INTEGER DEFAULT 0, "
                    + "status INTEGER DEFAULT " + Uploads.STATUS_PENDING + ", "
                    + "offset_bytes INTEGER DEFAULT 0, "
                    + "lastmod INTEGER DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
            onCreate(db);
        }
    }
}
