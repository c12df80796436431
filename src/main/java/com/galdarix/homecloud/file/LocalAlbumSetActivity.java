/*
 * Lists the device's image albums in a grid, one cell per media store bucket, with a thumbnail, a
 * name and an image count. AlbumSetAsyncTask runs a query grouped by bucket in the background and
 * builds a list of LocalAlbumSetInfo. On the UI thread it then adds them to mAlbumSetInfoList, the
 * list the adapter shows, and refreshes the grid. Tapping an album starts LocalAlbumActivity with
 * that album's bucket id.
 */
package com.galdarix.homecloud.file;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.galdarix.homecloud.BaseActivity;
import com.galdarix.homecloud.R;
import com.galdarix.homecloud.file.adapter.LocalAlbumSetAdapter;
import com.galdarix.homecloud.support.utils.MyAsyncTask;
import com.galdarix.homecloud.view.EmptyView;

import java.util.ArrayList;
import java.util.List;

public class LocalAlbumSetActivity extends BaseActivity {

	private GridView mAlbumGridView;
	private List<LocalAlbumSetInfo> mAlbumSetInfoList = new ArrayList<LocalAlbumSetInfo>();
	private LocalAlbumSetAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.local_album_set_activity);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mAlbumGridView = (GridView) findViewById(R.id.ablum_set_grid_view);
		mEmptyView = (EmptyView) findViewById(android.R.id.empty);
		mAlbumGridView.setEmptyView(mEmptyView);
		mAlbumGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Reuses the intent that started this activity, so its extras go along with the
				// bucket id to LocalAlbumActivity.
				Intent intent = getIntent();
				intent.putExtra("com.galdarix.homecloud.album.BUCKET_ID",
						mAlbumSetInfoList.get(position).albumBucketId);
				intent.setClass(LocalAlbumSetActivity.this,
						LocalAlbumActivity.class);
				startActivity(intent);
			}
		});
		mAdapter = new LocalAlbumSetAdapter(this, mAlbumSetInfoList);
		mAlbumGridView.setAdapter(mAdapter);
		// The "" argument is never read; doInBackground ignores its params.
		new AlbumSetAsyncTask().execute("");
	}

	private class AlbumSetAsyncTask extends MyAsyncTask<Object, Object, Object> {

		@Override
		protected void onPreExecute() {
			mEmptyView.setLoadingImage(R.drawable.empty_loading);
			mEmptyView.setEmptyText(R.string.empty_loading_data);
		}

		@Override
		protected Object doInBackground(Object... params) {
			List<LocalAlbumSetInfo> list = new ArrayList<LocalAlbumSetInfo>();
			Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

			// The fifth column, the per-bucket count, has no plain name, so it is read by index 4
			// below.
			String[] projection = { ImageColumns._ID, ImageColumns.DATA,
					ImageColumns.BUCKET_ID, ImageColumns.BUCKET_DISPLAY_NAME,
					"count(" + ImageColumns._ID + ")" };
			// Closes the WHERE clause early to slip a GROUP BY into the query
			String selection = "0==0) GROUP BY (" + ImageColumns.BUCKET_ID;
			// No direction is given, so the rows come in ascending DATE_MODIFIED order.
			String sortOrder = ImageColumns.DATE_MODIFIED;
			Cursor cursor = getContentResolver().query(uri, projection,
					selection, null, sortOrder);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					int id = cursor.getInt(cursor
							.getColumnIndex(MediaStore.Images.Media._ID));
					String albumName = cursor.getString(cursor
							.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
					int bucketId = cursor.getInt(cursor
							.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
					// One blocking thumbnail lookup per album, using that row's image id, done on
					// the background thread.
					Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(
							getContentResolver(), id,
							MediaStore.Images.Thumbnails.MINI_KIND, null);
					int count = cursor.getInt(4);
					LocalAlbumSetInfo albumInfo = new LocalAlbumSetInfo();
					albumInfo.albumName = albumName;
					albumInfo.albumThumbnail = bitmap;
					albumInfo.albumCount = count;
					albumInfo.albumBucketId = bucketId;
					// The adapter's list is shared with the grid, so the albums are put into it on
					// the UI thread, in onPostExecute, which then notifies the adapter.
					list.add(albumInfo);
				} while (cursor.moveToNext());
			}
			// The cursor is closed even when it had no rows.
			if (cursor != null)
				cursor.close();
			return list;
		}

		@Override
		@SuppressWarnings("unchecked")
		protected void onPostExecute(Object result) {
			mAlbumSetInfoList.addAll((List<LocalAlbumSetInfo>) result);
			// With no albums the loading image and text give way to the no-data ones.
			if (mAlbumSetInfoList.size() == 0) {
				showEmptyNoData();
			}
			mAdapter.notifyDataSetChanged();
			super.onPostExecute(result);
		}
	}

}
