/*
 * Searches the user's cloud files by keyword and lists the matches, opening each match in a way
 * chosen by its file type. The search runs on a worker thread and posts its results back through
 * mHandler, where the list is refilled. Each keyword searched is saved in preferences and offered
 * again as a suggestion in the keyword field.
 */
package com.galdarix.homecloud.file;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdarix.homecloud.BaseActivity;
import com.galdarix.homecloud.R;
import com.galdarix.homecloud.entity.CommonFileInfo;
import com.galdarix.homecloud.file.adapter.SearchResultAdapter;
import com.galdarix.homecloud.file.helper.FileActionHelper;
import com.galdarix.homecloud.file.helper.FileHelper;
import com.galdarix.homecloud.support.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 
 * 功能描述：文件搜索
 * 文件名：FileSearchActivity.java
*/
public class FileSearchActivity extends BaseActivity implements View.OnClickListener{
	private ImageView mImgBack;
	private ImageView mImgSearch;
	private ProgressBar mPbSearch;
	
	private AutoCompleteTextView mTvKeyword;
	private ListView mListView;
	private TextView mEmptyView;
	private List<CommonFileInfo> mFileList = new ArrayList<CommonFileInfo>();
	private SearchResultAdapter mAdapter;
	private ArrayAdapter<String> mKeywordAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActionBar.hide();
		setContentView(R.layout.file_search_activity);
		
		mImgBack = (ImageView)findViewById(R.id.back);
		mImgSearch = (ImageView)findViewById(R.id.search);
		mPbSearch = (ProgressBar)findViewById(R.id.progress);
		mImgBack.setOnClickListener(this);
		mImgSearch.setOnClickListener(this);
		
