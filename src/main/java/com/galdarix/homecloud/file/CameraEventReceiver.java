/*
 * Starts PhotoSyncService for every broadcast it receives, whatever the intent's action.
 */
package com.galdarix.homecloud.file;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CameraEventReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The service itself reads the photo_sync preference and decides whether to keep running.
		context.startService(new Intent(context, PhotoSyncService.class));
	}
}
