/*
 * Lets the user browse the cloud folders stored in the CloudFile content provider and pick one.
 * mCurrentPath drives the screen: the loader queries folders whose parent_path equals it, and list
 * or breadcrumb clicks change it and restart loader 0. onLoadFinished then refills mFolderList and
 * rebuilds the breadcrumb row. The path always starts and ends with "/". onMove returns it to the
 * caller as the com.galdarix.homecloud.file.PATH extra with RESULT_OK.
 */
package com.galdarix.homecloud.file;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galdarix.homecloud.BaseActivity;
import com.galdarix.homecloud.R;
import com.galdarix.homecloud.entity.BaseFileInfo;
import com.galdarix.homecloud.file.adapter.CloudFolderAdapter;
import com.galdarix.homecloud.file.provider.CloudFile;
import com.galdarix.homecloud.view.EmptyView;

import java.util.ArrayList;
import java.util.List;

public class CloudFolderActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	private CloudFolderAdapter mAdapter;
	private ListView mFolderListView;
	/**
	 * Backs the adapter; onLoadFinished clears and refills this same list and then notifies the
	 * adapter.
	 */
	private List<BaseFileInfo> mFolderList = new ArrayList<BaseFileInfo>();
	private String mCurrentPath = "/";

	/**
	 * Breadcrumb row: child 0 is the root label from the layout, and each later child is a label
	 * for one path segment.
	 */
	private LinearLayout mLayoutPath;
	private EmptyView mEmptyView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cloud_folder_activity);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mFolderListView = (ListView) findViewById(R.id.fold_list_view);
		mEmptyView = (EmptyView) findViewById(android.R.id.empty);

		mLayoutPath = (LinearLayout) findViewById(R.id.folder_path_linear);

		mAdapter = new CloudFolderAdapter(this, mFolderList);
		mFolderListView.setAdapter(mAdapter);
		mFolderListView.setEmptyView(mEmptyView);

		mFolderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// path holds only the folder's file_name, so appending it plus "/" moves one level
				// down; for example, "/a/" and "b" give "/a/b/".
				String path = mFolderList.get(position).path;
				mCurrentPath = mCurrentPath + path + "/";
				getLoaderManager().restartLoader(0, null, CloudFolderActivity.this);
			}
		});
		
		getLoaderManager().initLoader(0, null, this);
	}

	/**
	 * Closes without setting a result, so the caller gets RESULT_CANCELED.
	 */
	public void onCancel(View view) {
		finish();
	}

	public void onMove(View view) {
		Intent intent = new Intent();
		intent.putExtra("com.galdarix.homecloud.file.PATH", mCurrentPath);
		setResult(RESULT_OK, intent);
		
		finish();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		mEmptyView.setLoadingImage(R.drawable.empty_loading);
		// folders only: dirtype 0 marks plain files
		return new CursorLoader(this, CloudFile.CLOUD_FILE_CONTENT_URI,
				new String[] { "file_name", "modified_time" }, "parent_path=? AND dirtype!=?",
				new String[] { mCurrentPath, "0" }, "file_name ASC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Cleared first so that an empty query leaves no rows from the previous folder.
		mFolderList.clear();
		if (data != null && data.moveToFirst()) {
			do {
				BaseFileInfo info = new BaseFileInfo();
				info.mtime = data.getLong(data.getColumnIndex("modified_time"));
				// The file_name column is stored in info.path, and the item click builds the next
				// path from it.
				info.path = data.getString(data.getColumnIndex("file_name"));
				mFolderList.add(info);
			} while (data.moveToNext());
		} else {
			// Only a null or empty cursor swaps the loading image for the no-folder message.
			mEmptyView.setEmptyImage(R.drawable.empty_no_data);
			mEmptyView.setEmptyText(R.string.empty_no_folder);
		}
		generatePathView();
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	/**
	 * Removes every crumb after the root label, or, when the root is the only child, labels it and
	 * makes it jump back to "/". It then adds one label per segment of mCurrentPath, tagged with
	 * its 1-based depth.
	 */
	private void generatePathView() {
		int counts = mLayoutPath.getChildCount();
		if (counts > 1) {
			mLayoutPath.removeViews(1, counts - 1);
		} else if (counts <= 1) {
			TextView textView = (TextView) mLayoutPath.getChildAt(0);
			textView.setText(mApp.getResources().getString(R.string.path_root));
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mCurrentPath = "/";

					getLoaderManager().restartLoader(0, null, CloudFolderActivity.this);

					int counts = mLayoutPath.getChildCount();
					if (counts > 1) {
						mLayoutPath.removeViews(1, counts - 1);
					}
				}
			});
		}

		if (!"/".equals(mCurrentPath)) {
			// Dropping the leading slash and splitting discards the trailing empty piece: "/a/b/"
			// gives ["a", "b"], tagged 1 and 2.
			String paths[] = mCurrentPath.substring(1, mCurrentPath.length()).split("/");
			for (int i = 0; i < paths.length; i++) {
				TextView textView = new TextView(mApp);
				textView.setText(paths[i]);
				textView.setTextSize(18);
				textView.setTag(i + 1);
				
				ColorStateList csl = mApp.getResources().getColorStateList(R.drawable.file_path_selector);
				textView.setTextColor(csl);
				textView.setGravity(Gravity.CENTER_VERTICAL);
				textView.setCompoundDrawablePadding(15);
				textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.file_path_two, 0, 0, 0);
				textView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Rebuilds the path from the first tag crumb labels: tapping the label
						// tagged 2 on "/a/b/c/" gives "/a/b/".
						int tag = (Integer) v.getTag();
						StringBuffer buffer = new StringBuffer();
						buffer.append("/");
						for (int i = 0; i < tag; i++) {
							TextView tv = (TextView) mLayoutPath.getChildAt(i + 1);
							buffer.append(tv.getText() + "/");
						}
						mCurrentPath = buffer.toString();
						
						getLoaderManager().restartLoader(0, null, CloudFolderActivity.this);
					}
				});
				mLayoutPath.addView(textView);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// At the root, back closes the picker. Otherwise it moves up one level: "/a/b/" loses its
		// trailing slash to give "/a/b", is cut at the last slash to "/a", and becomes "/a/". In
		// the same way, "/a/" becomes "/".
		if (mCurrentPath.equals("/")) {
			finish();
		} else {
			int slashPosition = mCurrentPath.substring(0, mCurrentPath.length() - 1).lastIndexOf("/");
			String path = mCurrentPath.substring(0, slashPosition);

			mCurrentPath = path + "/";
			getLoaderManager().restartLoader(0, null, this);
		}
	}
}
