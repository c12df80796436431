/*
 * Gives subclasses a shared SSID field, an encryption chooser, password and confirm fields, a
 * show-password toggle and an OK button, all as protected fields. onCreate looks these views up,
 * so a subclass must set its content view before calling super.onCreate, as
 * RouterWifiSettingsActivity does. One TextWatcher on all three text fields decides whether OK is
 * enabled. showEncryptDialog changes whether the password section is shown and then makes that
 * check run again.
 */
package com.galdarix.homecloud.router;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.galdarix.homecloud.BaseActivity;
import com.galdarix.homecloud.R;

/**
 * 继承自本页面可以获得基本的密码相关内容
 */
public class WithPwdContentActivity extends BaseActivity {
        protected EditText mEtSsid;
        protected View mEncryptionView;
        protected TextView mEncryptionText;
        protected View mPwdContent;
        protected EditText mEtPwd;
        protected EditText mEtConfirmPwd;
        protected CheckBox mCbShowPwd;
        protected Button mBtnOk;

        /**
         * OK needs a non-empty SSID; while the password section is visible it also needs both
         * passwords to be at least 8 characters long and equal. For example, abcdefgh in both
         * fields enables it, while abcdefg, or abcdefgh against abcdefgi, disables it. The watcher
         * reads every field itself, so which field changed does not matter.
         */
        protected TextWatcher mTextWatcher = new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                int count) {
                        String ssid = mEtSsid.getText().toString();
                        String pwd = mEtPwd.getText().toString();
                        String confirmPwd = mEtConfirmPwd.getText().toString();
                        if (mPwdContent.getVisibility() != View.VISIBLE) {
                                mBtnOk.setEnabled(!TextUtils.isEmpty(ssid));
                        } else {
                                mBtnOk.setEnabled(!(TextUtils.isEmpty(ssid)
                                                || TextUtils.isEmpty(pwd)
                                                || (pwd.length() < 8)
                                                || TextUtils.isEmpty(confirmPwd)
                                                || (confirmPwd.length() < 8) || !pwd
                                                .equals(confirmPwd)));
                        }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
        };

        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

                mEtSsid = (EditText) findViewById(R.id.ssid);
                // The SSID comes from the launching intent's ssid extra and is set before the
                // watcher is attached, so it does not update OK; subclasses set the first enabled
                // state themselves.
                mEtSsid.setText(getIntent().getStringExtra("ssid"));
                // Puts the cursor after the prefilled SSID.
                mEtSsid.setSelection(mEtSsid.getText().toString().length());
                mEncryptionView = findViewById(R.id.encryption);
                mEncryptionText = (TextView) findViewById(R.id.encryption_text);
                mPwdContent = findViewById(R.id.pwd_content);
                mEtPwd = (EditText) findViewById(R.id.password);
                mEtConfirmPwd = (EditText) findViewById(R.id.confirm_password);
                mCbShowPwd = (CheckBox) findViewById(R.id.show_password);
                mBtnOk = (Button) findViewById(R.id.ok);

                mEtSsid.addTextChangedListener(mTextWatcher);
                mEtPwd.addTextChangedListener(mTextWatcher);
                mEtConfirmPwd.addTextChangedListener(mTextWatcher);
                // Checking the box shows both password fields as plain text and unchecking masks
                // them again; the two fields always switch together.
                mCbShowPwd
                                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                                        @Override
                                        public void onCheckedChanged(
                                                        CompoundButton buttonView,
                                                        boolean isChecked) {
                                                if (isChecked) {
                                                        mEtPwd.setTransformationMethod(HideReturnsTransformationMethod
                                                                        .getInstance());
                                                        mEtConfirmPwd
                                                                        .setTransformationMethod(HideReturnsTransformationMethod
                                                                                        .getInstance());
                                                } else {
                                                        mEtPwd.setTransformationMethod(PasswordTransformationMethod
                                                                        .getInstance());
                                                        mEtConfirmPwd
                                                                        .setTransformationMethod(PasswordTransformationMethod
                                                                                        .getInstance());
                                                }
                                        }
                                });
        }

        /**
         * Each call builds a new dialog with two choices; picking one sets the password section's
         * visibility and the encryption label, then closes the dialog.
         */
        @SuppressLint("InflateParams")
        public void showEncryptDialog() {
                // 创建一个基础对话框
                final AlertDialog dialog = new AlertDialog.Builder(this).create();
                // 加载对话框的UI界面
                View view = LayoutInflater.from(this).inflate(
                                R.layout.dialog_wifi_encryption, null);
                View encrypt = view.findViewById(R.id.encrypt);
                View noEncrypt = view.findViewById(R.id.no_encrypt);

                encrypt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                // Visibility is set before the SSID is set again, because setting
                                // it fires mTextWatcher, which must see the new visibility to
                                // apply the password rules. Choosing encrypt while the password
                                // fields are empty therefore disables OK.
                                mPwdContent.setVisibility(View.VISIBLE);
                                mEncryptionText.setText(R.string.encrypt);
                                mEtSsid.setText(mEtSsid.getText().toString());
                                dialog.dismiss();
                        }
                });
                noEncrypt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                // Hiding the section and setting the SSID again drops the password
                                // rules, so OK depends only on the SSID once more; subclass SSID
                                // watchers fire as well.
                                mPwdContent.setVisibility(View.GONE);
                                mEncryptionText.setText(R.string.no_encrypt);
                                mEtSsid.setText(mEtSsid.getText().toString());
                                dialog.dismiss();
                        }
                });
                // 把界面添加到对话框中
                dialog.setView(view);
                dialog.show();
        }
}
