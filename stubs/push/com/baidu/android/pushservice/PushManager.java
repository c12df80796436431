package com.baidu.android.pushservice;

import android.content.Context;

/**
 * Stand-in for the Baidu push SDK's PushManager (a proprietary jar that no registry serves, and a
 * push service this machine cannot reach). startWork does nothing.
 */
public class PushManager {

	/**
	 * The real call starts Baidu's push service and binds the app. Here nothing starts.
	 */
	public static void startWork(Context context, int loginType, String apiKey) {
	}
}
