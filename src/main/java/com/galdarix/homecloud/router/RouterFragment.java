package com.galdarix.homecloud.router;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.galdarix.homecloud.BaseFragment;
import com.galdarix.homecloud.R;
import com.galdarix.homecloud.entity.DeviceInfo;
import com.galdarix.homecloud.router.helper.RouterConfigHelper;
import com.galdarix.homecloud.support.utils.MyHandler;
import com.galdarix.homecloud.support.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Router tab: Wi-Fi signal per band, unknown-device events and the connected devices grouped into
 * this phone and the other devices; the router_options menu opens the router settings screen,
 * which leads to the other router screens. Everything is fetched again on a background thread
 * each time the tab becomes visible.
 */
public class RouterFragment extends BaseFragment {

	/**
	 * Signal icons from no signal to full; getSignalStrength answers 0-100, or -1 on failure.
	 */
	private static final int[] SIGNAL_ICONS = new int[] {
			R.drawable.wifi_signal_0,
			R.drawable.wifi_signal_1,
			R.drawable.wifi_signal_2,
			R.drawable.wifi_signal_3,
			R.drawable.wifi_signal_4 };

	private TextView mTvSignal2g;
	private TextView mTvSignal5g;
	private TextView mTvUnknownDevice;
	private ExpandableListView mDeviceListView;
	private DeviceAdapter mAdapter;

	/**
	 * Parallel lists: group i's devices are at mChildList index i. Both are changed only in the
	 * runnable posted to mHandler, which is also where the adapter's views read them.
	 */
	private List<String> mGroupList = new ArrayList<String>();
	private List<List<DeviceInfo>> mChildList = new ArrayList<List<DeviceInfo>>();

	private MyHandler mHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Results from the worker thread reach the views only through this handler.
		mHandler = new MyHandler(mActivity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.router_fragment, container, false);
		mTvSignal2g = (TextView) view.findViewById(R.id.wifi_signal_2g);
		mTvSignal5g = (TextView) view.findViewById(R.id.wifi_signal_5g);
		mTvUnknownDevice = (TextView) view.findViewById(R.id.unknown_device);

