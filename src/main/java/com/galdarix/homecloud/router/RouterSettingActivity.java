/*
 * Routes taps on the settings rows. Rows that open a screen build an explicit intent and start it.
 * Restart and factory reset instead show a confirmation dialog, whose OK button calls
 * RouterConfigHelper on a new thread. Every id registered in onCreate must also appear in
 * onClick's switch: an id missing from the switch falls to default and does nothing.
 */
package com.galdarix.homecloud.router;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.galdarix.homecloud.BaseActivity;
import com.galdarix.homecloud.R;
import com.galdarix.homecloud.router.helper.RouterConfigHelper;
import com.galdarix.homecloud.support.utils.Constants;

/**
 * Router settings, opened from the router tab's menu: the entries to the router screens, and
 * restart and factory reset, each after a confirmation.
 */
public class RouterSettingActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.router_setting_activity);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.menu_router_setting_text);

		// The Wi-Fi and WAN rows register both the row and its icon, and each pair shares one case
		// below, so tapping either opens the same screen.
		findViewById(R.id.wifi_settings).setOnClickListener(this);
		findViewById(R.id.iv_wifi_setting).setOnClickListener(this);
		findViewById(R.id.wan_settings).setOnClickListener(this);
		findViewById(R.id.iv_wan_settings).setOnClickListener(this);
		findViewById(R.id.wan_info).setOnClickListener(this);
		findViewById(R.id.guest_mode).setOnClickListener(this);
		findViewById(R.id.blacklist).setOnClickListener(this);
		findViewById(R.id.modify_gateway_addr).setOnClickListener(this);
		findViewById(R.id.restar_router).setOnClickListener(this);
		findViewById(R.id.recovery).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		// Screen cases break to the shared startActivity at the end. The dialog cases and default
		// return instead, so the intent is never started without a class set.
		switch (v.getId()) {
			case R.id.wifi_settings:
			case R.id.iv_wifi_setting:
				// Both settings screens default to the set-up wizard mode, so the flag is sent as
				// false.
				intent.setClass(this, RouterWifiSettingsActivity.class);
				intent.putExtra(Constants.IntentKey.IS_ROUTER_INITIAL, false);
				break;
			case R.id.wan_settings:
			case R.id.iv_wan_settings:
				intent.setClass(this, RouterWanSettingsActivity.class);
				intent.putExtra(Constants.IntentKey.IS_ROUTER_INITIAL, false);
				break;
			case R.id.wan_info:
				intent.setClass(this, WanInfoActivity.class);
				break;
			case R.id.guest_mode:
				intent.setClass(this, GuestModeActivity.class);
				break;
			case R.id.blacklist:
				intent.setClass(this, RouterBlackListActivity.class);
				break;
			case R.id.modify_gateway_addr:
				intent.setClass(this, RouterModifyGatewayAddrActivity.class);
				break;
			case R.id.restar_router:
				// The boolean picks the action in showConfirmDialog: true here means reboot, and
				// false at the recovery case means factory reset.
				showConfirmDialog(R.string.reboot_confirm, true);
				return;
			case R.id.recovery:
				showConfirmDialog(R.string.factory_reset_confirm, false);
				return;
			default:
				return;
		}
		startActivity(intent);
	}

	/**
	 * OK runs the restart (reboot true) or the factory reset on a new thread and toasts the result.
	 */
	private void showConfirmDialog(int messageId, final boolean reboot) {
		// Cancel has no listener, so it only dismisses the dialog; nothing reaches the router
		// unless OK is pressed.
		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.alert).setMessage(messageId)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								// A new helper is made for each confirmation on the worker thread,
								// keeping the call off the main thread. Its boolean result picks
								// the success or failure toast.
								RouterConfigHelper helper = RouterConfigHelper.newInstance(mApp);
								if (reboot) {
									showToast(helper.reboot() ? R.string.reboot_success
											: R.string.reboot_fail);
								} else {
									showToast(helper.reset() ? R.string.factory_reset_success
											: R.string.factory_reset_fail);
								}
							}
						}).start();
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}
}
