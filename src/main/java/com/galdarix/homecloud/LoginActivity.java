/*
 * Shows the router login form, signs in on a worker thread and, on success, saves the token, disk
 * status, firmware details and credentials before moving on. onCreate wires both edit fields to
 * mTextWatcher, which enables the button only while both fields are non-empty. onLogin disables
 * the button, calls the router login, then runs checkDisk and checkVersion, which write their
 * results to mSp. The extra flag read in onCreate decides whether the button reads as next or
 * login, and whether success leads to the admin password screen or the home screen.
 */
package com.galdarix.homecloud;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.galdarix.homecloud.entity.FirmwareVersion;
import com.galdarix.homecloud.entity.StorageState;
import com.galdarix.homecloud.file.helper.FileActionHelper;
import com.galdarix.homecloud.router.RouterAdminPwdModifyActivity;
import com.galdarix.homecloud.router.helper.RouterConfigHelper;
import com.galdarix.homecloud.support.lib.jsonrpc.JSONRPCErrorException;
import com.galdarix.homecloud.support.lib.jsonrpc.JSONRPCException;

import java.util.List;

/**
 * 文件名：LoginActivity.java
 * <p/>
 * 功能描述：登录的逻辑类，用户在连接到路由器后登陆
 */
public class LoginActivity extends BaseActivity {

	/**
	 * 是否是配置路由
	 */
	private boolean mIsInitial;
	/**
	 * 用户编辑框
	 */
	private EditText mEtUsername;
	/**
	 * 密码编辑框
	 */
	private EditText mEtPassword;
	/**
	 * 登录按钮
	 */
	private Button mBtnLogin;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);
		setTitle(R.string.login);
		// The extra key matches the one WelcomeActivity puts; when it is absent the screen acts as
		// a normal login.
		mIsInitial = getIntent().getBooleanExtra("com.intel.hoemcloud.router.ROUTER_IS_INITIAL",
				false);
		// 获取各控件
		mEtUsername = (EditText) findViewById(R.id.username);
		mEtPassword = (EditText) findViewById(R.id.password);
		mEtUsername.addTextChangedListener(mTextWatcher);
		mEtPassword.addTextChangedListener(mTextWatcher);
		mEtPassword.requestFocus();
		mBtnLogin = (Button) findViewById(R.id.login);
		mBtnLogin.setText(mIsInitial ? R.string.next : R.string.login);
	}

	/**
	 * 点击登录或下一步按钮的响应事件
	 *
	 * @param v
	 */
	public void onLogin(View v) {

		// Disabled before the thread starts so a second tap cannot start another login;
		// enableLogin also swaps the label to the in-progress text.
		enableLogin(false);
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// 调用login请求登录，并返回token
					String token = RouterConfigHelper.newInstance(mApp).login(
							mEtUsername.getText().toString(),
							mEtPassword.getText().toString());
					// An empty or null token counts as failure and falls through to the toast
					// below, the same path as the two caught exceptions.
					if (!TextUtils.isEmpty(token)) {
						// 登录成功，保存token
						mApp.setToken(token);
						// 获取磁盘状态
						checkDisk();
						// 检查当前的固件版本
						checkVersion();
						// 保存用户名和密码
						mSp.edit()
								.putString("username",
										mEtUsername.getText().toString())
								.commit();
						mSp.edit()
								.putString("password",
										mEtPassword.getText().toString())
								.commit();
						// Initial setup goes on to changing the admin password; a normal login
						// goes to the home screen.
						if(mIsInitial){
							startActivity(new Intent(LoginActivity.this, RouterAdminPwdModifyActivity.class));
						}else{
							startActivity(new Intent(LoginActivity.this,HomeActivity.class));
						}
						finish();
						// Returning here skips the failure toast and the button re-enable below.
						return;
					}
				} catch (JSONRPCException ex) {
					ex.printStackTrace();
				} catch (JSONRPCErrorException ex) {
					ex.printStackTrace();
				}
				showToast(R.string.login_failed);
				// The button is re-enabled through mHandler rather than straight from this worker
				// thread.
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						enableLogin(true);
					}
				});
			}
		}).start();
	}

	/**
	 * 检查用户名和密码不为空响应事件
	 *
	 *
	 */
	private TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start,
				int before, int count) {
			// Both fields are read on every edit, whichever one changed, so the button state
			// always follows their current contents.
			if (mEtUsername != null
					&& !TextUtils.isEmpty(mEtUsername.getText().toString())
					&& mEtPassword != null
					&& !TextUtils.isEmpty(mEtPassword.getText().toString())) {
				// 当用户名和密码都不为空时登录按钮可点
				mBtnLogin.setEnabled(true);
			} else {
				mBtnLogin.setEnabled(false);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	/**
	 * 设置登录按钮是否可点，不可点时显示"登录中"或"配置中"
	 *
	 * @param enable
	 */
	private void enableLogin(boolean enable) {
		mBtnLogin.setEnabled(enable);
		if (mIsInitial) {
			// The in-progress label depends on the mode: processing for initial setup, logining
			// for a normal login.
			mBtnLogin.setText(enable ? R.string.next : R.string.processing);
		} else {
			mBtnLogin.setText(enable ? R.string.login : R.string.logining);
		}
	}

	/**
	 * 检查当前磁盘状态
	 *
  *
	 */
	private void checkDisk() {
		List<StorageState> states = FileActionHelper.newInstance(mApp)
				.getStorageState();
		// The old value is removed first, so a list with no matching type leaves no stale status
		// behind.
		mSp.edit().remove("disk_status").commit();
		for (int i = 0; i < states.size(); i++) {
			int type = states.get(i).type;
			// Only the first state whose type is 0, 1 or 3 is stored; for types [2, 1, 0] the
			// stored value is 1.
			if (type == 0 || type == 1 || type == 3) {
				mSp.edit().putInt("disk_status", type).commit();
				break;
			}
		}
	}

	/**
	 * 检查当前的固件版本
	 *
 *
	 */
	private void checkVersion() {
		FirmwareVersion version = RouterConfigHelper.newInstance(mApp)
				.checkFirmwareVersion();
		// A null result leaves the previously stored firmware keys untouched.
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
}
