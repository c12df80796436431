/*
 * Main tabbed screen. onCreate starts push work, clears fragments left over from a previous
 * instance, wires the bottom radio-group tabs to swap fragments by tag, and then picks the first
 * tab from the stored disk status. Tab changes go through switchToFragment, which hides the
 * current fragment and shows or adds the target, and mCurrentFragment tracks the visible one. The
 * smart-home tab switches no fragment: it launches an external app or offers to download it, then
 * re-checks the previous tab. A second back press within two seconds broadcasts the exit action
 * that closes every BaseActivity, and the click handlers open file-category screens.
 */
package com.galdarix.homecloud;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.galdarix.homecloud.file.CloudAllFileActivity;
import com.galdarix.homecloud.file.CloudFragment;
import com.galdarix.homecloud.file.CloudOtherFileActivity;
import com.galdarix.homecloud.file.CloudVideoFileActivity;
import com.galdarix.homecloud.photo.PhotoFragment;
import com.galdarix.homecloud.router.RouterFragment;
import com.galdarix.homecloud.settings.MoreFragment;
import com.galdarix.homecloud.support.utils.Utils;

import java.util.List;

public class HomeActivity extends BaseActivity {

	private Fragment mCurrentFragment;
	private RadioGroup mTabGroup;
	/**
	 * Time of the last back press that showed the exit hint. It starts at 0, so the first press
	 * always shows the hint.
	 */
	private long mCurrentTime;
	private FragmentManager mFragmentManager;
	
