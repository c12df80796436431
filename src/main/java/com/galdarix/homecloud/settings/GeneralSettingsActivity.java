/*
 * Settings screen for the download folder, WLAN-only transfers, photo sync, disk formatting, the
 * log and password screens, and clearing the saved search keyword and the image cache. Choices
 * live in the shared preferences mSp: "download_path" is a string, "allowed_network" is 1 for
 * WLAN-only or 0 otherwise, and "photo_sync" is a boolean. DownloadPathActivity writes the folder
 * preference itself, and onActivityResult only reads it back. Disk formatting runs on a worker
 * thread, and its numeric result becomes a toast through the handler.
 */
package com.galdarix.homecloud.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.galdarix.homecloud.BaseActivity;
import com.galdarix.homecloud.R;
import com.galdarix.homecloud.file.PhotoSyncService;
import com.galdarix.homecloud.file.helper.FileActionHelper;
import com.galdarix.homecloud.router.RouterAdminPwdModifyActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galdarix.homecloud.transmission.download.DownloadManager;
import com.galdarix.homecloud.transmission.upload.UploadManager;

import java.io.File;

public class GeneralSettingsActivity extends BaseActivity {

	private TextView mTvDownloadLocation;
	
	private View mTransOptionView;
	private CheckBox mCbTransOption;
	
	private View mPhotoSyncView;
	private CheckBox mCbPhotoSync;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActionBar.setDisplayHomeAsUpEnabled(true);	
		setTitle(R.string.general);
		setContentView(R.layout.general_settings_activity);
		
		mTvDownloadLocation = (TextView) findViewById(R.id.tv_download_location);
		
		String storePath = mSp.getString("download_path", "");
		// On the first visit no path is saved, so the public-storage "HomeCloud/downloads" folder
		// is stored as the default. Later reads then find a value.
		if (TextUtils.isEmpty(storePath)) {
			File dir = Environment.getExternalStoragePublicDirectory("/HomeCloud/downloads");
			storePath = dir.getAbsolutePath();
			mSp.edit().putString("download_path", storePath).commit();
			mTvDownloadLocation.setText(storePath);
		} else {
			mTvDownloadLocation.setText(storePath);
		}
		
		mTransOptionView = findViewById(R.id.only_wlan_down_and_uploade);
		
		mCbTransOption = (CheckBox) findViewById(R.id.cb_trans);
		
		// A stored 1 means WLAN-only. Any other value shows the box unchecked.
		mCbTransOption.setChecked(mSp.getInt("allowed_network", 0) == 1 ? true : false);
		
		// The whole row toggles the checkbox, so the change goes through the checkbox listener
		// just as a direct tap on the box would.
		mTransOptionView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCbTransOption.setChecked(!mCbTransOption.isChecked());
			}
		});
		
		// This listener is attached after setChecked above. Loading the saved state therefore does
		// not rewrite the preference or update the managers.
		mCbTransOption.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				changeTransOptions(isChecked);
			}
		});
		
		
		mPhotoSyncView = findViewById(R.id.photo_sync);
		
		mCbPhotoSync = (CheckBox) findViewById(R.id.cb_photo_sync);
		
		mCbPhotoSync.setChecked(mSp.getBoolean("photo_sync", false));
		
		mPhotoSyncView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCbPhotoSync.setChecked(!mCbPhotoSync.isChecked());
			}
		});
		
		// This listener is also attached after the initial setChecked, so opening the screen does
		// not start the service.
		mCbPhotoSync.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// The new value is committed first, then the service is started, whether sync was
				// turned on or off.
				mSp.edit().putBoolean("photo_sync", isChecked).commit();
				startService(new Intent(GeneralSettingsActivity.this, PhotoSyncService.class));
			}
		});
	}
	
	private void changeTransOptions(boolean isChecked) {
		// New manager instances are built on every toggle, each over this activity's content
		// resolver.
		DownloadManager dm = new DownloadManager(getContentResolver(),
                getPackageName());
		UploadManager um = new UploadManager(getContentResolver());
        // The preference is committed before the managers are updated, so screens reading it see
        // the new choice. The managers get NETWORK_WIFI when WLAN-only is chosen and -1 otherwise.
        mSp.edit().putInt("allowed_network", isChecked ? 1 : 0).commit();
        dm.updateDownloadByAllowNetworkType(isChecked ? DownloadManager.Request.NETWORK_WIFI
					: -1);
        um.updateUploadByAllowNetworkType(isChecked ? UploadManager.Request.NETWORK_WIFI
				: -1);
	}
	
	public void onDownloadLocationClick(View view) {
		// Request code 0 is the one matched in onActivityResult.
		startActivityForResult(new Intent(GeneralSettingsActivity.this, DownloadPathActivity.class), 0);
	}
	
	public void onFormatDisk(View v) {
		showFormatDiskDialog();
	}
	
	public void onClickLog(View view) {
		startActivity(new Intent(this, SystemLogActivity.class));
	}
	
	/**
	 * 清除搜索关键字
	 * @param view
	 */
	public void onClearSearchKeyword(View view) {
		// The toast appears only when commit returns true, meaning the removal was written.
		if (mSp.edit().remove("keyword").commit()) {
			Toast.makeText(this, R.string.clear_keyword_success, Toast.LENGTH_SHORT).show();
		}
	}
	
	public void onClearLocalCacheClick(View view) {
		// Clears both the disk cache and the memory cache of the shared ImageLoader instance.
		ImageLoader.getInstance().clearDiskCache();
		ImageLoader.getInstance().clearMemoryCache();
		Toast.makeText(this, R.string.clear_cache_success, Toast.LENGTH_SHORT).show();
	}
	
	public void onClickModifyPwd(View view) {
		Intent intent = new Intent(this, RouterAdminPwdModifyActivity.class);
		intent.putExtra("com.intel.hoemcloud.router.ROUTER_IS_INITIAL", false);
		startActivity(intent);
	}
	
	private void showFormatDiskDialog() {
		AlertDialog dialog = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.alert)
			.setMessage(R.string.format_disk_confirm2).create();
		
		// The buttons are added after create() through setButton. Formatting starts only from the
		// positive button.
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								// Runs off the UI thread, and the result is posted to the handler,
								// where the toast is shown.
								final int result = FileActionHelper.newInstance(mApp).formatDisk();
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										// 1, 2 and 3 map to no disk, success and failure. Any
										// other value shows the internal-error message.
										switch (result) {
										case 1:
											Toast.makeText(GeneralSettingsActivity.this, R.string.no_disk, Toast.LENGTH_SHORT).show();
											break;
											
										case 2:
											Toast.makeText(GeneralSettingsActivity.this, R.string.format_success, Toast.LENGTH_SHORT).show();
											break;
										
										case 3:
											Toast.makeText(GeneralSettingsActivity.this, R.string.format_fail_1, Toast.LENGTH_SHORT).show();
											break;
											
										default:
											Toast.makeText(GeneralSettingsActivity.this, R.string.internal_error, Toast.LENGTH_SHORT).show();
											break;
										}
									}
								});
							}
						}).start();
					}
				});
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
		dialog.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the DownloadPathActivity request that ends with RESULT_OK updates the label.
		// Leaving that screen with back sets no result, so the label stays as it was.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			mTvDownloadLocation.setText(mSp.getString("download_path", ""));
		}
	}
	
}
