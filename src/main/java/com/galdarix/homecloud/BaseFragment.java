/*
 * Base fragment that, on creation, caches the application, the host activity cast to BaseActivity,
 * its action bar and a layout inflater, and opts into the options menu. The host must extend
 * BaseActivity, or the cast fails.
 */
package com.galdarix.homecloud;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;

public class BaseFragment extends Fragment {

	protected LayoutInflater mInflater;
	protected HomeCloudApp mApp;
	protected ActionBar mActionBar;
	protected BaseActivity mActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.mApp = (HomeCloudApp) getActivity().getApplication();
		this.mActivity = (BaseActivity) getActivity();
		this.mActionBar = mActivity.getActionBar();
		this.mInflater = getLayoutInflater(savedInstanceState);
		setHasOptionsMenu(true);
	}
}