		mDeviceListView = (ExpandableListView) view.findViewById(R.id.conn_device_list_view);
		mAdapter = new DeviceAdapter();
		mDeviceListView.setAdapter(mAdapter);
		mDeviceListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
					int childPosition, long id) {
				// The click reads the same lists the adapter draws from, so the positions match
				// the shown rows.
				DeviceInfo info = mChildList.get(groupPosition).get(childPosition);
				// RouterDeviceDetailActivity reads connected_time as a String of seconds and the
				// rates as long extras, the types DeviceInfo holds them in.
				Intent intent = new Intent(mActivity, RouterDeviceDetailActivity.class);
				intent.putExtra("mac", info.mac);
				intent.putExtra("host", info.host);
				intent.putExtra("ip_addr", info.ip_addr);
				intent.putExtra("band", info.band);
				intent.putExtra("connected_time", info.connected_time);
				intent.putExtra("rxrate", info.rxrate);
				intent.putExtra("txrate", info.txrate);
				startActivity(intent);
				// True marks the click as handled.
				return true;
			}
		});
		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.router_options, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_router_setting) {
			startActivity(new Intent(mActivity, RouterSettingActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Both onResume and onHiddenChanged start a fetch, so two can run at once. Each replaces
		// the lists whole, and the last one posted wins.
		new Thread(new RouterStateRunnable()).start();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		// Refreshed only when the tab is shown again.
		if (!hidden) {
			new Thread(new RouterStateRunnable()).start();
		}
	}

	private void showSignal(TextView view, int quality) {
		// 1-25 is one bar, 76-100 four; 0 and -1 show no bar.
		int level = Math.min(SIGNAL_ICONS.length - 1, Math.max(0, (quality + 24) / 25));
		view.setCompoundDrawablesWithIntrinsicBounds(0, SIGNAL_ICONS[level], 0, 0);
	}

	private class RouterStateRunnable implements Runnable {
		@Override
		public void run() {
			// Nothing here touches a view; all results are captured in finals for the posted
			// runnable.
			RouterConfigHelper helper = RouterConfigHelper.newInstance(mApp);
			final int signal2g = helper.getSignalStrength("2G");
			final int signal5g = helper.getSignalStrength("5G");
			// null when the call failed; the list then stays empty.
			final List<DeviceInfo> devices = helper.getStationList();
			// null when there is no event (or the call failed).
			final List<String> events = helper.wifievent();

			// This phone is told apart by its own Wi-Fi MAC.
			String mineMac = Utils.getMacAddress(mActivity);
			final List<DeviceInfo> mineDevices = new ArrayList<DeviceInfo>();
			final List<DeviceInfo> homeDevices = new ArrayList<DeviceInfo>();
			if (devices != null) {
				for (int i = 0; i < devices.size(); i++) {
					DeviceInfo info = devices.get(i);
					// A device with no MAC is counted as a home device.
					if (info.mac != null && info.mac.equalsIgnoreCase(mineMac)) {
						mineDevices.add(info);
					} else {
						homeDevices.add(info);
					}
				}
			}

			mHandler.post(new Runnable() {
				@Override
				public void run() {
					showSignal(mTvSignal2g, signal2g);
					showSignal(mTvSignal5g, signal5g);

					if (events == null || events.size() == 0) {
						mTvUnknownDevice.setVisibility(View.GONE);
					} else {
						StringBuilder sb = new StringBuilder();
						for (int i = 0; i < events.size(); i++) {
							if (i != 0) {
								sb.append("\n");
							}
							sb.append(mActivity.getString(R.string.unknown_device_access,
									events.get(i)));
						}
						mTvUnknownDevice.setText(sb.toString());
						mTvUnknownDevice.setVisibility(View.VISIBLE);
					}

					// Both groups are always added, even when empty, so the list always shows two
					// titles with their counts, e.g. "(0)".
					mGroupList.clear();
					mChildList.clear();
					mGroupList.add(mActivity.getString(R.string.mine_device));
					// These lists were filled by the worker thread before the post, and they are
					// not touched there afterwards.
					mChildList.add(mineDevices);
					mGroupList.add(mActivity.getString(R.string.home_device));
					mChildList.add(homeDevices);
					// The adapter must report the new groups before expandGroup can open them.
					mAdapter.notifyDataSetChanged();
					// Groups are expanded again on each refresh, so collapsing one lasts only
					// until the next fetch.
					for (int i = 0; i < mGroupList.size(); i++) {
						mDeviceListView.expandGroup(i);
					}
				}
			});
		}
	}

	/**
	 * Two levels: the group titles, and under each the devices, shown by name (or MAC when the
	 * router has no name for it).
	 */
	private class DeviceAdapter extends BaseExpandableListAdapter {

		@Override
		public int getGroupCount() {
			return mGroupList.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return mChildList.get(groupPosition).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return mGroupList.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return mChildList.get(groupPosition).get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// The child id is unique only within its group; hasStableIds says ids are not stable.
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mActivity).inflate(
						R.layout.router_device_group_item, parent, false);
			}
			TextView name = (TextView) convertView.findViewById(R.id.device_group_item_name);
			// The title with its device count, for example "Home devices (3)".
			name.setText(mGroupList.get(groupPosition) + " ("
					+ getChildrenCount(groupPosition) + ")");
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mActivity).inflate(
						R.layout.router_device_child_item, parent, false);
			}
			TextView name = (TextView) convertView.findViewById(R.id.device_child_item_name);
			DeviceInfo info = mChildList.get(groupPosition).get(childPosition);
			// TextUtils.isEmpty treats null and "" alike, so both fall back to the MAC.
			name.setText(TextUtils.isEmpty(info.host) ? info.mac : info.host);
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}
}
