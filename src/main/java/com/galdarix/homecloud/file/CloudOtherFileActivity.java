/*
 * Lists all cloud files of one category chosen by the CATEGORY extra, with pull-to-refresh and a
 * multi-select mode for rename, delete and download. The category index picks the FileType, the
 * title and the list action code. The listing runs as a FileActionAsyncTask whose result reaches
 * mHandler, which refills mFileList, the list the adapter shows. mListFileTask tracks the listing
 * started from onResume or a pull, so another is not started while it runs. Rename and delete list
 * the category again once they finish.
 */
package com.galdarix.homecloud.file;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.galdarix.homecloud.R;
import com.galdarix.homecloud.WithToolbarActivity;
import com.galdarix.homecloud.entity.CommonFileInfo;
import com.galdarix.homecloud.entity.FileFromToInfo;
import com.galdarix.homecloud.file.adapter.CloudOtherFileAdapter;
import com.galdarix.homecloud.file.helper.FileActionAsyncTask;
import com.galdarix.homecloud.file.helper.FileActionHelper;
import com.galdarix.homecloud.file.helper.FileHelper;
import com.galdarix.homecloud.support.lib.multichoiceadapter.MultiChoiceBaseAdapter;
import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import com.galdarix.homecloud.support.utils.MyAsyncTask;
import com.galdarix.homecloud.support.utils.MyHandler;
import com.galdarix.homecloud.view.EmptyView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 
 * 功能描述：云空间分类文件页面（音频、文档、图片、其他）
 * 文件名：CloudOtherFileActivity.java
 * The CATEGORY extra is the FileType ordinal (AUDIO 1, DOC 2, OTHER 3, IMAGE 4); the list action
 * is that ordinal plus one (FILE_ACTION_LIST_BY_AUDIO .. FILE_ACTION_LIST_BY_IMAGE).
*/
public class CloudOtherFileActivity extends WithToolbarActivity{
	/**
	 * The adapter holds this same instance, so it is refilled in place.
	 */
	private List<CommonFileInfo> mFileList = new ArrayList<CommonFileInfo>();
	private MultiChoiceBaseAdapter mFileAdapter;
	private PtrClassicFrameLayout mPtrFrame;
	private ListView mFileListView;
	/**
	 * Last listing started from onResume or a pull; it stays null until the first one.
	 */
	private FileActionAsyncTask mListFileTask;
	private FileType mFileType;
	/**
	 * Action code for FileActionAsyncTask; its result comes back to mHandler under the same code.
	 */
	private int mListAction;
	
