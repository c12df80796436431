/*
 * Application object holding the session token, the current router host and the router device id
 * shared by the screens. On start it forces the overflow menu, configures the image loader, starts
 * the download, upload and photo-sync services, and registers one receiver for download-complete
 * and connectivity broadcasts. That receiver opens the files of downloads queued through
 * addToDownloadList. On each network change it also picks the host: on Wi-Fi the gateway, after a
 * background check that the router's device id still matches the saved one; otherwise a tunnel URL
 * built from the saved device id. The transfer managers are updated with the same host.
 */
package com.galdarix.homecloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.view.ViewConfiguration;

import com.baidu.frontia.FrontiaApplication;
import com.galdarix.homecloud.entity.InitialStatus;
import com.galdarix.homecloud.file.PhotoSyncService;
import com.galdarix.homecloud.file.helper.FileHelper;
import com.galdarix.homecloud.router.helper.RouterConfigHelper;
import com.galdarix.homecloud.support.lib.jsonrpc.JSONRPCErrorException;
import com.galdarix.homecloud.support.lib.jsonrpc.JSONRPCException;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.galdarix.homecloud.support.utils.Utils;
import com.galdarix.homecloud.transmission.download.DownloadManager;
import com.galdarix.homecloud.transmission.download.DownloadService;
import com.galdarix.homecloud.transmission.upload.UploadManager;
import com.galdarix.homecloud.transmission.upload.UploadService;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class HomeCloudApp extends FrontiaApplication {

	private String mToken;
	private String mHost;
	/**
	 * Ids of downloads whose files should be opened when finished. addToDownloadList fills the
	 * list and the receiver drains it.
	 */
	private List<Long> mDownloadIdList = new ArrayList<Long>();
	private HomeCloudReceiver mReceiver = new HomeCloudReceiver();
	private String mDeviceId = "";
	
	/**
	 * Pushes the new host to both the upload and the download manager, each built on the content
	 * resolver.
	 */
	private void updateTransHost(String newHost){
		UploadManager um = new UploadManager(getContentResolver());
		um.updateUploadHost(newHost);
		DownloadManager dm = new DownloadManager(getContentResolver(), getPackageName());
		dm.updateDownloadHost(newHost);
		
	}
	
	public void onCreate() {  
        super.onCreate();  
        // Try to show the overflow menu on devices with physical menu keys.  
        showOverflowMenu();
        
        initImageLoader(getApplicationContext());
        
        startService(new Intent(this, DownloadService.class));
        startService(new Intent(this, UploadService.class));
        startService(new Intent(this, PhotoSyncService.class));
        
        // One receiver instance is registered twice, once per action, and onReceive tells the two
        // apart by action.
        registerReceiver(mReceiver, new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE"));
        registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    } 
	
	@Override
	public void onTerminate() {
		super.onTerminate();
		unregisterReceiver(mReceiver);
	}
  
    private void showOverflowMenu() {  
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			// Clearing this private flag on the ViewConfiguration for this context makes the
			// framework act as if there were no hardware menu key. Any failure is printed and
			// ignored.
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
    public void addToDownloadList(Long id) {
    	mDownloadIdList.add(id);
    }

	private void initImageLoader(Context ctx) {
		// LIFO order loads the most recently requested images first. Only one size of each image
		// is kept in memory, and the memory cache holds weak references.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(ctx)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.diskCacheSize(50 * 1024 * 1024) // 50 Mb
				.memoryCache(new WeakMemoryCache())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.build();

		ImageLoader.getInstance().init(config);
	}
	
	public String getToken() {
		return mToken;
	}

	public void setToken(String token) {
		this.mToken = token;
	}

	public String getHost() {
		return mHost;
	}

	public void setHost(String host) {
		this.mHost = host;
	}
	
	public String getRouterDeviceId() {
		return mDeviceId;
	}
	
	public void setRouterDeviceId(String deviceId) {
		this.mDeviceId = deviceId;
	}
	
	private class HomeCloudReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			if (TextUtils.isEmpty(action)) {
				return;
			}
			
			if (action.equals("android.intent.action.DOWNLOAD_COMPLETE")) {
				// A missing extra gives -1, which matches no queued id.
				long downloadId = intent.getLongExtra(
						"extra_download_id", -1);
				for(int i=0;i<mDownloadIdList.size();i++) {
					// The Long element is unboxed here, so values are compared rather than
					// references.
					if (mDownloadIdList.get(i) == downloadId) {
						DownloadManager dm = 
								new DownloadManager(getContentResolver(), getPackageName());
						DownloadManager.Query query = new DownloadManager.Query();
						query.setFilterById(downloadId);
							// The id leaves the list before the query, so each queued download is
							// opened at most once.
							mDownloadIdList.remove(i);
							Cursor cursor = dm.query(query);
							if(cursor.getCount() > 0){
								cursor.moveToFirst();
								// The local_uri of the finished download is handed to
								// FileHelper.openFileByType, with the application as context.
								String uri = cursor.getString(cursor.getColumnIndex("local_uri"));
								FileHelper.openFileByType(uri, HomeCloudApp.this);
							}
							cursor.close();
					}
				}
			} else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				
		            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE); //获取网络服务 
		            NetworkInfo ni = connectivityManager.getActiveNetworkInfo();  
		            // Only a connected Wi-Fi or mobile network changes the host. A disconnect or
		            // any other network type leaves the last host in place.
		            if(ni!=null && ni.isConnected() && (ni.getType()==ConnectivityManager.TYPE_WIFI || ni.getType() == ConnectivityManager.TYPE_MOBILE))
		            {  
		            	if(ni.getType() == ConnectivityManager.TYPE_WIFI){
		            		// The gateway is set as the host before the background check starts.
		            		setHost(Utils.getGateway(HomeCloudApp.this));
		            		
		            		// The router query does network I/O, so it runs off the main thread on
		            		// which the receiver is called.
		            		new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										RouterConfigHelper helper = RouterConfigHelper.newInstance(HomeCloudApp.this);
										InitialStatus initStatus = helper.isRouterInitial();
										SharedPreferences sp = getSharedPreferences("com.galdarix.homecloud", MODE_PRIVATE);
										String deviceId = sp.getString("deviceID", "");
										// A non-empty saved id that differs from the router's
										// means a different router. The new id is saved, every
										// BaseActivity is closed, and login starts in a new task,
										// which is required because the context is the
										// application. With no saved id, no comparison is made.
										if(!TextUtils.isEmpty(deviceId)){
											if(!deviceId.equals(initStatus.deviceid)){
												sp.edit().putString("deviceID", initStatus.deviceid).commit();
												sendBroadcast(new Intent("com.galdarix.homecloud.exitapp"));
												Intent i = new Intent();
												i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												i.setClass(HomeCloudApp.this, LoginActivity.class);
												//设备已初始化
												i.putExtra("com.intel.hoemcloud.router.ROUTER_IS_INITIAL", false);
												startActivity(i);
											}
										}
										// Success returns here; only a JSON-RPC or I/O failure
										// falls through to the tunnel fallback below.
										updateTransHost(Utils.getGateway(HomeCloudApp.this));
										return;
									} catch (JSONRPCException e) {
										e.printStackTrace();
									} catch (JSONRPCErrorException e) {
										e.printStackTrace();
									} catch (IOException e) {
										e.printStackTrace();
									}
									SharedPreferences sp = getSharedPreferences("com.galdarix.homecloud", MODE_PRIVATE);
			            			String deviceId = sp.getString("deviceID", "");
			            			if(!TextUtils.isEmpty(deviceId)){
			            				// If the router is unreachable on this Wi-Fi, the host
			            				// falls back to the tunnel address built from the saved
			            				// device id. With no saved id, the gateway host set
			            				// earlier remains.
			            				setHost("http://"+deviceId+".tunnel.example:10001/app");
			            				updateTransHost("http://"+deviceId+".tunnel.example:10001/app");
			            			}
								}
							}).start();
		            		
		            	}else{
		            		 // On mobile data the router is reached only through the tunnel
		            		 // address, and only when a device id was saved.
		            		 SharedPreferences sp = getSharedPreferences("com.galdarix.homecloud", MODE_PRIVATE);
		            		 String deviceId = sp.getString("deviceID", "");
		            		 if(!TextUtils.isEmpty(deviceId)){
		            			 setHost("http://"+deviceId+".tunnel.example:10001/app");
		            			 updateTransHost("http://"+deviceId+".tunnel.example:10001/app");
		            		 }
		            		
		            	}
		           }  
				
			}
		}
	}
	
}
