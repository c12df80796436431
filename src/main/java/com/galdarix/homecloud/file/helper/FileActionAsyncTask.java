/*
 * Runs one remote file operation chosen by an action code, copies its outcome into the local
 * cloud-file content provider, and posts the result to a handler. The constructor can show a
 * blocking progress dialog. doInBackground switches on the code and calls FileActionHelper, and
 * after a success it rewrites local rows through updateFileDb, newFolderToDb, deleteFileFromDb or
 * updateFileOnSuccess. A JSON-RPC error that carries a stop index makes delete and move apply only
 * the completed prefix, through deleteFileFromDb with success false or through updateFileOnFail.
 * onPostExecute dismisses the dialog and sends the action code with the result.
 */
package com.galdarix.homecloud.file.helper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import com.galdarix.homecloud.HomeCloudApp;
import com.galdarix.homecloud.R;
import com.galdarix.homecloud.entity.AudioFileInfo;
import com.galdarix.homecloud.entity.CommonFileInfo;
import com.galdarix.homecloud.entity.CommonFileInfoWithPath;
import com.galdarix.homecloud.entity.FileFromToInfo;
import com.galdarix.homecloud.file.helper.FileAction.FileType;
import com.galdarix.homecloud.file.provider.CloudFile;
import com.galdarix.homecloud.support.lib.jsonrpc.JSONRPCErrorException;
import com.galdarix.homecloud.support.lib.jsonrpc.JSONRPCException;
import com.galdarix.homecloud.support.utils.JsonHelper;
import com.galdarix.homecloud.support.utils.MyAsyncTask;
import com.galdarix.homecloud.support.utils.MyHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The result object is a CommonFileInfoWithPath, a list, a Boolean or null, depending on the
 * action and how it ended.
 */
public class FileActionAsyncTask extends MyAsyncTask<Object, Integer, Object> {

    private HomeCloudApp mApp;

    /**
     * Selects the branch in doInBackground and in the error handling, and is reused as the message
     * what in onPostExecute.
     */
    private int mFileAction;

    private MyHandler mHandler;

    /**
     * Null unless the constructor was asked for it; both completion hooks check for null before
     * dismissing.
     */
    private ProgressDialog mProgressDialog;

    public FileActionAsyncTask(HomeCloudApp app, MyHandler handler, int fileAction) {
        this(app, null, handler, fileAction, false);
    }

    /**
     * The dialog is shown right away, so when needProgressDialog is true, context must be an
     * Activity that can show a dialog at this moment; the user cannot dismiss it.
     */
    public FileActionAsyncTask(HomeCloudApp app, Activity context, MyHandler handler, int fileAction,
            boolean needProgressDialog) {
        mApp = app;
        mHandler = handler;
        mFileAction = fileAction;
        if (needProgressDialog) {
            mProgressDialog = new ProgressDialog(context);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage(app.getResources().getString(R.string.processing));
            mProgressDialog.show();
        }
    }

