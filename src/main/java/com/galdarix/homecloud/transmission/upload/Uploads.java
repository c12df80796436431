package com.galdarix.homecloud.transmission.upload;

import android.net.Uri;

/**
 * Contract of UploadProvider: the uri of the "uploads" table and the status codes stored there
 * (the AOSP values). The columns are named by literal where they are used: _id, path, uri, host,
 * total_bytes, seesion_id, speed, allowed_network_types, control, status, offset_bytes, lastmod.
 */
public final class Uploads {

    public static final String AUTHORITY = "com.galdarix.homecloud.uploads";

    /**
     * Row uris are this uri with the _id appended.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/uploads");

    public static final int STATUS_PENDING = 190;
    public static final int STATUS_RUNNING = 192;
    public static final int STATUS_WAITING_FOR_NETWORK = 195;
    public static final int STATUS_QUEUED_FOR_WIFI = 196;
    public static final int STATUS_SUCCESS = 200;
    /**
     * Any failure; UploadAdapter offers a retry for it.
     */
    public static final int STATUS_UNKNOWN_ERROR = 491;

    /**
     * Returns whether the upload has ended, with success or failure.
     */
    public static boolean isStatusCompleted(int status) {
        // 190 to 196 are not completed. 491 falls in the 4xx range, so a failed upload counts as
        // completed.
        return (status >= 200 && status < 300) || (status >= 400 && status < 600);
    }

    private Uploads() {
    }
}
