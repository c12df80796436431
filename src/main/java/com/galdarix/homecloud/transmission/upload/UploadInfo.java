package com.galdarix.homecloud.transmission.upload;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import com.galdarix.homecloud.file.helper.FileHelper;
import com.galdarix.homecloud.transmission.SystemFacade;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Stores information about an upload, and starts the thread
 * responsible for uploading.
 */
public class UploadInfo {

    /**
     * The constructor is private, so instances come only from Reader.newUploadInfo, which fills
     * these fields from the current cursor row.
     */
    private Context mContext;
    private SystemFacade mSystemFacade;

    public long mId;
    public String mPath;
    public String mUri;
    public String mHost;
    public long mLastMod;
    public int mStatus;
    /**
     * These are filled only by Reader.readRequestHeaders, which runs when the info is created. A
     * later updateFromDatabase does not rebuild them.
     */
    private List<Pair<String, String>> mRequestHeaders = new ArrayList<Pair<String, String>>();
    public long mOffsetBytes;
    public long mSpeed;
    public int mAllowedNetworkTypes;
    public int mControl;
    public int mSessionId;

    /**
     * Number of times that the upload has failed.
     */
    public int mNumFailed;

    /**
     * This is set true just before an UploadThread is started. While it is set, isReadyToStart
     * returns false, so a rescan never spawns a second thread for this upload. It is volatile so a
     * write from another thread is seen by the service's update thread.
     */
    public volatile boolean mHasActiveThread;

    private UploadInfo(Context context, SystemFacade systemFacade) {
        mContext = context;
        mSystemFacade = systemFacade;
    }

    /**
     * Returns an unmodifiable list of headers for the HTTP request.
     */
    public Collection<Pair<String, String>> getHeaders() {
        return Collections.unmodifiableList(mRequestHeaders);
    }

    /**
     * Returns whether an upload thread may be started for this upload.
     */
    private boolean isReadyToStart(long now) {
        if (mHasActiveThread) {
            // already started
            return false;
        }
        if (mControl == 1) {
            // the upload was paused, don't start
            return false;
        }
        // Status 0, pending and running may spawn a thread, and one held back by the network
        // once the network allows it. Status 194, paused and every other value do not.
        switch (mStatus) {
            case 0: // upload not yet started
                return true;
            case Uploads.STATUS_RUNNING:
                return true;
            case Uploads.STATUS_PENDING:
                return true;
            case Uploads.STATUS_WAITING_FOR_NETWORK:
            case Uploads.STATUS_QUEUED_FOR_WIFI:
                return checkCanUseNetwork() == NETWORK_OK;
            case 194:
                return false;
            case 193: // paused by owner
                return false;
            default:
                return false;
        }
    }

    /**
     * Starting takes two passes. A non-running upload is first written to the provider as 192, and
     * the row change brings the service back here. On that pass the status is already 192, so the
     * thread is spawned.
     */
    void startIfReady(long now) {
        if (isReadyToStart(now)) {
            Log.v(Constants.TAG, "Service spawning thread to handle upload " + mId);
            if (mHasActiveThread) {
                throw new IllegalStateException("Multiple threads on same download");
            }
            if (mStatus != Uploads.STATUS_RUNNING) {
                // mark as running; the provider change notification triggers the actual start
                mStatus = Uploads.STATUS_RUNNING;
                ContentValues values = new ContentValues();
                values.put("status", mStatus);
                mContext.getContentResolver().update(
                        ContentUris.withAppendedId(Uploads.CONTENT_URI, mId), values, null, null);
            } else {
                UploadThread uploader = new UploadThread(mContext, mSystemFacade, this);
                // The flag is set before startThread so the next scan sees it even if the thread
                // has not begun running.
                mHasActiveThread = true;
                mSystemFacade.startThread(uploader);
            }
        }
    }

