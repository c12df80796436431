/*
 * Browses the cloud space one folder at a time, with a breadcrumb bar, pull-to-refresh and a
 * multi-select mode for rename, move, download and delete. openFolder resets the list, redraws the
 * breadcrumb from mCurrentPath and starts a background listing. Each file action runs as a
 * FileActionAsyncTask whose result comes back through mHandler, which refills mFileList or relists
 * the current folder. mFileList is shared by the adapter, the click handlers and the handler, and
 * checked adapter positions index straight into it. A move spans two screens: the checked files
 * wait in mMoveList until CloudFolderActivity returns a target folder.
 */
package com.galdarix.homecloud.file;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galdarix.homecloud.R;
import com.galdarix.homecloud.WithToolbarActivity;
import com.galdarix.homecloud.entity.CommonFileInfo;
import com.galdarix.homecloud.entity.CommonFileInfoWithPath;
import com.galdarix.homecloud.entity.FileFromToInfo;
import com.galdarix.homecloud.file.adapter.CloudFileAdapter;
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
 * 功能描述：云空间全部文件页面（按目录浏览）
 * 文件名：CloudAllFileActivity.java
 * mCurrentPath always starts and ends with "/", e.g. "/a/b/", as CloudFolderActivity and the
 * cache's parent_path do.
*/
public class CloudAllFileActivity extends WithToolbarActivity{
	/**
	 * The adapter holds this same instance, so it is cleared and refilled in place rather than
	 * replaced.
	 */
	private List<CommonFileInfo> mFileList = new ArrayList<CommonFileInfo>();
	private MultiChoiceBaseAdapter mFileAdapter;
	private PtrClassicFrameLayout mPtrFrame;
	private ListView mFileListView;
	private LinearLayout mLayoutPath;
	private String mCurrentPath = "/";
	/**
	 * Download URL up to the path parameter; an encoded remote path appended to it streams or
	 * fetches that file.
	 */
	private String mPrefixUrl;
	
	// files picked for a move while CloudFolderActivity is open
	private List<CommonFileInfo> mMoveList;
	
