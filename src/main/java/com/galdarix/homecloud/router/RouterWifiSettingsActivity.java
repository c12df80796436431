/*
 * Lets the user write the router's "2G" and "5G" Wi‑Fi settings, either as one shared SSID and
 * password (quick mode) or as two per-band configs edited in RouterWifiAdvanceSettingsActivity.
 * onCreate shows a blocking dialog while a background thread fetches both band configs through
 * RouterConfigHelper, and mHandler fills the band labels once they arrive. onClick opens the
 * advance screen for one band, and onActivityResult stores the config it returns and switches
 * quick mode off. onOkClick then writes both bands, the initial flag and the dual-band mode on
 * another thread, and opens the system Wi‑Fi settings on success.
 */
package com.galdarix.homecloud.router;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.galdarix.homecloud.R;
import com.galdarix.homecloud.entity.WifiConfigInfo;
import com.galdarix.homecloud.router.helper.RouterConfigHelper;
import com.galdarix.homecloud.support.utils.MyHandler;

/**
 * WIFI配置页面
 */
public class RouterWifiSettingsActivity extends WithPwdContentActivity implements View.OnClickListener {
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult to tell which
     * band's config came back.
     */
    public static final int WIFI_2G_REQUEST = 1;
    public static final int WIFI_5G_REQUEST = 2;
    private View m2gSettingView;
    private View m5gSettingView;
    private TextView mTv2gSsid;
    private TextView mTv5gSsid;

    private WifiConfigInfo m2gConfig;
    private WifiConfigInfo m5gConfig;
    /**
     * True until an advance screen returns RESULT_OK; while true, onOkClick sends the shared SSID
     * and password instead of the stored per-band configs.
     */
    private boolean mIsQuickSettings = true;
    private boolean mIsRouterInitial;
    private ProgressDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate because WithPwdContentActivity.onCreate looks up
        // the SSID, password and OK views in it; in the other order those lookups would run with
        // no content view.
        setContentView(R.layout.router_wifi_config_activity);
        super.onCreate(savedInstanceState);

        m2gSettingView = findViewById(R.id.wifi_2g_setting);
        mTv2gSsid = (TextView) findViewById(R.id.wifi_2g_ssid);
        m5gSettingView = findViewById(R.id.wifi_5g_setting);
        mTv5gSsid = (TextView) findViewById(R.id.wifi_5g_ssid);

        mEncryptionView.setOnClickListener(this);
        m2gSettingView.setOnClickListener(this);
        m5gSettingView.setOnClickListener(this);

        // Mirrors the typed SSID into both band labels with the same suffixes that quick mode
        // sends, so typing Home shows Home_2G and Home_5G. It runs alongside the base class
        // watcher, which handles the OK button.
        mEtSsid.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String ssid = mEtSsid.getText().toString();
                if (!TextUtils.isEmpty(ssid)) {
                    mTv2gSsid.setText(ssid + "_2G");
                    mTv5gSsid.setText(ssid + "_5G");
                } else {
                    mTv2gSsid.setText("");
                    mTv5gSsid.setText("");
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Defaults to true when the extra is absent. Only a non-initial launch gets the up arrow
        // and runs LoadDefaultConfig; an initial launch gets the initial title instead.
        mIsRouterInitial = getIntent().getBooleanExtra("com.intel.hoemcloud.router.ROUTER_IS_INITIAL", true);
        if (!mIsRouterInitial) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            new Thread(new LoadDefaultConfig()).start();
        } else {
            setTitle(R.string.title_initial);
        }
        // 确认按钮
        mBtnOk.setEnabled(!TextUtils.isEmpty(mEtSsid.getText().toString()));