    /**
     * These are the return codes of checkCanUseNetwork.
     */
    public static final int NETWORK_OK = 1;
    /**
     * The network is not available.
     */
    public static final int NETWORK_NO_CONNECTION = 2;

    /**
     * The upload is not allowed to use the current network type
     */
    public static final int NETWORK_TYPE_DISALLOWED_BY_REQUESTOR = 3;

    /**
     * Checks whether the upload may use the currently active network.
     */
    public int checkCanUseNetwork() {
        // A null type means there is no active network.
        Integer networkType = mSystemFacade.getActiveNetworkType();
        if (networkType == null) {
            return NETWORK_NO_CONNECTION;
        }
        return checkIsNetworkTypeAllowed(networkType);
    }

    private int checkIsNetworkTypeAllowed(int networkType) {
        int flag = translateNetworkTypeToApiFlag(networkType);
        // For example, if mAllowedNetworkTypes is NETWORK_WIFI (2) and the device is on mobile
        // (flag 1), then 2 & 1 = 0 and the upload is refused. The Request default ~0 passes every
        // known type.
        if ((mAllowedNetworkTypes & flag) == 0) {
            return NETWORK_TYPE_DISALLOWED_BY_REQUESTOR;
        }
        return NETWORK_OK;
    }

    /**
     * Any type other than mobile or wifi maps to 0, so it is refused whatever the allowed mask is,
     * even ~0.
     */
    private int translateNetworkTypeToApiFlag(int networkType) {
        switch (networkType) {
            case ConnectivityManager.TYPE_MOBILE:
                return UploadManager.Request.NETWORK_MOBILE;
            case ConnectivityManager.TYPE_WIFI:
                return UploadManager.Request.NETWORK_WIFI;

            default:
                return 0;
        }
    }

    /**
     * Any other code, including NETWORK_OK, falls through to the generic message.
     */
    public String getLogMessageForNetworkError(int networkError) {
        switch (networkError) {
            case NETWORK_NO_CONNECTION:
                return "no network connection available";
            case NETWORK_TYPE_DISALLOWED_BY_REQUESTOR:
                return "download was requested to not use the current network type";
        }
        return "unknown error with network connectivity";
    }

    public Uri getUploadUri() {
        return ContentUris.withAppendedId(Uploads.CONTENT_URI, mId);
    }

    /**
     * Reads the row the cursor is currently on; the caller moves the cursor. The two char buffers
     * are reused across rows, and the resolver argument is not kept.
     */
    public static class Reader {
        private Cursor mCursor;
        private CharArrayBuffer mOldChars;
        private CharArrayBuffer mNewChars;

        /**
         * Accepts the cursor to read upload rows from.
         */
        public Reader(ContentResolver resolver, Cursor cursor) {
            mCursor = cursor;
        }

        /**
         * Creates an UploadInfo for the next upload in the cursor.
         */
        public UploadInfo newUploadInfo(Context context, SystemFacade systemFacade) {
            UploadInfo info = new UploadInfo(context, systemFacade);
            updateFromDatabase(info);
            readRequestHeaders(info);
            return info;
        }

        /**
         * Updates the given UploadInfo with respect to the
         * current row.
         */
        public void updateFromDatabase(UploadInfo info) {
            // The "seesion_id" key must match the name Request.toContentValues writes.
            info.mId = getLong("_id");
            info.mPath = getString(info.mPath, "path");
            info.mUri = getString(info.mUri, "uri");
            info.mHost = getString(info.mHost, "host");
            info.mSessionId = getInt("seesion_id");
            info.mStatus = getInt("status");
            info.mOffsetBytes = getLong("offset_bytes");
            info.mSpeed = getLong("speed");
            info.mLastMod = getLong("lastmod");
            info.mAllowedNetworkTypes = getInt("allowed_network_types");
            synchronized (this) {
                info.mControl = getInt("control");
            }
        }

