/*
 * Keeps an in-memory map of UploadInfo objects in step with the uploads table and lets each one
 * decide whether to start its transfer. Creation, each start command and each change notification
 * call updateFromProvider. That method raises a pending flag and starts one UpdateThread if none
 * is running. The thread first trims finished rows, then rescans the whole table for as long as
 * the flag keeps being raised. During a rescan, known rows are reread, new rows become UploadInfo
 * objects, vanished rows are dropped, and startIfReady runs for each row read.
 */
package com.galdarix.homecloud.transmission.upload;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ContentUris;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.galdarix.homecloud.transmission.RealSystemFacade;
import com.galdarix.homecloud.transmission.SystemFacade;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class UploadService extends Service {

    private UpdateThread mUpdateThread;

    private SystemFacade mSystemFacade;

    private UploadManagerContentObserver mObserver;

    /**
     * Only UpdateThread reads or changes this map, and only one such thread runs at a time, so the
     * map takes no lock.
     */
    @SuppressLint("UseSparseArrays")
    private Map<Long, UploadInfo> mUploads = new HashMap<Long, UploadInfo>();

    /**
     * Written outside the lock but read by the update thread under it. A true value makes the
     * thread do another full rescan before exiting.
     */
    private boolean mPendingUpdate;

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Cannot bind to Upload Manager Service");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(Constants.TAG, "UploadService onCreate");

        if (mSystemFacade == null) {
            mSystemFacade = new RealSystemFacade(this);
        }

        mObserver = new UploadManagerContentObserver();

        // Descendant URIs are included, so single-row changes also trigger a rescan, such as the
        // status write in UploadInfo.startIfReady.
        getContentResolver().registerContentObserver(
                Uploads.CONTENT_URI,
                true,
                mObserver);

        mSystemFacade.cancelAllNotifications();

        updateFromProvider();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int returnValue = super.onStartCommand(intent, flags, startId);
        Log.v(Constants.TAG, "UploadService onStart");
        updateFromProvider();
        return returnValue;
    }

    @Override
    public void onDestroy() {
        getContentResolver().unregisterContentObserver(mObserver);
        Log.v(Constants.TAG, "UploadService onDestroy");
        super.onDestroy();
    }

    /**
     * The flag is set before the lock is taken. A running thread will see it on its next pass. If
     * the thread has just exited under the lock, mUpdateThread is null and a new thread starts.
     */
    private void updateFromProvider() {
        mPendingUpdate = true;
        synchronized (this) {
            if (mUpdateThread == null) {
                mUpdateThread = new UpdateThread();
                mSystemFacade.startThread(mUpdateThread);
            }
        }
    }

    private void trimDatabase() {
        Cursor cursor = getContentResolver().query(
                Uploads.CONTENT_URI,
                new String[] {
                    "_id"
                },
                "status >= '200'",
                null,
                null);
        if (cursor == null) {
            Log.e(Constants.TAG, "null cursor in trimDatabase");
            return;
        }
        // Deletes surplus rows from the start of the cursor. With MAX_UPLOADS + 3 finished rows,
        // numDelete starts at 3 and exactly three rows go. A count at or below the limit deletes
        // nothing.
        if (cursor.moveToFirst()) {
            // keep at most 1000 finished rows
            int numDelete = cursor.getCount() - Constants.MAX_UPLOADS;
            int columnId = cursor.getColumnIndexOrThrow("_id");
            while (numDelete > 0) {
                long id = cursor.getLong(columnId);
                Uri uri = ContentUris.withAppendedId(Uploads.CONTENT_URI, id);
                getContentResolver().delete(uri, null, null);
                if (!cursor.moveToNext()) {
                    break;
                }
                numDelete -= 1;
            }
        }
        cursor.close();
    }

    private class UpdateThread extends Thread {
        public UpdateThread() {
            super("Upload Service");
        }

        @Override
        public void run() {
            android.os.Process.setThreadPriority(
                    android.os.Process.THREAD_PRIORITY_BACKGROUND);
            trimDatabase();

            while (true) {
                synchronized (UploadService.this) {
                    // Only the thread recorded in mUpdateThread may run this loop, since mUploads
                    // is used without a lock.
                    if (mUpdateThread != this) {
                        throw new IllegalStateException(
                                "multiple UpdateThreads in DownloadService");
                    }
                    // Clearing mUpdateThread under the same lock that updateFromProvider takes
                    // means a later update either finds this thread still looping or starts a new
                    // one.
                    if (!mPendingUpdate) {
                        mUpdateThread = null;
                        return;
                    }
                    mPendingUpdate = false;
                }

                final long now = mSystemFacade.currentTimeMillis();
                // Starts with every known id and removes each id found in the cursor. Whatever
                // remains after the scan is dropped from the map.
                Set<Long> idsNoLongerInDatabase = new HashSet<Long>(mUploads.keySet());

                Cursor cursor = getContentResolver().query(
                        Uploads.CONTENT_URI,
                        null, // null 代表所有字段
                        null,
                        null,
                        null);
                // With a null cursor the map is left as it is, and the loop goes back to check the
                // flag.
                if (cursor != null) {
                    try {
                        UploadInfo.Reader reader = new UploadInfo.Reader(
                                getContentResolver(),
                                cursor);

                        int idColumn = cursor.getColumnIndexOrThrow("_id");

                        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {

                            long id = cursor.getLong(idColumn);
                            idsNoLongerInDatabase.remove(id);

                            UploadInfo info = mUploads.get(id);
                            if (info != null) {
                                updateUpload(reader, info, now);
                            } else {
                                // 数据库中有但本地没有的数据, 在这里创建数据对象
                                insertUpload(reader, now);
                            }
                        }
                    } finally {
                        cursor.close();
                    }

                    for (Long id : idsNoLongerInDatabase) {
                        deleteUpload(id);
                    }

                }

            }
        }
    }

    private void updateUpload(UploadInfo.Reader reader, UploadInfo info,
            long now) {
        reader.updateFromDatabase(info);
        info.startIfReady(now);
    }

    private UploadInfo insertUpload(UploadInfo.Reader reader, long now) {
        UploadInfo info = reader.newUploadInfo(UploadService.this, mSystemFacade);
        mUploads.put(info.mId, info);
        info.logVerboseInfo();
        info.startIfReady(now);
        return null;
    }

    /**
     * Only the in-memory copy changes. A running upload gets status 490 before its UploadInfo
     * leaves the map, because its row was not in the latest query.
     */
    private void deleteUpload(long id) {
        UploadInfo info = mUploads.get(id);
        if (info.mStatus == Uploads.STATUS_RUNNING) {
            info.mStatus = 490;
        }

        mUploads.remove(id);
    }

    /**
     * Receives notifications when the upload data in the provider changes
     */
    private class UploadManagerContentObserver extends ContentObserver {

        public UploadManagerContentObserver() {
            super(new Handler());
        }

        /**
         * Runs on the thread that created the Handler in the constructor, here the one calling
         * onCreate. It only raises the flag, and the rescan happens on UpdateThread.
         */
        @Override
        public void onChange(boolean selfChange) {
            Log.v(Constants.TAG, "Service ContentObserver received notification");
            updateFromProvider();
        }
    }
}