        mDialog = new ProgressDialog(this);
        mDialog.setIndeterminate(true);
        mDialog.setCancelable(false);
        // The dialog cannot be cancelled and stays up until mHandler handles the message 0 sent by
        // the fetch thread.
        mDialog.setMessage(getResources().getString(R.string.get_guest_mode));
        mDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The fetch starts after a two-second pause; an interrupt is only logged and
                    // the fetch still goes ahead.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // A null result for either band is treated as a failed fetch by handleMessage,
                // onClick and onOkClick.
                m2gConfig = RouterConfigHelper.newInstance(mApp).getWiFiInfo("2G");
                m5gConfig = RouterConfigHelper.newInstance(mApp).getWiFiInfo("5G");
                mHandler.sendEmptyMessage(0);
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        // The advance screen receives the chosen band's title, ssid, encryption, key and hidden
        // values as extras.
        Intent intent = new Intent();
        intent.setClass(this, RouterWifiAdvanceSettingsActivity.class);
        switch (v.getId()) {
        case R.id.encryption:
            showEncryptDialog();
            break;
        case R.id.wifi_2g_setting:
            // A band whose fetch failed has no config to edit, so it is reported as onOkClick
            // reports it.
            if (m2gConfig == null) {
                showToast(R.string.wifi_2g_config_null);
                break;
            }
            intent.putExtra("title", getString(R.string.wifi_2g_setting));
            intent.putExtra("ssid", m2gConfig.ssid);
            intent.putExtra("encryption", m2gConfig.encryption);
            intent.putExtra("key", m2gConfig.key);
            intent.putExtra("hidden", m2gConfig.hidden);
            startActivityForResult(intent, WIFI_2G_REQUEST);
            break;
        case R.id.wifi_5g_setting:
            if (m5gConfig == null) {
                showToast(R.string.wifi_5g_config_null);
                break;
            }
            intent.putExtra("title", getString(R.string.wifi_5g_setting));
            intent.putExtra("ssid", m5gConfig.ssid);
            intent.putExtra("encryption", m5gConfig.encryption);
            intent.putExtra("key", m5gConfig.key);
            intent.putExtra("hidden", m5gConfig.hidden);
            startActivityForResult(intent, WIFI_5G_REQUEST);
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A returned config takes over from quick mode: the SSID field shows a placeholder text
        // and is locked, and the encryption and password rows are hidden.
        if (resultCode == RESULT_OK) {
            mEtSsid.setText(R.string.depend_advance_settings);
            mEtSsid.setEnabled(false);
            mEncryptionView.setVisibility(View.GONE);
            mPwdContent.setVisibility(View.GONE);
            if (requestCode == WIFI_2G_REQUEST) {
                mIsQuickSettings = false;
                // Only the edited band is replaced; the other band's label is refreshed from its
                // existing config, or cleared when its fetch failed.
                m2gConfig = data.getParcelableExtra("wifi_config");
                // Setting mEtSsid above fires the SSID watcher, which writes the placeholder plus
                // a suffix into both labels; these calls run after it and overwrite that text with
                // the real SSIDs.
                mTv2gSsid.setText(m2gConfig.ssid);
                mTv5gSsid.setText(m5gConfig != null ? m5gConfig.ssid : "");
            } else if (requestCode == WIFI_5G_REQUEST) {
                mIsQuickSettings = false;
                m5gConfig = data.getParcelableExtra("wifi_config");
                mTv5gSsid.setText(m5gConfig.ssid);
                mTv2gSsid.setText(m2gConfig != null ? m2gConfig.ssid : "");
            }
        }
    }

