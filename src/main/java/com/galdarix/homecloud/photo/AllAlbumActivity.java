/*
 * Lists every image album from the local tag table except tag -1 and returns the tapped album's id
 * to the caller as the activity result. The data is loaded once in onCreate, after the adapter and
 * the click listener are in place.
 */
package com.galdarix.homecloud.photo;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galdarix.homecloud.BaseActivity;
import com.galdarix.homecloud.R;
import com.galdarix.homecloud.entity.AlbumTag;
import com.galdarix.homecloud.file.provider.CloudFile;
import com.galdarix.homecloud.photo.adapter.PhotoAlbumAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择相册：列出图片相册，点击后以int型TAG_ID返回给调用者（移动图片的目标相册）。
 */
public class AllAlbumActivity extends BaseActivity {

	private ListView mAlbumListView;
	private PhotoAlbumAdapter mAdapter;
	/**
	 * Handed to the adapter by reference, so rows appear by filling this list and calling
	 * notifyDataSetChanged.
	 */
	private List<AlbumTag> mPhotoAlbumList = new ArrayList<AlbumTag>();

	private String[] mTagProjection = { "tag_id", "tag_name", "thumbnail" };

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.album_select);
		setContentView(R.layout.photo_all_album_activity);
		mAlbumListView = (ListView) findViewById(android.R.id.list);
		mAdapter = new PhotoAlbumAdapter(this, mPhotoAlbumList, "");
		mAlbumListView.setAdapter(mAdapter);
		mAlbumListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent, final View view,
			                        final int position, final long id) {
				// The callers read the id as an int and only move to ids greater than 0.
				Intent data = new Intent();
				data.putExtra("com.galdarix.homecloud.photoindex.TAG_ID",
						mPhotoAlbumList.get(position).tagid);
				// The result carries the extra only on a tap; leaving with back ends with the
				// default canceled result and no data.
				setResult(RESULT_OK, data);
				finish();
			}
		});
		generateData();
	}

	/**
	 * 读取相册列表，与PhotoAlbumFragment相同（不含收藏-1）
	 */
	private void generateData() {
		// A null cursor or an empty table leaves the list empty, and the adapter is still
		// notified.
		Cursor cursor = getContentResolver().query(CloudFile.IMAGE_TAG_CONTENT_URI, mTagProjection,
				"tag_id!='-1'", null, null);
		if (cursor != null && cursor.moveToFirst()) {
			do {
				AlbumTag tag = new AlbumTag();
				// Column indexes are looked up again on each row; all three columns are in the
				// projection.
				tag.tagid = cursor.getInt(cursor.getColumnIndex("tag_id"));
				tag.tagname = cursor.getString(cursor.getColumnIndex("tag_name"));
				tag.thumbnail = cursor.getString(cursor.getColumnIndex("thumbnail"));
				// Rows are appended without clearing the list first, which holds up because
				// generateData runs only once, from onCreate.
				mPhotoAlbumList.add(tag);
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		mAdapter.notifyDataSetChanged();
	}
}