    @Override
    protected Object doInBackground(Object... params) {
        FileActionHelper client = FileActionHelper.newInstance(mApp);
        // Declared outside the try so the JSONRPCErrorException handler can cut these lists down
        // to the completed prefix.
        List<CommonFileInfo> delFileList = null;
        List<FileFromToInfo> moveFileList = null;
        try {
            switch (mFileAction) {
            case FileAction.FILE_ACTION_LIST_ALL:
                // params[0] is the folder path. The cached rows to replace are chosen by the path
                // the server returns, escaped as an SQL literal; a null path becomes the text
                // "null".
                CommonFileInfoWithPath fileInfoList = client.list((String) params[0]);
                if (fileInfoList.fileInfoList != null) {
                    String selection = "parent_path = "
                            + DatabaseUtils.sqlEscapeString(String.valueOf(fileInfoList.path));
                    updateFileDb(fileInfoList.fileInfoList, selection);
                }
                return fileInfoList;
            case FileAction.FILE_ACTION_LIST_BY_VIDEO:
                List<?> videoList = client.listFileByType(FileType.VIDEO);
                if (videoList != null) {
                    // The LIKE pattern matches every category beginning with "video", while the
                    // other types each match one exact category value.
                    String selection = "category LIKE 'video%'";
                    updateFileDb(videoList, selection);
                }
                return videoList;
            case FileAction.FILE_ACTION_LIST_BY_AUDIO:
                List<?> audioList = client.listFileByType(FileType.AUDIO);
                if (audioList != null) {
                    String selection = "category = 'audio'";
                    updateFileDb(audioList, selection);

                }
                return audioList;
            case FileAction.FILE_ACTION_LIST_BY_DOC:
                List<?> docList = client.listFileByType(FileType.DOC);
                if (docList != null) {
                    String selection = "category = 'doc'";
                    updateFileDb(docList, selection);
                }
                return docList;
            case FileAction.FILE_ACTION_LIST_BY_OTHER:
                List<?> otherList = client.listFileByType(FileType.OTHER);
                if (otherList != null) {
                    String selection = "category = 'other'";
                    updateFileDb(otherList, selection);
                }
                return otherList;
            case FileAction.FILE_ACTION_LIST_BY_IMAGE:
                List<?> imageList = client.listFileByType(FileType.IMAGE);
                if (imageList != null) {
                    String selection = "category = 'image'";
                    updateFileDb(imageList, selection);
                }
                return imageList;
            case FileAction.FILE_ACTION_RENAME:
                // The single pair is wrapped in a list so that the path rewriting shared with move
                // can be reused.
                FileFromToInfo fileFromToInfo = (FileFromToInfo) params[0];
                moveFileList = new ArrayList<FileFromToInfo>();
                moveFileList.add(fileFromToInfo);
                boolean renameResult = client.rename(fileFromToInfo);

                if (renameResult) {
                    updateFileOnSuccess(moveFileList, FileAction.FILE_ACTION_RENAME);
                    return true;
                } else {
                    return false;
                }
            case FileAction.FILE_ACTION_DELETE:
                // params[0] is the list to delete. Its order matters, because a partial failure is
                // reported as an index into it.
                delFileList = (List<CommonFileInfo>) params[0];
                List<String> paths = new ArrayList<String>();

                for (int i = 0; i < delFileList.size(); i++) {
                    paths.add(delFileList.get(i).path);
                }

                boolean delResult = client.delete(paths);
                if (delResult) {
                    // On full success every listed entry and its matched child rows are removed,
                    // folder rows included.
                    deleteFileFromDb(delFileList, true);
                }
                return delResult;
            case FileAction.FILE_ACTION_MOVE:
                moveFileList = (List<FileFromToInfo>) params[0];
                boolean moveResult = client.move(moveFileList);
                if (moveResult) {
                    updateFileOnSuccess(moveFileList, FileAction.FILE_ACTION_MOVE);
                }
                return moveResult;
            case FileAction.FILE_ACTION_CREATE_FOLDER:
                String fullPath = (String) params[0];
                // A null result inserts nothing and returns false; otherwise only the fields
                // written by newFolderToDb are stored.
                CommonFileInfo folderInfo = client.createFolder(fullPath);
                if (folderInfo != null) {
                    newFolderToDb(folderInfo);
                    return true;
                } else {
                    return false;
                }
            case FileAction.FILE_ACTION_IMAGE_TAGS:
                break;
            case FileAction.FILE_ACTION_IMAGE_BY_TAG:
                break;
            }
        } catch (IOException e) {
            // Transport and protocol failures leave the database untouched and end in the final
            // return null, which the handler receives as its obj.
            e.printStackTrace();
        } catch (JSONRPCException e) {
            e.printStackTrace();
        } catch (JSONRPCErrorException e) {
            // the error data holds the index at which the operation stopped
            String errorText = e.getMessage();
            // Rename returns false with no local change. Delete and move parse the message as an
            // integer and update only the items before it: for a three-item delete with index 2,
            // items 0 and 1 are passed on. If the parse fails the result is null rather than
            // false, and other actions fall through to null.
            switch (mFileAction) {
            case FileAction.FILE_ACTION_RENAME:
                return false;
            case FileAction.FILE_ACTION_DELETE:
                try {
                    int deleteFailIndex = JsonHelper.Mapper.getInstance().readValue(errorText,
                            Integer.class);
                    if (delFileList != null) {
                        List<CommonFileInfo> successFileList = delFileList.subList(0,
                                deleteFailIndex);
                        deleteFileFromDb(successFileList, false);
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                    return null;
                }
                return false;
            case FileAction.FILE_ACTION_MOVE:
                try {
                    int moveFailIndex = JsonHelper.Mapper.getInstance().readValue(errorText,
                            Integer.class);
                    if (moveFileList != null) {
                        List<FileFromToInfo> successFileList = moveFileList.subList(0,
                                moveFailIndex);
                        updateFileOnFail(successFileList);
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                    return null;
                }
                return false;
            }
        }
        return null;
    }

    @Override
    protected void onCancelled() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        // The handler must tell results apart by the what code, since obj has a different type for
        // each action.
        mHandler.sendMessage(Message.obtain(mHandler, mFileAction, result));
    }

    /**
     * Replaces the cached rows of one listing. It first deletes every row that matches selection,
     * then inserts one row per entry whose path is non-empty. An empty result therefore only
     * clears rows. The delete is a separate call, outside the batch, so a failing batch still
     * leaves the matching rows removed.
     */
    private void updateFileDb(List<?> result, String selection) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        ContentResolver cr = mApp.getContentResolver();

        cr.delete(CloudFile.CLOUD_FILE_CONTENT_URI, selection, null);

        for (int i = 0; i < result.size(); i++) {
            // Each element must be a CommonFileInfo or a subclass; a different type throws
            // ClassCastException.
            CommonFileInfo fileInfo = (CommonFileInfo) result.get(i);
            if (!TextUtils.isEmpty(fileInfo.path)) {
                ContentValues values = new ContentValues();
                values.put("fid", fileInfo.fid);
                values.put("path", fileInfo.path);
                values.put("dirtype", fileInfo.dirtype);
                values.put("md5", fileInfo.md5);
                values.put("file_size", fileInfo.size);
                values.put("thumbnail", fileInfo.thumbnail);
                values.put("created_time", fileInfo.ctime);
                values.put("modified_time", fileInfo.mtime);
                values.put("mimetype", fileInfo.mimetype);
                values.put("category", fileInfo.category);
                values.put("duration", fileInfo.duration);

                // The artist column is filled only for audio entries; other rows leave it unset.
                if (fileInfo instanceof AudioFileInfo) {
                    values.put("artist", ((AudioFileInfo) fileInfo).artist);
                }

                // Allowing a yield lets the provider break a long insert batch into smaller
                // transactions.
                operations.add(ContentProviderOperation
                        .newInsert(CloudFile.CLOUD_FILE_CONTENT_URI).withValues(values)
                        .withYieldAllowed(true).build());
            }
        }
        // 更改
        try {
            if (operations != null && operations.size() > 0) {
                cr.applyBatch(CloudFile.AUTHORITY, operations);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes only id, path, size, the two times and dirtype for a newly created folder; mimetype,
     * category and the other columns are not set.
     */
    private void newFolderToDb(CommonFileInfo fileInfo) {
        ContentResolver cr = mApp.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("fid", fileInfo.fid);
        values.put("path", fileInfo.path);
        values.put("file_size", fileInfo.size);
        values.put("modified_time", fileInfo.mtime);
        values.put("created_time", fileInfo.ctime);
        values.put("dirtype", fileInfo.dirtype);
        cr.insert(CloudFile.CLOUD_FILE_CONTENT_URI, values);
    }

    /**
     * Removes the rows for deleted entries. It first collects matching _id values with one query
     * per entry, then deletes them by _id in one batch. With success false, the list is the
     * completed prefix of a failed delete and its last item is treated differently. For example,
     * given a file "/a" and a folder "/b" as the last item, "/a" is removed by path, but for "/b"
     * only rows whose parent_path starts with "/b/" go, and the "/b" row stays.
     */
    private void deleteFileFromDb(List<CommonFileInfo> fileList, boolean success) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        ContentResolver cr = mApp.getContentResolver();
        List<String> delFileList = new ArrayList<String>();
        // This is -1 for an empty list; then the loop does not run and no batch is applied.
        int lastIndex = fileList.size() - 1;

        for (int i = 0; i < fileList.size(); i++) {
            CommonFileInfo fileInfo = fileList.get(i);
            String selection = null;
            String[] selectionArgs = null;

            // Entries with dirtype above zero also match rows whose parent_path starts with the
            // entry path plus a slash.
            if (fileInfo.dirtype > 0) {
                selection = "parent_path LIKE ?";
                // The entry's own row is matched only on full success or when it is not the last
                // item of a partial list.
                selection += (success || i != lastIndex) ? " OR path=?" : "";
                selectionArgs = (success || i != lastIndex) ? new String[] {
                        fileInfo.path + "/%", fileInfo.path
                } : new String[] {
                        fileInfo.path + "/%"
                };
            } else {
                if (success || i != lastIndex) {
                    selection = "path=?";
                    selectionArgs = new String[] {
                            fileInfo.path
                    };
                } else {
                    // Only reached for the last item, so ending the loop skips nothing else; that
                    // file's row is kept.
                    break;
                }
            }

            Cursor cursor = cr.query(CloudFile.CLOUD_FILE_CONTENT_URI, new String[] {
                "_id"
            },
                    selection,
                    selectionArgs, "");

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    delFileList.add(String.valueOf(id));
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        for (int i = 0; i < delFileList.size(); i++) {
            operations.add(ContentProviderOperation
                    .newDelete(CloudFile.CLOUD_FILE_CONTENT_URI)
                    .withSelection("_id=?", new String[] {
                        delFileList.get(i)
                    }).build());
        }

        // 删除
        try {
            if (operations != null && operations.size() > 0) {
                cr.applyBatch(CloudFile.AUTHORITY, operations);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites the path column of rows affected by a completed rename or move. It matches each
     * source row, plus child rows for entries with dirtype above zero, and computes new paths from
     * the action. Then it applies one update per row id in a single batch. Only path is written;
     * parent_path and the other columns keep their values.
     */
    @SuppressLint("UseSparseArrays")
    private void updateFileOnSuccess(List<FileFromToInfo> fileList, int action) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        ContentResolver cr = mApp.getContentResolver();
        // Keyed by row id, so a row matched by several entries gets a single update carrying the
        // last path computed for it.
        HashMap<Integer, String> updateFileList = new HashMap<Integer, String>();

        for (int i = 0; i < fileList.size(); i++) {
            FileFromToInfo fileInfo = fileList.get(i);
            String selection;
            String[] selectionArgs;

            if (fileInfo.dirtype > 0) {
                selection = "parent_path LIKE ? OR path=?";
                selectionArgs = new String[] {
                        fileInfo.from + "/%", fileInfo.from
                };
            } else {
                selection = "path=?";
                selectionArgs = new String[] {
                    fileInfo.from
                };
            }

            Cursor cursor = cr.query(CloudFile.CLOUD_FILE_CONTENT_URI, new String[] {
                    "_id", "path", "parent_path"
            },
                    selection,
                    selectionArgs, "");

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    String oldPath = cursor.getString(cursor.getColumnIndex("path"));
                    if (action == FileAction.FILE_ACTION_MOVE) {
                        // The part after currentPath is kept and placed under the destination.
                        // With currentPath "/a", to "/b" and oldPath "/a/f/x", the new path is
                        // "/b" + "/f/x" = "/b/f/x".
                        String newPath = fileInfo.to
                                + oldPath.substring(fileInfo.currentPath.length(), oldPath.length());
                        updateFileList.put(id, newPath);
                    } else if (action == FileAction.FILE_ACTION_RENAME) {
                        // Replaces the renamed part, so a folder's children follow it: with from
                        // "/a", to "/b" and oldPath "/a/x/y.txt", the new path is "/b/x/y.txt".
                        updateFileList.put(id, fileInfo.to
                                + oldPath.substring(fileInfo.from.length(), oldPath.length()));
                    }
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }

        }

        // Iteration order of a HashMap is unspecified, but each update targets a distinct _id, so
        // the order does not change the outcome.
        Iterator<Map.Entry<Integer, String>> iterator = updateFileList.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, String> entry = iterator.next();
            int id = entry.getKey();
            String path = entry.getValue();
            operations.add(ContentProviderOperation
                    .newUpdate(CloudFile.CLOUD_FILE_CONTENT_URI)
                    .withSelection("_id=?", new String[] {
                        String.valueOf(id)
                    })
                    .withValue("path", path).build());
        }

        // 更改
        try {
            if (operations != null && operations.size() > 0) {
                cr.applyBatch(CloudFile.AUTHORITY, operations);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the completed prefix of a failed move by deleting affected rows instead of rewriting
     * them. Every item except the last loses its source row, and its child rows if dirtype is
     * above zero. For the last item, a folder loses rows whose parent_path starts with either its
     * source or destination path plus a slash, while its own row stays. A file as the last item is
     * left alone.
     */
    private void updateFileOnFail(List<FileFromToInfo> fileList) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        ContentResolver cr = mApp.getContentResolver();

        int size = fileList.size();
        for (int i = 0; i < fileList.size(); i++) {
            FileFromToInfo fileInfo = fileList.get(i);
            String selection;
            String[] selectionArgs;

            if (fileInfo.dirtype > 0) {
                if (i != size - 1) {
                    selection = "parent_path LIKE ? OR path=?";
                    selectionArgs = new String[] {
                            fileInfo.from + "/%", fileInfo.from
                    };
                } else {
                    // Children under both the old and the new location are matched, which clears
                    // rows for the last folder wherever they currently sit.
                    selection = "parent_path LIKE ?" + " OR "
                            + "parent_path LIKE ?";
                    selectionArgs = new String[] {
                            fileInfo.from + "/%", fileInfo.to + "/%"
                    };
                }

            } else {
                if (i != size - 1) {
                    selection = "path =?";
                    selectionArgs = new String[] {
                        fileInfo.from
                    };
                } else {
                    // The file is the last item, so ending the loop here adds no delete for it.
                    break;
                }
            }

            operations.add(ContentProviderOperation
                    .newDelete(CloudFile.CLOUD_FILE_CONTENT_URI)
                    .withSelection(selection, selectionArgs).build());

        }
        // Deletes from earlier items are gathered into one batch; an empty list skips the provider
        // call.
        try {
            if (operations != null && operations.size() > 0) {
                cr.applyBatch(CloudFile.AUTHORITY, operations);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }
}
