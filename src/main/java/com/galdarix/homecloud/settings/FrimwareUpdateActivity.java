/*
 * Shows the stored firmware version and its description, each falling back to the "unknown"
 * string, with an update button. Pressing it runs RouterConfigHelper's updateFirmware on a new
 * thread. Success closes the screen, and failure restores the button through the handler. The
 * button is hidden when the caller passes isLatestVersion as true.
 */
package com.galdarix.homecloud.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galdarix.homecloud.BaseActivity;
import com.galdarix.homecloud.R;
import com.galdarix.homecloud.router.helper.RouterConfigHelper;

public class FrimwareUpdateActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mActionBar.setDisplayHomeAsUpEnabled(true);	
		setTitle(R.string.rom_update);
		setContentView(R.layout.firmware_update_activity);
		
		((TextView)findViewById(R.id.version)).setText(mSp.getString("firmware_version", getResources().getString(R.string.unknown)));
		((TextView)findViewById(R.id.version_description)).setText(mSp.getString("version_description", getResources().getString(R.string.unknown)));
		
		final Button btnUpdate = (Button) findViewById(R.id.update);
		btnUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button is off while the update runs, so a second tap cannot start another one.
				btnUpdate.setEnabled(false);
				btnUpdate.setText(R.string.processing);
				// The firmware update runs off the UI thread; only the button reset is posted back
				// to the handler.
				new Thread(new Runnable() {
					@Override
					public void run() {
						// This blocking call stays on the worker thread. Only the button reset
						// below is moved to the handler.
						if (RouterConfigHelper.newInstance(mApp).updateFirmware()) {
							showToast(R.string.update_success);
							finish();
						} else {
							showToast(R.string.update_fail);
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									btnUpdate.setText(R.string.update);
									btnUpdate.setEnabled(true);
								}
							});
						}
					}
				}).start();
			}
		});
		
		// A missing extra counts as false, so the button stays visible.
		if (getIntent().getBooleanExtra("isLatestVersion", false)) {
			btnUpdate.setVisibility(View.GONE);
		}
		
	}
	
}
