package com.galdarix.homecloud.transmission.upload;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.galdarix.homecloud.transmission.SystemFacade;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one file to the router: a POST to info.mHost carrying the headers UploadInfo builds, a
 * Content-Range naming where the body starts, and the file bytes from offset_bytes on. Progress
 * goes to the upload's row in Uploads.CONTENT_URI.
 */
public class UploadThread extends Thread {

    /**
     * Progress is written to the provider at most this often, in milliseconds.
     */
    private static final long PROGRESS_INTERVAL = 500;

    private Context mContext;
    private SystemFacade mSystemFacade;
    private UploadInfo mInfo;

    public UploadThread(Context context, SystemFacade systemFacade, UploadInfo info) {
        super("Upload " + info.mId);
        mContext = context;
        mSystemFacade = systemFacade;
        mInfo = info;
    }

    @Override
    public void run() {
        // Keeps the upload loop from competing with the UI thread.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        HttpURLConnection conn = null;
        RandomAccessFile in = null;
        // Begins at the stored offset_bytes, so a paused upload goes on where it stopped.
        long offset = mInfo.mOffsetBytes;
        try {
            int networkUsable = mInfo.checkCanUseNetwork();
            if (networkUsable != UploadInfo.NETWORK_OK) {
                Log.i(Constants.TAG, "upload " + mInfo.mId + ": "
                        + mInfo.getLogMessageForNetworkError(networkUsable));
                // With no connection at all, the row waits for a network. Every other refusal
                // queues it for Wi-Fi.
                finish(networkUsable == UploadInfo.NETWORK_NO_CONNECTION
                        ? Uploads.STATUS_WAITING_FOR_NETWORK : Uploads.STATUS_QUEUED_FOR_WIFI, offset);
                return;
            }

            File file = new File(mInfo.mPath);
            // The size is taken from the file now, not from total_bytes in the row.
            long totalBytes = file.length();
            in = new RandomAccessFile(file, "r");
            in.seek(offset);

            conn = (HttpURLConnection) new URL(mInfo.mHost).openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("User-Agent", Constants.DEFAULT_USER_AGENT);
            for (Pair<String, String> header : mInfo.getHeaders()) {
                conn.setRequestProperty(header.first, header.second);
            }
            // An empty file gets no Content-Range, because "bytes 0--1/0" would not be a valid
            // range.
            if (totalBytes > 0) {
                // e.g. "bytes 65536-99999/100000": the body is written at byte 65536
                conn.setRequestProperty("Content-Range", "bytes " + offset + "-" + (totalBytes - 1)
                        + "/" + totalBytes);
            }
            // The body is only the bytes left to send. For example, 100000 - 65536 = 34464 bytes.
            // Streaming with a fixed length keeps the file from being buffered whole in memory.
            conn.setFixedLengthStreamingMode(totalBytes - offset);
            OutputStream out = conn.getOutputStream();

            // A zero start makes the first pass write progress at once, with speed 0.
            long lastUpdateTime = 0;
            long lastUpdateBytes = offset;
            byte[] buffer = new byte[Constants.BUFFER_SIZE];
            int count;
            while (true) {
                long now = mSystemFacade.currentTimeMillis();
                if (now - lastUpdateTime >= PROGRESS_INTERVAL) {
                    // Bytes since the last write, per second. For example, 50000 bytes in 500 ms
                    // gives 100000.
                    long speed = lastUpdateTime == 0 ? 0 : (offset - lastUpdateBytes) * 1000 / (now - lastUpdateTime);
                    if (!updateProgress(offset, speed, now)) {
                        // Paused (control 1) or removed: the bytes sent so far, flushed out of
                        // the connection's buffer, are the offset to go on from.
                        out.flush();
                        Log.v(Constants.TAG, "upload " + mInfo.mId + " stopped at " + offset);
                        ContentValues values = new ContentValues();
                        values.put("offset_bytes", offset);
                        values.put("speed", 0);
                        mContext.getContentResolver().update(mInfo.getUploadUri(), values, null, null);
                        return;
                    }
                    lastUpdateTime = now;
                    lastUpdateBytes = offset;
                }
                count = in.read(buffer);
                if (count == -1) {
                    break;
                }
                out.write(buffer, 0, count);
                offset += count;
            }
            // Closing the body ends the request, so the reply code can be read.
            out.close();

            int code = conn.getResponseCode();
            Log.v(Constants.TAG, "upload " + mInfo.mId + " got HTTP " + code);
            // Any reply outside 2xx counts as a failure. The offset reached is still stored.
            finish(code / 100 == 2 ? Uploads.STATUS_SUCCESS : Uploads.STATUS_UNKNOWN_ERROR, offset);
        } catch (IOException e) {
            Log.w(Constants.TAG, "upload " + mInfo.mId + " failed", e);
            finish(Uploads.STATUS_UNKNOWN_ERROR, offset);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing left to do with it
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
            // This is cleared only after the file and the connection are released.
            mInfo.mHasActiveThread = false;
            // A resume that came while this thread was stopping found it still active.
            mContext.getContentResolver().notifyChange(Uploads.CONTENT_URI, null);
        }
    }

    /**
     * Writes the progress and marks the row running. Returns false when the row is paused
     * (control 1) or gone, as the update then matches no row.
     */
    private boolean updateProgress(long offset, long speed, long now) {
        ContentValues values = new ContentValues();
        values.put("status", Uploads.STATUS_RUNNING);
        values.put("offset_bytes", offset);
        values.put("speed", speed);
        values.put("lastmod", now);
        return mContext.getContentResolver().update(mInfo.getUploadUri(), values,
                "control = ?", new String[] { "0" }) > 0;
    }

    private void finish(int status, long offset) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("offset_bytes", offset);
        values.put("speed", 0);
        values.put("lastmod", mSystemFacade.currentTimeMillis());
        mContext.getContentResolver().update(mInfo.getUploadUri(), values, null, null);
    }
}
