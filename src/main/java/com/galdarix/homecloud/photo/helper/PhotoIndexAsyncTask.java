/*
 * Runs one photo-tag request on a background thread, chosen by an action code, and hands the
 * result to a handler as a Message whose what is that code and whose obj is the result. Creating,
 * deleting and listing face tags also mirror the server's answer into the local people-tag table
 * through the content provider. With isBlock set, a progress dialog that cannot be cancelled is
 * shown from the constructor until the task finishes or is cancelled, so such a task should be
 * built on the UI thread.
 */
package com.galdarix.homecloud.photo.helper;

import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.Message;
import android.os.RemoteException;

import com.galdarix.homecloud.R;
import com.galdarix.homecloud.entity.AlbumTag;
import com.galdarix.homecloud.file.provider.CloudFile;
import com.galdarix.homecloud.support.utils.MyAsyncTask;
import com.galdarix.homecloud.support.utils.MyHandler;

import java.util.ArrayList;
import java.util.List;

public class PhotoIndexAsyncTask extends MyAsyncTask<Object, Integer, Object> {
	private int mAction;
	private Context mContext;
	private ProgressDialog mProgressDialog;
	private PhotoIndexHelper mPhotoIndexHelper;
	private MyHandler mHandler;

	public PhotoIndexAsyncTask(Context context,
			MyHandler handler, int action,
			PhotoIndexHelper photoIndexHelper) {
		this(context, handler, action, photoIndexHelper, false);
	}

	public PhotoIndexAsyncTask(Context context,
			MyHandler handler, int action,
			PhotoIndexHelper photoIndexHelper, boolean isBlock) {
		mContext = context;
		mHandler = handler;
		mAction = action;
		mPhotoIndexHelper = photoIndexHelper;

		if (isBlock) {
			mProgressDialog = new ProgressDialog(context);
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setMessage(context.getResources().getString(
					R.string.processing));
			mProgressDialog.show();
		}
	}

