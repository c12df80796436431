package com.galdarix.homecloud.transmission.download;

import android.net.Uri;

/**
 * Contract of DownloadProvider: its uri, the columns of the "downloads" table and the status
 * codes stored there (the AOSP values). The app is the only owner of downloads.
 */
public final class Downloads {

	/**
	 * Every uri below is built on this authority, so the download provider has to be registered
	 * under it.
	 */
	public static final String AUTHORITY = "com.galdarix.homecloud.downloads";

	public static final Uri ALL_DOWNLOADS_CONTENT_URI = Uri.parse("content://" + AUTHORITY
			+ "/all_downloads");

	public static final String COLUMN_URI = "uri";
	/**
	 * The destination as a file uri.
	 */
	public static final String COLUMN_FILE_NAME_HINT = "hint";
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_CONTROL = "control";
	public static final String COLUMN_TOTAL_BYTES = "total_bytes";
	public static final String COLUMN_CURRENT_BYTES = "current_bytes";
	/**
	 * Bytes per second while running.
	 */
	public static final String COLUMN_SPEED = "speed";
	/**
	 * Time of the last change, in milliseconds.
	 */
	public static final String COLUMN_LAST_MODIFICATION = "lastmod";
	public static final String COLUMN_ALLOWED_NETWORK_TYPES = "allowed_network_types";

	/**
	 * Values of COLUMN_CONTROL: 0 lets a download run, 1 holds it.
	 */
	public static final int CONTROL_RUN = 0;
	public static final int CONTROL_PAUSED = 1;

	/**
	 * Codes from 190 to 196 mean the download is not over yet; 200 and the error codes end it.
	 */
	public static final int STATUS_PENDING = 190;
	public static final int STATUS_RUNNING = 192;
	public static final int STATUS_PAUSED_BY_APP = 193;
	public static final int STATUS_WAITING_FOR_NETWORK = 195;
	public static final int STATUS_QUEUED_FOR_WIFI = 196;
	public static final int STATUS_SUCCESS = 200;
	/**
	 * A reply code that is neither a success nor a 4xx/5xx error; 4xx and 5xx codes are stored
	 * as they are.
	 */
	public static final int STATUS_UNHANDLED_HTTP_CODE = 494;
	/**
	 * The transfer broke off with an IO error.
	 */
	public static final int STATUS_HTTP_DATA_ERROR = 495;

	private Downloads() {
	}
}
