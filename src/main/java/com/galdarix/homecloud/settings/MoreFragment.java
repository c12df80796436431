package com.galdarix.homecloud.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdarix.homecloud.BaseFragment;
import com.galdarix.homecloud.R;

/**
 * More tab: rows that open general settings, help and feedback, firmware update and about. The
 * firmware row also shows the current firmware version.
 */
public class MoreFragment extends BaseFragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.more_fragment, container, false);
		view.findViewById(R.id.general_settings).setOnClickListener(this);
		// The row with id encryption opens the feedback screen.
		view.findViewById(R.id.encryption).setOnClickListener(this);
		view.findViewById(R.id.rom_update).setOnClickListener(this);
		view.findViewById(R.id.about).setOnClickListener(this);

		// Stored at login (WelcomeActivity/LoginActivity.checkVersion).
		((TextView) view.findViewById(R.id.current_rom_ver)).setText(mActivity.mSp.getString(
				"firmware_cur_version", getResources().getString(R.string.unknown)));
		return view;
	}

	/**
	 * firmware_update is stored as version.update, so true means there is a newer firmware. With
	 * nothing stored no update is known.
	 */
	private boolean isLatestVersion() {
		// A stored true means a newer firmware exists, so "latest" is its negation. A missing
		// value defaults to false and counts as latest.
		return !mActivity.mSp.getBoolean("firmware_update", false);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
			case R.id.general_settings:
				intent.setClass(mActivity, GeneralSettingsActivity.class);
				break;
			case R.id.encryption:
				intent.setClass(mActivity, FeedbackActivity.class);
				break;
			case R.id.rom_update:
				// FrimwareUpdateActivity hides its update button when this is true.
				intent.setClass(mActivity, FrimwareUpdateActivity.class);
				// This is read at click time, so it reflects what is stored at that moment.
				intent.putExtra("isLatestVersion", isLatestVersion());
				break;
			case R.id.about:
				intent.setClass(mActivity, AboutActivity.class);
				break;
			default:
				// Other ids start nothing.
				return;
		}
		startActivity(intent);
	}
}
