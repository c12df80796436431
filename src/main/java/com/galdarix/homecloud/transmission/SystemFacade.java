package com.galdarix.homecloud.transmission;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * The clock, network, broadcast, notification and thread services the transfer code uses, kept
 * behind one interface so they can be replaced. RealSystemFacade is the real one.
 */
public interface SystemFacade {

    /**
     * DownloadService takes both its progress interval and its speed from this clock, in
     * milliseconds.
     */
    long currentTimeMillis();

    /**
     * Returns the active network type, or null when there is no active network.
     */
    Integer getActiveNetworkType();

    boolean isNetworkRoaming();

    Long getMaxBytesOverMobile();

    Long getRecommendedMaxBytesOverMobile();

    void sendBroadcast(Intent intent);

    /**
     * This throws NameNotFoundException when no package has that name.
     */
    boolean userOwnsPackage(int uid, String packageName) throws PackageManager.NameNotFoundException;

    void postNotification(long id, Notification notification);

    void cancelNotification(long id);

    void cancelAllNotifications();

    /**
     * The transfer code starts its threads through here instead of calling Thread.start, so
     * starting them can be replaced along with the rest.
     */
    void startThread(Thread thread);
}
