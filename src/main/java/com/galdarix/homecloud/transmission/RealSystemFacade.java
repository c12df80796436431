/*
 * Implements SystemFacade on top of real Android services: the clock, the connectivity and
 * telephony managers, the package manager, broadcasts, notifications and thread start-up. It keeps
 * the Context and a NotificationManager looked up once in the constructor. The network queries
 * fetch a fresh ConnectivityManager on each call and turn a missing service or missing active
 * network into null or false. Holding these calls behind one interface lets other code use them
 * without calling the services directly.
 */
package com.galdarix.homecloud.transmission;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.galdarix.homecloud.support.utils.Constants.TAGS;

public class RealSystemFacade implements SystemFacade {

    /**
     * 2147483648 bytes is 2^31, 2 GiB, returned boxed by getMaxBytesOverMobile.
     */
    private static final long DOWNLOAD_MAX_BYTES_OVER_MOBILE = 2147483648L;
    /**
     * 1073741824 bytes is 2^30, 1 GiB, half of the hard maximum above.
     */
    private static final long DOWNLOAD_RECOMMENDED_MAX_BYTES_OVER_MOBILE = 1073741824L;

    private Context mContext;
    private NotificationManager mNotificationManager;

    public RealSystemFacade(Context context) {
        mContext = context;
        // Looked up once here and reused by the three notification methods below.
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    @Override
    public Integer getActiveNetworkType() {
        ConnectivityManager connectivity =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            Log.w(TAGS.TRANSMISSION_PROVIDER, "couldn't get connectivity manager");
            return null;
        }

        NetworkInfo activeInfo = connectivity.getActiveNetworkInfo();
        if (activeInfo == null) {
            Log.v(TAGS.TRANSMISSION_PROVIDER, "network is not available");
            return null;
        }
        return activeInfo.getType();
    }

    @Override
    public boolean isNetworkRoaming() {
        ConnectivityManager connectivity =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            Log.w(TAGS.TRANSMISSION_PROVIDER, "couldn't get connectivity manager");
            return false;
        }

        NetworkInfo info = connectivity.getActiveNetworkInfo();
        // Roaming is reported only when the active network exists and is mobile; Wi-Fi or no
        // network gives false without asking telephony.
        boolean isMobile = (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE);
        TelephonyManager tm =
                (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        return isMobile && tm.isNetworkRoaming();
    }

    @Override
    public Long getMaxBytesOverMobile() {
        return DOWNLOAD_MAX_BYTES_OVER_MOBILE;
    }

    @Override
    public Long getRecommendedMaxBytesOverMobile() {
        return DOWNLOAD_RECOMMENDED_MAX_BYTES_OVER_MOBILE;
    }

    @Override
    public void sendBroadcast(Intent intent) {
        mContext.sendBroadcast(intent);
    }

    @Override
    public boolean userOwnsPackage(int uid, String packageName) throws PackageManager.NameNotFoundException {
        // Throws NameNotFoundException when the package is not installed; otherwise true only when
        // that package's uid equals the given uid.
        return mContext.getPackageManager().getApplicationInfo(packageName, 0).uid == uid;
    }

    @Override
    public void postNotification(long id, Notification notification) {
        // The long id is narrowed to int, keeping only the low 32 bits: 4294967297L posts as id 1,
        // so two ids differing only above bit 31 share one notification slot.
        mNotificationManager.notify((int) id, notification);
    }

    @Override
    public void cancelNotification(long id) {
        mNotificationManager.cancel((int) id);
    }

    @Override
    public void cancelAllNotifications() {
        mNotificationManager.cancelAll();
    }

    @Override
    public void startThread(Thread thread) {
        // Starts the thread on the spot; the facade keeps no reference to it.
        thread.start();
    }

}
