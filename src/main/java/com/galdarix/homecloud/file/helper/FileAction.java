/*
 * Integer codes for the file operations a caller can request, and the category enum used when
 * listing by type. FileActionAsyncTask switches on these codes and sends the chosen code back as
 * the what field of its result message.
 */
package com.galdarix.homecloud.file.helper;

public interface FileAction {
    public static final int FILE_ACTION_LIST_ALL = 0;
    public static final int FILE_ACTION_LIST_BY_VIDEO = 1;
    public static final int FILE_ACTION_LIST_BY_AUDIO = 2;
    public static final int FILE_ACTION_LIST_BY_DOC = 3;
    public static final int FILE_ACTION_LIST_BY_OTHER = 4;
    public static final int FILE_ACTION_LIST_BY_IMAGE = 5;
    public static final int FILE_ACTION_RENAME = 6;
    public static final int FILE_ACTION_DELETE = 7;
    public static final int FILE_ACTION_MOVE = 8;
    public static final int FILE_ACTION_SHARE = 9;
    public static final int FILE_ACTION_CREATE_FOLDER = 10;
    public static final int FILE_ACTION_UPLOAD = 11;
    public static final int FILE_ACTION_IMAGE_TAGS = 12;
    public static final int FILE_ACTION_IMAGE_BY_TAG = 13;

    /**
     * Category passed to the typed listing call; the task pairs each value with its own category
     * filter on the local file table.
     */
    enum FileType {
        VIDEO, AUDIO, DOC, OTHER, IMAGE;
    }
}
