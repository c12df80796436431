/*
 * Lets the user pick a download folder by browsing writable, non-hidden subfolders, starting at
 * the external storage root. Tapping a row moves into that folder. Back climbs one level, and at
 * the root it closes the screen. OK saves the adapter's checked item under "download_path" and
 * returns RESULT_OK. mCurrPath holds the current folder, and mDirectoryList is the list the
 * adapter reads, which listFile refills in place.
 */
package com.galdarix.homecloud.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdarix.homecloud.BaseActivity;
import com.galdarix.homecloud.R;
import com.galdarix.homecloud.file.adapter.LocalFolderAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadPathActivity extends BaseActivity {
	
	private HorizontalScrollView mSvPath;
	
	private TextView mTvPath;

	private ListView mLocalDirectoryListView;
	
	private Button mBtnOk;
	
	private List<String> mDirectoryList = new ArrayList<String>();
	
	private LocalFolderAdapter mAdapter;
	
	private String mCurrPath = Environment.getExternalStorageDirectory().getAbsolutePath();
	
	/**
	 * This listener only enables OK. Disabling happens in listFile when a folder change leaves
	 * nothing checked.
	 */
	private LocalFolderAdapter.OnItemCheckListener mListener = new LocalFolderAdapter.OnItemCheckListener() {
		@Override
		public void onItemChecked() {
			if (!TextUtils.isEmpty(mAdapter.getCheckedItem())) {
				mBtnOk.setEnabled(true);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActionBar.setDisplayHomeAsUpEnabled(true);	
		setContentView(R.layout.download_path_activity);
		
		mSvPath = (HorizontalScrollView) findViewById(R.id.path_scrollview);
        mTvPath = (TextView) findViewById(R.id.folder_path);
        mLocalDirectoryListView = (ListView) findViewById(R.id.local_directory_list);
        mBtnOk = (Button) findViewById(R.id.ok);
        
        mLocalDirectoryListView.setEmptyView(findViewById(android.R.id.empty));
        
        mAdapter = new LocalFolderAdapter(this, mDirectoryList);
        mAdapter.setOnItemCheckListener(mListener);
        mLocalDirectoryListView.setAdapter(mAdapter);
        mLocalDirectoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Entries are full paths, so the tapped row becomes the new current folder. The
				// check is cleared because it belonged to the previous listing.
				mCurrPath = mDirectoryList.get(position);
				mAdapter.clearCheckedItem();
				listFile(mCurrPath);
			}
		});
        
        mBtnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String path = mAdapter.getCheckedItem();
				SharedPreferences.Editor editor = mSp.edit();
                // With nothing checked, the external storage root is saved instead.
                if (TextUtils.isEmpty(path)) {
                	path = Environment.getExternalStorageDirectory().getAbsolutePath();
                }
                editor.putString("download_path", path).commit();
                setResult(RESULT_OK);
                finish();
			}
		});
		
		listFile(mCurrPath);
	}
	
	public void onOkClick(View view) {
		
	}

	@Override
	public void onBackPressed() {
		if (mCurrPath.equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
			finish();
		} else {
			// Drops the last path segment. The final character is skipped so that a trailing slash
			// is not matched. For "/a/b/c" the last "/" is at index 4, giving "/a/b".
			int index = mCurrPath.substring(0, mCurrPath.length()-1).lastIndexOf("/");
			mCurrPath = mCurrPath.substring(0,index);
			mAdapter.clearCheckedItem();
			listFile(mCurrPath);
		}
	}
	
	private void listFile(String path) {
		// The list is cleared and refilled rather than replaced, because the adapter holds this
		// same list object.
		mDirectoryList.clear();
		
		File file = new File(path);
		// list() returns null for an unreadable path or a non-directory; the list then stays empty.
		String[] allDirectories = file.list();
		if (allDirectories == null) {
			allDirectories = new String[0];
		}
		for (int i = 0; i < allDirectories.length; i ++) {
			File tempFile = new File(path + "/" + allDirectories[i]);
			// A folder is listed only if it is a directory, is writable and its name does not
			// start with ".".
			if (tempFile.isDirectory() && tempFile.canWrite() && !allDirectories[i].startsWith(".")) {
				mDirectoryList.add(path + "/" + allDirectories[i]);
			}
		}
		// Posted to the handler, so the scroll to the right end runs after this method has set the
		// new path text.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mSvPath.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
			}
		});
		mTvPath.setText(mCurrPath);
		mAdapter.notifyDataSetChanged();
		// A folder change that leaves nothing checked turns OK off until the check listener turns
		// it on again.
		if (TextUtils.isEmpty(mAdapter.getCheckedItem())) {
			mBtnOk.setEnabled(false);
		}
	}

}
