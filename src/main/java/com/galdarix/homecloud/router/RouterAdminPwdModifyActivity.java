/*
 * Changes the router admin password, either as a step of initial router setup or as a standalone
 * edit. An intent extra chooses the mode. The initial flow hides the old-password field and uses
 * the password stored in preferences, while the edit flow asks the user for it. onModifyPwd checks
 * that the new and confirm entries match and calls RouterConfigHelper on a worker thread. On
 * success it saves the new password to preferences and, in the initial flow, moves on to
 * RouterWanSettingsActivity. MyTextWatcher enables the button only while the required fields are
 * filled.
 */
package com.galdarix.homecloud.router;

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

import com.galdarix.homecloud.BaseActivity;
import com.galdarix.homecloud.R;
import com.galdarix.homecloud.router.helper.RouterConfigHelper;

public class RouterAdminPwdModifyActivity extends BaseActivity {

	private EditText mEtOldPwd;
	private EditText mEtNewPwd;
	private EditText mEtConfirmPwd;
	private CheckBox mCbShowPwd;

	private Button mBtnNext;

	/**
	 * Defaults to true when the intent lacks the extra, so the screen then acts as the
	 * initial-setup step.
	 */
	private boolean mIsRouterInitial;

	private MyTextWatcher mTextWatcher = new MyTextWatcher();
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.router_admin_pwd_modify_activity);
		
		mEtOldPwd = (EditText) this
				.findViewById(R.id.old_admin_password);
		mEtNewPwd = (EditText) this
				.findViewById(R.id.new_admin_password);
		mEtConfirmPwd = (EditText) this
				.findViewById(R.id.confirm_admin_password);
		mCbShowPwd = (CheckBox) this.findViewById(R.id.show_password);
		mBtnNext = (Button) this.findViewById(R.id.next);
		
		mEtOldPwd.addTextChangedListener(mTextWatcher);
		mEtNewPwd.addTextChangedListener(mTextWatcher);
		mEtConfirmPwd.addTextChangedListener(mTextWatcher);
		
		mIsRouterInitial = getIntent().getBooleanExtra(
				"com.intel.hoemcloud.router.ROUTER_IS_INITIAL", true);
		if(!mIsRouterInitial){
			setTitle(R.string.modify_admin_pwd);
			mActionBar.setDisplayHomeAsUpEnabled(true);
            
			findViewById(R.id.modify_pwd_text).setVisibility(View.GONE);
			mBtnNext.setText(R.string.ok);
		}else{
			setTitle(R.string.title_initial);
			findViewById(R.id.old_admin_password).setVisibility(View.GONE);
		}

		mCbShowPwd
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// All three fields switch together between plain and masked text,
						// including the old-password field that the initial flow hides.
						if (isChecked) {
							mEtOldPwd
									.setTransformationMethod(HideReturnsTransformationMethod
											.getInstance());
							mEtNewPwd
									.setTransformationMethod(HideReturnsTransformationMethod
											.getInstance());
							mEtConfirmPwd
									.setTransformationMethod(HideReturnsTransformationMethod
											.getInstance());
						} else {
							mEtOldPwd
									.setTransformationMethod(PasswordTransformationMethod
											.getInstance());
							mEtNewPwd
									.setTransformationMethod(PasswordTransformationMethod
											.getInstance());
							mEtConfirmPwd
									.setTransformationMethod(PasswordTransformationMethod
											.getInstance());
						}
					}
				});
	}

	public void onModifyPwd(View view) {
		// Only equality is checked here; emptiness is left to MyTextWatcher, which enables the
		// button only while the required fields are filled.
		if (!mEtNewPwd.getText().toString()
				.equals(mEtConfirmPwd.getText().toString())) {
			showToast(R.string.pwd_unmatch);
		} else {
			mBtnNext.setEnabled(false);
			mBtnNext.setText(R.string.processing);

			new Thread(new Runnable() {

				@Override
				public void run() {
					String oldPwd;
					// In the initial flow the current password comes from the stored "password"
					// preference, or an empty string if none was saved.
					if (mIsRouterInitial) {
						oldPwd = mSp.getString("password", "");
					} else {
						oldPwd = mEtOldPwd.getText().toString();
					}

					String newPwd = mEtNewPwd.getText().toString();

					boolean success = RouterConfigHelper
							.newInstance(mApp).modifyPassword(newPwd, oldPwd);
					if (success) {
						// The stored value changes only after the router accepts the new password,
						// so it keeps matching what the router holds.
						mSp.edit().putString("password", newPwd)
								.commit();
						if (mIsRouterInitial) {
							Intent intent = new Intent();
							intent.setClass(
									RouterAdminPwdModifyActivity.this,
									RouterWanSettingsActivity.class);
							startActivity(intent);
						}
						finish();
					} else {
						showToast(R.string.modify_pwd_fail);
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								mBtnNext.setEnabled(true);
								// The label goes back to the mode's own text, next for initial
								// setup and ok for editing, matching what onCreate set.
								mBtnNext
										.setText(mIsRouterInitial ? R.string.next
												: R.string.ok);
							}
						});
					}
				}
			}).start();
		}
	}
	
	private class MyTextWatcher implements TextWatcher {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Initial mode ignores the hidden old-password field; edit mode needs all three fields
			// non-empty.
			if(mIsRouterInitial){
				mBtnNext.setEnabled(!(TextUtils.isEmpty(mEtNewPwd
						.getText().toString()) || TextUtils.isEmpty(mEtConfirmPwd
						.getText().toString())));
			}else{
				mBtnNext.setEnabled(!(TextUtils.isEmpty(mEtOldPwd.getText()
						.toString())
						|| TextUtils.isEmpty(mEtNewPwd.getText().toString()) || TextUtils
						.isEmpty(mEtConfirmPwd.getText().toString())));
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}
}
