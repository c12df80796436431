/*
 * Asks the user to confirm a disk format and then runs it. OK hides the buttons, shows progress
 * and calls formatDisk on a new thread. The worker posts the result back through mHandler, and the
 * result decides what happens next. Results 1 and 2 show a toast and close the dialog. Result 3
 * shows the failure text and keeps the dialog open. Any other value reports an internal error and
 * closes the dialog.
 */
package com.galdarix.homecloud.file;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galdarix.homecloud.HomeCloudApp;
import com.galdarix.homecloud.R;
import com.galdarix.homecloud.file.helper.FileActionHelper;
import com.galdarix.homecloud.support.utils.MyHandler;

public class FormatDiskDialogActivity extends Activity implements View.OnClickListener {

	private ProgressBar mProgressBar;
	private TextView mTvContent;
	private View mActionView;
	/**
	 * The worker thread hands its result to this handler instead of touching the views itself.
	 */
	private MyHandler mHandler = new MyHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.format_disk_dialog_activity);
		setTitle(R.string.format_disk);
		mProgressBar = (ProgressBar) findViewById(R.id.progress);
		mTvContent = (TextView) findViewById(R.id.text);
		mActionView = findViewById(R.id.action);
		Button btnOk = (Button) findViewById(R.id.ok);
		btnOk.setOnClickListener(this);
		Button btnCancel = (Button) findViewById(R.id.cancel);
		btnCancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ok) {
			mProgressBar.setVisibility(View.VISIBLE);
			mTvContent.setText(R.string.processing);
			// Hiding the OK and Cancel row while processing means a second tap cannot start
			// another format.
			mActionView.setVisibility(View.GONE);
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					// formatDisk blocks, so it runs here and not on the UI thread.
					final int result = FileActionHelper.newInstance((HomeCloudApp) getApplication()).formatDisk();
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							// Result 1 picks no_disk and result 2 picks format_success; both then
							// close the dialog.
							if (result == 1 || result == 2) {
								Toast toast = Toast.makeText(FormatDiskDialogActivity.this, result == 1?R.string.no_disk:R.string.format_success, Toast.LENGTH_SHORT);
								toast.show();
								finish();
							} else if (result == 3) {
								mProgressBar.setVisibility(View.GONE);
								mTvContent.setText(R.string.format_fail);
								mActionView.setVisibility(View.VISIBLE);
							} else {
								Toast toast = Toast.makeText(FormatDiskDialogActivity.this, R.string.internal_error, Toast.LENGTH_SHORT);
								toast.show();
								finish();
							}
						}
					});
				}
			}).start();
		} else if (v.getId() == R.id.cancel) {
			finish();
		}
	}

}
