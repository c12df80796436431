/*
 * Shows a full-screen splash image while a worker thread picks how to reach the router and where
 * to go next. On mobile data the host is built from the stored deviceID. On Wi-Fi the gateway is
 * asked for its initial status, and any failure there falls back to the mobile-data route. login
 * keeps the splash up for at least one second, then opens the guide or login screen, or signs in
 * with the saved username and password. A successful sign-in saves the token, disk status and
 * firmware details to mSp before opening the home screen. Other connection types end the activity
 * with an error toast.
 */
package com.galdarix.homecloud;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fasterxml.jackson.core.JsonParseException;
import com.galdarix.homecloud.entity.FirmwareVersion;
import com.galdarix.homecloud.entity.InitialStatus;
import com.galdarix.homecloud.entity.RPCError;
import com.galdarix.homecloud.entity.StorageState;
import com.galdarix.homecloud.file.helper.FileActionHelper;
import com.galdarix.homecloud.router.helper.RouterConfigHelper;
import com.galdarix.homecloud.support.lib.jsonrpc.JSONRPCErrorException;
import com.galdarix.homecloud.support.lib.jsonrpc.JSONRPCException;
import com.galdarix.homecloud.support.utils.JsonHelper;
import com.galdarix.homecloud.support.utils.Utils;

import java.io.IOException;
import java.util.List;

/**
 * 文件名：WelcomeActivity.java
 * <p/>
 * 功能描述：应用欢迎类，向用户提供欢迎画面
 */
public class WelcomeActivity extends BaseActivity {