	@Override
	protected Object doInBackground(Object... params) {
		try {
			// Every action waits two seconds before its request; an interrupt only prints a trace
			// and the action still runs.
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		switch (mAction) {
		case PhotoIndexAction.PHOTO_INDEX_CREATE_TAG:
			String tagName = (String) params[0];
			int tagId = mPhotoIndexHelper.createTag(tagName);
			// createTag gives -1 on failure; an id of zero or below leaves the local table
			// untouched but is still returned to the handler.
			if (tagId > 0) {
				newPeopleTagInDb(tagId, tagName);
			}
			return tagId;
		case PhotoIndexAction.PHOTO_INDEX_DELETE_TAG:
			// params[0] must be an Integer: it is unboxed for the local delete and sent as its
			// string form to the server, and the local row goes only after the server confirms.
			int tagIdToDel = (Integer) params[0];
			if (mPhotoIndexHelper.deleteTag(String.valueOf(params[0]))) {
				delPeopleTagInDb(tagIdToDel);
				return true;
			} else {
				return false;
			}

		case PhotoIndexAction.PHOTO_INDEX_GET_FACE_TAG:
			List<AlbumTag> tagList = mPhotoIndexHelper.getAllFaceTags();
			// A null list means the request failed, so the local table is left unchanged rather
			// than cleared. updatePeopleTag takes a copy, so the handler gets the whole list.
			if (tagList != null) {
				updatePeopleTag(new ArrayList<AlbumTag>(tagList));
			}
			return tagList;
		case PhotoIndexAction.PHOTO_INDEX_GET_STICKER:
			return mPhotoIndexHelper.getPhotoSticker();
		case PhotoIndexAction.PHOTO_INDEX_FACE_TRAINING:
			return mPhotoIndexHelper.addSampleToTag((String) params[0],
					(String) params[1]);
		case PhotoIndexAction.PHOTO_INDEX_FILTER_BY_TAG:
			// Accepts either one tag id as a String, wrapped into a one-item list, or a ready
			// List<String>.
			if (params[0] instanceof String) {
				List<String> list = new ArrayList<String>();
				list.add((String) params[0]);
				return mPhotoIndexHelper.filterImagesByTag(list);
			} else {
				return mPhotoIndexHelper.filterImagesByTag((List<String>) params[0]);
			}
		case PhotoIndexAction.PHOTO_INDEX_GET_PEOPLE_UNCLASSIFIED_PHOTO:
			return mPhotoIndexHelper.getPeopleUnclassifiedPhoto();
		case PhotoIndexAction.PHOTO_INDEX_GET_ALL_UNCLASSIFIED_PHOTO:
			return mPhotoIndexHelper.getAllUnclassifiedPhoto();
			
		case PhotoIndexAction.PHOTO_INDEX_MOVE_TO_TAG:
		case PhotoIndexAction.PHOTO_INDEX_DELETE_FROM_TAG:
			// Expects the md5s list, then the source and destination tag ids as Integers.
			return mPhotoIndexHelper.moveImageToTag((List<String>)params[0], (Integer)params[1], (Integer)params[2]);

		default:
			// A code outside PhotoIndexAction throws here, after the two-second wait and before
			// any request.
			throw new IllegalArgumentException("Unknown photo action.");
		}
	}

	@Override
	protected void onCancelled() {
		// Only the dialog is dismissed; this override sends no message, so the handler hears
		// nothing from a cancelled task.
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
	}

	@Override
	protected void onPostExecute(Object result) {
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
		mHandler.sendMessage(Message.obtain(mHandler, mAction, result));
	}

	private void newPeopleTagInDb(int tagId, String tagName) {
		// Sorting sort_id descending puts the largest first, and the new row gets one more: rows
		// 1, 2 and 5 give 6. An empty table leaves sortId at 0, so the first row gets 1.
		int sortId = 0;
		ContentResolver cr = mContext.getContentResolver();

		Cursor c = cr.query(CloudFile.PEOPLE_TAG_CONTENT_URI,
				new String[] { "sort_id" }, null, null,
				"sort_id DESC");
		if (c != null && c.moveToFirst()) {
			sortId = c.getInt(c.getColumnIndex("sort_id"));
		}
		if (c != null) {
			c.close();
		}

		ContentValues values = new ContentValues();
		values.put("tag_id", tagId);
		values.put("tag_name", tagName);
		values.put("sort_id", sortId + 1);
		mContext.getContentResolver().insert(
				CloudFile.PEOPLE_TAG_CONTENT_URI, values);
	}

	private void delPeopleTagInDb(int tagId) {
		// Removes every local row whose tag_id matches, compared as a quoted value in the
		// selection.
		mContext.getContentResolver().delete(
				CloudFile.PEOPLE_TAG_CONTENT_URI,
				"tag_id = '" + tagId + "'", null);
	}

	private void updatePeopleTag(List<AlbumTag> tagList) {
		ContentResolver cr = mContext.getContentResolver();
		int tagId, sortId, rawId;
		// Rows with tag_id -4 are left out, so they are neither updated nor deleted. Sorting
		// ascending leaves sortId, after the loop, at the largest sort_id read.
		Cursor c = cr.query(CloudFile.PEOPLE_TAG_CONTENT_URI, new String[] {
				"_id", "tag_id", "sort_id" }, "tag_id != '-4'", null, "sort_id ASC");
		ArrayList<ContentProviderOperation> updateList = new ArrayList<ContentProviderOperation>();
		boolean find = false;
		sortId = 0;

		if (c != null && c.moveToFirst()) {
			do {
				find = false;
				rawId = c.getInt(c.getColumnIndex("_id"));
				tagId = c.getInt(c.getColumnIndex("tag_id"));
				sortId = c.getInt(c.getColumnIndex("sort_id"));

				// Matched tags are removed from tagList, so the list passed in is changed and
				// afterwards holds only the tags that are new locally; the caller passes a copy.
				for (int i = tagList.size() - 1; i >= 0; i--) {
					AlbumTag tag = tagList.get(i);

					// Each local row takes at most one match, searched from the list's end; if two
					// rows share a tag id, the second finds it already removed and is deleted.
					// Updates keep the row's sort_id, so the local order survives.
					if (tagId == tag.tagid) {
						find = true;
						// 修改tag
						updateList.add(ContentProviderOperation
								.newUpdate(CloudFile.PEOPLE_TAG_CONTENT_URI)
								.withSelection("_id=?",
										new String[] { String.valueOf(rawId) })
								.withValue("tag_id", tag.tagid)
								.withValue("tag_name", tag.tagname)
								.withValue("thumbnail",
										tag.thumbnail).build());
						
						tagList.remove(i);
						break;
					}
				}

				if (!find) {
					// 删除tag
					updateList
							.add(ContentProviderOperation
									.newDelete(
											CloudFile.PEOPLE_TAG_CONTENT_URI)
									.withSelection(
											"_id=?",
											new String[] { String
													.valueOf(rawId) }).build());
				}
			} while (c.moveToNext());
		}
		if (c != null) {
			c.close();
		}

		// Tags left in the list go after existing rows: with a last sort_id of 5, two new tags get
		// 7 and 8; with no rows, they get 2 and 3.
		for (int i = 0; i < tagList.size(); i++) {
			// 新增tag
			updateList.add(ContentProviderOperation
					.newInsert(CloudFile.PEOPLE_TAG_CONTENT_URI)
					.withValue("tag_id", tagList.get(i).tagid)
					.withValue("tag_name",
							tagList.get(i).tagname)
					.withValue("thumbnail",
							tagList.get(i).thumbnail)
					.withValue("sort_id",
							2 + i + sortId).build());
		}

		try {
			// All collected operations go in one batch to the provider under this authority; a
			// failure is only printed and the method returns normally.
			cr.applyBatch("com.galdarix.homecloud.provider", updateList);
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		}
	}
}
