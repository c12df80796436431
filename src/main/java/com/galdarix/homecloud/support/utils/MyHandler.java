/*
 * An Android Handler that keeps its Context only through a WeakReference instead of a strong one.
 */
package com.galdarix.homecloud.support.utils;

import android.content.Context;
import android.os.Handler;

import java.lang.ref.WeakReference;

public class MyHandler extends Handler {
	WeakReference<Context> mContext;
	public MyHandler(Context context) {
		mContext = new WeakReference<Context>(context);
	}
	
}
