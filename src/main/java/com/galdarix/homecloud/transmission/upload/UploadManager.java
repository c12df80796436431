/*
 * Writes upload requests and control changes into the uploads content provider; nothing here
 * starts a transfer. A Request collects the path, destination, host and network flags, and enqueue
 * turns it into a new row with a fresh session id. The pause, resume, host and network-type
 * methods update existing rows. UploadService then rereads those rows, and UploadInfo decides
 * whether a thread starts. getWhereClauseForIds and getWhereArgsForIds build a matching selection
 * and its arguments for a list of row ids.
 */
package com.galdarix.homecloud.transmission.upload;

import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.galdarix.homecloud.support.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UploadManager {

    private ContentResolver mResolver;

    public UploadManager(ContentResolver resolver) {
        mResolver = resolver;
    }

    /**
     * A request to access the uploadable files.
     */
    public static class Request {
        /**
         * Bit flag for {@link Request#setAllowedNetworkTypes}
         * corresponding to ConnectivityManager.TYPE_MOBILE.
         */
        public static final int NETWORK_MOBILE = 1 << 0;
        /**
         * Bit flag for {@link Request#setAllowedNetworkTypes}
         * corresponding to ConnectivityManager.TYPE_WIFI.
         */
        public static final int NETWORK_WIFI = 1 << 1;

        private String mPath;
        private String mUri;
        private String mHost;
        private long mTotalBytes;
        /**
         * All bits are set, so the AND with the mobile or wifi flag in
         * UploadInfo.checkIsNetworkTypeAllowed is nonzero for either. A network type that
         * translates to 0 still fails.
         */
        private int mAllowedNetworkTypes = ~0; // default to all network types
                                               // allowed

        public Request setFile(String path) {
            mPath = path;
            File file = new File(path);
            // The size is recorded only for an existing regular file. For a missing path or a
            // directory, mTotalBytes keeps its previous value, which is 0 on a fresh Request.
            if (file != null && file.exists() && file.isFile()) {
                mTotalBytes = file.length();
            }
            return this;
        }

        public Request setUri(String uri) {
            mUri = uri;
            return this;
        }

        public Request setHost(String host) {
            mHost = host;
            return this;
        }

        /**
         * Set which network types can handle this upload request.
         * 
         * @param flags any combination of the {@link #NETWORK_MOBILE} and
         *            {@link #NETWORK_WIFI} bit flags.
         */
        public Request setAllowedNetworkTypes(int flags) {
            mAllowedNetworkTypes = flags;
            return this;
        }

        /**
         * Status and control are not put here, so a new row gets whatever the provider gives those
         * columns. Each call queries the provider for a new session id.
         */
        public ContentValues toContentValues(ContentResolver resolver) {
            ContentValues values = new ContentValues();
            values.put("path", mPath);
            values.put("uri", mUri);
            values.put("host", mHost);
            values.put("total_bytes", mTotalBytes);
            values.put("seesion_id", generateSessionId(resolver));
            values.put("speed", 0);
            values.put("allowed_network_types", mAllowedNetworkTypes);
            return values;
        }

        /**
         * Uses the current time in milliseconds as the id and repeats until no row carries it. An
         * upload enqueued in the same millisecond as the previous one therefore waits for the
         * clock to move on. A null cursor counts as -1, which also repeats the loop.
         */
        private long generateSessionId(ContentResolver resolver) {
            long sessionID;
            Cursor cursor;
            int count;
            String selection;
            do {
                sessionID = System.currentTimeMillis();
                selection = "seesion_id = '" + sessionID + "'";
                cursor = resolver.query(Uploads.CONTENT_URI, null, selection, null, null);
                count = cursor == null ? -1 : cursor.getCount();
                if (cursor != null) {
                    cursor.close();
                }
            } while (count != 0);
            return sessionID;
        }

    }

    /**
     * The returned id is parsed from the last path segment of the URI that the provider returns
     * for the insert.
     */
    public long enqueue(Request request) {
        ContentValues values = request.toContentValues(mResolver);
        Uri uploadUri = mResolver.insert(Uploads.CONTENT_URI, values);
        return Long.parseLong(uploadUri.getLastPathSegment());
    }

    /**
     * Control 1 makes UploadInfo.isReadyToStart refuse to start a thread for this row.
     */
    public void pauseUpload(long... ids) {
        Cursor cursor = mResolver.query(Uploads.CONTENT_URI, null,
                "_id = " + ids[0], null, null);
        cursor.moveToFirst();
        cursor.close();
        ContentValues values = new ContentValues();
        values.put("control", 1);
        values.put("status", 193);
        mResolver.update(Uploads.CONTENT_URI, values, "_id = "
                + ids[0], null);
    }

    /**
     * isReadyToStart accepts the pending status. startIfReady then writes the running status back,
     * and the next rescan spawns the upload thread.
     */
    public void resumeUpload(long... ids) {
        ContentValues values = new ContentValues();
        values.put("control", 0);
        values.put("status", Uploads.STATUS_PENDING);
        mResolver.update(Uploads.CONTENT_URI, values, "_id = "
                + ids[0], null);
    }

    /**
     * Removes one or more uploads.
     * 
     * @param ids IDs of the uploads to remove.
     * @return the number of uploads actually removed
     */
    public int removeUpload(long... ids) {
        // An empty id list would produce the clause "()", so it is rejected before reaching the
        // provider.
        if (ids == null || ids.length == 0) {
            throw new IllegalArgumentException("input param 'ids' can't be null");
        }
        return mResolver.delete(Uploads.CONTENT_URI, getWhereClauseForIds(ids),
                getWhereArgsForIds(ids));
    }

    /**
     * 当设置更改Host时，修改数据库中状态是pending,running,paused
     * 的数据
     */
    @SuppressLint("UseSparseArrays")
    public void updateUploadHost(String host) {
        String statusPattern = "('190', '192', '193', '194', '195', '491', '196')";
        String selection = "status IN " + statusPattern;
        Cursor cursor = mResolver.query(Uploads.CONTENT_URI, new String[] {
                "_id", "host" }, selection, null, null);
        // Rows are collected and the cursor is closed before any write. Keys are row ids, so each
        // row gets exactly one update.
        HashMap<Long, String> map = new HashMap<Long, String>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            long id = cursor.getLong(cursor
                    .getColumnIndex("_id"));
            String curHost = cursor
                    .getString(cursor.getColumnIndex("host"));
            String changeTo = Utils.updateHost(curHost, host);
            System.out.println("fix : Host ---- " + curHost
                    + " changeTo ---- " + changeTo);
            map.put(id, changeTo);
            cursor.moveToNext();
        }
        cursor.close();
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        Iterator<Map.Entry<Long, String>> iter = map.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Long, String> entry = iter.next();
            long id = entry.getKey();
            String changeTo = entry.getValue();

            ContentProviderOperation op = ContentProviderOperation
                    .newUpdate(Uploads.CONTENT_URI)
                    .withSelection("_id=?",
                            new String[] { String.valueOf(id) })
                    .withValue("host", changeTo).build();
            operations.add(op);
        }
        // All host updates go to the provider in one applyBatch call. Either exception is only
        // printed, so the caller is not told whether any rows changed.
        try {
            if (operations != null && operations.size() > 0) {
                mResolver.applyBatch(Uploads.AUTHORITY, operations);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Covers every row regardless of status. An UploadInfo already in memory keeps its old flags
     * until Reader.updateFromDatabase reads the row again.
     */
    public void updateUploadByAllowNetworkType(int flags) {
        Cursor cursor = mResolver.query(Uploads.CONTENT_URI, null, null, null, null);
        // The array is sized to the row count and filled by cursor position, so each index from 0
        // to count-1 holds one id.
        long[] ids = new long[cursor.getCount()];
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int index = cursor.getPosition();
                long id = cursor.getLong(cursor
                        .getColumnIndex("_id"));
                ids[index] = id;
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }
        if (ids.length > 0) {
            ContentValues values = new ContentValues();
            values.put("allowed_network_types", flags);
            mResolver.update(Uploads.CONTENT_URI, values, getWhereClauseForIds(ids),
                    getWhereArgsForIds(ids));
        }
    }

    /**
     * Emits one placeholder per id, joined by OR. For ids {3, 7} it returns "(_id = ? OR _id = ?
     * )", and an empty array gives "()". Pair it with getWhereArgsForIds so the arguments line up
     * in the same order.
     */
    public static String getWhereClauseForIds(long[] ids) {
        StringBuilder whereClause = new StringBuilder();
        whereClause.append("(");
        for (int i = 0; i < ids.length; i++) {
            if (i > 0) {
                whereClause.append("OR ");
            }
            whereClause.append("_id");
            whereClause.append(" = ? ");
        }
        whereClause.append(")");
        return whereClause.toString();
    }

    /**
     * Same index order as the placeholders, so {3, 7} becomes {"3", "7"}.
     */
    public static String[] getWhereArgsForIds(long[] ids) {
        String[] whereArgs = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            whereArgs[i] = Long.toString(ids[i]);
        }
        return whereArgs;
    }

    /**
     * Returns a cursor over all uploads.
     */
    public Cursor query() {
        // The caller owns the returned cursor and must close it.
        return mResolver.query(Uploads.CONTENT_URI, null, null, null, null);
    }
}