    /**
     * Both configs must be present even in quick mode, where only the shared SSID and password are
     * sent, so a failed initial fetch blocks submission in either mode.
     */
    public void onOkClick(View v) {
        if (mIsQuickSettings) {
            Log.i("WiFiSettings", "2G/5G ---- ssid : " + mEtSsid.getText().toString() + " isEncryption : "
                    + mEncryptionText.getText().toString());
        } else {
            Log.i("WiFiSettings", "2G ---- " + m2gConfig + " 5G ---- " + m5gConfig);
        }
        if (m2gConfig == null) {
            showToast(R.string.wifi_2g_config_null);
        } else if (m5gConfig == null) {
            showToast(R.string.wifi_5g_config_null);
        } else {
            // The button stays disabled until the failure path re-enables it; the success path
            // finishes the activity instead.
            mBtnOk.setEnabled(false);
            mBtnOk.setText(R.string.processing);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean result;
                    if (mIsQuickSettings) {
                        String ssid = mEtSsid.getText().toString();
                        boolean isEncryption = mPwdContent.getVisibility() == View.VISIBLE;
                        String pwd = mEtPwd.getText().toString();
                        // Quick mode enables both bands and leaves them visible. It uses
                        // WPA2PSK+AES with the typed password only while the password section is
                        // shown, otherwise none with an empty key. SSID Home becomes Home_2G and
                        // Home_5G, and because of the && the 5G band is not written when the 2G
                        // write fails.
                        result = RouterConfigHelper.newInstance(mApp).setWiFiInfo("2G", true, ssid + "_2G",
                                false, isEncryption ? "WPA2PSK+AES" : "none",
                                isEncryption ? pwd : "")
                                && RouterConfigHelper.newInstance(mApp).setWiFiInfo("5G", true,
                                        ssid + "_5G", false,
                                        isEncryption ? "WPA2PSK+AES" : "none",
                                        isEncryption ? pwd : "");
                    } else {
                        // 保证到最后一条命令设置完成的时候返回的结果是true
                        result = RouterConfigHelper.newInstance(mApp).setWiFiInfo("2G", true, m2gConfig.ssid,
                                m2gConfig.hidden, m2gConfig.encryption, m2gConfig.key)
                                && RouterConfigHelper.newInstance(mApp).setWiFiInfo("5G", true, m5gConfig.ssid,
                                        m5gConfig.hidden, m5gConfig.encryption, m5gConfig.key);
                    }

                    // The initial flag and the dual-band mode are written only after both bands
                    // succeed, in that order, and any false along the chain makes the whole result
                    // false.
                    if (result && (RouterConfigHelper.newInstance(mApp).setInitialFlags("1"))
                            && RouterConfigHelper.newInstance(mApp).enableWifiConfig("double")) {
                        result = true;
                    } else {
                        result = false;
                    }
                    if (result) {
                        // The router's device ID is saved under deviceID only on success; commit
                        // blocks until it is written, here on the worker thread.
                        if (!TextUtils.isEmpty(mApp.getRouterDeviceId())) {
                            mSp.edit().putString("deviceID", mApp.getRouterDeviceId()).commit();
                        } else {
                            Log.w("WiFiSettings", "DeviceId is null, something is wrong");
                        }
                        // Views and navigation are touched only inside mHandler posts, since this
                        // code runs on the worker thread. Success opens the system Wi‑Fi settings
                        // and closes this screen.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showToast(R.string.wifi_config_success);
                                Intent intent = new Intent(
                                        android.provider.Settings.ACTION_WIFI_SETTINGS);
                                startActivity(intent);
                                finish();
                            }
                        });
                    } else {
                        // Failure restores the OK label and re-enables the button so the user can
                        // retry.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mBtnOk.setText(R.string.ok);
                                mBtnOk.setEnabled(true);
                                showToast(R.string.wifi_config_fail);
                            }
                        });
                    }
                }
            }).start();
        }
    }

    private class LoadDefaultConfig implements Runnable {

        @Override
        public void run() {

        }

    }

    /**
     * Created with the activity, before onCreate starts the fetch thread. Message 0 dismisses the
     * loading dialog and fills both labels only when both configs arrived; otherwise it shows a
     * request_fail toast and leaves the labels as they are.
     */
    private MyHandler mHandler = new MyHandler(this) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            mDialog.dismiss();
            if (m2gConfig != null && m5gConfig != null) {
                mTv2gSsid.setText(m2gConfig.ssid);
                mTv5gSsid.setText(m5gConfig.ssid);
            } else {
                Toast.makeText(RouterWifiSettingsActivity.this,R.string.request_fail,Toast.LENGTH_SHORT).show();
            }
        }
    };
}