	/**
	 * 当前时间
	 */
	private long mCurrentTime;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, because window features can only be requested before
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		ImageView iv = new ImageView(this);
		// 设置图片填充屏幕
		iv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		iv.setImageResource(R.drawable.welcome);
		setContentView(iv);
		// Start time that login uses to hold the splash for at least one second.
		mCurrentTime = System.currentTimeMillis();
		new Thread(new StartRunnable()).start();
	}

	/**
	 * 从外网访问路由器
	 */
	private void accessFromOuter() {
		// 从外网登录
		String deviceID = mSp.getString("deviceID", "");
		// Without a saved ID the outside host cannot be built, so the activity ends.
		if (TextUtils.isEmpty(deviceID)) {
			showToast(R.string.unknown_device_id);
			finish();
		} else {
			mApp.setHost("http://" + deviceID + ".tunnel.example:10001/app");
			login(false);
		}
	}

	/**
	 * 执行登录
	 *
	 * @param isInitial
	 */
	private void login(boolean isInitial) {
		// Pads the splash to one second: if 300 ms have passed, the thread sleeps the remaining
		// 700 ms; after a second or more it does not wait.
		long time = System.currentTimeMillis() - mCurrentTime;
		if (time < 1000) {
			try {
				Thread.sleep(1000 - time);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// first_time defaults to true, so when the key has never been written the guide screen is
		// chosen.
		boolean isFirstTime = mSp
				.getBoolean("first_time", true);
		Intent intent = new Intent();
		if (isInitial) {
			// 如果路由器处于初始状态就跳转到引导页或登录页
			intent.setClass(WelcomeActivity.this,
					isFirstTime ? GuideViewActivity.class : LoginActivity.class);
			// Uses the same extra key that LoginActivity reads to choose its setup mode.
			intent.putExtra("com.intel.hoemcloud.router.ROUTER_IS_INITIAL", isInitial);
			startActivity(intent);
			finish();
		} else {
			// LoginActivity stores these keys after a successful login.
			if (mSp.contains("username")) {
				String username = mSp.getString(
						"username", "");
				String password = mSp.getString(
						"password", "");
				try {
					String token = RouterConfigHelper.newInstance(mApp).login(
							username, password);
					// An empty token falls through to the shared finish below without opening any
					// screen.
					if (!TextUtils.isEmpty(token)) {
						// 登录成功，获取token，存储并跳转到主页
						mApp.setToken(token);
						checkDisk();
						checkVersion();
						intent.setClass(WelcomeActivity.this, HomeActivity.class);
						startActivity(intent);
						finish();
						return;
					}
				} catch (JSONRPCException e1) {
					e1.printStackTrace();
					showToast(R.string.router_connect_error);
				} catch (JSONRPCErrorException e1) {
					e1.printStackTrace();
					// The message is parsed as JSON into RPCError; only code 2003 opens the login
					// screen, and any other code or an unparseable message just ends the activity.
					String message = e1.getMessage();
					if (!TextUtils.isEmpty(message)) {
						try {
							RPCError error = JsonHelper.Mapper.getInstance().readValue(
									message, RPCError.class);
							if (error.code == 2003) {
								// 错误码为2003时跳转到登录页面
								intent.setClass(WelcomeActivity.this,
										LoginActivity.class);
								startActivity(intent);
							}
						} catch (JsonParseException e2) {
							e2.printStackTrace();
						} catch (IOException e2) {
							e2.printStackTrace();
						}
					}
				}
			} else {
				intent.setClass(WelcomeActivity.this,
						isFirstTime ? GuideViewActivity.class
								: LoginActivity.class);
				startActivity(intent);
			}
			// Every non-initial path that did not return reaches this line, so the splash closes
			// in each case.
			finish();
		}

	}

	/**
	 * 检测磁盘状态并保存
	 */
	private void checkDisk() {
		List<StorageState> states = FileActionHelper.newInstance(mApp).getStorageState();
		mSp.edit().remove("disk_status").commit();
		// Same rule as in LoginActivity: the first state of type 0, 1 or 3 is stored, and if none
		// matches the key stays removed.
		for (int i = 0; i < states.size(); i++) {
			int type = states.get(i).type;
			if (type == 0 || type == 1
					|| type == 3) {
				mSp.edit().putInt("disk_status", type).commit();
				break;
			}
		}
	}

	/**
	 * 检查当前的固件版本
	 */
	private void checkVersion() {
		FirmwareVersion version = RouterConfigHelper.newInstance(mApp).checkFirmwareVersion();
		// A null result keeps the earlier firmware values.
		if (version != null) {
			mSp.edit().putBoolean("firmware_update", version.update)
					.commit();
			mSp.edit().putString("firmware_version", version.version)
					.commit();
			mSp.edit()
					.putString("firmware_cur_version",
							version.curversion).commit();
			mSp.edit()
					.putString("version_description",
							version.description).commit();
		}
	}

	/**
	 * 文件名：WelcomeActivity.java
	 * <p/>
	 * 功能描述：应用欢迎类启动线程
	 */
	private class StartRunnable implements Runnable {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void run() {
			// The status query and login block on network calls, which is why this runs on the
			// thread started in onCreate.
			int type = Utils.getConnectedType(WelcomeActivity.this);
			if (type == ConnectivityManager.TYPE_MOBILE) {
				accessFromOuter();
			} else if (type == ConnectivityManager.TYPE_WIFI) {
				mApp.setHost(Utils.getGateway(WelcomeActivity.this));
				try {
					InitialStatus status = RouterConfigHelper.newInstance(mApp)
							.isRouterInitial();
					// When isinitial is true, the device ID is stored only if none is saved yet,
					// and login runs with false. When it is false, any stored ID is dropped, the
					// ID goes to mApp, and login runs with true.
					if (status.isinitial) {
						if (!mSp.contains("deviceID")) {
							mSp.edit()
									.putString("deviceID",
											status.deviceid).commit();
						}
						login(false);
						return;
					} else {
						if (mSp.contains("deviceID")) {
							mSp.edit().remove("deviceID").commit();
						}
						mApp.setRouterDeviceId(status.deviceid);
						login(true);
						return;
					}
				} catch (JSONRPCException e) {
					e.printStackTrace();
				} catch (JSONRPCErrorException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Any exception from the status query falls back to the outside route.
				accessFromOuter();
			} else {
				// The connection is neither mobile nor Wi-Fi, so no route is tried.
				showToast(R.string.router_connect_error);
				finish();
			}

		}

	}
}
