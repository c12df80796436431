/*
 * Shows a list of DeviceInfo entries as selectable rows and passes action-mode events to a
 * callback the caller supplies. The multi-choice base class gets the saved checked-state Bundle
 * and asks getViewImpl for each row. The four action-mode methods hand menu creation, preparation,
 * clicks and teardown to the external callback. Rows reuse a file-list layout, with a ViewHolder
 * cached in each view's tag.
 */
package com.galdarix.homecloud.router;

import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdarix.homecloud.R;
import com.galdarix.homecloud.entity.DeviceInfo;
import com.galdarix.homecloud.support.lib.multichoiceadapter.MultiChoiceBaseAdapter;

import java.util.List;

public class BlacklistDevicesAdapter extends MultiChoiceBaseAdapter {

	/**
	 * Optional; when null, create, prepare and click return false, and destroy runs only the base
	 * class handling.
	 */
	private ActionMode.Callback mActionModeCallback;

	/**
	 * Held by reference, so the count, the items and the row contents follow the list's contents
	 * at each call.
	 */
	private List<DeviceInfo> mDeviceList;

	public BlacklistDevicesAdapter(
			Bundle checkedStatesBundle,
			List<DeviceInfo> deviceList,
			ActionMode.Callback actionModeCallback) {
		super(checkedStatesBundle);

		mDeviceList = deviceList;
		mActionModeCallback = actionModeCallback;
	}

	@Override
	public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
		if (mActionModeCallback != null) {
			return mActionModeCallback.onCreateActionMode(actionMode, menu);
		}
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
		if (mActionModeCallback != null) {
			return mActionModeCallback.onActionItemClicked(actionMode, item);
		}
		return false;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
		if (mActionModeCallback != null) {
			return mActionModeCallback.onPrepareActionMode(actionMode, menu);
		}
		return false;
	}

	@Override
	public void onDestroyActionMode(ActionMode actionMode) {
		// Base class teardown runs first, before the caller's callback sees the mode end.
		super.onDestroyActionMode(actionMode);
		if (mActionModeCallback != null) {
			mActionModeCallback.onDestroyActionMode(actionMode);
		}
	}

	@Override
	public int getCount() {
		return mDeviceList.size();
	}

	@Override
	public Object getItem(int position) {
		return mDeviceList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so a row's id shifts when entries are added or removed
		// before it.
		return position;
	}

	@Override
	protected View getViewImpl(int position, View convertView, ViewGroup parent) {

		ViewHolder vh = null;
		// A row is inflated only when there is no recycled view; its child views are cached in the
		// tag so recycled rows skip findViewById.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.cloud_file_list_item, parent, false);
			vh = new ViewHolder();
			vh.fileIcon = (ImageView) convertView
					.findViewById(R.id.file_item_icon);
			vh.fileName = (TextView) convertView
					.findViewById(R.id.file_item_name);
			vh.fileModifyTime = (TextView) convertView
					.findViewById(R.id.file_item_modify_time);
			vh.fileCheckBox = (CheckBox) convertView
					.findViewById(android.R.id.checkbox);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		// Every row gets the same generic device icon; the name line shows the host and the time
		// line shows the MAC address.
		vh.fileIcon.setImageResource(R.drawable.ic_unknown_device);

		final DeviceInfo deviceInfo = mDeviceList.get(position);
		vh.fileName.setText(deviceInfo.host);
		vh.fileModifyTime.setText(deviceInfo.mac);

		return convertView;
	}

	public class ViewHolder {
		public ImageView fileIcon;
		public TextView fileName;
		public TextView fileModifyTime;
		public CheckBox fileCheckBox;
	}

}
