/*
 * Lists photo albums read from the content provider's image tag table in a drag-sort list. A tap
 * opens the album in the people or grid screen, a drag reorders albums and writes the new order
 * back, and a swipe asks before deleting. mPhotoAlbumList is the one model they share:
 * generateData fills it, the adapter shows it, and the click, drop and dialog handlers index into
 * it by list position, each followed by notifyDataSetChanged. onCreate must run before
 * onCreateView, because generateData queries through the resolver that onCreate stores.
 */
package com.galdarix.homecloud.photo;

import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.galdarix.homecloud.BaseFragment;
import com.galdarix.homecloud.R;
import com.galdarix.homecloud.entity.AlbumTag;
import com.galdarix.homecloud.file.provider.CloudFile;
import com.galdarix.homecloud.photo.adapter.PhotoAlbumAdapter;
import com.galdarix.homecloud.support.utils.Constants.PhotoTagIds;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片相册Fragment
 */
public class PhotoAlbumFragment extends BaseFragment {

	private ContentResolver mResolver;

	private DragSortListView mDragListView;
	private PhotoAlbumAdapter mAdatper;

	/**
	 * Shown by the adapter, so every change here needs a notifyDataSetChanged for the rows to
	 * match.
	 */
	private List<AlbumTag> mPhotoAlbumList = new ArrayList<AlbumTag>();

	private String[] mTagProjection = { "tag_id", "tag_name", "thumbnail" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mResolver = mActivity.getContentResolver();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
	                         final Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.photo_album_fragment, container, false);
		mDragListView = (DragSortListView) root.findViewById(android.R.id.list);
		mAdatper = new PhotoAlbumAdapter(mActivity, mPhotoAlbumList, "");
		mDragListView.setAdapter(mAdatper);
		mDragListView.setDropListener(mDropListener);
		mDragListView.setRemoveListener(mRemoveListener);
		mDragListView.setDragScrollProfile(mProfile);
		mDragListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view,
			                        final int position, final long id) {
				// The position is used as an index into mPhotoAlbumList. This holds only while the list
				// has no header rows.
				int tagId = mPhotoAlbumList.get(position).tagid;
				String tagName = mPhotoAlbumList.get(position).tagname;
				Intent intent = new Intent();
				intent.putExtra("com.galdarix.homecloud.photoindex.TAG_ID", String.valueOf(tagId));
				intent.putExtra("com.galdarix.homecloud.photoindex.TAG_NAME", tagName);
				// Only the people tag opens the people screen; every other album, whatever its id,
				// opens the photo grid.
				if (tagId == PhotoTagIds.TAG_PEOPLE) {
					intent.setClass(mActivity, PeopleAlbumActivity.class);
				} else {
					intent.setClass(mActivity, PhotoGridActivity.class);
				}
				startActivity(intent);
			}
		});

		// Albums are reloaded each time the view is built, so a recreated view reflects earlier
		// deletions and reorders.
		generateData();
		return root;
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.photo_album_options, menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == R.id.action_search) {
			startActivity(new Intent(mActivity, PhotoSearchActivity.class));
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 填充数据
	 */
	private void generateData() {
		// Selects every tag except tag_id -1; no sort order is passed to the query.
		Cursor cursor = mResolver.query(CloudFile.IMAGE_TAG_CONTENT_URI, mTagProjection, "tag_id!='-1'",
				null, null);
		// The list is cleared only when at least one row came back. A null or empty result keeps
		// the current entries, and the adapter is still notified.
		if (cursor != null && cursor.moveToFirst()) {
			mPhotoAlbumList.clear();
			do {
				AlbumTag tag = new AlbumTag();
				tag.tagid = cursor.getInt(cursor.getColumnIndex("tag_id"));
				tag.tagname = cursor.getString(cursor.getColumnIndex("tag_name"));
				tag.thumbnail = cursor.getString(cursor.getColumnIndex("thumbnail"));
				mPhotoAlbumList.add(tag);
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		mAdatper.notifyDataSetChanged();
	}

	/**
	 * 更新相册排序id
	 */
	private void updateSortId() {
		// One update per album, sent as a single batch: each row gets its list position plus one
		// as sort_id, so albums A, B, C in that order get 1, 2, 3.
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		for (int i = 0; i < mPhotoAlbumList.size(); i++) {
			ops.add(ContentProviderOperation.newUpdate(CloudFile.IMAGE_TAG_CONTENT_URI)
			                                .withSelection("tag_id=?",
					                              new String[] { String.valueOf(mPhotoAlbumList.get(i).tagid) })
			                                .withValue("sort_id", Integer.valueOf(i + 1))
			                                .build());
		}
		try {
			// A failed batch is only logged, and the reordered in-memory list is kept as it is.
			mResolver.applyBatch("com.galdarix.homecloud.provider", ops);
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 提示是否删除相册
	 * @param position 删除的相册位置
	 */
	private void showDelConfirmDialog(final int position) {
		// position is captured when the dialog is built, so both buttons act on the row that was
		// swiped.
		AlertDialog dialog =
				new AlertDialog.Builder(mActivity).setIcon(android.R.drawable.ic_dialog_alert)
				                                  .setTitle(R.string.alert)
				                                  .setMessage(R.string.delete_album_confirm)
				                                  .create();
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						// The album's provider row is deleted with it, so it stays gone on the next
						// load. Sort ids are not rewritten.
						mResolver.delete(CloudFile.IMAGE_TAG_CONTENT_URI, "tag_id=?",
								new String[] { String.valueOf(mPhotoAlbumList.get(position).tagid) });
						mPhotoAlbumList.remove(position);
						mAdatper.notifyDataSetChanged();
					}
				}
		);
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int whichButton) {
						// Taking the tag out and putting it back at the same index leaves the list
						// unchanged. The notify after it makes the list view draw the swiped row
						// again.
						AlbumTag tag = mPhotoAlbumList.get(position);
						mPhotoAlbumList.remove(position);
						mPhotoAlbumList.add(position, tag);
						mAdatper.notifyDataSetChanged();
						dialog.dismiss();
					}
				}
		);

		dialog.show();
	}


	private DragSortListView.DropListener mDropListener = new DragSortListView.DropListener() {

		@Override
		public void drop(final int from, final int to) {
			// The tag is removed by identity, then inserted at the target index. Dragging item 0
			// to 2 in [A, B, C] gives [B, C], then [B, C, A].
			AlbumTag tag = mPhotoAlbumList.get(from);
			mPhotoAlbumList.remove(tag);
			mPhotoAlbumList.add(to, tag);
			mAdatper.notifyDataSetChanged();
			// Every drop rewrites the sort ids of all albums, not only the moved ones.
			updateSortId();
		}
	};

	private DragSortListView.RemoveListener mRemoveListener = new DragSortListView.RemoveListener() {

		@Override
		public void remove(final int which) {
			showDelConfirmDialog(which);
		}
	};

	private DragSortListView.DragScrollProfile mProfile = new DragSortListView.DragScrollProfile() {

		@Override
		public float getSpeed(final float w, final long t) {
			// Past 0.8 of the scroll region the speed is the item count divided by 0.001, so 20
			// albums give 20000. Below that the speed grows linearly, for example 5 at w = 0.5.
			if (w > 0.8f) {
				// Traverse all views in a millisecond
				return mAdatper.getCount() / 0.001f;
			} else {
				return 10.0f * w;
			}
		}
	};

}