        /**
         * Updates the request headers relevant to the given upload
         * info from the cursor.
         */
        private void readRequestHeaders(UploadInfo info) {
            // This starts from an empty list so a repeated call does not duplicate headers.
            info.mRequestHeaders.clear();
            info.mRequestHeaders.add(Pair.create("Content-Type",
                    "application/octet-stream"));
            try {
                String name = URLEncoder.encode(FileHelper.getFileOrDirectoryName(info.mPath), "UTF-8");
                info.mRequestHeaders.add(Pair.create("Content-Disposition",
                        "attachment; file=" + name + "; path=" + info.mUri));
                info.mRequestHeaders.add(Pair.create("Session-ID", String.valueOf(info.mSessionId)));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns the old String instance when the column text is unchanged, to avoid a new
         * allocation per scan. When old is null, a fresh string is always read. For example, with
         * old "abc" and column "abd", the lengths match (3) and the scan from the end finds a
         * mismatch at index 2, so a new string is built.
         */
        private String getString(String old, String column) {
            int index = mCursor.getColumnIndexOrThrow(column);
            String result = old;
            if (old == null) {
                result = mCursor.getString(index);
            } else {
                if (mNewChars == null) {
                    mNewChars = new CharArrayBuffer(128);
                }
                mCursor.copyStringToBuffer(index, mNewChars);
                /*
                 * Compare the old and new arrays to determine if the
                 * string has changed. (This is cheaper than allocating
                 * and GCing a new string.)
                 */
                int length = mNewChars.sizeCopied;
                // A length difference alone proves a change, so no character comparison is needed.
                if (length != old.length()) {
                    result = new String(mNewChars.data, 0, length);
                } else {
                    if (mOldChars == null || mOldChars.sizeCopied < length) {
                        mOldChars = new CharArrayBuffer(length);
                    }
                    char[] oldArray = mOldChars.data;
                    char[] newArray = mNewChars.data;
                    old.getChars(0, length, oldArray, 0);
                    for (int i = length - 1; i >= 0; --i) {
                        if (oldArray[i] != newArray[i]) {
                            result = new String(newArray, 0, length);
                            break;
                        }
                    }
                }
            }
            return result;
        }

        /**
         * The boxed result is unboxed into the int fields. A null column reads as 0 through
         * Cursor.getInt.
         */
        private Integer getInt(String column) {
            return mCursor.getInt(mCursor.getColumnIndexOrThrow(column));
        }

        private Long getLong(String column) {
            return mCursor.getLong(mCursor.getColumnIndexOrThrow(column));
        }

    }

    public void logVerboseInfo() {
        Log.v(Constants.TAG, "Service adding new entry");
        Log.v(Constants.TAG, "ID       : " + mId);
        Log.v(Constants.TAG, "PATH     : " + mPath);
        Log.v(Constants.TAG, "URI      : " + mUri);
        Log.v(Constants.TAG, "HOST     : " + mHost);
        Log.v(Constants.TAG, "CONTROL  : " + mControl);
        Log.v(Constants.TAG, "STATUS   : " + mStatus);
        Log.v(Constants.TAG, "OFF_SIZE : " + mOffsetBytes);
        Log.v(Constants.TAG, "SPEED    : " + mSpeed);
        Log.v(Constants.TAG, "SESS_ID  : " + mSessionId);
        Log.v(Constants.TAG, "LAST_MOD : " + mLastMod);
        Log.v(Constants.TAG, "NETWORK  : " + mAllowedNetworkTypes);
    }

    /**
     * Returns when this upload should next be acted on: -1 once it is
     * completed, 0 for now, and 1 while it waits to retry.
     */
    long nextAction(long now) {
        // Completion is decided by Uploads.isStatusCompleted and is checked before the 194 test.
        if (Uploads.isStatusCompleted(mStatus)) {
            return -1;
        }
        if (mStatus != 194) {
            return 0;
        }
        return 1;
    }
}
