/*
 * Declares the contract that the provider and its callers share: three content URIs under one
 * authority, file category strings, and the column names of the file table and the two tag tables.
 * Both column interfaces inherit _ID from BaseColumns and each gives a default sort order that the
 * provider falls back on.
 */
package com.galdarix.homecloud.file.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class CloudFile {
	public static final String AUTHORITY = "com.galdarix.homecloud.provider";
	/**
	 * Each path ("cloudfile", "imagetag", "peopletag") must match a pattern registered in the
	 * provider's UriMatcher, or every call on it is rejected as an unknown URI.
	 */
	public static final Uri CLOUD_FILE_CONTENT_URI = Uri
			.parse("content://" + AUTHORITY + "/cloudfile");
	public static final Uri IMAGE_TAG_CONTENT_URI = Uri
			.parse("content://" + AUTHORITY + "/imagetag");
	public static final Uri PEOPLE_TAG_CONTENT_URI = Uri
			.parse("content://" + AUTHORITY + "/peopletag");
	
	public static final String TYPE_DOC="doc";
	public static final String TYPE_IMAGE="image";
	public static final String TYPE_AUDIO="audio";
	public static final String TYPE_VIDEO="video";
	public static final String TYPE_OTHER="other";

	public interface FileColumns extends BaseColumns {
		String COLUMN_FILE_ID = "fid";
		String COLUMN_PATH = "path";
		String COLUMN_PARENT_PATH = "parent_path";
		String COLUMN_FILE_NAME = "file_name";
		String COLUMN_DIR_TYPE = "dirtype";
		String COLUMN_FILE_MD5 = "md5";
		String COLUMN_FILE_SIZE = "file_size";
		String COLUMN_THUMBNAIL = "thumbnail";
		String COLUMN_CREATED_TIME = "created_time";
		String COLUMN_MODIFIED_TIME = "modified_time";
		String COLUMN_MIME_TYPE = "mimetype";
		String COLUMN_CATEGORY = "category";
		String COLUMN_DURATION = "duration";
		String COLUMN_ARTIST = "artist";
		/**
		 * File rows keep the _id of an image tag row here; a database trigger resets it to -1 when
		 * that tag row is deleted.
		 */
		String COLUMN_TAG_ID = "image_tag_id";
		String COLUMN_FAVORITE = "favorite";
		String COLUMN_SYNCED = "synced";

		String DEFAULT_SORT_ORDER = _ID + " ASC";
	}

	/**
	 * Describes both the image tag table and the people tag table, which the provider creates with
	 * identical columns.
	 */
	public interface TagColumns extends BaseColumns {
		String COLUMN_TAG_NAME = "tag_name";
		String COLUMN_TAG_ID = "tag_id";
		String COLUMN_THUMBNAIL = "thumbnail";
		String COLUMN_TAG_SORT_ID = "sort_id";

		String DEFAULT_SORT_ORDER = COLUMN_TAG_SORT_ID + " ASC";
	}

}
