/*
 * Shows one connected device's details taken from Intent extras, and lets the user save a remark
 * for its MAC or add it to the router blacklist. Saving calls setMacName on a new thread, closing
 * the screen on success and restoring the button through mHandler on failure. Blacklisting goes
 * through a confirm dialog, then ShieldDeviceRunnable on a new thread, and reports back as message
 * 0 to mHandler. The shield controls stop taking clicks when the MAC matches this phone's own. A
 * separate dialog marks one of three rate tiers.
 */
package com.galdarix.homecloud.router;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.galdarix.homecloud.BaseActivity;
import com.galdarix.homecloud.R;
import com.galdarix.homecloud.router.helper.RouterConfigHelper;
import com.galdarix.homecloud.support.utils.MyHandler;
import com.galdarix.homecloud.support.utils.Utils;

public class RouterDeviceDetailActivity extends BaseActivity implements View.OnClickListener{
	private TextView mTvMac, mTvIpAddr, mTvBand, mTvTxrate, mTvConntime, mTvRxrate;
	private View mBtnShield, mBtnRemark;
	private CheckBox mCbShield;
	private Button mBtnOk;
	private EditText mEtRemark;
	private String macAddress;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.router_device_detail_activity);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		
		Intent intent = getIntent();
		macAddress = intent.getStringExtra("mac");
		String host = intent.getStringExtra("host");
		String ipaddr = intent.getStringExtra("ip_addr");
		String band = intent.getStringExtra("band");
		String conn_time = intent.getStringExtra("connected_time");
		// Missing rate extras default to 0 and show as "0Mb/s".
		Long rx_rate = intent.getLongExtra("rxrate", 0);
		Long tx_rate = intent.getLongExtra("txrate", 0);
		
		mBtnShield = findViewById(R.id.shield);
		mBtnRemark = findViewById(R.id.remark);
		mCbShield = (CheckBox) findViewById(R.id.cb_shield);
		// Only checking the box opens the dialog; the dialog's cancel unchecks it again.
		mCbShield.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
				    showShieldConfirmDialog(macAddress);
				}
			}
		});
		mBtnShield.setOnClickListener(this);
		mBtnRemark.setOnClickListener(this);
		String mineMac = Utils.getMacAddress(getBaseContext());
		// When the shown device is this phone, both shield controls stop taking clicks.
		if(mineMac != null && mineMac.equals(macAddress)){
			mBtnShield.setClickable(false);
			mCbShield.setClickable(false);
		}
		
		if(host != null){
			setTitle(host);
		}
		mTvMac = (TextView) findViewById(R.id.tv_mac_address);
		mTvIpAddr = (TextView) findViewById(R.id.tv_ip_address);
		mTvBand = (TextView) findViewById(R.id.tv_band);
		mTvConntime = (TextView) findViewById(R.id.tv_con_time);
		mTvRxrate = (TextView) findViewById(R.id.tv_recieve_rate);
		mTvTxrate = (TextView) findViewById(R.id.tv_send_rate);
		mEtRemark = (EditText) findViewById(R.id.et_remark);
		mBtnOk = (Button) findViewById(R.id.ok);
		
		String unknown = getResources().getString(R.string.unknown);
		
		mTvIpAddr.setText(TextUtils.isEmpty(ipaddr) ? unknown : ipaddr);
		mTvBand.setText(TextUtils.isEmpty(band) ? unknown : band);
		// connected_time is read as a number and shown as HH:mm:ss.
		mTvConntime.setText(TextUtils.isEmpty(conn_time) ? unknown : Utils.formatTime(Long.parseLong(conn_time), "HH:mm:ss"));
		mTvRxrate.setText(rx_rate + "Mb/s");
		mTvTxrate.setText(tx_rate + "Mb/s");
		mTvMac.setText(TextUtils.isEmpty(macAddress) ? unknown : macAddress);
		// The stored value is keyed by MAC and split on "#", with the remark in the second field:
		// "1#Laptop" fills "Laptop", while "1" alone falls back to the host name.
		String value = mSp.getString(macAddress, null);
		if(value != null){
			String[] array = value.split("#");
			if(array != null && array.length > 0 && array[0] != null && !"0".equals(array[0])){
				boolean isShield = array != null && "1".equals(array[0]);
			}
			if(array != null && array.length > 1){
				if(array[1] != null){
					mEtRemark.setText(array[1]);
				}
			}else if(host != null){
				mEtRemark.setText(host);
			}
		}else if(host != null){

			mEtRemark.setText(host);
		}
	}
	
	/**
	 * An empty remark is refused with a toast; with no MAC nothing happens; otherwise the button
	 * is disabled until the save finishes.
	 */
	public void onOkClick(View view){
		if(TextUtils.isEmpty(mEtRemark.getText().toString())){
			showToast(R.string.none_remark);
			return;
		}
		if(!TextUtils.isEmpty(macAddress)){
			mBtnOk.setText(R.string.processing);
			mBtnOk.setEnabled(false);
			//一般在UI线程上开启线程去调用异步请求或其他耗时请求。
			new Thread(new Runnable(){
				
				@Override
				public void run() {
					boolean res = RouterConfigHelper.newInstance(mApp).setMacName(macAddress, mEtRemark.getText().toString());
					if(res){
						showToast(R.string.router_message_save_success);
						finish();
					}else{
						showToast(R.string.router_message_save_fail);
						// The button is reset through mHandler, which runs it on the UI thread
						// rather than the worker thread.
						mHandler.post(new Runnable(){
							
							@Override
							public void run() {
								mBtnOk.setText(R.string.save);
								mBtnOk.setEnabled(true);
							}});
					}
				}}).start();
		}
	}


	@Override
	public void onClick(View v) {
		// The shield row and the checkbox both lead to the same confirm dialog, and only when a
		// MAC is known.
		switch(v.getId()){
		case R.id.shield:
		case R.id.cb_shield:
			if(macAddress!=null){
				showShieldConfirmDialog(macAddress);
			}
			break;
		}
	}
	
	/**
	 * Confirming starts the router call on a new thread; cancelling unchecks the box so it does
	 * not stay checked.
	 */
	private void showShieldConfirmDialog(final String mac){
		//setIcon设置对话框左上角的小图片
		AlertDialog dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.alert).setMessage(R.string.shield_device_confirm).create();
		
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				new Thread(new ShieldDeviceRunnable(mac)).start();
			}
		});
		
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if(mCbShield != null){
					mCbShield.setChecked(false);
				}
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}
	
	/**
	 * Holds the MAC for the worker thread and passes addToBlackList's boolean to mHandler as
	 * message 0.
	 */
	private class ShieldDeviceRunnable implements Runnable{
		private String mac;
		
		public ShieldDeviceRunnable(String mac){
			this.mac = mac;
		}
		
		@Override
		public void run() {
			boolean res = RouterConfigHelper.newInstance(mApp).addToBlackList(mac);
			mHandler.sendMessage(mHandler.obtainMessage(0, res));
		}
	}

	/**
	 * Message 0 carries a Boolean: true closes the screen after a toast; false toasts and leaves
	 * the screen open.
	 */
	private MyHandler mHandler = new MyHandler(this) {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				boolean res = (Boolean) msg.obj;
				if (res) {
				    showToast(R.string.add_to_blackList_success);
					finish();
				} else {
					showToast(R.string.add_to_blackList_failed);
				}
				break;
			}
		}
	};
	
