/*
 * Lists the app's download records in two groups, in progress and finished, and lets the user open
 * finished files and select rows for deletion. onCreate opens one cursor, and generateData refills
 * two lists in place. The same list objects back the DownloadAdapter, so a refill followed by
 * notifyDataSetChanged updates the view. A content observer, registered only between onResume and
 * onPause, requeries and refills on each change unless a selection is in progress. A long press
 * starts an ActionMode; its callbacks switch the adapter to checkboxes, show the delete toolbar,
 * and keep the title and menu matched to the checked count.
 */
package com.galdarix.homecloud.transmission.download;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;

import com.galdarix.homecloud.BaseFragment;
import com.galdarix.homecloud.R;
import com.galdarix.homecloud.file.helper.FileHelper;
import com.galdarix.homecloud.support.lib.pinnedheaderexpandablelistview.PinnedHeaderExpandableListView;
import com.galdarix.homecloud.support.utils.MyHandler;
import com.galdarix.homecloud.transmission.TransItem;
import com.galdarix.homecloud.view.EmptyView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DownloadFragment extends BaseFragment implements
		ActionMode.Callback {

	private PinnedHeaderExpandableListView mDownloadListView;
	private List<String> mDownloadGroupList = new ArrayList<String>();
	private List<List<TransItem>> mDownloadChildList = new ArrayList<List<TransItem>>();
	private DownloadAdapter mAdapter;
	private ActionMode mActionMode;
	private View mToolbar;

	private Cursor mCursor;
	private DownloadManager mDm;

	private ContentObserver mDownloadObserver = new ContentObserver(
			new MyHandler(mActivity)) {

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// The refresh is skipped while selecting, so checked indexes keep pointing at the same
			// rows; the next change after action mode ends brings the list up to date.
			if (!mCursor.isClosed() && mActionMode == null) {
				if (mCursor.requery()) {
					boolean wasEmpty = mDownloadGroupList.isEmpty();
					generateData();
					mAdapter.notifyDataSetChanged();
					// Groups that appear with the first download start expanded, as in
					// onCreateView.
					for (int i = 0; wasEmpty && i < mDownloadGroupList.size(); i++) {
						mDownloadListView.expandGroup(i);
					}
				}
			}
		}
	};

	private Button mBtnDelete;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDm = new DownloadManager(mActivity.getContentResolver(),
				mActivity.getPackageName());
		mDm.setAccessAllDownloads(true);

		DownloadManager.Query baseQuery = new DownloadManager.Query()
				.setOnlyIncludeVisibleInDownloadsUi(true);
		mCursor = mDm.query(baseQuery);
		// The activity manages this cursor, which is why the observer checks isClosed before
		// requerying.
		mActivity.startManagingCursor(mCursor);

		generateData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater
				.inflate(R.layout.download_fragment, container, false);

		mDownloadListView = (PinnedHeaderExpandableListView) view
				.findViewById(R.id.download_list_view);

		mToolbar = view.findViewById(R.id.toolbar);
		mBtnDelete = (Button) view.findViewById(R.id.delete);
		mBtnDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The set is taken before finish. onDestroyActionMode does not clear it, so the
				// loop still sees every selection. Each removal uses the download id stored when
				// the row was checked, not its position.
				Set<DownloadAdapter.Position> selectedPositions = mAdapter.getCheckedItems();
				mActionMode.finish();
				for (DownloadAdapter.Position position : selectedPositions) {
					mDm.remove(position.id);
				}
			}
		});

		// The adapter gets the fragment's own lists, so later refills reach it without a new
		// adapter.
		mAdapter = new DownloadAdapter(mActivity, mDm, mDownloadGroupList,
				mDownloadChildList);
		mDownloadListView.setAdapter(mAdapter);

		EmptyView emptyView = (EmptyView) view.findViewById(android.R.id.empty);
		emptyView.setEmptyText(R.string.no_download_record);
		mDownloadListView.setEmptyView(emptyView);

		// Groups start expanded. Only the groups that exist when the view is created are expanded
		// here; the observer expands those that appear later.
		for (int i = 0; i < mDownloadGroupList.size(); i++) {
			mDownloadListView.expandGroup(i);
		}

		mDownloadListView
				.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

					@Override
					public boolean onChildClick(ExpandableListView parent,
							View v, int groupPosition, int childPosition,
							long id) {
						// In action mode a tap toggles the row; otherwise only a finished download
						// opens its file.
						if (mActionMode != null) {
							mAdapter.setItemChecked(groupPosition, childPosition);
							mActionMode.invalidate();
						} else {
							TransItem item = mDownloadChildList.get(
									groupPosition).get(childPosition);
							if (item.status == DownloadManager.STATUS_SUCCESSFUL) {
								FileHelper.openFileByType(item.path, mActivity);
							}
						}
						return true;
					}

				});

		mDownloadListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						boolean isHandled = false;
						// A long press on a group heading is left unhandled.
						if (mActionMode == null
								&& ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
							int groupPosition = ExpandableListView
									.getPackedPositionGroup(id);
							int childPosition = ExpandableListView
									.getPackedPositionChild(id);

							// the set outlives the last selection, so a new one starts empty
							mAdapter.uncheckAll();
							// startActionMode calls onCreateActionMode before returning, so the
							// adapter is already in checkbox mode when the row is checked. The
							// first onPrepareActionMode call sees mActionMode as null, which is
							// why the invalidate below is what sets the title.
							mActionMode = mActivity
									.startActionMode(DownloadFragment.this);
							mAdapter.setItemChecked(groupPosition,
									childPosition);

							// invalidate menu
							mActionMode.invalidate();
							isHandled = true;
						}

						return isHandled;
					}
				});

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The true flag also reports changes on URIs below this one.
		mActivity.getContentResolver().registerContentObserver(
				Downloads.ALL_DOWNLOADS_CONTENT_URI, true, mDownloadObserver);
	}

	@Override
	public void onPause() {
		super.onPause();
		mActivity.getContentResolver().unregisterContentObserver(
				mDownloadObserver);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Hiding the fragment ends any selection in progress.
		if (hidden) {
			if (mActionMode != null) {
				mActionMode.finish();
			}
		}
	}

	/**
	 * Reads every cursor row into a TransItem and splits the items by status into an in-progress
	 * list and a finished list.
	 */
	private void generateData() {
		List<TransItem> downloadingChildList = new ArrayList<TransItem>();
		List<TransItem> downloadedChildList = new ArrayList<TransItem>();

		if (mCursor.moveToFirst()) {
			do {
				TransItem item = new TransItem();
				item.id = mCursor.getLong(mCursor
						.getColumnIndex(DownloadManager.COLUMN_ID));
				item.path = mCursor
						.getString(mCursor
								.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
				// Sizes are read with getLong, so values above the int range fit.
				item.totalBytes = mCursor
						.getLong(mCursor
								.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
				item.currentBytes = mCursor
						.getLong(mCursor
								.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
				item.status = mCursor.getInt(mCursor
						.getColumnIndex(DownloadManager.COLUMN_STATUS));
				item.speed = mCursor.getLong(mCursor.getColumnIndex("speed"));
				item.lastMod = mCursor.getLong(mCursor.getColumnIndex("last_modified_timestamp"));

				if (item.status == DownloadManager.STATUS_SUCCESSFUL) {
					downloadedChildList.add(item);
				} else {
					downloadingChildList.add(item);
				}

			} while (mCursor.moveToNext());
		}

		// The lists are cleared rather than replaced because the adapter holds these same objects.
		mDownloadGroupList.clear();
		mDownloadChildList.clear();

		// Headings are added only when some item exists; with none, the group count is 0 and the
		// empty view shows. Index 0 is in progress and index 1 is finished, matching the child
		// lists added below.
		if (downloadingChildList.size() > 0 || downloadedChildList.size() > 0) {
			mDownloadGroupList.add(mActivity
					.getString(R.string.trans_downloading));
			mDownloadGroupList.add(mActivity
					.getString(R.string.trans_download_success));
		}
		mDownloadChildList.add(downloadingChildList);
		mDownloadChildList.add(downloadedChildList);
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		mToolbar.setVisibility(View.VISIBLE);
		mAdapter.setActionMode(true);
		mode.getMenuInflater().inflate(R.menu.item_select_menu, menu);

		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// The delete button is enabled only when at least one row is checked.
		int count = mAdapter.getCheckedItemCount();
		mBtnDelete.setEnabled(count > 0);

		// This can be null on the first call made from inside startActionMode.
		if (mActionMode != null) {
			mActionMode.setTitle(getResources().getQuantityString(
					R.plurals.selected_items, count, count));
		}

		// Select all shows until every row is checked, then unselect all replaces it; for example,
		// 2 of 5 checked shows select all.
		menu.findItem(R.id.action_select_all).setVisible(
				count != mAdapter.getAllChildrenCount());
		menu.findItem(R.id.action_unselect_all).setVisible(
				count == mAdapter.getAllChildrenCount());

		return true;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		if (item.getItemId() == R.id.action_select_all) {
			mAdapter.checkAll();
			mActionMode.invalidate();
		} else if (item.getItemId() == R.id.action_unselect_all) {
			mAdapter.uncheckAll();
			mActionMode.invalidate();
		} else {
			// Returning false leaves any other item unhandled.
			return false;
		}

		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		mToolbar.setVisibility(View.GONE);
		// Clearing mActionMode lets the observer refresh again and lets the next long press start
		// a new mode; the checked set is left as it is.
		mActionMode = null;
		mAdapter.setActionMode(false);
	}

}
