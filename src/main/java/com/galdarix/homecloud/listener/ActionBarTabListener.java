package com.galdarix.homecloud.listener;

import android.app.ActionBar;
import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

/**
 * Shows one support fragment per action-bar tab. The framework transaction handed to the callbacks
 * cannot take support fragments, so each callback opens and commits its own transaction on the
 * given support fragment manager. Fragments go into android.R.id.content: the activity's content
 * frame for an activity's manager, or the view with that id inside the parent fragment's layout
 * for a child manager.
 */
public class ActionBarTabListener<T extends Fragment> implements ActionBar.TabListener {

	private Activity mActivity;
	private FragmentManager mFragmentManager;
	private Class<T> mClass;
	private String mTag;
	/**
	 * Cached after the first lookup or creation and kept while the tab is detached.
	 */
	private Fragment mFragment;

	public ActionBarTabListener(Activity activity, FragmentManager fm, Class<T> clz, String tag) {
		mActivity = activity;
		mFragmentManager = fm;
		mClass = clz;
		mTag = tag;
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, android.app.FragmentTransaction unused) {
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		if (mFragment == null) {
			// Looking up the tag first reuses a fragment the manager restored after recreation
			// instead of adding a duplicate.
			mFragment = mFragmentManager.findFragmentByTag(mTag);
		}
		if (mFragment == null) {
			// first time this tab is shown
			mFragment = Fragment.instantiate(mActivity, mClass.getName());
			ft.add(android.R.id.content, mFragment, mTag);
		} else {
			// Attaching rebuilds the view of a fragment that onTabUnselected detached.
			ft.attach(mFragment);
		}
		ft.commit();
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, android.app.FragmentTransaction unused) {
		if (mFragment != null) {
			// commitAllowingStateLoss lets a tab change after the state is saved go through
			// without throwing. The detach may then be missing after a restore.
			mFragmentManager.beginTransaction().detach(mFragment).commitAllowingStateLoss();
		}
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, android.app.FragmentTransaction unused) {
	}
}
