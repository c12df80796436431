/*
 * Shows the local people tags in a list and keeps them in step with the server. Each server round
 * trip is a PhotoIndexAsyncTask that reports back through mHandler, with its action code as what.
 * The handler then either reloads the list from the content provider with generateData or shows a
 * failure toast. A sync runs on every resume, create and delete run from dialogs, and tapping a
 * row opens PhotoGridActivity for that tag.
 */
package com.galdarix.homecloud.photo;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.galdarix.homecloud.BaseActivity;
import com.galdarix.homecloud.R;
import com.galdarix.homecloud.entity.AlbumTag;
import com.galdarix.homecloud.file.provider.CloudFile;
import com.galdarix.homecloud.photo.adapter.PhotoAlbumAdapter;
import com.galdarix.homecloud.photo.helper.PhotoIndexAction;
import com.galdarix.homecloud.photo.helper.PhotoIndexAsyncTask;
import com.galdarix.homecloud.photo.helper.PhotoIndexHelper;
import com.galdarix.homecloud.support.utils.Constants.PhotoTagIds;
import com.galdarix.homecloud.support.utils.MyAsyncTask;
import com.galdarix.homecloud.support.utils.MyHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * 人物相册：列出本地人物标签（含未命名-4），与服务器同步，可新建、删除人物，打开人物的图片，
 * 进入人物训练。
 */
public class PeopleAlbumActivity extends BaseActivity {

	private ListView mPeopleListView;
	private PhotoAlbumAdapter mAdapter;
	private List<AlbumTag> mPeopleList = new ArrayList<AlbumTag>();
	/**
	 * Only the sync task is kept here, so that onResume can tell whether one is still running;
	 * create and delete tasks are not stored.
	 */
	private PhotoIndexAsyncTask mTask;

	private String[] mTagProjection = { "tag_id", "tag_name", "thumbnail" };

