/*
 * Shows the About screen: the installed version name is read from the package manager and shown as
 * "V " plus that name, and four rows use this activity as their click listener. In onClick only
 * the forum and agreement rows act. The forum row opens a fixed web address in an external viewer,
 * and the agreement row reads a bundled text asset and shows it in a dialog.
 */
package com.galdarix.homecloud.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galdarix.homecloud.BaseActivity;
import com.galdarix.homecloud.R;

import java.io.IOException;
import java.io.InputStream;

public class AboutActivity extends BaseActivity implements View.OnClickListener {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActionBar.setDisplayHomeAsUpEnabled(true);		
		setTitle(R.string.about);
		setContentView(R.layout.about_activity);
		TextView version = (TextView) findViewById(R.id.app_versison);
		version.setText("V " + getVersion());
		findViewById(R.id.func_intro).setOnClickListener(this);
		findViewById(R.id.version_update).setOnClickListener(this);
		findViewById(R.id.forum).setOnClickListener(this);
		findViewById(R.id.agreement).setOnClickListener(this);
	}
	
	/**
	 * 获取版本号
	 * @return 当前应用的版本号
	 */
	public String getVersion() {
		String version = "";  
		try {  
		    PackageManager manager = getPackageManager();  
		    // Flags 0 asks for no extra package data, since only versionName is used. Any
		    // exception leaves the blank default in place.
		    PackageInfo info = manager.getPackageInfo(getPackageName(), 0);  
		    version = info.versionName;  
		} catch (Exception e) {  
		}  
		return version;
	}
	
	@Override
	public void onClick(View v) {
		// Taps on the intro and update rows reach default and do nothing.
		switch (v.getId()) {
		
		case R.id.forum:
			Intent intent = new Intent(Intent.ACTION_VIEW);        
			intent.setData(Uri.parse("http://bbs.example/forum/zhzz/"));        
			startActivity(intent);
			break;
		
		case R.id.agreement:
			InputStream is = null;
			try {
				is = getAssets().open("agreement.txt");
				// The buffer is sized from available() and filled by a single read call. The bytes
				// are then decoded as GB2312 text.
				byte[] buffer = new byte[is.available()];
				is.read(buffer);
				String agreement = new String(buffer, "gb2312");
				AlertDialog dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.user_agreement)
					.setMessage(agreement)
			       	.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
			    		@Override
			    		public void onClick(DialogInterface dialog, int which) {
			    			dialog.dismiss();
			    		}
			    	})
			       	.create();
				dialog.show();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// The asset stream is closed whether or not it could be read.
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			}
			break;
			
		default:
			break;
		}
		
	}
	
}
