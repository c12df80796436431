/*
 * Lets the user choose how the router reaches the internet (DHCP, a PPPoE account or a static IP)
 * and sends that choice to the router through RouterConfigHelper. The radio group shows the input
 * panel for the chosen mode. Both its listener and one shared TextWatcher enable the button only
 * when that mode's required fields are non-empty. When the launching intent marks the router as
 * already set up, its current WAN settings are fetched on a worker thread and posted back through
 * mHandler to fill the form. On a first-time setup, a successful save opens the Wi-Fi settings
 * screen.
 */
package com.galdarix.homecloud.router;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.galdarix.homecloud.BaseActivity;
import com.galdarix.homecloud.R;
import com.galdarix.homecloud.entity.PppoeInfo;
import com.galdarix.homecloud.entity.StaticIpInfo;
import com.galdarix.homecloud.entity.WanInfo;
import com.galdarix.homecloud.router.helper.RouterConfigHelper;
import com.galdarix.homecloud.support.utils.MyHandler;
import com.galdarix.homecloud.support.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class RouterWanSettingsActivity extends BaseActivity {
	private EditText mEtAccount;
	private EditText mEtPassword;
	private EditText mEtIPAddress;
	private EditText mEtNetmask;
	private EditText mEtGateway;
	private EditText mEtDns;
	private Button mBtnNext;
	private RadioGroup mRgRouterConnType;
	protected CheckBox mCbShowPwd;
	/**
	 * True for first-time setup. It decides whether the current config is loaded, how the button
	 * is labelled, and whether a successful save opens the Wi-Fi screen.
	 */
	private boolean mIsRouterInitial;
	
	/**
	 * The worker threads below post their UI updates through this handler.
	 */
	private MyHandler mHandler = new MyHandler(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.router_wan_config_activity);
		
		// DHCP needs no input, so it hides both of these panels.
		final View pppoeContent = findViewById(R.id.pppoe_content);
		final View staticIPContent = findViewById(R.id.static_ip_content);
		mRgRouterConnType = (RadioGroup) findViewById(R.id.router_conn_type);
		// This listener uses mBtnNext and the EditTexts, which are assigned further down. That
		// works because it only runs on a later check change, such as the one getCurrentConfig
		// posts.
		mRgRouterConnType
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Starts true, so DHCP enables the button. For example, switching to PPPoE
						// with an empty password sets it false and disables the button.
						boolean flag = true;
						switch (mRgRouterConnType.getCheckedRadioButtonId()) {
						case R.id.dhcp:
							pppoeContent.setVisibility(View.GONE);
							staticIPContent.setVisibility(View.GONE);
							break;
						case R.id.pppoe:
							pppoeContent.setVisibility(View.VISIBLE);
							staticIPContent.setVisibility(View.GONE);
							if (TextUtils.isEmpty(mEtAccount.getText().toString()) || TextUtils.isEmpty(mEtPassword.getText().toString())) {
								flag = false;
							}
							break;
						case R.id.static_ip:
							pppoeContent.setVisibility(View.GONE);
							staticIPContent.setVisibility(View.VISIBLE);
							if (TextUtils.isEmpty(mEtIPAddress.getText().toString())
									|| TextUtils.isEmpty(mEtNetmask.getText().toString())
									|| TextUtils.isEmpty(mEtGateway.getText().toString())
									|| TextUtils.isEmpty(mEtDns.getText().toString())) {
								flag = false;
							}
							break;
						}
						// Repeats the watcher's rule here because switching modes changes which
						// fields are required, even though no text changed.
						mBtnNext.setEnabled(flag);
					}
				});
		
		mBtnNext = (Button) findViewById(R.id.ok);
		mEtAccount = (EditText) findViewById(R.id.pppoe_account);
		mEtPassword = (EditText) findViewById(R.id.pppoe_password);
		mEtIPAddress = (EditText) findViewById(R.id.ip_address);
		mEtNetmask = (EditText) findViewById(R.id.netmask);
		mEtGateway = (EditText) findViewById(R.id.gateway);
		mEtDns= (EditText) findViewById(R.id.dns);

		// All six fields share one watcher, which looks only at the fields of the current mode.
		// Typing in a hidden panel re-runs the check but cannot change its outcome.
		mEtAccount.addTextChangedListener(mWatcher);
		mEtPassword.addTextChangedListener(mWatcher);
		mEtIPAddress.addTextChangedListener(mWatcher);
		mEtNetmask.addTextChangedListener(mWatcher);
		mEtGateway.addTextChangedListener(mWatcher);
		mEtDns.addTextChangedListener(mWatcher);
		
		// 是否初次设置路由器
		mIsRouterInitial = getIntent().getBooleanExtra(
				"com.intel.hoemcloud.router.ROUTER_IS_INITIAL", true);
		
		mCbShowPwd = (CheckBox) findViewById(R.id.show_password);
		mCbShowPwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// HideReturnsTransformationMethod shows the password as plain text, and
					// PasswordTransformationMethod masks it again.
					mEtPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				} else {
					mEtPassword.setTransformationMethod(PasswordTransformationMethod
							.getInstance());
				}
			}
		});
		
		// The extra defaults to true, so a launch without it is treated as first-time setup.
		if (!mIsRouterInitial) {
			// 如果不是初次设置路由器，则需要先获取当前的路由器信息（PPPOE、STATIC、DHCP等）
			getCurrentConfig();
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mBtnNext.setText(R.string.ok);
		} else {
			setTitle(R.string.title_initial);
		}
	}
	
	/**
	 * 保存按钮单击事件
	 * @param view
	 */
	public void onOkClick(View view) {
		// Checks that go beyond the button rule: static IP needs all four values accepted by
		// Utils.isIP, and PPPoE needs a non-empty account and password. DHCP is sent without
		// checks.
		if (mRgRouterConnType.getCheckedRadioButtonId() == R.id.static_ip) {
			String ipAddress = mEtIPAddress.getText().toString();
			String netmask = mEtNetmask.getText().toString();
			String gateway = mEtGateway.getText().toString();
			String dns = mEtDns.getText().toString();
			if (TextUtils.isEmpty(ipAddress) || TextUtils.isEmpty(netmask)
					|| TextUtils.isEmpty(gateway) || TextUtils.isEmpty(dns)
					|| !Utils.isIP(ipAddress) || !Utils.isIP(netmask)
					|| !Utils.isIP(gateway) || !Utils.isIP(dns)) {
				showToast(R.string.invalid_ip_address);
				return ;
			}
		} else if (mRgRouterConnType.getCheckedRadioButtonId() == R.id.pppoe) {
			String account = mEtAccount.getText().toString();
			String password = mEtPassword.getText().toString();
			if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
				showToast(R.string.none_username_pwd);
				return;
			}
		}
		
		// Disabling and relabelling blocks repeat taps while the request runs. The button is
		// restored only on failure, because success finishes the activity.
		mBtnNext.setEnabled(false);
		mBtnNext.setText(R.string.processing);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				String wanProto = null;
				// Replaced in each mode case below; DHCP sends null as its details.
				Object obj = new Object();
				switch (mRgRouterConnType.getCheckedRadioButtonId()) {
				case R.id.dhcp:
					wanProto = "dhcp";
					obj = null;
					break;
				case R.id.pppoe:
					wanProto = "pppoe";
					PppoeInfo pppoe = new PppoeInfo();
					pppoe.username = mEtAccount.getText().toString();
					pppoe.password = mEtPassword.getText().toString();
					obj = pppoe;
					break;
				case R.id.static_ip:
					wanProto = "static";
					StaticIpInfo staticIp = new StaticIpInfo();
					staticIp.ip = mEtIPAddress.getText().toString();
					staticIp.mask = mEtNetmask.getText().toString();
					staticIp.gw = mEtGateway.getText().toString();
					// The single DNS field becomes a one-element list.
					List<String> dns = new ArrayList<String>();
					dns.add(mEtDns.getText().toString());
					staticIp.dns = dns;
					obj = staticIp;
					break;
				}
				// The helper returns whether the router accepted the settings. On success the
				// activity finishes, after opening the Wi-Fi screen when this is first-time setup.
				if (RouterConfigHelper.newInstance(mApp).setWanConnectInfo(wanProto, obj)) {
					showToast(R.string.wan_config_success);
					if (mIsRouterInitial) {
						// 如果是初次设置路由器，则直接进入到WiFi设置页面
						startActivity(new Intent(RouterWanSettingsActivity.this, RouterWifiSettingsActivity.class));
					}
					finish();
				} else {
					showToast(R.string.wan_config_failed);
					// Re-enables the button and gives it back the label it had before processing:
					// "next" for first-time setup, "ok" otherwise, as onCreate set it.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mBtnNext.setEnabled(true);
							if (mIsRouterInitial) {
								mBtnNext.setText(R.string.next);
							} else {
								mBtnNext.setText(R.string.ok);
							}
						}
					});
				}
			}
		}).start();
	}
	
	/**
	 * 根据连接类型检查必填项，决定按钮是否可用
	 */
	private TextWatcher mWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// True by default, so DHCP always enables the button. For example, in static mode with
			// IP, netmask and gateway filled but DNS empty, the flag becomes false.
			boolean flag = true;
			switch (mRgRouterConnType.getCheckedRadioButtonId()) {
			case R.id.pppoe:
				if (TextUtils.isEmpty(mEtAccount.getText().toString()) || TextUtils.isEmpty(mEtPassword.getText().toString())) {
					flag = false;
				}
				break;
			case R.id.static_ip:
				if (TextUtils.isEmpty(mEtIPAddress.getText().toString())
						|| TextUtils.isEmpty(mEtNetmask.getText().toString())
						|| TextUtils.isEmpty(mEtGateway.getText().toString())
						|| TextUtils.isEmpty(mEtDns.getText().toString())) {
					flag = false;
				}
				break;
			}
			mBtnNext.setEnabled(flag);
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	
	/**
	 * 获取当前路由器连接类型及相关参数并显示在对应的控件中
	 */
	private void getCurrentConfig() {
		// The dialog cannot be cancelled, so the form stays blocked until the fetch result is
		// posted back and dismisses it.
		final ProgressDialog dialog = new ProgressDialog(RouterWanSettingsActivity.this);
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.setMessage(getResources().getString(R.string.get_guest_mode));
		dialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A null result is treated as a failed request, and the form is left as it is.
				final WanInfo wanInfo = RouterConfigHelper.newInstance(mApp).getConnectInfo();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
						if (wanInfo == null) {
							Toast.makeText(RouterWanSettingsActivity.this, R.string.request_fail, Toast.LENGTH_SHORT).show();
						} else {
							// Checking the radio button first fires the mode listener, which shows
							// the right panel. Each setText then re-runs the watcher. Values in
							// info are positional: PPPoE uses account then password, static uses
							// IP, netmask, gateway, DNS. Any other protocol leaves the selection
							// unchanged.
							String proto = wanInfo.protocol;
							if ("dhcp".equals(proto)) {
								mRgRouterConnType.check(R.id.dhcp);
							} else if ("pppoe".equals(proto)) {
								mRgRouterConnType.check(R.id.pppoe);
								mEtAccount.setText(wanInfo.info.get(0));
								mEtPassword.setText(wanInfo.info.get(1));
							} else if ("static".equals(proto)) {
								mRgRouterConnType.check(R.id.static_ip);
								mEtIPAddress.setText(wanInfo.info.get(0));
								mEtNetmask.setText(wanInfo.info.get(1));
								mEtGateway.setText(wanInfo.info.get(2));
								mEtDns.setText(wanInfo.info.get(3));
							}
						}
					}
				});
			}
		}).start();
	}
}
