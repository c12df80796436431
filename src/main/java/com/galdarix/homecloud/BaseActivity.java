/*
 * Shared base for the app's screens. onCreate caches the application object, the action bar and
 * the private preferences store, and registers the exit receiver that onDestroy unregisters, so
 * subclasses must call super in both. The class also supplies helpers that set the placeholder
 * EmptyView to error, loading or no-data states, a toast helper posted through the handler,
 * reflective display of menu icons, and Up-button handling that finishes the screen.
 */
package com.galdarix.homecloud;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.galdarix.homecloud.file.helper.FileAction;
import com.galdarix.homecloud.support.utils.MyHandler;
import com.galdarix.homecloud.view.EmptyView;

import java.lang.reflect.Method;

/**
 * Base for the app's activities: each one registers for the "com.galdarix.homecloud.exitapp"
 * broadcast in onCreate and finishes when it arrives, so one broadcast closes every open screen.
 */
public class BaseActivity extends FragmentActivity implements FileAction {

	protected HomeCloudApp mApp;
	protected EmptyView mEmptyView;
	/**
	 * showToast posts its Runnable through this handler, which is created when the activity is
	 * constructed.
	 */
	protected MyHandler mHandler = new MyHandler(this);
	public SharedPreferences mSp;
	protected ActionBar mActionBar;

	private ExitReceiver mReceiver = new ExitReceiver();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.mApp = (HomeCloudApp) getApplication();
		this.mActionBar = getActionBar();
		// HomeCloudApp reads deviceID from this same preferences name, and HomeActivity reads
		// disk_status from it.
		this.mSp = getSharedPreferences("com.galdarix.homecloud", MODE_PRIVATE);
		
		IntentFilter filter = new IntentFilter("com.galdarix.homecloud.exitapp");
		// The receiver is registered here and unregistered in onDestroy, so the two calls must
		// stay paired.
		registerReceiver(mReceiver, filter);
	}

	public boolean onMenuOpened(int featureId, Menu menu) {
		if (featureId == Window.FEATURE_ACTION_BAR && menu != null) {
			// The reflection targets the framework's internal menu class, whose
			// setOptionalIconsVisible is not public. If the lookup or the call fails, the
			// exception is swallowed and the menu opens without icons.
			if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
				try {
					Method m = menu.getClass().getDeclaredMethod(
							"setOptionalIconsVisible", Boolean.TYPE);
					m.setAccessible(true);
					m.invoke(menu, true);
				} catch (Exception e) {
				}
			}
		}
		return super.onMenuOpened(featureId, menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar's home/Up item closes this screen instead of navigating to a parent.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}

	protected void hiddenActionModeDoneText() {
		// This looks up the framework's own id for the action-mode close button. A result of 0
		// means the platform has no such id, and nothing is changed.
		int actionCloseId = Resources.getSystem().getIdentifier(
				"action_mode_close_button", "id", "android");
		if (actionCloseId != 0) {
			LinearLayout buttonLayout = (LinearLayout) findViewById(actionCloseId);
			assert buttonLayout != null : "Cann't find view which id is 'action_mode_close_button'";
			// 定位到Done标题，然后隐藏标题
			View doneView = buttonLayout.getChildAt(1);
			assert doneView != null : "ActionModeDone layout only don't have child at position 1";
			doneView.setVisibility(View.GONE);
		}
	}

	/**
	 * All three show* methods do nothing until a subclass assigns mEmptyView. The loading state
	 * uses setLoadingImage, while the error and no-data states use setEmptyImage.
	 */
	public void showEmptyError() {
		if (mEmptyView != null) {
			mEmptyView.setEmptyImage(R.drawable.empty_error);
			mEmptyView.setEmptyText(R.string.empty_error);
		}
	}

	public void showEmptyLoading() {
		if (mEmptyView != null) {
			mEmptyView.setLoadingImage(R.drawable.empty_loading);
			mEmptyView.setEmptyText(R.string.empty_loading_data);
		}
	}

	public void showEmptyNoData() {
		if (mEmptyView != null) {
			mEmptyView.setEmptyImage(R.drawable.empty_no_data);
			mEmptyView.setEmptyText(R.string.empty_no_data);
		}
	}
	
	/**
	 * The toast is built inside the posted Runnable on the handler's thread, using the application
	 * context rather than this activity.
	 */
	public void showToast(final int resId){
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(mApp, resId, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * The receiver ignores the intent's contents; receipt alone finishes the activity that owns
	 * it.
	 */
	private final class ExitReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
		
	}
}
