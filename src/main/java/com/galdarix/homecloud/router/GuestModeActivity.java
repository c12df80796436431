/*
 * Loads the router's guest Wi-Fi settings into a form and writes edited settings back. onCreate
 * shows a blocking progress dialog, fetches the WifiGuestInfo on a background thread and posts the
 * result to mHandler. The posted code fills the switch, SSID, encryption, password and access-time
 * fields, or closes the screen when nothing came back. The switch checkbox shows or hides the
 * settings block. onOkClick validates the form and then sends either the full guest configuration
 * or a disable request on another thread. mAccessTime is shared by loading, the time picker and
 * saving.
 */
package com.galdarix.homecloud.router;

import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.galdarix.homecloud.R;
import com.galdarix.homecloud.entity.WifiGuestInfo;
import com.galdarix.homecloud.router.helper.RouterConfigHelper;

public class GuestModeActivity extends WithPwdContentActivity implements
		View.OnClickListener {

	private CheckBox mCbSwitch;
	private View mGuestSettingView;
	private View mSwitch;
	
	private TextView mTvAccessTime;
	private View mAccessTimeView;
	// 访问时间。(分钟)
	private int mAccessTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set and mTextWatcher assigned before super.onCreate runs. The watcher
		// ignores every text change. The inherited fields mEtSsid, mEtPwd, mEtConfirmPwd,
		// mPwdContent, mEncryptionView and mEncryptionText are used after that call.
		setContentView(R.layout.router_guest_mode_activity);
		mTextWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};
		super.onCreate(savedInstanceState);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.guest_settings);

		mSwitch = this.findViewById(R.id.guest_switch);
		mCbSwitch = (CheckBox) findViewById(R.id.cb_guest_switch);

		mGuestSettingView = this.findViewById(R.id.guest_mode_settings);

		mAccessTimeView = this.findViewById(R.id.access_time);
		mTvAccessTime = (TextView) findViewById(R.id.time);

		mBtnOk = (Button) findViewById(R.id.ok);
		mEncryptionView.setOnClickListener(this);
		mSwitch.setOnClickListener(this);
		mAccessTimeView.setOnClickListener(this);

		// Visibility follows the checkbox however it changes: a tap on the switch row, the loaded
		// state or the user.
		mCbSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						mGuestSettingView
								.setVisibility(mCbSwitch.isChecked() ? View.VISIBLE
										: View.GONE);
					}
				});

		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setIndeterminate(true);
		// It cannot be cancelled, so the form stays blocked until the load finishes and the
		// handler dismisses the dialog.
		dialog.setCancelable(false);
		dialog.setMessage(getResources().getString(R.string.get_guest_mode));
		dialog.show();

		new Thread(new Runnable() {

			@Override
			public void run() {

				final WifiGuestInfo info = RouterConfigHelper.newInstance(
						mApp).getGuestMode("");

				mHandler.post(new Runnable() {

					@Override
					public void run() {
						dialog.dismiss();

						if (info == null) {
							showToast(R.string.get_guest_mode_fail);
							finish();
							return;
						}

						if (info.enabled) {
							mCbSwitch.setChecked(true);
							mGuestSettingView.setVisibility(View.VISIBLE);
						} else {
							mCbSwitch.setChecked(false);
							mGuestSettingView.setVisibility(View.GONE);
						}

						mEtSsid.setText(info.ssid);

						// Only the encryption value "open", in any letter case, hides the password
						// fields. Any other value shows them and puts the same key in both boxes,
						// so they match.
						if ("open".equalsIgnoreCase(info.encryption)) {
							mPwdContent.setVisibility(View.GONE);
							mEncryptionText.setText(R.string.no_encrypt);
						} else {
							mPwdContent.setVisibility(View.VISIBLE);
							mEncryptionText.setText(R.string.encrypt);
							mEtPwd.setText(info.key);
							mEtConfirmPwd.setText(info.key);
						}

						mAccessTime = info.timeout;
						// Example: a timeout of 90 gives hour 1 and min 30 and uses the
						// hour-minute string. 45 shows only minutes, 120 shows only hours, and 0
						// shows the no-limit text.
						if (info.timeout == 0) {
							mTvAccessTime.setText(R.string.no_limit);
						} else {
							int hour = info.timeout / 60;
							int min = info.timeout % 60;

							if (hour == 0) {
								mTvAccessTime
										.setText(getResources()
												.getString(
														R.string.time_minute,
														min));
							} else if (min == 0) {
								mTvAccessTime
										.setText(getResources()
												.getString(
														R.string.time_hour,
														hour));
							} else {
								mTvAccessTime
										.setText(getResources()
												.getString(
														R.string.time_hour_minute,
														hour, min));
							}
						}
					}
				});
			}
		}).start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.encryption:
			showEncryptDialog();
			break;

		case R.id.guest_switch:
			mCbSwitch.setChecked(!mCbSwitch.isChecked());
			break;

		case R.id.access_time:
			// The picker opens at 0:00 in 24-hour mode, so the longest time it can give is
			// 23*60+59 = 1439 minutes. Choosing 0:00 stores 0, the same value a loaded unlimited
			// timeout has.
			TimePickerDialog dialog = new TimePickerDialog(this,
					new TimePickerDialog.OnTimeSetListener() {

						@Override
						public void onTimeSet(TimePicker view, int hour,
								int minute) {

							mAccessTime = hour * 60 + minute;

							if (hour == 0 && minute == 0) {
								mTvAccessTime.setText(getResources().getString(
										R.string.no_limit));
							} else if (hour == 0) {
								mTvAccessTime
										.setText(getResources().getString(
												R.string.time_minute, minute));
							} else if (minute == 0) {
								mTvAccessTime
										.setText(getResources().getString(
												R.string.time_hour, hour));
							} else {
								mTvAccessTime.setText(getResources().getString(
										R.string.time_hour_minute, hour, minute));
							}
						}
					}, 0, 0, true);

			dialog.setTitle(R.string.access_time);
			dialog.show();

			break;

		default:
			break;
		}
	}

	public void onOkClick(View view) {

		// Fields are checked only while guest mode is on; turning it off skips validation. The
		// password rules apply only while the password block is shown: both boxes filled, at least
		// 8 characters, and equal.
		if (mCbSwitch.isChecked()) {

			if (TextUtils.isEmpty(mEtSsid.getText().toString())) {
				showToast(R.string.none_ssid);
				return;
			}

			if (mPwdContent.getVisibility() == View.VISIBLE) {
				String pwd = mEtPwd.getText().toString();
				String confirmPwd = mEtConfirmPwd.getText().toString();

				if (TextUtils.isEmpty(pwd) || TextUtils.isEmpty(confirmPwd)) {
					showToast(R.string.none_pwd);
					return;
				}

				if (pwd.length() < 8) {
					showToast(R.string.short_pwd_length);
					return;
				}

				if (!pwd.equals(confirmPwd)) {
					showToast(R.string.diff_pwd_confirmpwd);
					return;
				}
			}

			if (TextUtils.isEmpty(mTvAccessTime.getText().toString())) {
				showToast(R.string.none_accesstime);
				return;
			}
		}

		// The button is disabled while saving, so a second tap cannot start another request.
		mBtnOk.setText(R.string.processing);
		mBtnOk.setEnabled(false);

		new Thread(new Runnable() {

			@Override
			public void run() {

				boolean result;
				if (mCbSwitch.isChecked()) {
					// An encrypted guest network is sent as "wpa2+AES" with the typed password; an
					// open one sends "none" for both the encryption and the key.
					boolean isPwdContentVisible = mPwdContent.getVisibility() == View.VISIBLE;
					result = RouterConfigHelper
							.newInstance(mApp)
							.setGuestMode(
									"",
									true,
									mEtSsid.getText().toString(),
									isPwdContentVisible ? "wpa2+AES"
											: "none",
									isPwdContentVisible ? mEtPwd
											.getText().toString() : "none",
									mAccessTime);
				} else {
					// Disabling sends no SSID, encryption or key, and an access time of zero.
					result = RouterConfigHelper.newInstance(mApp)
							.setGuestMode("", false, null,
									null, null, 0);
				}

				final boolean success = result;
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						if (success) {
							showToast(R.string.router_message_save_success);
							finish();
						} else {
							// On failure the button is restored so the user can retry; no message
							// is shown.
							mBtnOk.setText(R.string.save);
							mBtnOk.setEnabled(true);
						}
					}
				});
			}
		}).start();
	}
}
