/*
 * Watches the device's image MediaStore while the photo_sync preference is on, and uploads each
 * newly added image to the server at mApp.getHost(). onStartCommand reads the preference and
 * either registers ImageObserver or stops the service. onChange finds the newest image added in
 * the last ten seconds and hands its path to a new thread. uploadFile sends the image as a
 * multipart POST, records the returned file in the CloudFile provider, and posts a toast through
 * mHandler.
 */
package com.galdarix.homecloud.file;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import com.galdarix.homecloud.HomeCloudApp;
import com.galdarix.homecloud.R;
import com.galdarix.homecloud.file.provider.CloudFile;
import com.galdarix.homecloud.support.utils.MyHandler;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

import org.json.JSONObject;

public class PhotoSyncService extends Service {

	private HomeCloudApp mApp;
	
	/**
	 * Used by the upload thread to post toasts instead of showing them from a worker thread.
	 */
	private MyHandler mHandler = new MyHandler(this);

	private ImageObserver mObserver;

	/**
	 * Returns null: the service is only started, never bound.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		// One observer covers both internal and external image stores; it is registered while
		// "photo_sync" is on.
		mObserver = new ImageObserver(new Handler());
		mApp = (HomeCloudApp) getApplication();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dropped first so repeated starts do not register it twice.
		getContentResolver().unregisterContentObserver(mObserver);
		// Reads the photo_sync key from the com.galdarix.homecloud preferences; the default is
		// false, so sync is off until it is set.
		if (getSharedPreferences("com.galdarix.homecloud", MODE_PRIVATE).getBoolean("photo_sync", false)) {
			getContentResolver().registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, true, mObserver);
			getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mObserver);
			// START_STICKY asks the system to recreate the service if it is killed, which runs
			// this check again.
			return START_STICKY;
		}
		// With sync off, the service stops itself, and onDestroy unregisters the observer again.
		stopSelf();
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		getContentResolver().unregisterContentObserver(mObserver);
		super.onDestroy();
	}

	class ImageObserver extends ContentObserver {

		public ImageObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			// A null uri gives no table to query, so that change is ignored; only the image tables
			// are handled.
			if (uri != null ) {
				if (uri.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()) || uri.toString().startsWith(MediaStore.Images.Media.INTERNAL_CONTENT_URI.toString())) {
					
					String[] projection = {MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DISPLAY_NAME, MediaStore.Images.Media.DATE_ADDED};
					
					// only images added within the last ten seconds
					String selection = MediaStore.Images.Media.DATE_ADDED + ">='" + (System.currentTimeMillis() / 1000 - 10) + "'";
					
					// DATE_ADDED is in seconds, so the threshold is the current time in seconds
					// minus 10; at 50,000 ms it is 40. Sorting newest first puts the latest image
					// in the first row, and only that row is uploaded.
					Cursor cursor = getContentResolver().query(uri, projection, selection, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
					if (cursor != null && cursor.getCount() > 0) {
						cursor.moveToFirst();
						
						final String imgPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
						// The cursor is closed before the thread starts; only the path string is
						// passed on.
						cursor.close();
						
						new Thread(new Runnable() {
							@Override
							public void run() {
								File file = new File(imgPath);
								System.out.println("imgPath : " + imgPath);
								if (file.exists()) {
									uploadFile(file);
								}
							}
						}).start();
					} else if (cursor != null) {
						cursor.close();
					}
				}
			}
		}

		/**
		 * Runs on the worker thread and blocks on the network. Any exception is printed and no
		 * toast is posted; the connection is disconnected in every case.
		 */
		private void uploadFile(File file) {
			// A new random boundary per request separates the parts; it must match both the
			// Content-Type header and the closing line.
			String BOUNDARY = UUID.randomUUID().toString();
			String PREFIX = "--";
			String LINE_END = "\r\n";
			String CONTENT_TYPE = "multipart/form-data";
			HttpURLConnection conn = null;
			try {
				// The token goes in the query string and again in the token form field below.
				URL url = new URL(mApp.getHost() + "/api/v1/upload?token=" + mApp.getToken());
				conn = (HttpURLConnection) url.openConnection();
				conn.setReadTimeout(10 * 1000);
				conn.setConnectTimeout(10 * 1000);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Charset", "UTF-8");
				conn.setRequestProperty("connection", "close");
				conn.setRequestProperty("Content-Type", CONTENT_TYPE + ";boundary=" + BOUNDARY);
				DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
				// Builds the text parts token, method=upload and path=/My Pictures, then the
				// header of the file part; the raw file bytes follow.
				StringBuffer bufferFile = new StringBuffer();
				bufferFile.append(PREFIX);
				bufferFile.append(BOUNDARY);
				bufferFile.append(LINE_END);
				bufferFile.append("Content-Disposition:form-data; name=\"token\"" + LINE_END);
				bufferFile.append(LINE_END);
				bufferFile.append(mApp.getToken() + LINE_END);

				bufferFile.append(PREFIX);
				bufferFile.append(BOUNDARY);
				bufferFile.append(LINE_END);
				bufferFile.append("Content-Disposition:form-data; name=\"method\"" + LINE_END);
				bufferFile.append(LINE_END);
				bufferFile.append("upload" + LINE_END);

				bufferFile.append(PREFIX);
				bufferFile.append(BOUNDARY);
				bufferFile.append(LINE_END);
				bufferFile.append("Content-Disposition:form-data; name=\"path\"" + LINE_END);
				bufferFile.append(LINE_END);
				bufferFile.append("/My Pictures" + LINE_END);

				bufferFile.append(PREFIX);
				bufferFile.append(BOUNDARY);
				bufferFile.append(LINE_END);
				bufferFile.append("Content-Disposition:form-data; name=\"file\"; filename=\"" + file.getName() + "\"" + LINE_END);
				bufferFile.append("Content-Type: application/octet-stream; charset=UTF-8" + LINE_END);
				bufferFile.append(LINE_END);
				dos.write(bufferFile.toString().getBytes());
				InputStream is = new FileInputStream(file);
				byte[] bytes = new byte[1024];
				int len = 0;
				try {
					// Streams the file in 1 KB chunks so it is never held in memory whole.
					while ((len = is.read(bytes)) != -1) {
						dos.write(bytes, 0, len);
					}
				} finally {
					is.close();
				}
				dos.write(LINE_END.getBytes());
				// "--" + boundary + "--" is the closing delimiter that ends the multipart body.
				dos.write((PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes());
				dos.flush();
				dos.close();
				// getResponseCode sends the request and waits for the reply, up to the 10-second
				// read timeout.
				int res = conn.getResponseCode();
				System.out.println("Response code : " + res);

				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
					StringBuffer responseBuffer = new StringBuffer();
					String str = "";
					// readLine drops line breaks, so the body is joined into one string for JSON
					// parsing.
					while ((str = reader.readLine()) != null) {
						responseBuffer.append(str);
					}
					reader.close();
					String data = responseBuffer.toString();
					
					System.out.println(data);
					
					if (!TextUtils.isEmpty(data)) {
						JSONObject obj = new JSONObject(data);
						// A missing result object or key throws a JSONException, caught below, so
						// neither the row insert nor the success toast happens.
						JSONObject result = obj.getJSONObject("result");
						
						String path =result.getString("path");
						String thumbnail = result.getString("thumbnail");
						String fid = result.getString("fid");
						long ctime = result.getLong("ctime");
						long mtime = result.getLong("mtime");
						long size = result.getLong("size");
						
						Cursor cursor = getContentResolver().query(CloudFile.CLOUD_FILE_CONTENT_URI, null, "path = ?", new String[] { path }, null);
						
						// record the uploaded file locally unless it is already known
						if (cursor != null && cursor.getCount() == 0) {
							ContentValues values = new ContentValues();
							values.put("path", path);
							// dirtype 0 marks a plain file, the value the folder picker filters
							// out.
							values.put("dirtype", 0);
							values.put("file_size", size);
							values.put("thumbnail", thumbnail);
							values.put("created_time", ctime);
							values.put("modified_time", mtime);
							values.put("fid", fid);
							getContentResolver().insert(CloudFile.CLOUD_FILE_CONTENT_URI, values);
						}
						if (cursor != null) {
							cursor.close();
						}
					}
					

					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(mApp, R.string.upload_success, Toast.LENGTH_SHORT).show();
						}
					});
					
				}else{
					// Any status other than 200 counts as a failure.
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(mApp, R.string.upload_fail, Toast.LENGTH_SHORT).show();
						}
					});
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}

	}
}
