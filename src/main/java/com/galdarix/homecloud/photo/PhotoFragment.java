package com.galdarix.homecloud.photo;

import android.app.ActionBar;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galdarix.homecloud.BaseFragment;
import com.galdarix.homecloud.R;
import com.galdarix.homecloud.listener.ActionBarTabListener;

/**
 * 图片模块首页面。
 */
public class PhotoFragment extends BaseFragment {

	private FragmentManager mFragmentManager;
	private SharedPreferences mSp;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFragmentManager = getChildFragmentManager();
		mSp = mApp.getSharedPreferences("com.galdarix.homecloud", Context.MODE_PRIVATE);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
	                         final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.photo_fragment, container, false);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The key is empty, and nothing here ever writes it back, so the first-enter flag stays
		// true.
		boolean isFirstEnter = mSp.getBoolean("", true);
		if (isFirstEnter) {
			showWelcomeFragment();
		}
		// The tabs are always shown, even when the welcome path runs first.
		showActualPhotoFragment();
	}

	private void showWelcomeFragment() {

	}

	private void showActualPhotoFragment() {
		// This fragment adds no menu items of its own. The child tab fragments supply them.
		setMenuVisibility(false);
		mActionBar.show();

		ActionBar.Tab tabAlbum = mActionBar.newTab()
		    .setText(R.string.tab_photo_album)
		    .setTabListener(new ActionBarTabListener<PhotoAlbumFragment>(mActivity,
		    		                                                     mFragmentManager,
		    		                                                     PhotoAlbumFragment.class,
		    		                                                     "Album"));
		ActionBar.Tab tabTimeline = mActionBar.newTab()
			.setText(R.string.tab_photo_timeline)
			.setTabListener(new ActionBarTabListener<PhotoTimelineFragment>(mActivity,
									mFragmentManager,
									PhotoTimelineFragment.class,
									"Timeline"));

		// Timeline is added first but not selected. Album is added second and becomes the selected
		// tab. The tabs of an earlier view are removed first, so a recreated view has one pair.
		mActionBar.removeAllTabs();
		mActionBar.addTab(tabTimeline);
		mActionBar.addTab(tabAlbum, true);

	}

	@Override
	public void onDestroyView() {
		// The tabs work on this fragment's child manager, so they leave the action bar with it.
		mActionBar.removeAllTabs();
		super.onDestroyView();
	}

}
