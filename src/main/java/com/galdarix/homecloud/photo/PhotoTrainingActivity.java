/*
 * Loads sticker paths with a PHOTO_INDEX_GET_STICKER task and shows them in a pull-to-refresh
 * grid; a tap opens a menu of tags read from the people-tag content provider. Picking a tag starts
 * a PHOTO_INDEX_FACE_TRAINING task with that tag id and the sticker path, and a successful reply
 * removes that sticker from the grid. mPosition carries the tapped grid index from the grid click
 * to the menu click and on to the reply handler. mTagList runs parallel to mMenuObjects, shifted
 * by one because the menu starts with a close item.
 */
package com.galdarix.homecloud.photo;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.galdarix.homecloud.BaseActivity;
import com.galdarix.homecloud.R;
import com.galdarix.homecloud.entity.AlbumTag;
import com.galdarix.homecloud.file.provider.CloudFile;
import com.galdarix.homecloud.photo.adapter.PhotoStickerAdapter;
import com.galdarix.homecloud.photo.helper.PhotoIndexAction;
import com.galdarix.homecloud.photo.helper.PhotoIndexAsyncTask;
import com.galdarix.homecloud.photo.helper.PhotoIndexHelper;
import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import com.galdarix.homecloud.support.lib.yalantis.contextmenu.ContextMenuDialogFragment;
import com.galdarix.homecloud.support.lib.yalantis.contextmenu.MenuObject;
import com.galdarix.homecloud.support.utils.MyHandler;
import com.galdarix.homecloud.view.EmptyView;

import java.util.ArrayList;
import java.util.List;

