/*
 * Gathers the app's shared string and integer constants into static nested holder classes: a
 * broadcast action name, log tags, Intent extra keys, keys grouped under SpKey, server API path
 * prefixes, and photo tag ids. Nothing here computes a value. Callers read the fields directly, so
 * changing a string changes every place that matches on it. Most strings start with the
 * package-style prefix "com.galdarix.homecloud".
 */
package com.galdarix.homecloud.support.utils;

public class Constants {

	public static final class ACTION {
		public static final String EXIT_APP_ACTION = "com.galdarix.homecloud.exitapp";
	}
	
	/**
	 * Tag strings passed as the first argument to android.util.Log calls, for example
	 * TRANSMISSION_PROVIDER in RealSystemFacade.
	 */
	public static final class TAGS {
		public static final String FILE_PROVIDER = "FileProvider";
		public static final String FILE_MANAGER = "FileManager";
		public static final String TRANSMISSION_PROVIDER = "TransmissionProvider";
	}
	
	public static final class IntentKey {
		public static final String FILE_PATH = "com.galdarix.homecloud.file.PATH";
		public static final String CATEGORY_PIC_LIST = "com.galdarix.homecloud.image.List";
		public static final String CATEGORY_PIC_POSITION = "com.galdarix.homecloud.image.POSITION";
		public static final String IS_ROUTER_INITIAL = "com.intel.hoemcloud.router.ROUTER_IS_INITIAL";
		public static final String FILE_CATEGORY_TYPE = "com.galdarix.homecloud.file.CATEGORY";
		public static final String BUCKET_ID = "com.galdarix.homecloud.album.BUCKET_ID";
		public static final String TAG_NAME = "com.galdarix.homecloud.photoindex.TAG_NAME";
		public static final String TAG_ID = "com.galdarix.homecloud.photoindex.TAG_ID";
	}

	/**
	 * PKG_NAME sits beside the key names but holds the package-style prefix itself rather than a
	 * key of the same form as its neighbours.
	 */
	public static final class SpKey {
		public static final String KEY_PWD = "password";
		public static final String KEY_USERNAME = "username";
		public static final String KEY_PHOTO_SYNC = "photo_sync";
		public static final String KEY_FIRST_TIME = "first_time";
		public static final String KEY_FIRMWARE_CUR_VERSION = "firmware_cur_version";
		public static final String KEY_FIRMWARE_UPDATE = "firmware_update";
		public static final String KEY_FIRMWARE_VERSION = "firmware_version";
		public static final String KEY_FIRMWARE_DESC = "version_description";
		public static final String KEY_DISK_STATUS = "disk_status";
		public static final String KEY_DEVICE_ID = "deviceID";
		public static final String KEY_ALLOWED_NETWORK = "allowed_network";
		public static final String KEY_SYNC_DATE = "sync_date";
		public static final String KEY_RECENT_KEYWORD = "keyword";
		public static final String KEY_DOWNLOAD_PATH = "download_path";
		public static final String PKG_NAME = "com.galdarix.homecloud";
		public static final String ENTER_PHOTO_FIRST_TIME = "is_enter_first_time";
	}
	
	/**
	 * Each prefix ending in "?token=" expects the token string appended directly; the _NO_PARAM
	 * variants carry no query string. Example: PREFIX_FILE + t + PARAMS_PATH + p builds
	 * "/api/v1/file?token=" + t + "&path=" + p.
	 */
	public static final class Request {
		public static final String PREFIX_USER = "/api/v1/user?token=";
		public static final String PREFIX_USER_NO_PARAM = "/api/v1/user";
		public static final String PREFIX_PHOTOINDEX= "/api/v1/photoindex?token=";
		public static final String PREFIX_DOWNLOAD = "/api/v1/download?token=";
		public static final String PREFIX_UPLOAD = "/api/v1/upload?token=";
		public static final String PREFIX_FILE = "/api/v1/file?token=";
		public static final String PREFIX_DISK = "/api/v1/disk?token=";
		public static final String PREFIX_ROUTER = "/api/v1/router?token=";
		public static final String PREFIX_UPDATE = "/api/v1/update?token=";
		public static final String PREFIX_LOG = "/api/v1/log?token=";
		public static final String PREFIX_WIFIEVENT = "/api/v1/wifievent?token=";
		public static final String PREFIX_WIFI = "/api/v1/wifi?token=";
		public static final String PREFIX_WIFI_NO_PARAM = "/api/v1/wifi";
		public static final String PREFIX_APPNOTIFY = "/api/v1/appnotify?token=";
		/**
		 * Begins with '&', so it forms a valid query only when appended after a prefix that
		 * already opened the query with "?token=".
		 */
		public static final String PARAMS_PATH = "&path="; 
	}
	
	
	/**
	 * All four ids are negative and distinct (-1, -2, -3, -4).
	 */
	public static final class PhotoTagIds {
		public static final int TAG_DEFAULT = -2;
		public static final int TAG_FAVORITE = -1;
		public static final int TAG_PEOPLE = -3;
		public static final int TAG_PEOPLE_UNCLASSIFIED = -4;
	}
}