	/**
	 * The what values are the PhotoIndexAction codes passed to the tasks.
	 */
	private MyHandler mHandler = new MyHandler(this) {

		@Override
		public void handleMessage(Message msg) {
			// The result type depends on the action: an Integer id for create, a Boolean for
			// delete, and a list for the face tag sync.
			Object obj = msg.obj;
			switch (msg.what) {
			case PhotoIndexAction.PHOTO_INDEX_CREATE_TAG:
				// The task returns the new id, -1 on failure; the local row is already inserted.
				if (obj != null && (Integer) obj > 0) {
					generateData();
				} else {
					showToast(R.string.create_tag_fail);
				}
				break;
			case PhotoIndexAction.PHOTO_INDEX_DELETE_TAG:
				// A null or false result means the delete failed, and the list is left as it was.
				if (obj != null && (Boolean) obj) {
					generateData();
				} else {
					showToast(R.string.delete_tag_fail);
				}
				break;
			case PhotoIndexAction.PHOTO_INDEX_GET_FACE_TAG:
				// A null list means the request failed and the local table was left as it was.
				if (obj == null) {
					showToast(R.string.get_face_tag_fail);
				} else {
					generateData();
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		// The title comes from the caller's TAG_NAME extra rather than a fixed string.
		setTitle(getIntent().getStringExtra("com.galdarix.homecloud.photoindex.TAG_NAME"));
		setContentView(R.layout.people_album_activity);
		mPeopleListView = (ListView) findViewById(android.R.id.list);
		// Face tag thumbnails are device paths, loaded by the adapter with this prefix and root=1.
		String prefix = mApp.getHost() + "/api/v1/download?token=" + mApp.getToken() + "&path=";
		mAdapter = new PhotoAlbumAdapter(this, mPeopleList, prefix);
		mPeopleListView.setAdapter(mAdapter);
		mPeopleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent, final View view,
			                        final int position, final long id) {
				// Tag -4 (unnamed) makes PhotoGridActivity load the unrecognised faces' photos.
				AlbumTag tag = mPeopleList.get(position);
				Intent intent = new Intent(PeopleAlbumActivity.this, PhotoGridActivity.class);
				// The id is put as a String, so the receiver must read it with getStringExtra;
				// getIntExtra would return its default.
				intent.putExtra("com.galdarix.homecloud.photoindex.TAG_ID", String.valueOf(tag.tagid));
				intent.putExtra("com.galdarix.homecloud.photoindex.TAG_NAME", tag.tagname);
				startActivity(intent);
			}
		});
		mPeopleListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(final AdapterView<?> parent, final View view,
			                               final int position, final long id) {
				// The unnamed row is local only and has no tag on the server to delete.
				AlbumTag tag = mPeopleList.get(position);
				if (tag.tagid == PhotoTagIds.TAG_PEOPLE_UNCLASSIFIED) {
					// Returning false leaves the long press unconsumed and opens no dialog.
					return false;
				}
				showDelConfirmDialog(tag);
				return true;
			}
		});
		generateData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Syncs the local people table with the server, also after training changed thumbnails.
		if (mTask == null || mTask.getStatus() == MyAsyncTask.Status.FINISHED) {
			// A new sync starts only when none exists or the last one has finished, so quick
			// resume cycles do not stack requests.
			mTask = new PhotoIndexAsyncTask(this, mHandler,
					PhotoIndexAction.PHOTO_INDEX_GET_FACE_TAG, new PhotoIndexHelper(mApp));
			mTask.execute("");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.photo_people_options, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_add_album:
			showNewPersonDialog();
			return true;
		case R.id.action_photo_training:
			startActivity(new Intent(this, PhotoTrainingActivity.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * 读取本地人物标签
	 */
	private void generateData() {
		// No selection is given, so every row is read, the unnamed -4 row included.
		Cursor cursor = getContentResolver().query(CloudFile.PEOPLE_TAG_CONTENT_URI, mTagProjection,
				null, null, null);
		// The list is cleared before reading because generateData runs after every create, delete
		// and sync; without this, rows would repeat.
		mPeopleList.clear();
		if (cursor != null && cursor.moveToFirst()) {
			do {
				AlbumTag tag = new AlbumTag();
				tag.tagid = cursor.getInt(cursor.getColumnIndex("tag_id"));
				tag.tagname = cursor.getString(cursor.getColumnIndex("tag_name"));
				tag.thumbnail = cursor.getString(cursor.getColumnIndex("thumbnail"));
				mPeopleList.add(tag);
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		// The adapter is notified even when the cursor was null, which empties the list on screen.
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * 输入人物名称，新建人物标签
	 */
	@SuppressLint("InflateParams")
	private void showNewPersonDialog() {
		// Inflated with no parent because the dialog supplies its own container; the cast needs
		// the layout root to be an EditText.
		final EditText textEntryView = (EditText) LayoutInflater.from(this)
				.inflate(R.layout.dialog_edit_text_entry, null);
		textEntryView.setHint(R.string.person);
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.new_album)
				.setView(textEntryView).create();
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						// An empty name would read as the search screen's empty placeholder.
						String name = textEntryView.getText().toString().trim();
						// The name is trimmed first, so "  family  " is sent as "family", while "
						// " counts as empty and sends nothing.
						if (!TextUtils.isEmpty(name)) {
							// An empty name starts no task, and the dialog just closes.
							new PhotoIndexAsyncTask(PeopleAlbumActivity.this, mHandler,
									PhotoIndexAction.PHOTO_INDEX_CREATE_TAG,
									new PhotoIndexHelper(mApp), true).execute(name);
						}
					}
				});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						dialog.dismiss();
					}
				});
		dialog.show();
	}

	/**
	 * 提示是否删除人物
	 */
	private void showDelConfirmDialog(final AlbumTag tag) {
		// Nothing is deleted until OK is pressed; cancel only closes the dialog.
		AlertDialog dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.alert).setMessage(R.string.delete_album_confirm).create();
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						// The task needs the id as an Integer; it deletes the local row on success.
						new PhotoIndexAsyncTask(PeopleAlbumActivity.this, mHandler,
								PhotoIndexAction.PHOTO_INDEX_DELETE_TAG,
								new PhotoIndexHelper(mApp), true).execute(Integer.valueOf(tag.tagid));
					}
				});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						dialog.dismiss();
					}
				});
		dialog.show();
	}
}