	private ActionMode.Callback mActionModeCallback = new FileActionModeCallback();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cloud_other_file_activity);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		
		// Without the extra, the OTHER category is used.
		int category = getIntent().getIntExtra("com.galdarix.homecloud.file.CATEGORY", FileType.OTHER.ordinal());
		mFileType = FileType.values()[category];
		// E.g. category 1 gives FileType.values()[1], list action 2 and the second title below.
		mListAction = category + 1;
		// titles in FileType order: video, audio, doc, other, image
		int[] titles = {R.string.video, R.string.audio, R.string.doc, R.string.other, R.string.picture};
		// The category has to stay within both the five titles and the FileType values.
		setTitle(titles[category]);
		
		mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.ptr_frame);
		mFileListView = (ListView) findViewById(R.id.file_list);
		mEmptyView = (EmptyView) findViewById(android.R.id.empty);
		mFileListView.setEmptyView(mEmptyView);
		
		final String prefixUrl = mApp.getHost() + "/api/v1/download?token=" + mApp.getToken() + "&path=";
		
		mFileAdapter = new CloudOtherFileAdapter(savedInstanceState, mActionModeCallback, category, new FileHelper(this), mFileList, prefixUrl);
		mFileAdapter.setAdapterView(mFileListView);
		mFileAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				CommonFileInfo fileInfo = mFileList.get(position);
				// What a tap does depends on the category, not on the file's extension.
				switch (mFileType) {
				case AUDIO:
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// Audio is streamed from the download URL with the encoded path appended.
					intent.setDataAndType(Uri.parse(prefixUrl + Uri.encode(fileInfo.path)), "audio/*");
					startActivity(intent);
					break;
				case IMAGE:
					Bundle bundle = new Bundle();
					// The whole list serves as the picture set, so the tapped position needs no
					// remapping; a copy of the list goes into the bundle.
					bundle.putInt("com.galdarix.homecloud.image.POSITION", position);
					bundle.putParcelableArrayList("com.galdarix.homecloud.image.List", new ArrayList<CommonFileInfo>(mFileList));
					Intent picIntent = new Intent(CloudOtherFileActivity.this, PictureBrowserActivity.class);
					picIntent.putExtras(bundle);
					startActivity(picIntent);
					break;
				default:
					// Other categories open through a local copy; -1 means nothing was queued.
					long task = FileActionHelper.newInstance(mApp).openCloudFile(fileInfo.path);
					if(task != -1) {
						mApp.addToDownloadList(task);
					}
					break;
				}
			}
		});
		
		mPtrFrame.setInterceptEventWhileWorking(true);
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A pull made while a listing runs starts nothing new; the running listing's
                // result still calls refreshComplete.
                if (null == mListFileTask || mListFileTask.getStatus() == MyAsyncTask.Status.FINISHED) {
                	mListFileTask = new FileActionAsyncTask(mApp, mHandler, mListAction);
                	mListFileTask.executeOnExecutor(MyAsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
            	return PtrDefaultHandler.checkContentCanBePulledDown(frame, mFileListView, header);
            }
        });
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The first listing starts here, since onCreate starts none; coming back to the screen
		// lists again unless a listing is still running.
		if (null == mListFileTask || mListFileTask.getStatus() == MyAsyncTask.Status.FINISHED) {
	    	mListFileTask = new FileActionAsyncTask(mApp, mHandler, mListAction);
	    	mListFileTask.executeOnExecutor(MyAsyncTask.THREAD_POOL_EXECUTOR);
	    }
	}
	
	private class FileActionModeCallback implements ActionMode.Callback, View.OnClickListener {
        private View btnRename;
        private View btnDelete;
        private View btnDownload;
		
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			int size = mFileAdapter.getCheckedItemCount();
			// Rename needs exactly one checked entry.
			btnRename.setEnabled(size == 1);
			btnDelete.setEnabled(size > 0);
			btnDownload.setEnabled(size > 0);
			// Compared with every entry, with no folders left out, so select-all hides only when
			// all entries are checked.
			menu.findItem(R.id.action_select_all).setVisible(size != mFileList.size());
			menu.findItem(R.id.action_unselect_all).setVisible(size == mFileList.size());
			return false;
		}
        
		@SuppressLint("InflateParams")
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Pull-to-refresh is off during selection, so a reload cannot refill mFileList while
			// checked positions point into it.
			mPtrFrame.setEnabled(false);
			// same actions as the video list: rename, delete, download
			View view = LayoutInflater.from(CloudOtherFileActivity.this).inflate(R.layout.cloud_video_toolbar, null);
			showToolbar(view);
			btnRename = view.findViewById(R.id.action_rename);
			btnDelete = view.findViewById(R.id.action_delete);
			btnDownload = view.findViewById(R.id.action_download);
			btnRename.setOnClickListener(this);
			btnDelete.setOnClickListener(this);
			btnDownload.setOnClickListener(this);
			mode.getMenuInflater().inflate(R.menu.item_select_menu, menu);
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			mPtrFrame.setEnabled(true);
			hideToolbar();
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean handled = false;
			if (item.getItemId() == R.id.action_select_all) {
				mFileAdapter.checkAll();
				handled = true;
			} else if (item.getItemId() == R.id.action_unselect_all) {
				mFileAdapter.uncheckAll();
				handled = true;
			}
			return handled;
		}

		@Override
		public void onClick(View view) {
			// Checked positions index into mFileList as it stands now.
			Set<Long> set = mFileAdapter.getCheckedItems();
			switch(view.getId()) {
			case R.id.action_rename:
				Iterator<Long> it = set.iterator();  
				// Rename is enabled only with one checked entry, so the first position is that
				// entry.
				long position = it.next();
				showTextEntryDialog(mFileList.get((int)position));
				break;
			case R.id.action_download:
				List<String> downloadList = new ArrayList<String>();
				Iterator<Long> it2 = set.iterator();  
				while (it2.hasNext()) {
					long position2 = it2.next();
					// Every checked entry is queued; no folder filter is applied here.
					downloadList.add(mFileList.get((int)position2).path);
				}
				mFileAdapter.finishActionMode();
				FileActionHelper.newInstance(mApp).downloadFile(downloadList);
				showToast(R.string.add_to_download);
				break;
			case R.id.action_delete:
				List<CommonFileInfo> deleteList = new ArrayList<CommonFileInfo>();
				Iterator<Long> it3 = set.iterator();  
				while (it3.hasNext()) {
					long position3 = it3.next();
					deleteList.add(mFileList.get((int)position3));
				}
				showDeleteConfirmDialog(deleteList);
				break;
			}
		}
	}
	
	@SuppressLint("InflateParams")
	private void showTextEntryDialog(final CommonFileInfo fileInfo) {
		// name is what the OK button is compared with; parentPath is the folder the renamed file
		// stays in.
		final String name = FileHelper.getFileOrDirectoryName(fileInfo.path);
		final String parentPath = FileHelper.getFileOrDirectoryPath(fileInfo.path);
		final EditText textEntryView = (EditText) LayoutInflater.from(this).inflate(R.layout.dialog_edit_text_entry, null);
		textEntryView.setText(name);
		textEntryView.setSelectAllOnFocus(true);
		textEntryView.requestFocus();
		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(textEntryView, InputMethodManager.SHOW_FORCED);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		final AlertDialog textEntryDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.menu_file_rename)
                .setView(textEntryView).create();
		textEntryDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            	imm.hideSoftInputFromWindow(textEntryView.getWindowToken(), 0);
            	// The selection mode ends as soon as OK is pressed, before the name is checked.
            	mFileAdapter.finishActionMode();
            	String text = textEntryView.getText().toString();
            	// An unchanged name starts no task; the OK button is disabled in that case anyway.
            	if(!text.equals(name)) {
            		String to = parentPath + text;
            		String from = fileInfo.path;
            		// The dirtype is fixed at 0 for every entry of this list.
            		FileFromToInfo fromToInfo =  new FileFromToInfo(parentPath, from, to ,0);
            		    
            		FileActionAsyncTask renameTask = new FileActionAsyncTask(mApp, mHandler, FILE_ACTION_RENAME);
                	renameTask.executeOnExecutor(MyAsyncTask.THREAD_POOL_EXECUTOR, fromToInfo);
                	textEntryDialog.dismiss();
            	}
            }
        });
		textEntryDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            	imm.hideSoftInputFromWindow(textEntryView.getWindowToken(), 0);
            }
        });
		textEntryDialog.show();
		// Fetched after show(), once the dialog has created its buttons.
		final Button btnOk = textEntryDialog.getButton(DialogInterface.BUTTON_POSITIVE);  
		// OK starts disabled; the watcher enables it once the text is non-empty and differs from
		// name.
		btnOk.setEnabled(false);
		textEntryView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String text = textEntryView.getText().toString();
				btnOk.setEnabled(!(TextUtils.isEmpty(text) || name.equals(text)));
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}
	
	private void showDeleteConfirmDialog(final List<CommonFileInfo> deleteList) {
		AlertDialog dialog = new AlertDialog.Builder(this)
		                    .setIcon(android.R.drawable.ic_dialog_alert)
		                    .setTitle(R.string.alert).setMessage(R.string.delete_file_confirm)
		                    .create();
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            	// The delete runs only after confirmation; its result makes mHandler list the
            	// category again.
            	new FileActionAsyncTask(mApp, mHandler, FILE_ACTION_DELETE).execute(deleteList);
            	mFileAdapter.finishActionMode();
            }
        });
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            	dialog.dismiss();
            }
        });
		dialog.show();
	}
	
	// Message codes: 2..5 = file list of the category, 6 = rename, 7 = delete
	@SuppressWarnings("unchecked")
	private MyHandler mHandler = new MyHandler(this) {
		@Override
		public void handleMessage(Message msg) {
			Object obj = msg.obj;
			int infoResId = 0;
			switch (msg.what) {
			case FILE_ACTION_RENAME:
				infoResId = (obj instanceof Boolean && (Boolean)obj) ? R.string.rename_file_success : R.string.rename_file_fail;
				// This relisting task is not stored in mListFileTask, so it does not hold back a
				// pull or onResume.
				new FileActionAsyncTask(mApp, mHandler, mListAction).execute("");
				break;
			case FILE_ACTION_DELETE:
				infoResId = (obj instanceof Boolean && (Boolean)obj) ? R.string.delete_file_success : R.string.delete_file_fail;
				new FileActionAsyncTask(mApp, mHandler, mListAction).execute("");
				break;
			default:
				// A List in obj means the listing worked; anything else counts as failure.
				if(null != obj && obj instanceof List<?>) {
					mFileList.clear();
					mFileList.addAll((List<CommonFileInfo>)obj);
					mFileAdapter.notifyDataSetChanged();
					if(mFileList.size() == 0) {
						mEmptyView.setEmptyText(R.string.no_file);
					}
		        } else {
		        	// On failure the entries already shown stay, with a toast; only an empty
		        	// screen switches to the error view.
		        	if(mFileList.size() > 0) {
		        		showToast(R.string.list_file_fail);
			        } else {
			        	showEmptyError();
			        }
		        }
				// Ends any pull in progress; listings started from onResume also pass through
				// here.
				mPtrFrame.refreshComplete();
				break;
			}
			if(0 != infoResId) {
				showToast(infoResId);
			}
		}
	};
}
