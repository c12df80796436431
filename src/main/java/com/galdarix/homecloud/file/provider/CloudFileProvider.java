/*
 * Serves a SQLite database of file records and two tag tables through a ContentProvider. Each call
 * maps its URI through sUriMatcher to a collection or single-row code for one table, and
 * single-row forms combine the numeric last path segment with the caller's selection. File inserts
 * and updates pass through validateFileData, which requires a path and fills in parent path and
 * file name; inserts also get default timestamps. Query cursors watch their URI and writes notify
 * it, so open lists refresh. The inner DatabaseHelper builds the tables on first open and rebuilds
 * them from scratch when the stored version is older, seeding tag rows from resources.
 */
package com.galdarix.homecloud.file.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.galdarix.homecloud.R;
import com.galdarix.homecloud.file.provider.CloudFile.FileColumns;
import com.galdarix.homecloud.file.provider.CloudFile.TagColumns;

import java.util.HashMap;

public class CloudFileProvider extends ContentProvider {
	/**
	 * Returned by getType: the dir types describe collection URIs, the item types describe
	 * single-row URIs.
	 */
	private static final String FILE_TYPE = "vnd.android.cursor.item/file";
	private static final String FILE_LIST_TYPE = "vnd.android.cursor.dir/file";
	private static final String TAG_TYPE = "vnd.android.cursor.item/tag";
	private static final String TAG_LIST_TYPE = "vnd.android.cursor.dir/tag";
	private static final String PEOPLE_TAG_TYPE = "vnd.android.cursor.item/people_tag";
	private static final String PEOPLE_TAG_LIST_TYPE = "vnd.android.cursor.dir/people_tag";

	/**
	 * Codes registered in the static block: odd values are collection paths, even values are the
	 * "/#" single-row form of the same table.
	 */
	private static final int FILE = 1;
	private static final int FILE_ID = 2;
	private static final int TAG = 3;
	private static final int TAG_ID = 4;
	private static final int PEOPLE_TAG = 5;
	private static final int PEOPLE_TAG_ID = 6;

	private static final String TABLE_FILE = "cloud_files";
	private static final String TABLE_TAG = "cloud_image_tags";
	private static final String TABLE_PEOPLE_TAG = "cloud_people_tags";

	private static final String DB_NAME = "file.db";
	/**
	 * Any stored version below this is treated as DB_VERSION - 1, so only upgradeTo(DB_VERSION)
	 * runs; a new value needs a matching case in upgradeTo.
	 */
	private static final int DB_VERSION = 100;

	private static final UriMatcher sUriMatcher;
	/**
	 * Identity maps of the columns a query may name; with a null projection the builder returns
	 * exactly these columns.
	 */
	private static final HashMap<String, String> sFilesProjectionMap;
	private static final HashMap<String, String> sTagsProjectionMap;

	private DatabaseHelper mDbHelper = null;

	@Override
	public boolean onCreate() {
		// Only builds the helper; SQLiteOpenHelper opens or creates the database on the first
		// get*Database call made by a query or write.
		mDbHelper = new DatabaseHelper(getContext());
		return false;
	}

