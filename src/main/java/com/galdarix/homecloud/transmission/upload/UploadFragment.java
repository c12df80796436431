/*
 * Shows upload records from the UploadManager's cursor in an UploadAdapter list split into an
 * unfinished group and a finished group, and lets the user select rows in an action mode to remove
 * them. generateData turns the cursor into the two lists the adapter shares, so it refills them in
 * place. It runs once in onCreate and again from the handler after each requery. While the
 * fragment is resumed, a content observer on the uploads URI schedules that refresh one second
 * later, but only when no action mode is active, which keeps checked positions in line with the
 * rows. A long press on a row starts the action mode, row clicks toggle checks, and the delete
 * button ends the mode and removes the checked uploads by id.
 */
package com.galdarix.homecloud.transmission.upload;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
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
import com.galdarix.homecloud.support.lib.pinnedheaderexpandablelistview.PinnedHeaderExpandableListView;
import com.galdarix.homecloud.support.utils.MyHandler;
import com.galdarix.homecloud.transmission.TransItem;
import com.galdarix.homecloud.view.EmptyView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class UploadFragment extends BaseFragment implements ActionMode.Callback {

    private PinnedHeaderExpandableListView mUploadListView;
    /**
     * These same list objects are handed to the adapter, so they are refilled, never replaced.
     */
    private List<String> mUploadGroupList = new ArrayList<String>();
    private List<List<TransItem>> mUploadChildList = new ArrayList<List<TransItem>>();
    private UploadAdapter mAdapter;
    // schedules a delayed refresh when the upload content changes
    private ContentObserver mUploadObserver = new ContentObserver(new MyHandler(mActivity)) {

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Refreshes are skipped while selecting so rows do not shift under checked positions,
            // and skipped once the cursor is closed.
            if (!mCursor.isClosed() && null == mActionMode) {
                // Changes that arrive within the second share one pending message, so a burst of
                // progress updates causes one refresh.
                if (!mHandler.hasMessages(0)) {
                    mHandler.sendEmptyMessageDelayed(0, 1000);
                }
            }

        }
    };
    private Cursor mCursor;
    // requeries the cursor and refreshes the list
    private MyHandler mHandler = new MyHandler(mActivity) {
        @Override
        public void handleMessage(Message msg) {
            // If requery fails, the old data stays on screen.
            if (mCursor.requery()) {
                // Read before generateData refills the lists, so it tells whether there were no
                // groups before this refresh.
                boolean wasEmpty = mUploadGroupList.isEmpty();
                generateData();
                mAdapter.notifyDataSetChanged();
                // Groups that appear with the first upload start expanded, as in onCreateView.
                for (int i = 0; wasEmpty && i < mUploadGroupList.size(); ++i) {
                    mUploadListView.expandGroup(i);
                }
            }
        }
    };
    private ActionMode mActionMode;
    private UploadManager mUploadManager;

    private Button mBtnDelete;
    private View mToolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mUploadManager = new UploadManager(mActivity.getContentResolver());
        // The activity manages the cursor's lifecycle; generateData fills the lists before any
        // view exists, so onCreateView can expand the groups right away.
        mCursor = mUploadManager.query();
        mActivity.startManagingCursor(mCursor);
        generateData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.download_fragment, container, false);
        mUploadListView = (PinnedHeaderExpandableListView) view.findViewById(R.id.download_list_view);
        mToolbar = view.findViewById(R.id.toolbar);
        mBtnDelete = (Button) view.findViewById(R.id.delete);
        mBtnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the adapter's live set. Finishing the mode does not clear it, so it can
                // still be read afterward.
                Set<UploadAdapter.Position> checkedPositions = mAdapter.getCheckedItems();
                // Finishing first sets mActionMode to null, so the content changes caused by the
                // removals pass the observer's check and refresh the list.
                mActionMode.finish();
                for (UploadAdapter.Position pos : checkedPositions) {
                    // Removes by the id recorded when the row was checked.
                    mUploadManager.removeUpload(pos.id);
                }
            }
        });
        mAdapter = new UploadAdapter(mActivity, mUploadManager, mUploadGroupList, mUploadChildList);
        mUploadListView.setAdapter(mAdapter);

        EmptyView emptyView = (EmptyView) view.findViewById(android.R.id.empty);
        emptyView.setEmptyText(R.string.no_upload_record);
        mUploadListView.setEmptyView(emptyView);
        // With no records there are no groups, and the empty view shows instead.
        for (int i = 0; i < mUploadGroupList.size(); ++i) {
            mUploadListView.expandGroup(i);
        }
        mUploadListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Outside action mode the click does nothing, but returning true still consumes
                // it.
                if (null != mActionMode) {
                    mAdapter.setItemChecked(groupPosition, childPosition);
                    mActionMode.invalidate();
                }
                return true;
            }

        });
        mUploadListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                boolean handled = false;
                // currently active, just return false
                if (null != mActionMode) {
                    return handled;
                }
                // Only child rows start a selection; a long press on a group header returns false.
                int type = ExpandableListView.getPackedPositionType(id);
                if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                    int groupPos = ExpandableListView.getPackedPositionGroup(id);
                    int childPos = ExpandableListView.getPackedPositionChild(id);
                    // The action mode must exist before checking, because onPrepareActionMode
                    // reads the checked count for its title.
                    // the set outlives the last selection, so a new one starts empty
                    mAdapter.uncheckAll();
                    mActionMode = mActivity.startActionMode(UploadFragment.this);
                    mAdapter.setItemChecked(groupPos, childPos);
                    // started select mode
                    mActionMode.invalidate();
                    handled = true;
                }
                return handled;
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The observer is active only between onResume and onPause; true also covers URIs below
        // CONTENT_URI.
        mActivity.getContentResolver().registerContentObserver(Uploads.CONTENT_URI, true, mUploadObserver);
    }

    @Override
    public void onPause() {
        super.onPause();
        mActivity.getContentResolver().unregisterContentObserver(mUploadObserver);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding the fragment ends any selection in progress.
        if (hidden && null != mActionMode) {
            mActionMode.finish();
        }
    }

    private void generateData() {
        List<TransItem> uploadingList = new ArrayList<TransItem>();
        List<TransItem> successList = new ArrayList<TransItem>();
        if (mCursor.moveToFirst()) {
            // moveToFirst is false for an empty cursor, leaving both lists empty.
            do {
                TransItem item = new TransItem();
                item.id = mCursor.getLong(mCursor.getColumnIndex("_id"));
                item.path = mCursor.getString(mCursor.getColumnIndex("path"));
                // Byte counts are read as long, so sizes above the int range fit.
                item.totalBytes = mCursor.getLong(mCursor.getColumnIndex("total_bytes"));
                item.currentBytes = mCursor.getLong(mCursor.getColumnIndex("offset_bytes"));
                item.status = mCursor.getInt(mCursor.getColumnIndex("status"));
                item.speed = mCursor.getLong(mCursor.getColumnIndex("speed"));
                item.lastMod = mCursor.getLong(mCursor.getColumnIndex("lastmod"));
                // Only success goes to the second list; every other status, including errors and
                // pending, goes to the first.
                if (item.status == Uploads.STATUS_SUCCESS) {
                    successList.add(item);
                } else {
                    uploadingList.add(item);
                }
            } while (mCursor.moveToNext());
        }

        // Cleared in place because the adapter holds these same list objects.
        mUploadGroupList.clear();
        mUploadChildList.clear();
        // Group titles are added only when at least one record exists, but both child lists are
        // always added. Indices 0 and 1 of the child list therefore stay valid while the group
        // count is 0. With two running uploads and none finished, both groups show, with counts 2
        // and 0.
        if (uploadingList.size() > 0 || successList.size() > 0) {
            mUploadGroupList.add(mActivity.getString(R.string.trans_uploading));
            mUploadGroupList.add(mActivity.getString(R.string.trans_upload_success));
        }
        mUploadChildList.add(uploadingList);
        mUploadChildList.add(successList);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Shows the toolbar that holds the delete button.
        mToolbar.setVisibility(View.VISIBLE);
        // The rows switch to checkboxes on the notifyDataSetChanged from setItemChecked, which
        // follows in the long-click path.
        mAdapter.setActionMode(true);
        mode.getMenuInflater().inflate(R.menu.item_select_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        int count = mAdapter.getCheckedItemCount();
        mBtnDelete.setEnabled(count > 0);
        // mActionMode is assigned only when startActionMode returns, so a prepare during that call
        // leaves the title alone.
        if (null != mActionMode) {
            mActionMode.setTitle(getResources().getQuantityString(R.plurals.selected_items, count, count));
        }
        // With 3 of 5 rows checked, select-all is shown. With all 5 checked, unselect-all is shown
        // instead.
        menu.findItem(R.id.action_select_all).setVisible(count != mAdapter.getAllChildrenCount());
        menu.findItem(R.id.action_unselect_all).setVisible(count == mAdapter.getAllChildrenCount());
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == R.id.action_select_all) {
            mAdapter.checkAll();
            // Invalidate reruns onPrepareActionMode to update the title, button and menu.
            mActionMode.invalidate();
            return true;
        }
        if (item.getItemId() == R.id.action_unselect_all) {
            mAdapter.uncheckAll();
            mActionMode.invalidate();
            return true;
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        mToolbar.setVisibility(View.GONE);
        // The checked set is not cleared here; the next selection clears it when it starts.
        mActionMode = null;
        mAdapter.setActionMode(false);
    }

}
