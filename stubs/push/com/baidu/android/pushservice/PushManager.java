package com.baidu.android.pushservice;

import android.content.Context;

/**
 * Stand-in for the Baidu push SDK's PushManager (a proprietary jar that no registry serves, and a
 * push service this machine cannot reach). startWork records that push work was started, with
 * the login type and API key it was given, and does nothing else.
 */
public class PushManager {

	private static Context sContext;
	private static int sLoginType = -1;
	private static String sApiKey;

	public static void startWork(Context context, int loginType, String apiKey) {
		sContext = context;
		sLoginType = loginType;
		sApiKey = apiKey;
	}

	public static boolean isStarted() {
		return sContext != null;
	}

	public static int getLoginType() {
		return sLoginType;
	}

	public static String getApiKey() {
		return sApiKey;
	}
}
