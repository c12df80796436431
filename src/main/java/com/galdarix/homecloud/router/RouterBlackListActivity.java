/*
 * Shows the router's blacklisted devices in a pull-to-refresh list and lets the user check entries
 * and delete them. Loading and deleting both run through MyTask, which calls RouterConfigHelper
 * off the UI thread and sends the result to mHandler with the task type as the message code.
 * mHandler then edits mDeviceList in place; the adapter reads from that same list. The first load
 * starts automatically once the pull frame is posted. The action-mode callbacks show the delete
 * toolbar and switch between select-all and unselect-all.
 */
package com.galdarix.homecloud.router;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.galdarix.homecloud.BaseActivity;
import com.galdarix.homecloud.R;
import com.galdarix.homecloud.entity.DeviceInfo;
import com.galdarix.homecloud.router.helper.RouterConfigHelper;
import com.galdarix.homecloud.support.lib.multichoiceadapter.MultiChoiceBaseAdapter;
import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import com.galdarix.homecloud.support.utils.MyAsyncTask;
import com.galdarix.homecloud.support.utils.MyHandler;
import com.galdarix.homecloud.view.EmptyView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class RouterBlackListActivity extends BaseActivity implements ActionMode.Callback {
	
	/**
	 * Each value is both a MyTask type and the Message.what that mHandler switches on, so the two
	 * must stay distinct.
	 */
	private static final int ROUTER_GET_BLACK_LIST = 0;
	private static final int ROUTER_DELETE_FROM_BLACK_LIST = 1;
	
	private PtrClassicFrameLayout mPtrFrame;
	/**
	 * Shared with the adapter and only changed in place (clear, addAll, remove), never reassigned,
	 * so notifyDataSetChanged is enough to show edits.
	 */
	private List<DeviceInfo> mDeviceList = new ArrayList<DeviceInfo>();
	private ListView mDeviceListView;
	private MultiChoiceBaseAdapter mAdapter;
	private Button mBtnDelete;
	private View mToolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.router_blacklist_activity);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		
		mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.ptr_frame);
		mDeviceListView = (ListView) findViewById(R.id.router_black_list);
		mEmptyView = (EmptyView) findViewById(android.R.id.empty);
		mToolbar = findViewById(R.id.toolbar);
		mBtnDelete = (Button)findViewById(R.id.delete);
		
		mAdapter = new BlacklistDevicesAdapter(savedInstanceState, mDeviceList, this);
		mAdapter.setAdapterView(mDeviceListView);
		
		mBtnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    // Checked ids are treated as row positions in mDeviceList; for example, checked
			    // {0, 2} sends the MACs of rows 0 and 2.
			    Set<Long> itemSet = mAdapter.getCheckedItems();
				List<String> delList = new ArrayList<String>();
				for(Iterator<Long> iterator = itemSet.iterator();iterator.hasNext();){
					int position = (int)(long)iterator.next();
					String mac = mDeviceList.get(position).mac;
					delList.add(mac);
				}
				// The MAC list becomes params[0] in doInBackground.
				new MyTask(RouterBlackListActivity.this, ROUTER_DELETE_FROM_BLACK_LIST).execute(delList);
			}
		});

		// 下拉刷新
		mPtrFrame.setInterceptEventWhileWorking(true);
		mPtrFrame.setLastUpdateTimeRelateObject(this);
		mPtrFrame.setPtrHandler(new PtrHandler() {
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				// With no rows the list is hidden behind the empty view, so pulling is always
				// allowed; otherwise only when the list is scrolled to its top.
				if (mDeviceList.size() == 0){
					return true;
				}
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, mDeviceListView, header);
			}

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				// The argument is ignored for a load; only the delete task reads params[0].
				new MyTask(RouterBlackListActivity.this, ROUTER_GET_BLACK_LIST).execute("");
			}
		});
		// Posting defers autoRefresh until the frame has been attached and laid out.
		mPtrFrame.post(new Runnable() {
			@Override
			public void run() {
				mPtrFrame.autoRefresh();
			}
		});
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		mToolbar.setVisibility(View.VISIBLE);
		mode.getMenuInflater().inflate(R.menu.item_select_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// With 3 rows and 3 checked, only unselect-all shows; with 2 of 3 checked, only select-all
		// shows.
		int selectCount = mAdapter.getCheckedItemCount();
		mBtnDelete.setEnabled(selectCount > 0);

		menu.findItem(R.id.action_select_all).setVisible(selectCount != mAdapter.getCount());
		menu.findItem(R.id.action_unselect_all).setVisible(selectCount == mAdapter.getCount());
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		if (item.getItemId() == R.id.action_select_all) {
			mAdapter.checkAll();
			mode.invalidate();
			return true;
		} else if (item.getItemId() == R.id.action_unselect_all) {
			mAdapter.uncheckAll();
			mode.invalidate();
			return true;
		}
		return false;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		mToolbar.setVisibility(View.GONE);
	}
	
	class MyTask extends MyAsyncTask<Object, Integer, Object> {
		private ProgressDialog mDialog;
		private int type;
		
		public MyTask(Context context, int type) {
			this.type = type;
			// Only deletes show a blocking dialog; a load shows the pull header instead.
			if(type == ROUTER_DELETE_FROM_BLACK_LIST) {
				mDialog = new ProgressDialog(context);
				 mDialog.setIndeterminate(true);
				 mDialog.setMessage(context.getResources().getString(R.string.processing));
				 mDialog.setCancelable(false);
			}
		}
	
		@Override
		protected void onPreExecute() {
			if (mDialog != null && !mDialog.isShowing()) {
				mDialog.show();
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		protected Object doInBackground(Object... params) {
			// A load yields a DeviceInfo list or null; a delete yields whatever delFromBlackList
			// returns, which mHandler reads as a list of MAC strings.
			return type == ROUTER_GET_BLACK_LIST ? 
					RouterConfigHelper.newInstance(mApp).getBlackList("double") :
					
						type == ROUTER_DELETE_FROM_BLACK_LIST ?
								RouterConfigHelper.newInstance(mApp).delFromBlackList((List<String>)params[0]) :
									
									null;
		}
	
		@Override
		protected void onPostExecute(Object result) {
			// The task type becomes msg.what, so the handler knows how to read obj.
			mHandler.sendMessage(mHandler.obtainMessage(type, result));
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
		}
	}

	private MyHandler mHandler = new MyHandler(this) {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			Object obj = msg.obj;
			switch (what) {
			case ROUTER_GET_BLACK_LIST:
				// A failed load keeps old rows and only toasts; with nothing shown, the empty view
				// shows an error instead.
				if (obj == null) {
					if (mDeviceList.size() == 0) {
						mEmptyView.setEmptyText(R.string.empty_error);
					} else {
						showToast(R.string.get_blacklist_fail);
					}
				} else {
					List<DeviceInfo> list = (List<DeviceInfo>) obj;
					// Clearing first makes a refresh replace the rows rather than append to them.
					mDeviceList.clear();
					if (list.isEmpty()) {
						mEmptyView.setEmptyText(R.string.blacklist_is_empty);
					} else {
						mDeviceList.addAll(list);
					}
				}
				mPtrFrame.refreshComplete();
				mAdapter.notifyDataSetChanged();
				mDeviceListView.setEmptyView(mEmptyView);
				break;
			case ROUTER_DELETE_FROM_BLACK_LIST:
				
				// The selection mode is closed before rows are removed.
				mAdapter.finishActionMode();
				List<String> list = (List<String>) obj;
				
				// Each returned MAC removes every row with that MAC, and empty MACs match nothing;
				// for example, returned ["A"] over rows [A, B, A] leaves [B].
				for(int i=0;i<list.size();i++){
					String mac = list.get(i);
					for(int j = 0;j < mDeviceList.size();j++){
						if(!TextUtils.isEmpty(mac) && mac.equals(mDeviceList.get(j).mac)){
							// The next row moves into j, so j is looked at again.
							mDeviceList.remove(j--);
						}
					}
				}
				mAdapter.notifyDataSetChanged();
				break;
			}
		};
	};
}
