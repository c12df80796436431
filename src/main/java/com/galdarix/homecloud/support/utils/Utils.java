package com.galdarix.homecloud.support.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.view.inputmethod.InputMethodManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

public final class Utils {

	private static final Pattern IP_PATTERN = Pattern
			.compile("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

	private Utils() {
	}

	/**
	 * @return the connected network's type (ConnectivityManager.TYPE_MOBILE 0, TYPE_WIFI 1, ...),
	 *         -1 without a network
	 */
	public static int getConnectedType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null || !ni.isConnected()) {
			return -1;
		}
		return ni.getType();
	}

	/**
	 * The Wi-Fi gateway as a host url, e.g. "http://192.168.1.1".
	 */
	public static String getGateway(Context context) {
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// DhcpInfo holds the address little-endian: the lowest byte is the first number
		int gateway = wm.getDhcpInfo().gateway;
		return "http://" + (gateway & 0xff) + "." + ((gateway >> 8) & 0xff) + "."
				+ ((gateway >> 16) & 0xff) + "." + ((gateway >> 24) & 0xff);
	}

	/**
	 * 判断是否为合法的IPv4地址
	 */
	public static boolean isIP(String ip) {
		// Null gives false instead of throwing.
		return ip != null && IP_PATTERN.matcher(ip).matches();
	}

	/**
	 * e.g. 512 B, 1.2 KB, 3.5 MB, 1.0 GB
	 */
	public static String formatBytes(long bytes) {
		// Each unit starts at 1024 of the one below; for example, 1536 gives "1.5 KB". GB is the
		// largest unit, and the decimal separator follows the default locale.
		if (bytes < 1024) {
			return bytes + " B";
		} else if (bytes < 1024L * 1024) {
			return String.format(Locale.getDefault(), "%.1f KB", bytes / 1024.0);
		} else if (bytes < 1024L * 1024 * 1024) {
			return String.format(Locale.getDefault(), "%.1f MB", bytes / (1024.0 * 1024));
		}
		return String.format(Locale.getDefault(), "%.1f GB", bytes / (1024.0 * 1024 * 1024));
	}

	/**
	 * Formats seconds with the pattern. A pattern without a date part ("mm : ss", "HH:mm:ss")
	 * formats a duration, so it is read in UTC and the local offset is not added.
	 */
	public static String formatTime(long seconds, String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
		// A pattern containing y or d is taken as a date and keeps the local zone. For example,
		// 125 seconds with "mm : ss" gives "02 : 05".
		if (pattern.indexOf('y') < 0 && pattern.indexOf('d') < 0) {
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
		return format.format(new Date(seconds * 1000L));
	}

	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds to the nearest pixel; for example, 3 dp at density 1.5
		// gives 4.5 + 0.5 = 5.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * This phone's Wi-Fi MAC, may be null.
	 */
	public static String getMacAddress(Context context) {
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		return wm.getConnectionInfo().getMacAddress();
	}

	/**
	 * A <meta-data> value of the application, null when it is not there.
	 */
	public static String getMetaValue(Context context, String key) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			if (ai.metaData != null) {
				// getString gives null when the value is not a string, such as a meta-data value
				// that is only a number.
				return ai.metaData.getString(key);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static void hideInputMethod(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The decor view's token is used, so the keyboard hides whichever view of the window has
		// focus.
		imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
	}

	/**
	 * Puts newHost in front of the "/api/v1/..." part of a stored url, e.g.
	 * "http://192.168.1.1/api/v1/upload?token=t" with "http://id.tunnel.example:10001/app" gives
	 * "http://id.tunnel.example:10001/app/api/v1/upload?token=t".
	 */
	public static String updateHost(String url, String newHost) {
		// The url must contain "/api/v1/", otherwise indexOf gives -1 and substring throws
		// StringIndexOutOfBoundsException. Everything before the first occurrence is replaced, so
		// newHost should not end in a slash.
		return newHost + url.substring(url.indexOf("/api/v1/"));
	}
}