public class PhotoTrainingActivity extends BaseActivity implements
		ContextMenuDialogFragment.ItemClickListener {

	private PtrClassicFrameLayout mPtrFrame;
	private GridView mPhotoStickerGridView;
	private PhotoStickerAdapter mAdapter;

	/**
	 * Paths shown in the grid and sent as the picture source for training; replaced entirely on
	 * each load and shortened by one on each successful training.
	 */
	private List<String> mStickerPathList = new ArrayList<String>();
	private String mPrefix;

	private DialogFragment mTagMenuFragment;
	private List<MenuObject> mMenuObjects = new ArrayList<MenuObject>();
	/**
	 * Grid index of the sticker whose tag menu was last opened; read later by onItemClick and by
	 * the training reply.
	 */
	private int mPosition = 0;
	/**
	 * Tag ids in menu order without the close item, so menu position p maps to mTagList.get(p -
	 * 1).
	 */
	private List<Integer> mTagList = new ArrayList<Integer>();
	private String[] mTagProjection = new String[] { "tag_id", "tag_name",
			"thumbnail" };
	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.menu_photo_training_text);
		setContentView(R.layout.photo_training_activity);
		mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.ptr_frame);
		mPhotoStickerGridView = (GridView) findViewById(R.id.photo_sticker_grid);
		mEmptyView = (EmptyView) findViewById(android.R.id.empty);
		// Download base carrying the session token; sticker paths and tag thumbnail names are
		// appended after "path=".
		mPrefix = mApp.getHost() + "/api/v1/download?token=" + mApp.getToken() + "&path=";

		mPhotoStickerGridView.setEmptyView(mEmptyView);
		
		mAdapter = new PhotoStickerAdapter(this, mStickerPathList, mPrefix);
		mPtrFrame.setPtrHandler(new PtrHandler() {

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame,
					View content, View header) {
				// An empty grid always allows a pull; a filled one allows it only when the grid
				// can be pulled down from its top.
				return mStickerPathList.size() == 0 ? true : PtrDefaultHandler
						.checkContentCanBePulledDown(frame,
								mPhotoStickerGridView, header);
			}

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				// Unlike excuteTask in the timeline, each pull starts a fresh task without
				// checking for one already running.
				new PhotoIndexAsyncTask(PhotoTrainingActivity.this, mHandler,
						PhotoIndexAction.PHOTO_INDEX_GET_STICKER, new PhotoIndexHelper(mApp)).execute("");
			}

		});
		mPhotoStickerGridView.setAdapter(mAdapter);
		mPhotoStickerGridView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// the first menu entry is the close item, so fewer than two means no albums
						if (mMenuObjects.size() < 2) {
							showToast(R.string.no_album_created);
						} else {
							// This menu is built once in initTagsMenu, so tags added elsewhere
							// appear only after the activity is created again.
							mTagMenuFragment.show(getSupportFragmentManager(),
									"TagMenuFragment");
							mPosition = position;
						}
					}
				});
		initTagsMenu();
		new PhotoIndexAsyncTask(this, mHandler, PhotoIndexAction.PHOTO_INDEX_GET_STICKER,
				new PhotoIndexHelper(mApp)).execute("");
	}

	private void initTagsMenu() {
		Cursor cursor = getContentResolver().query(
				CloudFile.PEOPLE_TAG_CONTENT_URI, mTagProjection,
				"tag_id!= '-4'", null, null);
		// The close item must be added before any tag so that the offset of one between menu
		// positions and mTagList holds.
		mMenuObjects.add(new MenuObject(R.drawable.ic_close));
		if (cursor != null && cursor.moveToFirst()) {
			do {
				int tag_id = cursor.getInt(cursor
						.getColumnIndex("tag_id"));
				String tag_name = cursor.getString(cursor
						.getColumnIndex("tag_name"));
				String thumbnail = cursor.getString(cursor
						.getColumnIndex("thumbnail"));
				
				mTagList.add(tag_id);
				// The thumbnail URL is prefix + thumbnail + "&root=1"; a thumbnail value t gives
				// "...&path=t&root=1".
				mMenuObjects.add(new MenuObject(R.drawable.ic_tag_unknown_small,
						tag_name, mPrefix + thumbnail + "&root=1"));
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}

		mTagMenuFragment = ContextMenuDialogFragment.newInstance(
				(int) getResources().getDimension(R.dimen.action_bar_height),
				mMenuObjects);
	}
	
	@Override
	public void onItemClick(View clickedView, int position) {
		// Position 0 is the close item and only dismisses the menu.
		if (position == 0) {
			return;
		}
		// For example, the third menu entry (position 2) sends the second tag id, mTagList.get(1).
		int tagId = mTagList.get(position - 1);
		// Uses the grid position stored when the menu was opened.
		String picSrc = mStickerPathList.get(mPosition);
		new PhotoIndexAsyncTask(this, mHandler, PhotoIndexAction.PHOTO_INDEX_FACE_TRAINING,
				new PhotoIndexHelper(mApp), true).execute(String.valueOf(tagId), picSrc);
	}

	private MyHandler mHandler = new MyHandler(this) {

		@Override
		public void handleMessage(Message msg) {
			Object obj = msg.obj;
			if (msg.what == PhotoIndexAction.PHOTO_INDEX_GET_STICKER) {
				if (obj == null) {
					// A failed load keeps any stickers already shown and only shows a toast; with
					// none shown, the empty view reports the error.
					if (mStickerPathList.size() > 0) {
						showToast(R.string.filter_photo_fail);
					} else {
						showEmptyError();
					}
				} else {
					@SuppressWarnings("unchecked")
					List<String> result = (List<String>) obj;
					// Cleared before refilling so that an empty reply removes stale stickers and
					// shows the no-sticker text.
					mStickerPathList.clear();
					if (result.isEmpty()) {
						mEmptyView.setEmptyText(R.string.no_photo_sticker);
					} else {
						mStickerPathList.addAll(result);
					}
				}
				mAdapter.notifyDataSetChanged();
				// Ends the pull animation after the initial load and after every pull, whether it
				// succeeded or failed.
				mPtrFrame.refreshComplete();
			} else if (msg.what == PhotoIndexAction.PHOTO_INDEX_FACE_TRAINING) {
				// Only an AlbumTag reply counts as success; anything else, null included, counts
				// as failure.
				if (obj != null && obj instanceof AlbumTag) {
					showToast(R.string.photo_training_success);
					// Removes the entry at mPosition as it stands when the reply arrives, which is
					// the sticker whose menu was opened last.
					mStickerPathList.remove(mPosition);
					if (mStickerPathList.size() == 0) {
						// Once the last sticker has been trained, the grid falls back to the empty
						// view with the no-sticker text.
						mEmptyView.setEmptyText(R.string.no_photo_sticker);
					}
					mAdapter.notifyDataSetChanged();
				} else {
					showToast(R.string.photo_training_fail);
				}
			}

		}
	};
}
