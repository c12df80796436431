/*
 * Declares a leveled logging contract with verbose, debug, info, warn and error methods, each
 * taking a tag and message, optionally a Throwable, and returning an int.
 */
package com.galdarix.homecloud.support.lib.photoview.log;

public interface Logger {
	abstract int v(String tag, String msg);
	abstract int v(String tag, String msg, Throwable tr);
	abstract int d(String tag, String msg);
	abstract int d(String tag, String msg, Throwable tr);
	abstract int i(String tag, String msg);
	abstract int i(String tag, String msg, Throwable tr);
	abstract int w(String tag, String msg);
	abstract int w(String tag, String msg, Throwable tr);
	abstract int e(String tag, String msg);
	abstract int e(String tag, String msg, Throwable tr);
	
}
