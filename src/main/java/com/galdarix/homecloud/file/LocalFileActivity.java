/*
 * Lists local videos, audio or documents from the media store and queues the checked files for
 * upload to a matching folder. onCreate maps the CATEGORY extra to a content URI, a file type, a
 * title and a target folder, and shows the last segment of PATH when one is given.
 * LocalFileAsyncTask reads the file paths in the background. For documents it keeps only some file
 * extensions, then adds the paths to mFileList on the UI thread. Checking items and the action
 * mode menu work as in the album grid. onUploadClick maps the checked positions to paths and
 * queues them for mUploadTargetPath.
 */
package com.galdarix.homecloud.file;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdarix.homecloud.BaseActivity;
import com.galdarix.homecloud.R;
import com.galdarix.homecloud.file.adapter.LocalFileAdapter;
import com.galdarix.homecloud.file.helper.FileAction;
import com.galdarix.homecloud.file.helper.FileActionHelper;
import com.galdarix.homecloud.file.helper.FileHelper;
import com.galdarix.homecloud.support.utils.MyAsyncTask;
import com.galdarix.homecloud.view.EmptyView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class LocalFileActivity extends BaseActivity {

	private ListView mFileListView;
	/**
	 * Shared with the adapter; a list position is an index into this list.
	 */
	private List<String> mFileList = new ArrayList<String>();
	private LocalFileAdapter mAdapter;
	private View mBtnUpload;
	private TextView mUploadLocation;
	/**
	 * mUri and mUploadTargetPath are set once in onCreate from the category and read by the task
	 * and the upload.
	 */
	private Uri mUri;
	private String mUploadTargetPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.local_file_activity);
		mFileListView = (ListView) findViewById(android.R.id.list);
		mEmptyView = (EmptyView) findViewById(android.R.id.empty);
		mBtnUpload = findViewById(R.id.upload);
		mUploadLocation = (TextView) findViewById(R.id.title);
		mFileListView.setEmptyView(mEmptyView);
		mEmptyView.setLoadingImage(R.drawable.empty_loading);
		// A missing category gives 0, which falls to the default case and throws.
		int type = getIntent().getIntExtra("com.galdarix.homecloud.file.CATEGORY", 0);
		String curPath = getIntent().getStringExtra("com.galdarix.homecloud.file.PATH");
		if (!TextUtils.isEmpty(curPath) && !curPath.equals("/")) {
			// PATH is expected to end in "/": "/Music/Live/" is cut to "/Music/Live", the last "/"
			// is at 6, and the text becomes "Live".
			int index = curPath.substring(0, curPath.length() - 1).lastIndexOf(
					"/");
			// mUploadLocation starts hidden and is shown only when the path is set and not "/".
			mUploadLocation.setText(curPath.substring(index + 1,
					curPath.length() - 1));
			mUploadLocation.setVisibility(View.VISIBLE);
		}
		FileAction.FileType fileType;
		int res;
		// Category 1 is video, 2 is audio and 3 is documents; each sets its own URI, title string
		// and upload folder.
		switch (type) {
		case 1:
			mUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			fileType = FileAction.FileType.VIDEO;
			res = R.string.video;
			mUploadTargetPath = "/My Videos";
			break;
		case 2:
			mUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			fileType = FileAction.FileType.AUDIO;
			res = R.string.audio;
			mUploadTargetPath = "/My Audios";
			break;
		case 3:
			// Documents are read from the general files table, which holds every file, so the task
			// keeps only the extensions it knows.
			mUri = MediaStore.Files
					.getContentUri("external");
			fileType = FileAction.FileType.DOC;
			res = R.string.doc;
			mUploadTargetPath = "/My Documents";
			break;
		default:
			// Any other category value ends onCreate with this exception.
			throw new IllegalArgumentException("Wrong FileType, the index is "
					+ type);
		}
		setTitle(getString(R.string.file_type_select, getString(res)));
		mAdapter = new LocalFileAdapter(savedInstanceState, mFileList,
				mActionModeCallback, fileType);
		mAdapter.setAdapterView(mFileListView);
		mFileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				mAdapter.setItemChecked(position,
						!mAdapter.isChecked(position));
				// Unchecking the last checked item ends action mode.
				if (mAdapter.getCheckedItemCount() == 0)
					mAdapter.finishActionMode();
			}
		});
		// The file type arrives as params[0], where it decides whether the extension filter
		// applies.
		new LocalFileAsyncTask().execute(fileType);
	}

	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.item_select_menu, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Select all shows while any item is unchecked, and unselect all shows only once all
			// are checked.
			menu.findItem(R.id.action_select_all).setVisible(
					mAdapter.getCheckedItemCount() != mFileList.size());
			menu.findItem(R.id.action_unselect_all).setVisible(
					mAdapter.getCheckedItemCount() == mFileList.size());
			// Upload is enabled only while at least one item is checked.
			mBtnUpload.setEnabled(mAdapter.getCheckedItemCount() > 0);
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			if (item.getItemId() == R.id.action_select_all) {
				mAdapter.checkAll();
			} else if (item.getItemId() == R.id.action_unselect_all) {
				// Unlike a tap on the last checked item, this clears the checks but leaves action
				// mode open.
				mAdapter.uncheckAll();
			} else
				return false;
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
		}
	};

	private class LocalFileAsyncTask extends MyAsyncTask<Object, Object, Object> {

		@Override
		protected void onPreExecute() {
			mEmptyView.setLoadingImage(R.drawable.empty_loading);
			mEmptyView.setEmptyText(R.string.empty_loading_data);
		}

		@Override
		protected Object doInBackground(Object... params) {
			// Paths are gathered here and put into mFileList on the main thread, so the adapter's
			// list never changes under the list view.
			List<String> list = new ArrayList<String>();
			Cursor cursor = getContentResolver().query(mUri,
					new String[] { MediaColumns._ID, MediaColumns.DATA }, null,
					null, MediaColumns.TITLE + " DESC");
			if (cursor != null && cursor.moveToFirst()) {
				do {
					String path = cursor.getString(cursor
							.getColumnIndex(MediaColumns.DATA));
					if (params[0] == FileAction.FileType.DOC) {
						String suffix = FileHelper.getExtFromFilename(path);
						// The extension match ignores case, so "REPORT.PDF" is kept; a file with
						// any other extension, or with none, is skipped.
						if ("log".equalsIgnoreCase(suffix)
								|| "txt".equalsIgnoreCase(suffix)
								|| "doc".equalsIgnoreCase(suffix)
								|| "docx".equalsIgnoreCase(suffix)
								|| "pdf".equalsIgnoreCase(suffix)
								|| "xls".equalsIgnoreCase(suffix)
								|| "xlsx".equalsIgnoreCase(suffix)
								|| "ppt".equalsIgnoreCase(suffix)
								|| "pptx".equalsIgnoreCase(suffix)
								|| "xml".equalsIgnoreCase(suffix)
								|| "ini".equalsIgnoreCase(suffix))
							list
									.add(cursor.getString(cursor
											.getColumnIndex(MediaColumns.DATA)));
					} else
						list.add(cursor.getString(cursor
								.getColumnIndex(MediaColumns.DATA)));
				} while (cursor.moveToNext());
			}
			// The cursor is closed after all paths have been copied into the list.
			if (cursor != null)
				cursor.close();
			return list;
		}

		@Override
		@SuppressWarnings("unchecked")
		protected void onPostExecute(Object result) {
			mFileList.addAll((List<String>) result);
			// The empty image and text change from loading to no data only once the query has
			// finished and found nothing.
			if (mFileList.size() == 0)
				showEmptyNoData();
			mAdapter.notifyDataSetChanged();
			super.onPostExecute(result);
		}
	}

	public void onUploadClick(View v) {
		Set<Long> set = mAdapter.getCheckedItems();
		List<String> list = new ArrayList<String>();
		// Each checked id is used as a position into mFileList, so the ids must match list
		// positions.
		for (Long id : set)
			list.add(mFileList.get(id.intValue()));
		FileActionHelper.newInstance(mApp).uploadFile(list, mUploadTargetPath);
		showToast(R.string.add_to_upload);
		// The activity closes once the upload is queued and does not wait for it to finish.
		finish();
	}
}
