/*
 * Shows the server's transfer logs in a pull-to-refresh list, one page at a time. getLog fetches
 * page mIndex over JSON-RPC on a new thread and sends the parsed ServerLog to mHandler. The
 * message's what is 0 for a refresh or 1 for an appended page, and its obj is null on failure. The
 * handler turns each entry into a formatted line in mLogList, which backs mAdapter, and keeps the
 * "load more" footer only while the server reports more pages. A pull resets mIndex to 0, and a
 * tap on the footer increments it.
 */
package com.galdarix.homecloud.settings;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galdarix.homecloud.BaseActivity;
import com.galdarix.homecloud.R;
import com.galdarix.homecloud.entity.Log;
import com.galdarix.homecloud.entity.ServerLog;
import com.galdarix.homecloud.support.lib.jsonrpc.JSONRPCClient;
import com.galdarix.homecloud.support.lib.jsonrpc.JSONRPCErrorException;
import com.galdarix.homecloud.support.lib.jsonrpc.JSONRPCException;
import com.galdarix.homecloud.support.lib.jsonrpc.JSONRPCParams;
import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import com.galdarix.homecloud.support.utils.JsonHelper;
import com.galdarix.homecloud.support.utils.MyHandler;
import com.galdarix.homecloud.support.utils.Utils;
import com.galdarix.homecloud.view.EmptyView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SystemLogActivity extends BaseActivity {
	
	private PtrClassicFrameLayout mPtrFrame;
	
	private List<String> mLogList = new ArrayList<String>();
	
	private ListView mLogListView;
	
	private TextView mFooterView;
	
	private ArrayAdapter<String> mAdapter;
	
	private int mIndex;
	
	private MyHandler mHandler = new MyHandler(this) {
		// Runs on the main thread and ends the refresh indicator whether or not the fetch
		// succeeded.
		@Override
		public void handleMessage(android.os.Message msg) {
			mPtrFrame.refreshComplete();
			ServerLog log = (ServerLog) msg.obj;
			if (log != null) {
				// A refresh (what 0) replaces the list, while an appended page keeps the existing
				// rows.
				if (msg.what == 0) {
					mLogList.clear();
				}
				List<Log> logList = log.logs;
				for (int i = 0; i < logList.size(); i ++) {
					Log entry = logList.get(i);
					String time = Utils.formatTime(entry.reporttime, "yyyy-MM-dd HH:mm:ss");
					String fileDir;
					String deviceName = (TextUtils.isEmpty(entry.host) ? 
							getResources().getString(R.string.unknown_device) : entry.host);
					// A filepath with no "/" has no folder, as one at the root.
					fileDir = entry.filepath.substring(0,Math.max(0, entry.filepath.lastIndexOf("/")));
					// Type 1 is written as a download line and type 0 as an upload line, each with
					// its own argument order for folder and file name. Entries of any other type
					// are skipped.
					if (entry.type == 1) { //下载
						mLogList.add(getResources().getString(
									R.string.download_log,
									time, deviceName, fileDir, entry.filename));
					} else if (entry.type == 0) { // 上传
						mLogList.add(getResources().getString(
								R.string.upload_log, time, deviceName, entry.filename, fileDir));
					}
				}
				// getLog removes the footer before each fetch, so it comes back only if more pages
				// remain and it is not already attached.
				if (!log.more) {
					mLogListView.removeFooterView(mFooterView);
				} else if (mLogListView.getFooterViewsCount() == 0) {
					mLogListView.addFooterView(mFooterView);
				}
				// The empty view is set once, the first time the list comes back empty.
				if (mLogList.size() == 0 && mLogListView.getEmptyView() == null) {
					mLogListView.setEmptyView(mEmptyView);
				}
				mAdapter.notifyDataSetChanged();
			} else {
				// A failed next page is taken back and its footer returns, so it can be tapped again.
				if (msg.what == 1) {
					mIndex --;
					if (mLogListView.getFooterViewsCount() == 0) {
						mLogListView.addFooterView(mFooterView);
					}
				}
				Toast.makeText(mApp, R.string.get_log_fail, Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mActionBar.setDisplayHomeAsUpEnabled(true);	
		setContentView(R.layout.system_log_activity);
		
		mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.ptr_frame);
		
		mLogListView = (ListView) findViewById(R.id.log_list_view);
		
		mEmptyView = (EmptyView) findViewById(android.R.id.empty);
		mEmptyView.setEmptyImageVisibility(View.GONE);
		
		mAdapter = new ArrayAdapter<String>(this, R.layout.simple_list_item, mLogList);
		
		mFooterView = (TextView) LayoutInflater.from(this).inflate(
				R.layout.simple_list_item, null, false);
		
		mFooterView.setGravity(Gravity.CENTER);
		mFooterView.setText("加载更多");
		mLogListView.addFooterView(mFooterView);
		
		mLogListView.setAdapter(mAdapter);
		mLogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {
				// The footer sits just after the last log row, so its position equals the list
				// size.
				if (position == mLogList.size()) {
					mIndex ++;
					getLog(mIndex, true);
				}
			}
		});
		
		// Touches are held while a refresh is running.
		mPtrFrame.setInterceptEventWhileWorking(true);
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
            	mIndex = 0;
                getLog(mIndex, false);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, mLogListView, header);
            }
        });
        // Triggers the first load 100 ms after creation. autoRefresh leads to onRefreshBegin,
        // which fetches page 0.
        mPtrFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPtrFrame.autoRefresh();
            }
        }, 100);
	}
	
	private void getLog(final int index, final boolean isAdded) {
		// The footer is hidden while a request is in flight, so the same page cannot be requested
		// twice. The handler adds it back as needed.
		mLogListView.removeFooterView(mFooterView);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONRPCClient client = JSONRPCClient.create(
							mApp.getHost() + "/api/v1/log?token=" + mApp.getToken(), JSONRPCParams.Versions.VERSION_2);
					// The page index is the only parameter of the "getlog" call.
					String res = client.callString("", "", "getlog", index);
					ObjectMapper mapper = JsonHelper.Mapper.getInstance();
					ServerLog log = mapper.readValue(res, ServerLog.class);
					mHandler.sendMessage(Message.obtain(mHandler, isAdded ? 1 : 0, log));
					// Returning here skips the failure message below. Each caught exception falls
					// through to send a null result with the same what value.
					return ;
				} catch (JSONRPCException e) {
					e.printStackTrace();
				} catch (JSONRPCErrorException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
					
				mHandler.sendMessage(Message.obtain(mHandler, isAdded ? 1 : 0, null));
			}
		}).start();
	}
	
}
