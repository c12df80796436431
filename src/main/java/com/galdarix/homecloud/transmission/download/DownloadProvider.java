package com.galdarix.homecloud.transmission.download;

import com.galdarix.homecloud.transmission.TableProvider;

/**
 * Serves the "downloads" table of downloads.db under Downloads.ALL_DOWNLOADS_CONTENT_URI, with or
 * without a row id appended. The projection of a
 * query may hold expressions ("hint AS local_uri"), which DownloadManager uses to give its cursor
 * the public column names.
 */
public class DownloadProvider extends TableProvider {

	/**
	 * The system creates providers through this no-argument constructor. With AUTOINCREMENT, the
	 * id of a removed download is never given to a new one.
	 */
	public DownloadProvider() {
		super("downloads.db", "downloads", "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ Downloads.COLUMN_URI + " TEXT, "
				+ Downloads.COLUMN_FILE_NAME_HINT + " TEXT, "
				+ Downloads.COLUMN_STATUS + " INTEGER, "
				+ Downloads.COLUMN_CONTROL + " INTEGER DEFAULT 0, "
				+ Downloads.COLUMN_TOTAL_BYTES + " INTEGER DEFAULT 0, "
				+ Downloads.COLUMN_CURRENT_BYTES + " INTEGER DEFAULT 0, "
				+ Downloads.COLUMN_SPEED + " INTEGER DEFAULT 0, "
				+ Downloads.COLUMN_LAST_MODIFICATION + " INTEGER, "
				+ Downloads.COLUMN_ALLOWED_NETWORK_TYPES + " INTEGER",
				Downloads.ALL_DOWNLOADS_CONTENT_URI);
	}
}
