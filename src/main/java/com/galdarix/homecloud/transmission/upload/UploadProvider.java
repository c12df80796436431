package com.galdarix.homecloud.transmission.upload;

import com.galdarix.homecloud.transmission.TableProvider;

/**
 * Serves the "uploads" table of uploads.db under Uploads.CONTENT_URI, with or without a row id
 * appended. Every change is notified on Uploads.CONTENT_URI, which UploadService observes.
 */
public class UploadProvider extends TableProvider {

    /**
     * A new row needs only path, uri and host. Status defaults to pending, control to 0 (run) and
     * offset_bytes to 0, so the upload starts at the first byte of the file.
     */
    public UploadProvider() {
        // "seesion_id" is spelled as UploadManager and UploadInfo spell it.
        super("uploads.db", "uploads", "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "path TEXT, "
                + "uri TEXT, "
                + "host TEXT, "
                + "total_bytes INTEGER DEFAULT 0, "
                + "seesion_id INTEGER, "
                + "speed INTEGER DEFAULT 0, "
                + "allowed_network_types INTEGER, "
                + "control INTEGER DEFAULT 0, "
                + "status INTEGER DEFAULT " + Uploads.STATUS_PENDING + ", "
                + "offset_bytes INTEGER DEFAULT 0, "
                + "lastmod INTEGER DEFAULT 0",
                Uploads.CONTENT_URI);
    }
}
