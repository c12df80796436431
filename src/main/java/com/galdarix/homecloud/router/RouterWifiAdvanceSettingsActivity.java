/*
 * Edits a Wi-Fi network's SSID, hidden flag, mode and encryption, starting from the values in the
 * launching intent. It returns the edits as a WifiConfigInfo result instead of applying them. The
 * password panel and encryption views are inherited from WithPwdContentActivity. Whether that
 * panel is visible decides what is written back: visible gives "WPA2PSK+AES" with the entered key,
 * and hidden gives "none" with an empty key. A Wi-Fi mode picked in the dialog only changes its
 * label and is not put in the result.
 */
package com.galdarix.homecloud.router;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galdarix.homecloud.R;
import com.galdarix.homecloud.entity.WifiConfigInfo;

public class RouterWifiAdvanceSettingsActivity extends WithPwdContentActivity
		implements View.OnClickListener {
	private View mHiddenSsidView;
	private CheckBox mCbHiddenSsid;
	private View mWifiModeView;
	private TextView mTvWifiMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.router_wifi_advance_setting_activity);
		super.onCreate(savedInstanceState);

		setTitle(getIntent().getStringExtra("title"));
		mActionBar.setDisplayHomeAsUpEnabled(true);

		mHiddenSsidView = findViewById(R.id.hidden_ssid);
		mCbHiddenSsid = (CheckBox) findViewById(R.id.cb_hidden_ssid);
		mWifiModeView = findViewById(R.id.wifi_mode_view);
		mTvWifiMode = (TextView) findViewById(R.id.wifi_mode);
		mBtnOk = (Button) findViewById(R.id.ok);

		mBtnOk.setEnabled(!TextUtils.isEmpty(mEtSsid.getText().toString()));

		mHiddenSsidView.setOnClickListener(this);
		mWifiModeView.setOnClickListener(this);
		mEncryptionView.setOnClickListener(this);

		String ssid = getIntent().getStringExtra("ssid");
		String encryption = getIntent().getStringExtra("encryption");
		String key = getIntent().getStringExtra("key");
		// Defaults to not hidden when the extra is absent.
		boolean hidden = getIntent().getBooleanExtra("hidden", false);
		mCbHiddenSsid.setChecked(hidden);
		mEtSsid.setText(ssid);
		// "open" as the router reports it, or "none" as onOkClick writes it, in any case, means no
		// encryption. Every other value is shown as encrypted, with the key placed in both
		// password fields.
		if ("open".equalsIgnoreCase(encryption) || "none".equalsIgnoreCase(encryption)) {
			mEncryptionText.setText(R.string.no_encrypt);
		} else {
			// 其他全部按照WPA2PSK+AES配置来处理
			mEncryptionText.setText(R.string.encrypt);
			// The key goes into both the password and confirm fields so that they match from the
			// start.
			mPwdContent.setVisibility(View.VISIBLE);
			mEtPwd.setText(key);
			mEtConfirmPwd.setText(key);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.hidden_ssid:
			// Tapping anywhere on the row toggles the checkbox.
			mCbHiddenSsid.setChecked(!mCbHiddenSsid.isChecked());
			break;
		case R.id.wifi_mode_view:
			showWifiModeDialog();
			break;
		case R.id.encryption:
			showEncryptDialog();
			break;
		}
	}

	private void showWifiModeDialog() {
		new AlertDialog.Builder(this).setItems(R.array.wifi_mode,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The array is read again to turn the tapped index into its label text.
						final String[] items = getResources()
								.getStringArray(R.array.wifi_mode);
						mTvWifiMode.setText(items[which]);
					}
				}).create().show();
	}

	public void onOkClick(View view) {
		boolean passwordFlag = false;
		// Panel visibility acts as the encryption switch; the encryption label is not consulted.
		if (mPwdContent.getVisibility() == View.VISIBLE) {
			passwordFlag = true;
		}

		WifiConfigInfo wifi = new WifiConfigInfo();
		wifi.ssid = mEtSsid.getText().toString();
		wifi.hidden = mCbHiddenSsid.isChecked();
		if (passwordFlag) {
			wifi.encryption = "WPA2PSK+AES";
			wifi.key = mEtPwd.getText().toString();
		} else {
			// The outgoing value is "none", which the incoming check above reads as no encryption.
			wifi.encryption = "none";
			wifi.key = "";
		}

		Intent intent = new Intent();
		// The caller reads the result under the "wifi_config" key.
		intent.putExtra("wifi_config", wifi);
		setResult(RESULT_OK, intent);

		finish();
	}
}