//	-------------------------------------------限速-------------------------------
	
	@SuppressLint("InflateParams")
	public void showLimitRateDialog(){
		//Android为我们提供了一种叫提示框(AlertDialog)的东东
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		//LayoutInflater作用是将xml layout转换为相应的View
		final View view = LayoutInflater.from(this).inflate(R.layout.dialog_limit_rate_layout, null);
		// Each row, when clicked, shows only its own marker and closes the dialog; every call
		// inflates a fresh view, so markers start as the layout sets them.
		final View lowRateView = view.findViewById(R.id.rl_low_rate);
		final View middleRateView = view.findViewById(R.id.rl_middle_rate);
		final View highRateView = view.findViewById(R.id.rl_high_rate);
		final View lowRate = view.findViewById(R.id.low_rate);
		final View middleRate = view.findViewById(R.id.middle_rate);
		final View highRate = view.findViewById(R.id.high_rate);
		
		lowRateView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lowRate.setVisibility(View.VISIBLE);
				middleRate.setVisibility(View.GONE);
				highRate.setVisibility(View.GONE);
				dialog.dismiss();
			}
		});
		middleRateView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lowRate.setVisibility(View.GONE);
				middleRate.setVisibility(View.VISIBLE);
				highRate.setVisibility(View.GONE);
				dialog.dismiss();
			}
		});
		highRateView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lowRate.setVisibility(View.GONE);
				middleRate.setVisibility(View.GONE);
				highRate.setVisibility(View.VISIBLE);
				dialog.dismiss();
			}
		});
		
		dialog.setView(view);
		dialog.show();
	}
}
