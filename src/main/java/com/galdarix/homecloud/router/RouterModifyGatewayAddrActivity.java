package com.galdarix.homecloud.router;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galdarix.homecloud.BaseActivity;
import com.galdarix.homecloud.R;
import com.galdarix.homecloud.router.helper.RouterConfigHelper;
import com.galdarix.homecloud.support.utils.Utils;

/**
 * Changes the router's LAN (gateway) address: the fixed first part, then the third and fourth
 * numbers the user types, e.g. 192.168.2.1.
 */
public class RouterModifyGatewayAddrActivity extends BaseActivity {

	private TextView mTvAddrA;
	private EditText mEtAddrC;
	private EditText mEtAddrD;
	private Button mBtnOk;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.router_modify_gateway_addr_activity);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.modify_gateway_addr);

		mTvAddrA = (TextView) findViewById(R.id.addr_a);
		mEtAddrC = (EditText) findViewById(R.id.gateway_addr);
		mEtAddrD = (EditText) findViewById(R.id.addr_d);
		mBtnOk = (Button) findViewById(R.id.ok);
	}

	/**
	 * An address that is not a valid IPv4 address is refused with a toast. The button is disabled
	 * while the request runs and restored on failure.
	 */
	public void onOkClick(View view) {
		final String gateway = mTvAddrA.getText().toString() + mEtAddrC.getText().toString() + "."
				+ mEtAddrD.getText().toString();
		// The check comes before the button is disabled, so a refused address leaves the button
		// usable.
		if (!Utils.isIP(gateway)) {
			showToast(R.string.invalid_ip_address);
			return;
		}
		mBtnOk.setEnabled(false);
		mBtnOk.setText(R.string.processing);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The request runs off the main thread; its result is applied only through
				// mHandler.
				final boolean success = RouterConfigHelper.newInstance(mApp).setLanIpAddr(gateway);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (success) {
							showToast(R.string.router_modify_gateway_success);
							// On success the button stays disabled until the screen closes.
							finish();
						} else {
							showToast(R.string.router_message_save_fail);
							// The label and enabled state are restored so the user can try again.
							mBtnOk.setText(R.string.save);
							mBtnOk.setEnabled(true);
						}
					}
				});
			}
		}).start();
	}
}
