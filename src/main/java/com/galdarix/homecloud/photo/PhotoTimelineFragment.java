/*
 * Fetches the user's image list from the server in a background task and shows it in a
 * sticky-header grid, grouped by day and newest first, with pull-to-refresh. excuteTask starts the
 * listing, and mHandler receives the result on the UI thread. The handler refills mImageFileList
 * in place, numbers the day groups through generateHeaderId and refreshes the adapter. The same
 * list object is read by the adapter, by the click handler that opens the picture browser and by
 * the pull check, so the code clears and refills it rather than replacing it. A new listing is
 * triggered on resume, when the fragment is shown again, and on pull.
 */
package com.galdarix.homecloud.photo;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.galdarix.homecloud.BaseFragment;
import com.galdarix.homecloud.R;
import com.galdarix.homecloud.entity.ImageFileInfo;
import com.galdarix.homecloud.file.PictureBrowserActivity;
import com.galdarix.homecloud.file.helper.FileAction;
import com.galdarix.homecloud.file.helper.FileActionAsyncTask;
import com.galdarix.homecloud.photo.adapter.PhotoTimelineAdapter;
import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.galdarix.homecloud.support.utils.MyAsyncTask;
import com.galdarix.homecloud.support.utils.MyHandler;
import com.galdarix.homecloud.support.utils.Utils;
import com.galdarix.homecloud.view.EmptyView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class PhotoTimelineFragment extends BaseFragment {

	private PtrClassicFrameLayout mPtrFrame;
	private StickyGridHeadersGridView mPhotoTimelineGridView;
	private PhotoTimelineAdapter mAdapter;
	/**
	 * Filled only by mHandler; its order after sorting is the order the grid shows and the order
	 * the browser position refers to.
	 */
	private ArrayList<ImageFileInfo> mImageFileList = new ArrayList<ImageFileInfo>();
	private EmptyView mEmptyView;
	/**
	 * The last listing task started, checked so that only one listing runs at a time.
	 */
	private FileActionAsyncTask mTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View content = inflater.inflate(R.layout.photo_timeline_fragment,
				container, false);
		mPtrFrame = (PtrClassicFrameLayout) content
				.findViewById(R.id.ptr_frame);

		mPhotoTimelineGridView = (StickyGridHeadersGridView) content
				.findViewById(R.id.photo_timeline_grid_view);

		mEmptyView = (EmptyView) content.findViewById(android.R.id.empty);
		mPhotoTimelineGridView.setEmptyView(mEmptyView);
		// Download URL base that carries the session token; it ends with "path=" so a file path
		// can be appended.
		String prefix = mApp.getHost() + "/api/v1/download?token=" + mApp.getToken() + "&path=";
		mAdapter = new PhotoTimelineAdapter(mActivity, mImageFileList, prefix);
		mPhotoTimelineGridView.setAdapter(mAdapter);

		mPhotoTimelineGridView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Intent intent = new Intent();
						Bundle data = new Bundle();
						// The tapped position is used as an index into mImageFileList, which is in
						// the same newest-first order the grid shows; the whole list is sent so
						// the browser can page through it.
						data.putInt("com.galdarix.homecloud.image.POSITION", position);
						data.putParcelableArrayList(
								"com.galdarix.homecloud.image.List", mImageFileList);
						intent.putExtras(data);
						intent.setClass(getActivity(),
								PictureBrowserActivity.class);
						startActivity(intent);

					}
				});

		mPtrFrame.setInterceptEventWhileWorking(true);
		mPtrFrame.setLastUpdateTimeRelateObject(this);

		mPtrFrame.setPtrHandler(new PtrHandler() {

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame,
					View content, View header) {
				// With an empty list the empty view is showing, so a pull is always allowed;
				// otherwise a pull starts only when the grid can be pulled down, that is, when it
				// is scrolled to its top.
				return mImageFileList.size() == 0 ? true : PtrDefaultHandler
						.checkContentCanBePulledDown(frame,
								mPhotoTimelineGridView, header);
			}

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				// If a listing is already running, no new task starts, and that running task's
				// reply still ends the refresh.
				excuteTask();
			}

		});

		return content;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		// Lists again each time the fragment becomes visible, not when it is hidden.
		if (!isHidden()) {
			excuteTask();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		excuteTask();
	}

	// Assigns the same header id to all images taken on the same day, then sorts newest first
	private void generateHeaderId(List<ImageFileInfo> fileList) {
		// Header ids start at 1 and are numbered in order of first appearance in the incoming
		// list, before sorting; for example, images on days A, B, A, C get ids 1, 2, 1, 3.
		int headerId = 1;
		String formatTime;
		ImageFileInfo catPicInfo;
		Map<String, Integer> headerIdMap = new HashMap<String, Integer>();
		ListIterator<ImageFileInfo> li = fileList.listIterator();
		while (li.hasNext()) {
			catPicInfo = li.next();
			// The grouping key is the calendar day of mtime, so images taken at different times on
			// one day share a header.
			formatTime = Utils.formatTime(catPicInfo.mtime, "yyyy-MM-dd");
			if (!headerIdMap.containsKey(formatTime)) {
				catPicInfo.headerId = headerId;
				headerIdMap.put(formatTime, headerId++);
			} else {
				catPicInfo.headerId = headerIdMap.get(formatTime);
			}
		}
		// Sorting after numbering keeps each image's id, and sorting by mtime keeps all images of
		// one day next to each other under a single header.
		Collections.sort(fileList, new YMDComparator());
	}

	private class YMDComparator implements Comparator<ImageFileInfo> {

		@Override
		public int compare(ImageFileInfo fileOne, ImageFileInfo fileTwo) {
			// Descending mtime: a larger mtime sorts first. Equal mtimes compare as 0, and
			// Collections.sort is stable, so those images keep their listed order.
			return fileOne.mtime > fileTwo.mtime ? -1 : (fileOne.mtime < fileTwo.mtime ? 1 : 0);
		}
	}

	private MyHandler mHandler = new MyHandler(mActivity) {
		@Override
		public void handleMessage(Message msg) {
			Object obj = msg.obj;
			// The image list is the request passed to the task in excuteTask; other codes only end
			// the refresh.
			if (msg.what == FileAction.FILE_ACTION_LIST_BY_IMAGE) {
				// On failure the old list is kept: if nothing is shown, the empty view reports the
				// error; otherwise a toast appears over the existing images.
				if (obj == null || !(obj instanceof List<?>)) {
					if (mImageFileList.size() == 0) {
						if (mEmptyView != null) {
							mEmptyView.setEmptyText(R.string.empty_error);
						}
					} else {
						mActivity.showToast(R.string.filter_photo_fail);
					}
				} else {
					@SuppressWarnings("unchecked")
					List<ImageFileInfo> result = (List<ImageFileInfo>) obj;
					// Cleared before refilling so that a successful but empty reply removes stale
					// images and the empty view shows the no-picture text.
					mImageFileList.clear();
					if (result.size() == 0) {
						if (mEmptyView != null) {
							mEmptyView.setEmptyText(R.string.empty_no_picture);
						}
					} else {
						mImageFileList.addAll(result);
						generateHeaderId(mImageFileList);
					}
					mAdapter.notifyDataSetChanged();
				}
			}
			// Runs for every message, failures included, so the pull header always retracts.
			mPtrFrame.refreshComplete();
		}
	};

	private void excuteTask() {
		// A task is created only when none exists or the previous one has finished, so calls from
		// resume, unhide and pull do not start overlapping listings.
		if (mTask == null
				|| mTask.getStatus() == MyAsyncTask.Status.FINISHED) {
			mTask = new FileActionAsyncTask(mApp, mHandler, FileAction.FILE_ACTION_LIST_BY_IMAGE);
			mTask.execute("");
		}
	}
}