	/**
	 * Last tab that actually showed a fragment, used to restore the selection after the smart-home
	 * tab is tapped.
	 */
	private int mCheckId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_activity);

		// Push work is started with an API key read through Utils.getMetaValue for this activity.
		PushManager.startWork(mApp, 0,
		        Utils.getMetaValue(HomeActivity.this, "baidu_apikey"));
		

		mFragmentManager = getSupportFragmentManager();
		// 移除已存在的Fragment
		List<Fragment> fragments = mFragmentManager.getFragments();
		// Fragments restored from saved state are removed so the container starts empty, matching
		// mCurrentFragment being null.
		if (fragments != null) {
			FragmentTransaction ft = mFragmentManager.beginTransaction();
			for (Fragment fragment : fragments) {
				ft.remove(fragment);
			}
			ft.commit();
		}

		mTabGroup = (RadioGroup) findViewById(R.id.homecloud_main_tab);
		mTabGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						switch (checkedId) {
						case R.id.rb_filelist:
							// getCheckedRadioButtonId equals checkedId here. It is stored so the
							// smart-home case can return to this tab.
							mCheckId = mTabGroup.getCheckedRadioButtonId(); 
							setTitle(R.string.title_homecloud);
							getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
							switchToFragment(CloudFragment.class, "file");
							break;
						case R.id.rb_photo:
							mCheckId = mTabGroup.getCheckedRadioButtonId();
							setTitle(R.string.title_photo);
							// Only the photo tab uses tab navigation mode. The other tabs reset
							// the mode to standard, so action bar tabs disappear when leaving the
							// photo tab.
							getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
							switchToFragment(PhotoFragment.class, "photo");
							break;
						case R.id.rb_router:
							mCheckId = mTabGroup.getCheckedRadioButtonId();
							setTitle(R.string.title_router);
							getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
							switchToFragment(RouterFragment.class, "router");
							break;
						case R.id.rb_smart_home:
							startUPuls();
							// Re-checking the previous tab fires this listener again with that id,
							// which reruns its case. switchToFragment then finds that tab's
							// fragment by tag and only shows it.
							mTabGroup.check(mCheckId);
							break;
						case R.id.rb_more:
							mCheckId = mTabGroup.getCheckedRadioButtonId();
							setTitle(R.string.title_settings);
							getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
							switchToFragment(MoreFragment.class, "more");
							break;
						default:
							break;
						}
					}
				});
		
		final RadioButton rbFile = (RadioButton)findViewById(R.id.rb_filelist);
		final RadioButton rbPhoto = (RadioButton)findViewById(R.id.rb_photo);
		final RadioButton rbRouter = (RadioButton)findViewById(R.id.rb_router);
		// A disk_status of 1 checks the file tab. Any other value disables the file and photo tabs
		// and checks the router tab. For -1 (never stored), 0 or 3 it also shows a storage-type
		// toast. setChecked triggers the listener above, so the first fragment is added here.
		int status = mSp.getInt("disk_status", -1);
		if(status == 1){
			rbFile.setChecked(true);
		}else {
			rbFile.setEnabled(false);
			rbPhoto.setEnabled(false);
			rbRouter.setChecked(true);
			if(status == -1){
				Toast.makeText(mApp, R.string.storage_type_a, Toast.LENGTH_LONG).show();
			}else if(status == 0){
				Toast.makeText(mApp, R.string.storage_type_c, Toast.LENGTH_LONG).show();
			}else if(status == 3){
				Toast.makeText(mApp, R.string.storage_type_b, Toast.LENGTH_LONG).show();
			}
		}
	}

	private void switchToFragment(Class<?> clz, String tag) {
		// Tags double as cache keys: an instance created once is reused on later switches, so each
		// tab keeps its state while hidden.
		Fragment toFragment = mFragmentManager.findFragmentByTag(tag);
		if (toFragment == null) {
			toFragment = Fragment.instantiate(HomeActivity.this, clz.getName());
		}

		FragmentTransaction transaction = mFragmentManager.beginTransaction()
				.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);

		// On the first switch there is nothing to hide, so the fragment is simply added.
		if (mCurrentFragment == null) {
			transaction.add(R.id.content, toFragment, tag).commit();
		} else {
			// Hidden fragments stay added, so switching back only toggles visibility instead of
			// adding the fragment again.
			if (toFragment.isAdded()) {
				transaction.hide(mCurrentFragment).show(toFragment).commit();
			} else {
				transaction.hide(mCurrentFragment)
						.add(R.id.content, toFragment, tag).commit();
			}
		}
		mCurrentFragment = toFragment;
	}
	
	private void startUPuls() {
	    String pkg = "com.galdarix.uhome.uplus";
	    boolean installed = false;
        try {
            // NameNotFoundException means the package is absent. The flag also matches packages
            // that were uninstalled but kept their data.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(pkg, PackageManager.GET_UNINSTALLED_PACKAGES);
            if (packageInfo != null) {
                installed = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (installed) {
            Intent intent = new Intent();
	        intent.setClassName("com.galdarix.uhome.uplus", "com.galdarix.uhome.uplus.ui.activity.WelcomeActivity");
            // If the package is installed but lacks the expected entry activity, the user gets a
            // toast instead of a failed launch.
            if (getPackageManager().resolveActivity(intent, 0) == null) {
                showToast(R.string.no_activity_found);
	        } else {
	            startActivity(intent);
	        }
        } else {
            showDownloadUPlusDialog();
        }
	}
	
	/**
	 * Buttons are set on the created dialog, not on the builder. OK opens the download page
	 * through an ACTION_VIEW intent; Cancel only closes the dialog.
	 */
	private void showDownloadUPlusDialog() {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.no_uplus_dialog_title);
        builder.setMessage(R.string.no_uplus_dialog_msg);
        AlertDialog dialog = builder.create();
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        intent.setData(Uri.parse("http://app-download.example/download/app/uplus/"));
                        startActivity(intent);
                    }
                });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(
                R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        dialog.show();
	}
	
	@Override
	public void onBackPressed() {
		// Example: presses at t=0 and t=1500 ms exit. Presses at t=0 and t=2500 ms show the hint
		// twice, because the second press resets mCurrentTime.
		if ((System.currentTimeMillis() - mCurrentTime) > 2000) {
			showToast(R.string.exit_confirm_info);
			mCurrentTime = System.currentTimeMillis();
		} else {
			Intent i = new Intent("com.galdarix.homecloud.exitapp");
			// Exit goes through the broadcast rather than finish(), so every open BaseActivity
			// closes, this one included.
			sendBroadcast(i);
		}
	}

	public void onAllFileClick(View v) {
		startActivity(new Intent(this, CloudAllFileActivity.class));
	}

	public void onVideoClick(View v) {
		startActivity(new Intent(this, CloudVideoFileActivity.class));
	}

	public void onDocClick(View v) {
		Intent intent = new Intent();
		Bundle b = new Bundle();
		// The category travels as the FileType ordinal, so the receiving screen must map it back
		// using the same enum order. Reordering FileType changes what each number means.
		b.putInt("com.galdarix.homecloud.file.CATEGORY", FileType.DOC.ordinal());
		intent.putExtras(b);
		intent.setClass(this, CloudOtherFileActivity.class);
		startActivity(intent);
	}

	public void onAudioClick(View v) {
		Intent intent = new Intent();
		Bundle b = new Bundle();
		b.putInt("com.galdarix.homecloud.file.CATEGORY", FileType.AUDIO.ordinal());
		intent.putExtras(b);
		intent.setClass(this, CloudOtherFileActivity.class);
		startActivity(intent);
	}

	public void onPictureClick(View v) {
		Intent intent = new Intent();
		Bundle b = new Bundle();
		b.putInt("com.galdarix.homecloud.file.CATEGORY", FileType.IMAGE.ordinal());
		intent.putExtras(b);
		intent.setClass(this, CloudOtherFileActivity.class);
		startActivity(intent);
	}

	public void onOtherClick(View v) {
		Intent intent = new Intent();
		Bundle b = new Bundle();
		b.putInt("com.galdarix.homecloud.file.CATEGORY", FileType.OTHER.ordinal());
		intent.putExtras(b);
		intent.setClass(this, CloudOtherFileActivity.class);
		startActivity(intent);
	}
}
