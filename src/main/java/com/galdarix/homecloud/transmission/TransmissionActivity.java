/*
 * Builds a screen with two action-bar tabs, download and upload, each showing its fragment through
 * an ActionBarTabListener. mActionBar is inherited from BaseActivity, so it must be set by the
 * time super.onCreate returns.
 */
package com.galdarix.homecloud.transmission;

import android.app.ActionBar;
import android.os.Bundle;

import com.galdarix.homecloud.BaseActivity;
import com.galdarix.homecloud.R;
import com.galdarix.homecloud.listener.ActionBarTabListener;
import com.galdarix.homecloud.transmission.download.DownloadFragment;
import com.galdarix.homecloud.transmission.upload.UploadFragment;

public class TransmissionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        
        // The tag strings "download" and "upload" let the listener tell the two fragments apart in
        // the shared fragment manager.
        ActionBar.Tab downloadTab = mActionBar.newTab().setText(R.string.tab_download)
                .setTabListener(new ActionBarTabListener<>(
                        this, getSupportFragmentManager(), DownloadFragment.class, "download"));
        
        ActionBar.Tab uploadTab = mActionBar.newTab().setText(R.string.tab_upload)
                .setTabListener(new ActionBarTabListener<>(
                        this, getSupportFragmentManager(), UploadFragment.class, "upload"));

        // Adding the download tab first makes it the selected tab when the screen opens, since the
        // action bar selects the first added tab.
        mActionBar.addTab(downloadTab);
        mActionBar.addTab(uploadTab);
    }
}
