package com.galdarix.homecloud.transmission.upload;

/**
 * Contains the internal constants that are used in the upload manager.
 * As a general rule, modifying these constants should be done with care.
 * 
 */
public class Constants {

    public static final boolean LOGV = true;

    public static final String TAG = "UploadManager";

    public static final String DEFAULT_USER_AGENT = "AndroidUploadManager";

    /**
     * Cap on how many uploads the upload manager keeps.
     */
    public static final int MAX_UPLOADS = 1000;

    /**
     * Size in bytes (64 KiB) of the buffer used to move upload data.
     */
    public static final int BUFFER_SIZE = 65536;

}