	@Override
	public String getType(Uri uri) {
		String type;
		switch (sUriMatcher.match(uri)) {
		case FILE:
			type = FILE_LIST_TYPE;
			break;
		case FILE_ID:
			type = FILE_TYPE;
			break;
		case TAG:
			type = TAG_LIST_TYPE;
			break;
		case TAG_ID:
			type = TAG_TYPE;
			break;
		case PEOPLE_TAG:
			type = PEOPLE_TAG_LIST_TYPE;
			break;
		case PEOPLE_TAG_ID:
			type = PEOPLE_TAG_TYPE;
			break;
		// Anything outside the six registered patterns, including a non-numeric id, is logged and
		// rejected.
		default:
			Log.v("FileProvider", "calling getType on an unknown URI: " + uri);
			throw new IllegalArgumentException("Unknown URI : " + uri);
		}
		return type;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// The builder joins any appendWhere clause and the caller's selection with AND, e.g.
		// cloudfile/7 with selection "synced = ?" and args ["1"] becomes "_id = ? AND (synced =
		// ?)" with args ["7", "1"].
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String orderBy;
		switch (sUriMatcher.match(uri)) {
		case FILE:
			qb.setTables(TABLE_FILE);
			qb.setProjectionMap(sFilesProjectionMap);
			orderBy = sortOrder;
			if (TextUtils.isEmpty(orderBy)) {
			}
			if (TextUtils.isEmpty(orderBy)) {
				orderBy = FileColumns.DEFAULT_SORT_ORDER;
			}
			break;
		case FILE_ID:
			qb.setTables(TABLE_FILE);
			qb.setProjectionMap(sFilesProjectionMap);
			// The id from the URI is placed first among the selection arguments, for the "_id = ?"
			// clause that comes before the caller's selection.
			qb.appendWhere(FileColumns._ID + " = ?");
			// Segment 0 is the table path and segment 1 the row id, e.g. "7" for cloudfile/7.
			selectionArgs = insertSelectionArg(selectionArgs, uri
					.getPathSegments().get(1));
			orderBy = sortOrder;
			if (TextUtils.isEmpty(orderBy)) {
				orderBy = FileColumns.DEFAULT_SORT_ORDER;
			}
			break;
		case TAG:
			qb.setTables(TABLE_TAG);
			qb.setProjectionMap(sTagsProjectionMap);
			// Image tag lists always come back in sort_id order; the caller's sortOrder is not
			// consulted here.
			orderBy = TagColumns.DEFAULT_SORT_ORDER;
			break;
		case TAG_ID:
			qb.setTables(TABLE_TAG);
			qb.setProjectionMap(sTagsProjectionMap);
			qb.appendWhere(TagColumns._ID + " = ?");
			selectionArgs = insertSelectionArg(selectionArgs, uri
					.getPathSegments().get(1));
			orderBy = TagColumns.DEFAULT_SORT_ORDER;
			break;
		case PEOPLE_TAG:
			qb.setTables(TABLE_PEOPLE_TAG);
			// People tags have the same columns as image tags, so they share the tag projection
			// map.
			qb.setProjectionMap(sTagsProjectionMap);
			orderBy = sortOrder;
			if (TextUtils.isEmpty(orderBy)) {
				orderBy = TagColumns.DEFAULT_SORT_ORDER;
			}
			break;
		case PEOPLE_TAG_ID:
			qb.setTables(TABLE_PEOPLE_TAG);
			qb.setProjectionMap(sTagsProjectionMap);
			qb.appendWhere(TagColumns._ID + " = ?");
			selectionArgs = insertSelectionArg(selectionArgs, uri
					.getPathSegments().get(1));
			orderBy = sortOrder;
			if (TextUtils.isEmpty(orderBy)) {
				orderBy = TagColumns.DEFAULT_SORT_ORDER;
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		Cursor c = qb.query(db, projection, selection, selectionArgs, null,
				null, orderBy);
		if (c != null) {
			// The cursor is registered with descendants included, so a notifyChange on cloudfile/7
			// also refreshes a cursor opened on cloudfile.
			c.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (values == null) {
			// Replaced with an empty set so default timestamps can still be added and the row
			// still inserted.
			values = new ContentValues();
		}
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		String table;
		switch (sUriMatcher.match(uri)) {
		case FILE:
			table = TABLE_FILE;
			// Timestamps are stored in whole seconds: 5,500 ms becomes 5 after integer division.
			// Values the caller already set are kept.
			Long now = Long.valueOf(System.currentTimeMillis());
			if (!values.containsKey(FileColumns.COLUMN_CREATED_TIME)) {
				values.put(FileColumns.COLUMN_CREATED_TIME, now / 1000);
			}
			if (!values.containsKey(FileColumns.COLUMN_MODIFIED_TIME)) {
				values.put(FileColumns.COLUMN_MODIFIED_TIME, now / 1000);
			}

			// Runs after the defaults are added; it may add parent_path and file_name to values,
			// and those are inserted too.
			validateFileData(values, true);
			break;

		// Tag rows are inserted as given, with no validation or defaults.
		case TAG:
			table = TABLE_TAG;
			break;
		case PEOPLE_TAG:
			table = TABLE_PEOPLE_TAG;
			break;
		// Single-row URIs are not accepted for insert and end up here.
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// db.insert returns -1 on failure; on success the new id is appended to the URI (cloudfile
		// + 12 gives cloudfile/12) and that URI is notified and returned.
		long rowid = db.insert(table, null, values);
		if (rowid > 0) {
			Uri _uri = ContentUris.withAppendedId(uri, rowid);
			getContext().getContentResolver().notifyChange(_uri, null);
			return _uri;
		}
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count;
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		switch (sUriMatcher.match(uri)) {
		case FILE:
			// With a null selection SQLiteDatabase.delete removes every row in the table.
			count = db.delete(TABLE_FILE, selection, selectionArgs);
			break;
		case FILE_ID:
			// The matcher only accepts digits here, and the caller's selectionArgs bind only the
			// placeholders in the caller's selection, e.g. "_id = 7 AND synced = ?".
			String segment = uri.getPathSegments().get(1);
			String where = "_id = " + segment;
			if (selection != null) {
				where = where + " AND " + selection;
			}
			count = db.delete(TABLE_FILE, where, selectionArgs);
			break;
		case TAG:
			count = db.delete(TABLE_TAG, selection, selectionArgs);
			break;
		case PEOPLE_TAG:
			count = db.delete(TABLE_PEOPLE_TAG, selection, selectionArgs);
			break;
		case TAG_ID:
			String segment1 = uri.getPathSegments().get(1);
			String where1 = "_id = " + segment1;
			if (selection != null) {
				where1 = where1 + " AND " + selection;
			}
			count = db.delete(TABLE_TAG, where1, selectionArgs);
			break;
		case PEOPLE_TAG_ID:
			String segment2 = uri.getPathSegments().get(1);
			String where2 = "_id = " + segment2;
			if (selection != null) {
				where2 = where2 + " AND " + selection;
			}
			count = db.delete(TABLE_PEOPLE_TAG, where2, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Sent for the URI as given, even when no row was removed.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;

	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int count;
		String segment;
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		String where;
		switch (sUriMatcher.match(uri)) {
		case FILE:
			// isInsert is false, so dirtype and file_size are optional but a non-empty path is
			// still required in every file update, and derived parent_path and file_name are
			// written along with it.
			validateFileData(values, false);
			count = db.update(TABLE_FILE, values, selection, selectionArgs);
			break;
		case FILE_ID:
			validateFileData(values, false);
			segment = uri.getPathSegments().get(1);
			where = "_id = " + segment;
			if (selection != null) {
				where += " AND " + selection;
			}
			count = db.update(TABLE_FILE, values, where, selectionArgs);
			break;
		case TAG:
			count = db.update(TABLE_TAG, values, selection, selectionArgs);
			break;
		case PEOPLE_TAG:
			count = db
					.update(TABLE_PEOPLE_TAG, values, selection, selectionArgs);
			break;
		case TAG_ID:
			segment = uri.getPathSegments().get(1);
			where = "_id = " + segment;
			if (selection != null) {
				where = where + " AND " + selection;
			}
			count = db.update(TABLE_TAG, values, where, selectionArgs);
			break;
		case PEOPLE_TAG_ID:
			segment = uri.getPathSegments().get(1);
			where = "_id = " + segment;
			if (selection != null) {
				where = where + " AND " + selection;
			}
			count = db.update(TABLE_PEOPLE_TAG, values, where, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// As with delete, observers are told on the request URI whether or not any row changed.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * The id goes first because the "_id = ?" clause comes before the caller's selection: args
	 * ["a", "b"] with id "7" give ["7", "a", "b"]; null args give ["7"].
	 */
	private String[] insertSelectionArg(String[] selectionArgs, String arg) {
		if (selectionArgs == null) {
			return new String[] { arg };
		}
		String[] newSelectionArgs = new String[selectionArgs.length + 1];
		newSelectionArgs[0] = arg;
		System.arraycopy(selectionArgs, 0, newSelectionArgs, 1,
				selectionArgs.length);
		return newSelectionArgs;
	}

	/**
	 * Changes values in place, so the parent path and name it derives become part of the row
	 * written by the caller.
	 */
	private void validateFileData(ContentValues values, boolean isInsert) {
		String path = values.getAsString(FileColumns.COLUMN_PATH);
		if (TextUtils.isEmpty(path)) {
			throw new IllegalArgumentException("File data must include a path.");
		}
		if (isInsert) {
			// getAsInteger and getAsLong return null when the key is absent or its value can't be
			// converted, and either case fails the insert.
			boolean hasType = values.getAsInteger(FileColumns.COLUMN_DIR_TYPE) != null;
			boolean hasSize = values.getAsLong(FileColumns.COLUMN_FILE_SIZE) != null;

			if (!hasType) {
				throw new IllegalArgumentException(
						"Must indicate whether the file is directory.");
			}

			if (!hasSize) {
				throw new IllegalArgumentException(
						"The file size can't be null");
			}
		}

		boolean hasParentPath = !TextUtils.isEmpty(values
				.getAsString(FileColumns.COLUMN_PARENT_PATH));
		if (!hasParentPath) {
			// The parent keeps its trailing slash: "/music/a.mp3" has its last slash at index 6
			// and gives "/music/"; "/a.mp3" gives "/"; a path with no slash gives "".
			int lastIndex = path.lastIndexOf("/");
			if (lastIndex == 0) {
				values.put(FileColumns.COLUMN_PARENT_PATH, "/");
			} else {
				values.put(FileColumns.COLUMN_PARENT_PATH,
						path.substring(0, lastIndex + 1));
			}
		}

		boolean hasFileName = !TextUtils.isEmpty(values
				.getAsString(FileColumns.COLUMN_FILE_NAME));
		if (!hasFileName) {
			// Takes everything after the last slash: "/music/a.mp3" gives "a.mp3", a path with no
			// slash gives the whole path, and a trailing slash gives "".
			values.put(FileColumns.COLUMN_FILE_NAME,
					path.substring(path.lastIndexOf("/") + 1, path.length()));
		}
	}

	static {
		// "#" matches only a numeric segment, so a URI like cloudfile/abc gets NO_MATCH.
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(CloudFile.AUTHORITY, "cloudfile", FILE);
		sUriMatcher.addURI(CloudFile.AUTHORITY, "cloudfile/#", FILE_ID);
		sUriMatcher.addURI(CloudFile.AUTHORITY, "imagetag", TAG);
		sUriMatcher.addURI(CloudFile.AUTHORITY, "imagetag/#", TAG_ID);
		sUriMatcher.addURI(CloudFile.AUTHORITY, "peopletag", PEOPLE_TAG);
		sUriMatcher.addURI(CloudFile.AUTHORITY, "peopletag/#", PEOPLE_TAG_ID);

		sFilesProjectionMap = new HashMap<String, String>();
		sFilesProjectionMap.put(CloudFile.FileColumns._ID,
				CloudFile.FileColumns._ID);
		sFilesProjectionMap.put(CloudFile.FileColumns.COLUMN_FILE_ID,
				CloudFile.FileColumns.COLUMN_FILE_ID);
		sFilesProjectionMap.put(CloudFile.FileColumns.COLUMN_PATH,
				CloudFile.FileColumns.COLUMN_PATH);
		sFilesProjectionMap.put(CloudFile.FileColumns.COLUMN_PARENT_PATH,
				CloudFile.FileColumns.COLUMN_PARENT_PATH);
		sFilesProjectionMap.put(CloudFile.FileColumns.COLUMN_FILE_NAME,
				CloudFile.FileColumns.COLUMN_FILE_NAME);
		sFilesProjectionMap.put(CloudFile.FileColumns.COLUMN_DIR_TYPE,
				CloudFile.FileColumns.COLUMN_DIR_TYPE);
		sFilesProjectionMap.put(CloudFile.FileColumns.COLUMN_FILE_MD5,
				CloudFile.FileColumns.COLUMN_FILE_MD5);
		sFilesProjectionMap.put(CloudFile.FileColumns.COLUMN_FILE_SIZE,
				CloudFile.FileColumns.COLUMN_FILE_SIZE);
		sFilesProjectionMap.put(CloudFile.FileColumns.COLUMN_THUMBNAIL,
				CloudFile.FileColumns.COLUMN_THUMBNAIL);
		sFilesProjectionMap.put(CloudFile.FileColumns.COLUMN_CREATED_TIME,
				CloudFile.FileColumns.COLUMN_CREATED_TIME);
		sFilesProjectionMap.put(CloudFile.FileColumns.COLUMN_MODIFIED_TIME,
				CloudFile.FileColumns.COLUMN_MODIFIED_TIME);
		sFilesProjectionMap.put(CloudFile.FileColumns.COLUMN_MIME_TYPE,
				CloudFile.FileColumns.COLUMN_MIME_TYPE);
		sFilesProjectionMap.put(CloudFile.FileColumns.COLUMN_CATEGORY,
				CloudFile.FileColumns.COLUMN_CATEGORY);
		sFilesProjectionMap.put(CloudFile.FileColumns.COLUMN_DURATION,
				CloudFile.FileColumns.COLUMN_DURATION);
		sFilesProjectionMap.put(CloudFile.FileColumns.COLUMN_ARTIST,
				CloudFile.FileColumns.COLUMN_ARTIST);
		sFilesProjectionMap.put(CloudFile.FileColumns.COLUMN_SYNCED,
				CloudFile.FileColumns.COLUMN_SYNCED);

		sTagsProjectionMap = new HashMap<String, String>();
		sTagsProjectionMap.put(CloudFile.TagColumns._ID,
				CloudFile.TagColumns._ID);
		sTagsProjectionMap.put(CloudFile.TagColumns.COLUMN_TAG_NAME,
				CloudFile.TagColumns.COLUMN_TAG_NAME);
		sTagsProjectionMap.put(CloudFile.TagColumns.COLUMN_TAG_ID,
				CloudFile.TagColumns.COLUMN_TAG_ID);
		sTagsProjectionMap.put(CloudFile.TagColumns.COLUMN_THUMBNAIL,
				CloudFile.TagColumns.COLUMN_THUMBNAIL);
		sTagsProjectionMap.put(CloudFile.TagColumns.COLUMN_TAG_SORT_ID,
				CloudFile.TagColumns.COLUMN_TAG_SORT_ID);
	}

	/**
	 * Reads the tag seeds once, at construction; preTagIds is indexed in step with preTags, so it
	 * must have at least as many entries.
	 */
	private final class DatabaseHelper extends SQLiteOpenHelper {
		private final String[] preTags;
		private final String[] preTagIds;
		private final String prePeopleTag;

		public DatabaseHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
			preTags = context.getResources().getStringArray(R.array.pre_tags);
			preTagIds = context.getResources().getStringArray(
					R.array.pre_tag_ids);
			prePeopleTag = context.getResources().getString(R.string.unnamed);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.v("FileProvider", "create new database");
			// A fresh database goes through the same path as an upgrade from version 0.
			onUpgrade(db, 0, DB_VERSION);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (oldVersion < DB_VERSION) {
				Log.i("FileProvider",
						"Upgrade FileColumns database from version "
								+ oldVersion + " to " + "version " + newVersion
								+ ", " + "which will destroy all old data");
				// Every older version, 0 included, is moved to DB_VERSION - 1, so the loop runs
				// only upgradeTo(DB_VERSION): from 0, i runs from 100 to 100 and rebuilds every
				// table.
				oldVersion = DB_VERSION - 1;
			}

			for (int i = oldVersion + 1; i <= newVersion; i++) {
				upgradeTo(db, i);
			}
		}

		private void upgradeTo(SQLiteDatabase db, int version) {
			switch (version) {
			case 100:
				createFilesTable(db);
				createTagTable(db);
				db.execSQL("DROP TRIGGER IF EXISTS tag_cleanup");
				// The trigger is dropped and recreated so a rebuild always leaves one copy;
				// deleting an image tag sets image_tag_id to '-1' on every file row that pointed
				// at it.
				db.execSQL("CREATE TRIGGER IF NOT EXISTS tag_cleanup DELETE ON cloud_image_tags BEGIN UPDATE cloud_files SET image_tag_id = '-1' WHERE image_tag_id = old._id;END");
				break;
			}
		}

		private void createFilesTable(SQLiteDatabase db) {
			try {
				// Dropping first lets a rebuild start from an empty table instead of failing on an
				// existing one.
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_FILE);
				db.execSQL("CREATE TABLE "
						+ TABLE_FILE
						+ " ("
						+ FileColumns._ID
						+ " "
						+ "INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ FileColumns.COLUMN_FILE_ID
						+ " LONG, "
						+ FileColumns.COLUMN_PATH
						+ " TEXT, "
						+ FileColumns.COLUMN_PARENT_PATH
						+ " TEXT, "
						+ FileColumns.COLUMN_FILE_NAME
						+ " TEXT, "
						+ FileColumns.COLUMN_DIR_TYPE
						+ " INTEGER, "
						+ FileColumns.COLUMN_FILE_MD5
						+ " TEXT, "
						+ FileColumns.COLUMN_FILE_SIZE
						+ " LONG, "
						+ FileColumns.COLUMN_THUMBNAIL
						+ " TEXT, "
						+ FileColumns.COLUMN_CREATED_TIME
						+ " LONG, "
						+ FileColumns.COLUMN_MODIFIED_TIME
						+ " LONG, "
						+ FileColumns.COLUMN_MIME_TYPE
						+ " TEXT, "
						+ FileColumns.COLUMN_CATEGORY
						+ " TEXT, "
						+ FileColumns.COLUMN_DURATION
						+ " TEXT, "
						+ FileColumns.COLUMN_ARTIST
						+ " TEXT, "
						+ FileColumns.COLUMN_TAG_ID
						+ " INTEGER, "
						+ FileColumns.COLUMN_FAVORITE
						+ " INTEGER, "
						+ FileColumns.COLUMN_SYNCED + " INTEGER" + ")");
			} catch (SQLException ex) {
				// Rethrown after logging, so opening the database fails instead of going on
				// without the table.
				Log.e("FileProvider",
						"couldn't create table cloud_files in file datbases");
				throw ex;
			}
		}

		private void createTagTable(SQLiteDatabase db) {
			try {
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_TAG);
				String sql = "CREATE TABLE "
						+ TABLE_TAG
						+ " ("
						+ TagColumns._ID
						+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ TagColumns.COLUMN_TAG_NAME
						+ " TEXT, "
						+ TagColumns.COLUMN_TAG_ID
						+ " TEXT, "
						+ TagColumns.COLUMN_THUMBNAIL
						+ " TEXT, "
						+ TagColumns.COLUMN_TAG_SORT_ID
						+ " INTEGER"
						+ ");";
				db.execSQL(sql);

				// Seeds one row per resource tag with sort_id i + 1, so the default tag order
				// follows the resource array order starting at 1.
				for (int i = 0; i < preTags.length; i++) {
					sql = "INSERT INTO "
							+ TABLE_TAG
							+ " ("
							+ TagColumns.COLUMN_TAG_NAME
							+ ","
							+ TagColumns.COLUMN_TAG_ID
							+ ","
							+ TagColumns.COLUMN_TAG_SORT_ID
							+ ") "
							+ "VALUES (?, ?, ?)";
					db.execSQL(
							sql,
							new String[] { preTags[i], preTagIds[i],
									String.valueOf(i + 1) });
				}

				// The people tag table has the same columns as the image tag table and is dropped
				// and rebuilt the same way.
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_PEOPLE_TAG);
				sql = "CREATE TABLE "
						+ TABLE_PEOPLE_TAG
						+ " ("
						+ TagColumns._ID
						+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ TagColumns.COLUMN_TAG_NAME
						+ " TEXT, "
						+ TagColumns.COLUMN_TAG_ID
						+ " TEXT, "
						+ TagColumns.COLUMN_THUMBNAIL
						+ " TEXT, "
						+ TagColumns.COLUMN_TAG_SORT_ID
						+ " INTEGER"
						+ ");";
				db.execSQL(sql);
				sql = "INSERT INTO "
						+ TABLE_PEOPLE_TAG
						+ " ("
						+ TagColumns.COLUMN_TAG_NAME
						+ ","
						+ TagColumns.COLUMN_TAG_ID
						+ ","
						+ TagColumns.COLUMN_TAG_SORT_ID
						+ ") "
						+ "VALUES (?, ?, ?)";
				// Seeds a single row named from R.string.unnamed, with tag_id -4 and sort_id 1.
				db.execSQL(sql,
						new String[] { prePeopleTag, String.valueOf(-4), "1" });

			} catch (SQLException ex) {
				Log.e("FileProvider",
						"couldn't create table cloud_image_tags in file datbases");
				throw ex;
			}
		}
	}
}