		mTvKeyword = (AutoCompleteTextView)findViewById(R.id.keyword);
		// The saved keywords are loaded once here. After that, storeRecentKeyword keeps the
		// dropdown in step with preferences.
		Set<String> keywordSet =  mSp.getStringSet("keyword", new HashSet<String>());
		// backed by a modifiable list so storeRecentKeyword can clear and refill it
		mKeywordAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, new ArrayList<String>(keywordSet));
		mTvKeyword.setAdapter(mKeywordAdapter);
		// Suggestions appear after one typed character.
		mTvKeyword.setThreshold(1);
		mTvKeyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
               if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            	   search();
            	   return true;
               }
               return false;
            }
        });
		mListView = (ListView)findViewById(R.id.file_list);
		mEmptyView = (TextView)findViewById(android.R.id.empty);
		
		final String prefixUrl = mApp.getHost() + "/api/v1/download?token=" + mApp.getToken() + "&path=";
		
		mAdapter = new SearchResultAdapter(this, new FileHelper(FileSearchActivity.this), mFileList, prefixUrl);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				CommonFileInfo fileInfo = mFileList.get(position);
				// The file type is taken from the icon resource chosen for the file's extension,
				// so the cases below follow FileHelper's icon mapping.
				int fileType = FileHelper.getFileIcon(FileHelper.getExtFromFilename(fileInfo.path));
				Intent intent = new Intent(Intent.ACTION_VIEW);
				switch(fileType) {
				case R.drawable.ic_list_audiofile:
					// Audio and video are streamed from the same download URL that the adapter's
					// prefix uses, with the path encoded as a single query value.
					Uri uri = Uri.parse(mApp.getHost() + "/api/v1/download?token=" + mApp.getToken() + "&path=" + Uri.encode(fileInfo.path));
					intent.setDataAndType(uri, "audio/*");
					startActivity(intent);
					break;
				case R.drawable.ic_list_video:
					uri = Uri.parse(mApp.getHost() + "/api/v1/download?token=" + mApp.getToken() + "&path=" + Uri.encode(fileInfo.path));
					intent.setDataAndType(uri, "video/*");
					startActivity(intent);
					break;
				case R.drawable.ic_list_image:
					Bundle bundle = new Bundle();
					ArrayList<CommonFileInfo> picList = new ArrayList<CommonFileInfo>();
					// The browser receives only the image results, so the tapped position is
					// recounted among images. For results [a.txt, p1.jpg, p2.jpg], tapping p2.jpg
					// gives [p1.jpg, p2.jpg] and position 1.
					for(int i = 0; i < mFileList.size(); i ++) {
						CommonFileInfo info = mFileList.get(i);
						if(FileHelper.getFileIcon(FileHelper.getExtFromFilename(info.path)) == R.drawable.ic_list_image) {
							picList.add(info);
						}
					}
					int curPosition = 0;
					for(int i = 0; i < picList.size(); i ++) {
						CommonFileInfo info = picList.get(i);
						// picList holds the same objects as mFileList, so the tapped item's path
						// is the same string reference and matches here.
						if(info.path == fileInfo.path) {
							curPosition = i;
							break;
						}
					}
					bundle.putInt("com.galdarix.homecloud.image.POSITION", curPosition);
					bundle.putParcelableArrayList("com.galdarix.homecloud.image.List", picList);
					intent.putExtras(bundle);
					intent.setClass(FileSearchActivity.this, PictureBrowserActivity.class);
					startActivity(intent);
					break;
				default:
					// Any other type goes to openCloudFile. A result of -1 adds nothing to the
					// download list, and any other value is recorded with the app.
					long task = FileActionHelper.newInstance(mApp).openCloudFile(fileInfo.path);
					if(task != -1) {
						mApp.addToDownloadList(task);
					}
					break;
				}
			}
			
		});
	}
	
	@Override
	public void onClick(View view) {
		if(view.getId() == R.id.back) {
			finish();
		} else if(view.getId() == R.id.search) {
			search();
		}
	}
	
	private void search() {
   	    final String keyword =  mTvKeyword.getText().toString();
   	    // The dropdown closes even when the keyword is empty, and in that case no search starts.
   	    mTvKeyword.dismissDropDown();
		if(!TextUtils.isEmpty(keyword)) {
			storeRecentKeyword(keyword);
			mPbSearch.setVisibility(View.VISIBLE);
			// The progress bar replaces the list until the posted results arrive.
			mListView.setVisibility(View.GONE);
			new Thread(new Runnable() {
				@Override
				public void run() {
					// FileActionHelper.search runs on this worker thread, so it never blocks the
					// UI. Its result is handed to the main thread through mHandler.
					final List<CommonFileInfo> found = FileActionHelper.newInstance(mApp).search(keyword);
					mHandler.post(new Runnable(){
						@Override
						public void run() {
							// the adapter's list changes on the main thread only
							mFileList.clear();
							mFileList.addAll(found);
							Utils.hideInputMethod(FileSearchActivity.this);
							mPbSearch.setVisibility(View.GONE);
							mListView.setVisibility(View.VISIBLE);
							// The empty view is attached only after the first search, so "no
							// results" is not shown before anything has been searched.
							mListView.setEmptyView(mEmptyView);
							mAdapter.notifyDataSetChanged();
							
						}
						
					});
				}
			}).start();
		}
	}
	
	private void storeRecentKeyword(String keyword) {
		// Keywords are kept as a set, so searching the same keyword again adds no duplicate
		// suggestion.
		Set<String> keywordSet =  mSp.getStringSet("keyword", new HashSet<String>());
	    keywordSet.add(keyword);
	    // The key is removed and committed before the put, so the following put is written as a
	    // change even when keywordSet is the instance the preferences returned.
	    mSp.edit().remove("keyword").commit();
	    mSp.edit().putStringSet("keyword", keywordSet).commit();
	    mKeywordAdapter.clear();
	    // The dropdown is refilled from the saved set, which keeps it matching what will load on
	    // the next start.
	    mKeywordAdapter.addAll(keywordSet);
	    mKeywordAdapter.notifyDataSetChanged();
	}

}