	/**
	 * Built at field initialisation so it exists before onCreate passes it to the adapter.
	 */
	private ActionMode.Callback mActionModeCallback = new FileActionModeCallback();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cloud_file_activity);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.file);
		mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.ptr_frame);
		mFileListView = (ListView) findViewById(R.id.file_list);
		mEmptyView = (EmptyView) findViewById(android.R.id.empty);
		mFileListView.setEmptyView(mEmptyView);
		mLayoutPath = (LinearLayout) findViewById(R.id.folder_path_linear);
		
		// child 0 is the root crumb
		mLayoutPath.getChildAt(0).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openFolder("/");
			}
		});
		
		mPrefixUrl = mApp.getHost() + "/api/v1/download?token=" + mApp.getToken() + "&path=";
		
		// Screen updates come from changing mFileList and then calling notifyDataSetChanged on
		// this adapter.
		mFileAdapter = new CloudFileAdapter(savedInstanceState, mFileList, new FileHelper(this), mActionModeCallback, mPrefixUrl);
		mFileAdapter.setAdapterView(mFileListView);
		mFileAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				CommonFileInfo fileInfo = mFileList.get(position);
				// dirtype 1 is a folder, 2 to 6 the fixed category folders
				if (fileInfo.dirtype > 0) {
					// Entry paths have no trailing slash, so one is added to keep the mCurrentPath
					// form, e.g. "/a/b" opens as "/a/b/".
					openFolder(fileInfo.path + "/");
				} else {
					openFile(fileInfo);
				}
			}
		});
		
		// Touches are held back while a refresh is running.
		mPtrFrame.setInterceptEventWhileWorking(true);
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
            	// A pull relists mCurrentPath; mHandler ends the pull with refreshComplete when
            	// the result arrives.
            	listFiles();
            }
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
            	// A pull can only start when the list is scrolled to its top.
            	return PtrDefaultHandler.checkContentCanBePulledDown(frame, mFileListView, header);
            }
        });
        
        // The root folder is loaded first each time the activity is created.
        openFolder("/");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.file_options, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_new_folder) {
			// an entry without a path makes the dialog create a folder
			showTextEntryDialog(new CommonFileInfo());
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed() {
		// At the root Back leaves the screen; below it, Back climbs one folder instead.
		if (mCurrentPath.equals("/")) {
			finish();
		} else {
			// "/a/b/" goes up to "/a/"
			openFolder(FileHelper.getFileOrDirectoryPath(mCurrentPath.substring(0, mCurrentPath.length() - 1)));
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 is the one used to open CloudFolderActivity for a move; a null mMoveList
		// means no move is pending.
		if (requestCode == 0 && resultCode == RESULT_OK && null != mMoveList) {
			// the target folder ends with "/"; each entry moves into it
			String target = data.getStringExtra("com.galdarix.homecloud.file.PATH");
			List<FileFromToInfo> moveList = new ArrayList<FileFromToInfo>();
			for (int i = 0; i < mMoveList.size(); i++) {
				CommonFileInfo info = mMoveList.get(i);
				// Each entry becomes a FileFromToInfo of its parent folder, its own path, the
				// target folder and its dirtype.
				moveList.add(new FileFromToInfo(FileHelper.getFileOrDirectoryPath(info.path), info.path, target, info.dirtype));
			}
			// Cleared before the task starts so a later result cannot repeat the same move.
			mMoveList = null;
			new FileActionAsyncTask(mApp, mHandler, FILE_ACTION_MOVE).execute(moveList);
		}
	}
	
	private void openFolder(String path) {
		// The new path is set before listing, so a listing still running for the previous folder
		// fails the path check in mHandler and is dropped.
		mCurrentPath = path;
		// Old entries go at once so the loading view shows instead of the previous folder's files.
		mFileList.clear();
		mFileAdapter.notifyDataSetChanged();
		showEmptyLoading();
		generatePathView();
		listFiles();
	}
	
	private void listFiles() {
		new FileActionAsyncTask(mApp, mHandler, FILE_ACTION_LIST_ALL).executeOnExecutor(MyAsyncTask.THREAD_POOL_EXECUTOR, mCurrentPath);
	}
	
	/**
	 * Video and audio are streamed, pictures open in the browser with the other pictures of this
	 * folder, anything else is opened through its local copy, as in FileSearchActivity.
	 */
	private void openFile(CommonFileInfo fileInfo) {
		// The icon resource picked from the extension doubles as the file type; an extension that
		// maps to none of the three icons falls to default.
		int fileType = FileHelper.getFileIcon(FileHelper.getExtFromFilename(fileInfo.path));
		Intent intent = new Intent(Intent.ACTION_VIEW);
		switch(fileType) {
		case R.drawable.ic_list_audiofile:
			intent.setDataAndType(Uri.parse(mPrefixUrl + Uri.encode(fileInfo.path)), "audio/*");
			startActivity(intent);
			break;
		case R.drawable.ic_list_video:
			intent.setDataAndType(Uri.parse(mPrefixUrl + Uri.encode(fileInfo.path)), "video/*");
			startActivity(intent);
			break;
		case R.drawable.ic_list_image:
			// Only plain files (dirtype 0) with an image icon are collected, in list order. For
			// entries [folder, a.jpg, b.txt, c.png] with c.png tapped, picList is [a.jpg, c.png]
			// and curPosition is 1.
			ArrayList<CommonFileInfo> picList = new ArrayList<CommonFileInfo>();
			int curPosition = 0;
			for(int i = 0; i < mFileList.size(); i ++) {
				CommonFileInfo info = mFileList.get(i);
				if(info.dirtype == 0 && FileHelper.getFileIcon(FileHelper.getExtFromFilename(info.path)) == R.drawable.ic_list_image) {
					// Compared by reference, since the tapped entry is the very object taken from
					// mFileList.
					if (info == fileInfo) {
						curPosition = picList.size();
					}
					picList.add(info);
				}
			}
			Bundle bundle = new Bundle();
			bundle.putInt("com.galdarix.homecloud.image.POSITION", curPosition);
			bundle.putParcelableArrayList("com.galdarix.homecloud.image.List", picList);
			intent = new Intent(this, PictureBrowserActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		default:
			// A return of -1 means no download task was queued, so nothing is tracked.
			long task = FileActionHelper.newInstance(mApp).openCloudFile(fileInfo.path);
			if(task != -1) {
				mApp.addToDownloadList(task);
			}
			break;
		}
	}
	
	/**
	 * Rebuilds the breadcrumb: child 0 is the root crumb, then one view per path segment.
	 */
	private void generatePathView() {
		int counts = mLayoutPath.getChildCount();
		// Everything after the root crumb is removed, so the bar is rebuilt from scratch on each
		// call.
		if (counts > 1) {
			mLayoutPath.removeViews(1, counts - 1);
		}
		if ("/".equals(mCurrentPath)) {
			return;
		}
		// "/a/b/" gives ["a","b"]
		String paths[] = mCurrentPath.substring(1, mCurrentPath.length()).split("/");
		// The buffer grows by one segment per crumb, so for "/a/b/" the crumb tags become "/a/"
		// and "/a/b/".
		StringBuffer buffer = new StringBuffer("/");
		for (int i = 0; i < paths.length; i++) {
			buffer.append(paths[i]).append("/");
			TextView textView = new TextView(this);
			textView.setText(paths[i]);
			textView.setTextSize(18);
			// the crumb keeps the folder it leads to
			textView.setTag(buffer.toString());
			ColorStateList csl = getResources().getColorStateList(R.drawable.file_path_selector);
			textView.setTextColor(csl);
			textView.setGravity(Gravity.CENTER_VERTICAL);
			textView.setCompoundDrawablePadding(15);
			textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.file_path_two, 0, 0, 0);
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openFolder((String) v.getTag());
				}
			});
			mLayoutPath.addView(textView);
		}
	}
	
	/**
	 * Maps each checked adapter position to its entry in mFileList, in the order of the adapter's
	 * set. The positions only match while mFileList is unchanged.
	 */
	private List<CommonFileInfo> getCheckedFiles() {
		List<CommonFileInfo> list = new ArrayList<CommonFileInfo>();
		Set<Long> set = mFileAdapter.getCheckedItems();
		Iterator<Long> it = set.iterator();
		while (it.hasNext()) {
			long position = it.next();
			list.add(mFileList.get((int)position));
		}
		return list;
	}
	
	/**
	 * Runs the selection mode: its toolbar buttons act on the checked entries, and its menu
	 * switches between select-all and unselect-all.
	 */
	private class FileActionModeCallback implements ActionMode.Callback, View.OnClickListener {
        private View btnRename;
        private View btnMove;
        private View btnDelete;
        private View btnDownload;
		
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			int size = mFileAdapter.getCheckedItemCount();
			// category folders cannot be checked, so "all" means every other entry
			int checkable = 0;
			for (int i = 0; i < mFileList.size(); i++) {
				if (mFileList.get(i).dirtype <= 1) {
					checkable++;
				}
			}
			// Rename needs exactly one checked entry; the other three actions need at least one.
			btnRename.setEnabled(size == 1);
			btnMove.setEnabled(size > 0);
			btnDelete.setEnabled(size > 0);
			btnDownload.setEnabled(size > 0);
			// With 5 entries of which 2 are category folders, checkable is 3: at 3 checked only
			// unselect-all shows, and below that only select-all.
			menu.findItem(R.id.action_select_all).setVisible(size != checkable);
			menu.findItem(R.id.action_unselect_all).setVisible(size == checkable);
			return false;
		}
        
		@SuppressLint("InflateParams")
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Pull-to-refresh is off during selection, so no reload can refill mFileList while
			// checked positions point into it.
			mPtrFrame.setEnabled(false);
			View view = LayoutInflater.from(CloudAllFileActivity.this).inflate(R.layout.cloud_file_toolbar, null);
			showToolbar(view);
			btnRename = view.findViewById(R.id.action_rename);
			btnMove = view.findViewById(R.id.action_move);
			btnDelete = view.findViewById(R.id.action_delete);
			btnDownload = view.findViewById(R.id.action_download);
			btnRename.setOnClickListener(this);
			btnMove.setOnClickListener(this);
			btnDelete.setOnClickListener(this);
			btnDownload.setOnClickListener(this);
			mode.getMenuInflater().inflate(R.menu.item_select_menu, menu);
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Turns pull-to-refresh back on and removes the toolbar shown in onCreateActionMode.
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
			// The checked entries are read before any branch ends the selection mode.
			List<CommonFileInfo> checkedList = getCheckedFiles();
			switch(view.getId()) {
			case R.id.action_rename:
				// Rename is enabled only when one entry is checked, so index 0 is that entry.
				showTextEntryDialog(checkedList.get(0));
				break;
			case R.id.action_move:
				// Kept for onActivityResult; the selection mode ends before the folder picker
				// opens.
				mMoveList = checkedList;
				mFileAdapter.finishActionMode();
				// This request code must match the 0 that onActivityResult checks.
				startActivityForResult(new Intent(CloudAllFileActivity.this, CloudFolderActivity.class), 0);
				break;
			case R.id.action_download:
				// folders cannot be downloaded, only the files are queued
				List<String> downloadList = new ArrayList<String>();
				for (int i = 0; i < checkedList.size(); i++) {
					if (checkedList.get(i).dirtype == 0) {
						downloadList.add(checkedList.get(i).path);
					}
				}
				mFileAdapter.finishActionMode();
				// A selection made only of folders hands on an empty list, and the toast still
				// shows.
				FileActionHelper.newInstance(mApp).downloadFile(downloadList);
				showToast(R.string.add_to_download);
				break;
			case R.id.action_delete:
				showDeleteConfirmDialog(checkedList);
				break;
			}
		}
	}
	
	/**
	 * Renames fileInfo, or creates a folder in the current folder when fileInfo has no path.
	 */
	@SuppressLint("InflateParams")
	private void showTextEntryDialog(final CommonFileInfo fileInfo) {
		// name is the text the OK button is compared with; parentPath is the folder a renamed
		// entry stays in.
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
                .setTitle(TextUtils.isEmpty(fileInfo.path) ? R.string.menu_new_folder_text : R.string.menu_file_rename)
                .setView(textEntryView).create();
		textEntryDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            	imm.hideSoftInputFromWindow(textEntryView.getWindowToken(), 0);
            	String text = textEntryView.getText().toString();
            	if (TextUtils.isEmpty(fileInfo.path)) {
            		// A new folder goes under the current folder, e.g. "/a/" plus "docs" gives
            		// "/a/docs".
            		new FileActionAsyncTask(mApp, mHandler, FILE_ACTION_CREATE_FOLDER).execute(mCurrentPath + text);
            	} else if(!text.equals(name)) {
            		mFileAdapter.finishActionMode();
            		// The entry keeps its folder: with parentPath "/a/", entering "y.txt" gives
            		// "/a/y.txt".
            		String to = parentPath + text;
            		String from = fileInfo.path;
            		FileFromToInfo fromToInfo =  new FileFromToInfo(parentPath, from, to, fileInfo.dirtype);
            		    
            		FileActionAsyncTask renameTask = new FileActionAsyncTask(mApp, mHandler, FILE_ACTION_RENAME);
                	renameTask.executeOnExecutor(MyAsyncTask.THREAD_POOL_EXECUTOR, fromToInfo);
            	}
            	textEntryDialog.dismiss();
            }
        });
		textEntryDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            	imm.hideSoftInputFromWindow(textEntryView.getWindowToken(), 0);
            }
        });
		textEntryDialog.show();
		// An AlertDialog creates its buttons only when shown, so the button is fetched after
		// show().
		final Button btnOk = textEntryDialog.getButton(DialogInterface.BUTTON_POSITIVE);  
		// OK starts disabled because the field holds the old name; the watcher enables it once the
		// text is non-empty and differs from name.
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
            	// The delete starts only after confirmation; its result makes mHandler relist the
            	// folder.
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
	
	// Message codes are the FileAction codes: 0 list, 6 rename, 7 delete, 8 move, 10 new folder
	private MyHandler mHandler = new MyHandler(this) {
		@Override
		public void handleMessage(Message msg) {
			Object obj = msg.obj;
			int infoResId = 0;
			switch (msg.what) {
			case FILE_ACTION_LIST_ALL:
				CommonFileInfoWithPath listInfo = (CommonFileInfoWithPath) obj;
				// a listing of a folder the user has already left is dropped
				if (!mCurrentPath.equals(listInfo.path)) {
					break;
				}
				// A null list marks a failed listing; an empty list is a folder with no entries.
				if (null != listInfo.fileInfoList) {
					mFileList.clear();
					mFileList.addAll(listInfo.fileInfoList);
					mFileAdapter.notifyDataSetChanged();
					if (mFileList.size() == 0) {
						mEmptyView.setEmptyImage(R.drawable.empty_no_data);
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
				// Ends any pull in progress; the listing started by openFolder also passes through
				// here.
				mPtrFrame.refreshComplete();
				break;
			case FILE_ACTION_RENAME:
				// Success is a Boolean true in obj; anything else counts as failure. Either way
				// the folder is listed again.
				infoResId = (obj instanceof Boolean && (Boolean)obj) ? R.string.rename_file_success : R.string.rename_file_fail;
				listFiles();
				break;
			case FILE_ACTION_DELETE:
				infoResId = (obj instanceof Boolean && (Boolean)obj) ? R.string.delete_file_success : R.string.delete_file_fail;
				listFiles();
				break;
			case FILE_ACTION_MOVE:
				infoResId = (obj instanceof Boolean && (Boolean)obj) ? R.string.move_file_success : R.string.move_file_fail;
				listFiles();
				break;
			case FILE_ACTION_CREATE_FOLDER:
				infoResId = (obj instanceof Boolean && (Boolean)obj) ? R.string.create_folder_success : R.string.create_folder_fail;
				listFiles();
				break;
			}
			// A listing sets no message id, so only the file actions show a toast.
			if(0 != infoResId) {
				showToast(infoResId);
			}
		}
	};
}
