/*
 * Shows the images of one media store bucket in a checkable grid and queues the checked ones for
 * upload to "/My Pictures". The bucket id comes from the starting intent, and a CursorLoader
 * queries the image paths. onLoadFinished refills mPhotoPathList, which the adapter also displays.
 * Taps toggle checks, and the action mode callback switches between select all and unselect all.
 * It also enables the upload button only while at least one item is checked. onUploadClick turns
 * the checked ids into paths, queues them and closes the activity.
 */
package com.galdarix.homecloud.file;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.galdarix.homecloud.BaseActivity;
import com.galdarix.homecloud.R;
import com.galdarix.homecloud.file.adapter.LocalAlbumAdapter;
import com.galdarix.homecloud.file.helper.FileActionHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class LocalAlbumActivity extends BaseActivity implements
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Shared with the adapter; a grid position is an index into this list.
	 */
	private List<String> mPhotoPathList = new ArrayList<String>();
	private GridView mAlbumGridView;
	private LocalAlbumAdapter mAdapter;
	private Button mBtnUpload;
	/**
	 * Read from the intent extra that LocalAlbumSetActivity sets, or 0 when the extra is missing.
	 */
	private int mBucketId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.local_album_activity);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mAlbumGridView = (GridView) findViewById(R.id.album_grid_view);
		mBtnUpload = (Button) findViewById(R.id.upload);
		mAdapter = new LocalAlbumAdapter(savedInstanceState, mPhotoPathList,
				mActionModeCallback, "");
		mAdapter.setAdapterView(mAlbumGridView);
		mAdapter.caculateItemSize();
		mAlbumGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// Unchecking the last checked item ends action mode, so the select menu goes away.
				mAdapter.setItemChecked(position, !mAdapter.isChecked(position));
				if (mAdapter.getCheckedItemCount() == 0)
					mAdapter.finishActionMode();
			}
		});
		mBucketId = getIntent().getIntExtra(
				"com.galdarix.homecloud.album.BUCKET_ID", 0);
		// Loader id 0, with this activity as the callbacks, so onCreateLoader and onLoadFinished
		// below do the query.
		getLoaderManager().initLoader(0, null, this);
	}

	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String[] projection = { MediaStore.Images.Media._ID,
				MediaStore.Images.Media.DATA };
		// The bucket id is written into the selection as a quoted literal, with no selection args:
		// bucket 42 gives "bucket_id = '42'".
		String where = MediaStore.Images.Media.BUCKET_ID + " = '" + mBucketId
				+ "'";
		return new CursorLoader(this,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, where,
				null, null);
	}

	/**
	 * Each delivery of the cursor replaces the paths, so a reload after a media store change adds
	 * no duplicates.
	 */
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		mPhotoPathList.clear();
		if (data != null && data.moveToFirst()) {
			do {
				mPhotoPathList.add(data.getString(data
						.getColumnIndex(MediaStore.Images.Media.DATA)));
			} while (data.moveToNext());
		}
		mAdapter.notifyDataSetChanged();
	}

	public void onLoaderReset(Loader<Cursor> loader) {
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
			// are checked: with 5 photos and 3 checked, only select all shows.
			menu.findItem(R.id.action_select_all).setVisible(
					mAdapter.getCheckedItemCount() != mPhotoPathList.size());
			menu.findItem(R.id.action_unselect_all).setVisible(
					mAdapter.getCheckedItemCount() == mPhotoPathList.size());
			// Upload is enabled only while at least one item is checked.
			mBtnUpload.setEnabled(mAdapter.getCheckedItemCount() > 0);
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			if (item.getItemId() == R.id.action_select_all) {
				mAdapter.checkAll();
			} else if (item.getItemId() == R.id.action_unselect_all) {
				mAdapter.uncheckAll();
				// Clearing every check also ends action mode, as a tap on the last checked item
				// does.
				mAdapter.finishActionMode();
			} else
				return false;
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
		}
	};

	public void onUploadClick(View v) {
		Set<Long> set = mAdapter.getCheckedItems();
		List<String> list = new ArrayList<String>();
		// Each checked id is used as a position into mPhotoPathList, so the ids must match grid
		// positions.
		for (Long id : set)
			list.add(mPhotoPathList.get(id.intValue()));
		FileActionHelper.newInstance(mApp).uploadFile(list, "/My Pictures");
		showToast(R.string.add_to_upload);
		// The activity closes as soon as the upload is queued and does not wait for it to finish.
		finish();
	}
}
