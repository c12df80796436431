/*
 * Shows the photos of one tag named in the launching intent and lets the user open, download or
 * move them. Loads run through PhotoIndexAsyncTask with the action chosen once in onCreate, start
 * from onResume or a pull-to-refresh, and deliver their list to mHandler, which refills
 * mPhotoList, the list the adapter displays. Selection uses mActionModeCallback, passed to the
 * adapter. Its move button starts AllAlbumActivity for a result, onActivityResult turns the
 * checked positions into md5 values in mCheckPhotoList and starts a move task, and mHandler then
 * drops the moved photos from the grid.
 */
package com.galdarix.homecloud.photo;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.galdarix.homecloud.R;
import com.galdarix.homecloud.WithToolbarActivity;
import com.galdarix.homecloud.entity.CommonFileInfo;
import com.galdarix.homecloud.file.adapter.LocalAlbumAdapter;
import com.galdarix.homecloud.file.helper.FileActionHelper;
import com.galdarix.homecloud.photo.helper.PhotoIndexAction;
import com.galdarix.homecloud.photo.helper.PhotoIndexAsyncTask;
import com.galdarix.homecloud.photo.helper.PhotoIndexHelper;
import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import com.galdarix.homecloud.support.utils.Constants.PhotoTagIds;
import com.galdarix.homecloud.support.utils.MyHandler;
import com.galdarix.homecloud.view.EmptyView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PhotoGridActivity extends WithToolbarActivity {

    private PtrClassicFrameLayout mPtrFrame;
    private GridView mPhotoGridView;
    private LocalAlbumAdapter mAdapter;
    /**
     * The adapter is built on this same list, so every change here must be followed by
     * notifyDataSetChanged on mAdapter for the grid to match.
     */
    private ArrayList<CommonFileInfo> mPhotoList = new ArrayList<CommonFileInfo>();
    /**
     * Kept as the intent string and parsed with Integer.valueOf wherever a number is needed, so a
     * missing or non-numeric extra throws NumberFormatException in onCreate.
     */
    private String mTagId;
    private int mAction;
    /**
     * Starts true, so the first onResume loads; onActivityResult sets it false and nothing sets it
     * back.
     */
    private boolean mNeedRefresh = true;
    /**
     * Holds the md5 values picked for the current move. The same list object is passed to the move
     * task and is then emptied by mHandler.
     */
    private List<String> mCheckPhotoList = new ArrayList<String>();
    /**
     * Handles results posted by PhotoIndexAsyncTask. The what values are the action codes this
     * activity passes to the task: the filter and unclassified actions load a list and the move
     * action moves photos.
     */
    private MyHandler mHandler = new MyHandler(this) {

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            int action = msg.what;
            Object obj = msg.obj;
            switch (action) {
                case PhotoIndexAction.PHOTO_INDEX_FILTER_BY_TAG:
                case PhotoIndexAction.PHOTO_INDEX_GET_PEOPLE_UNCLASSIFIED_PHOTO:
                case PhotoIndexAction.PHOTO_INDEX_GET_ALL_UNCLASSIFIED_PHOTO:
                    // A null result is a failed load. Nothing is cleared, so photos already on
                    // screen stay and only a toast is shown; with nothing on screen the empty view
                    // shows the error.
                    if (obj == null) {
                        if (mPhotoList.size() > 0) {
                            showToast(R.string.filter_photo_fail);
                        } else {
                            showEmptyError();
                        }
                    } else {
                        List<CommonFileInfo> fileList = (List<CommonFileInfo>) obj;
                        // Cleared before the copy so a refresh replaces the grid rather than
                        // appending to it.
                        mPhotoList.clear();
                        if (fileList.isEmpty()) {
                            // The list is now empty, so the grid shows mEmptyView, the view set as
                            // its empty view in onCreate, with this text.
                            mEmptyView.setEmptyText(R.string.empty_no_picture);
                        } else {
                            mPhotoList.addAll(fileList);
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                    // Runs for success and failure alike, so the pull-to-refresh header always
                    // closes, including after a load started from onResume.
                    mPtrFrame.refreshComplete();
                    break;
                case PhotoIndexAction.PHOTO_INDEX_MOVE_TO_TAG:
                    boolean result = (Boolean) obj;
                    if (result) {
                        // Walks both lists from the end so that removing an element does not shift
                        // indexes that are still to be visited. Every photo with a moved md5 leaves
                        // the grid, since the md5 names them all.
                        for (int i = mCheckPhotoList.size() - 1; i >= 0; i--) {
                            String md5 = mCheckPhotoList.get(i);
                            for (int j = mPhotoList.size() - 1; j >= 0; j--) {
                                if (md5.equals(mPhotoList.get(j).md5)) {
                                    mPhotoList.remove(j);
                                }
                            }
                            // Each entry leaves mCheckPhotoList once, after its photos, while the
                            // outer loop is still running. The clear below empties the list
                            // whatever matched.
                            mCheckPhotoList.remove(i);
                        }
                        mAdapter.notifyDataSetChanged();
                    } else {
                        showToast(R.string.move_photo_fail);
                    }
                    // Cleared on success and on failure, and again before the next pick is read,
                    // so md5 values never carry over to the next move.
                    mCheckPhotoList.clear();
                    break;
            }
        }
    };
    private ActionMode.Callback mActionModeCallback = new ActionModeCallback();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_grid_activity);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mTagId = getIntent().getStringExtra("com.galdarix.homecloud.photoindex.TAG_ID");
        setTitle(getIntent().getStringExtra("com.galdarix.homecloud.photoindex.TAG_NAME"));
        mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.ptr_frame);
        mPhotoGridView = (GridView) findViewById(R.id.photo_grid_view);
        // mEmptyView is not declared here, so it is inherited from WithToolbarActivity.
        mEmptyView = (EmptyView) findViewById(android.R.id.empty);
        mPhotoGridView.setEmptyView(mEmptyView);
        // The adapter gets a prefix built from the host and the current token that ends in path=.
        String prefixUrl = mApp.getHost() + "/api/v1/download?token=" + mApp.getToken() + "&path=";
        mAdapter = new LocalAlbumAdapter(savedInstanceState, mPhotoList, mActionModeCallback, prefixUrl);
        mAdapter.setAdapterView(mPhotoGridView);
        // Picks the load action from the tag id: -4 gives the people unclassified photos, -2 all
        // unclassified photos and any other id the photos filtered by that tag.
        if (Integer.valueOf(mTagId) == PhotoTagIds.TAG_PEOPLE_UNCLASSIFIED) {
            mAction = PhotoIndexAction.PHOTO_INDEX_GET_PEOPLE_UNCLASSIFIED_PHOTO;
        } else if (Integer.valueOf(mTagId) == PhotoTagIds.TAG_DEFAULT) {
            mAction = PhotoIndexAction.PHOTO_INDEX_GET_ALL_UNCLASSIFIED_PHOTO;
        } else {
            mAction = PhotoIndexAction.PHOTO_INDEX_FILTER_BY_TAG;
        }
        mAdapter.caculateItemSize();
        mAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                // The position indexes into mPhotoList, which is sent whole, so the browser can
                // page through every photo of this tag starting at the tapped one.
                bundle.putInt("com.galdarix.homecloud.image.POSITION", position);
                bundle.putParcelableArrayList("com.galdarix.homecloud.image.List", mPhotoList);
                bundle.putString("com.galdarix.homecloud.photoindex.TAG_ID", mTagId);
                Intent intent = new Intent();
                intent.putExtras(bundle);
                intent.setClass(PhotoGridActivity.this, PhotoBrowserActivity.class);
                startActivity(intent);
            }
        });
        // Touches are held by the frame while a refresh runs, so the grid cannot be scrolled or
        // tapped during a load.
        mPtrFrame.setInterceptEventWhileWorking(true);
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mPtrFrame.setPtrHandler(new PtrHandler() {

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // An empty grid can always be pulled. Otherwise the pull is allowed only when the
                // grid can be pulled down at its top, so scrolling up through a long grid does not
                // start a refresh.
                return mPhotoList.size() == 0 ? true : PtrDefaultHandler.checkContentCanBePulledDown(frame,
                        mPhotoGridView, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Each refresh builds a new task and helper, since an AsyncTask can be executed
                // only once.
                new PhotoIndexAsyncTask(PhotoGridActivity.this, mHandler, mAction, new PhotoIndexHelper(mApp))
                        .execute(mTagId);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mNeedRefresh) {
            // Reloads with the same action and tag id as a pull-to-refresh, but without showing
            // the refresh header.
            new PhotoIndexAsyncTask(this, mHandler, mAction, new PhotoIndexHelper(mApp)).execute(mTagId);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Android calls this before onResume, so the resume that follows the return from
        // AllAlbumActivity does not reload over the move. Because the flag never becomes true
        // again, no later resume reloads either.
        mNeedRefresh = false;
        // Request code 0 is the one used by startActivityForResult in ActionModeCallback.onClick.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            // A missing extra gives -1, which fails the targetTagId > 0 test below, so no move
            // starts.
            int targetTagId = data.getIntExtra("com.galdarix.homecloud.photoindex.TAG_ID", -1);
            int tagId = Integer.valueOf(mTagId);
            // A pick that started no move leaves its md5 values here, so they are dropped first.
            mCheckPhotoList.clear();
            Set<Long> set = mAdapter.getCheckedItems();
            Iterator<Long> iter = set.iterator();
            while (iter.hasNext()) {
                // The checked ids are used as positions in mPhotoList. For example, with items 0
                // and 3 checked, the md5 values of those two photos are collected.
                CommonFileInfo info = mPhotoList.get(iter.next().intValue());
                mCheckPhotoList.add(info.md5);
            }
            // The selection and the action mode end here whether or not a move is started below.
            mAdapter.uncheckAll();
            mAdapter.finishActionMode();
            // A move starts only for a positive target that differs from the current tag, so
            // picking the current tag does nothing.
            if (targetTagId > 0 && targetTagId != tagId) {
                new PhotoIndexAsyncTask(this, mHandler, PhotoIndexAction.PHOTO_INDEX_MOVE_TO_TAG,
                        new PhotoIndexHelper(mApp), true).execute(mCheckPhotoList,
                        tagId > 0 ? tagId : PhotoTagIds.TAG_PEOPLE_UNCLASSIFIED, targetTagId);
            }
        }
    }

    /**
     * Runs the selection mode. While it is active, pull-to-refresh is off and a custom toolbar
     * with download and move buttons replaces the normal one.
     */
    private class ActionModeCallback implements ActionMode.Callback, View.OnClickListener {

        @SuppressLint("InflateParams")
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Turned back on in onDestroyActionMode, so a refresh cannot replace mPhotoList while
            // checked positions still point into it.
            mPtrFrame.setEnabled(false);
            View view = LayoutInflater.from(PhotoGridActivity.this).inflate(R.layout.photo_toolbar, null);
            showToolbar(view);
            View btnDownload = view.findViewById(R.id.action_download);
            View btnMove = view.findViewById(R.id.action_move);
            btnDownload.setOnClickListener(this);
            btnMove.setOnClickListener(this);
            mode.getMenuInflater().inflate(R.menu.item_select_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Select all shows while some photo is unchecked and unselect all shows once every
            // photo is checked. With an empty grid both counts are 0, so only unselect all shows.
            menu.findItem(R.id.action_select_all).setVisible(
                    mAdapter.getCheckedItemCount() != mPhotoList.size() ? true : false);
            menu.findItem(R.id.action_unselect_all).setVisible(
                    mAdapter.getCheckedItemCount() == mPhotoList.size() ? true : false);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.action_select_all) {
                mAdapter.checkAll();
                return true;
            } else if (item.getItemId() == R.id.action_unselect_all) {
                // Unchecking everything also ends the action mode, since nothing is left to act
                // on.
                mAdapter.uncheckAll();
                mAdapter.finishActionMode();
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mPtrFrame.setEnabled(true);
            hideToolbar();
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.action_download:
                    // The checked positions are mapped to file paths here, before finishActionMode
                    // runs, so they are read while the selection still exists.
                    List<String> downloadList = new ArrayList<String>();
                    Set<Long> checkedIds = mAdapter.getCheckedItems();
                    Iterator<Long> iter = checkedIds.iterator();
                    while (iter.hasNext()) {
                        CommonFileInfo info = mPhotoList.get(iter.next().intValue());
                        downloadList.add(info.path);
                    }
                    showToast(R.string.add_to_download);
                    mAdapter.finishActionMode();
                    FileActionHelper.newInstance(mApp).downloadFile(downloadList);
                    break;
                case R.id.action_move:
                    Intent intent = new Intent();
                    intent.setClass(PhotoGridActivity.this, AllAlbumActivity.class);
                    // AllAlbumActivity's pick comes back to onActivityResult with request code 0;
                    // the checked items are read there, not here.
                    startActivityForResult(intent, 0);
                    break;
            }
        }
    };
}
