/*
 * Binds a list of VideoFileInfo entries to grid cells showing a thumbnail, a title derived from
 * the path and the play length. For each cell, the length is built by reading duration as seconds,
 * turning it into a Date and formatting its hour, minute and second fields. The thumbnail is
 * loaded from the server prefix plus the URL-encoded thumbnail path through the shared
 * ImageLoader. Selection is handled by the multi-choice base class, and action-mode events go to
 * the callback given at construction.
 */
package com.galdarix.homecloud.file.adapter;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdarix.homecloud.R;
import com.galdarix.homecloud.entity.VideoFileInfo;
import com.galdarix.homecloud.file.helper.FileHelper;
import com.galdarix.homecloud.support.lib.multichoiceadapter.MultiChoiceBaseAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class CloudVideoAdapter extends MultiChoiceBaseAdapter {
	/**
	 * Holds only the grid cell's three views; there is no checkbox field, unlike the list
	 * adapters.
	 */
	public class ViewHolder {
		ImageView thumbnail;
		TextView title;
		TextView duration;
	}

	private List<VideoFileInfo> mVideoList;

	private DisplayImageOptions mOptions;

	private ActionMode.Callback mActionModeCallback;

	private String mPrefixUrl;

	public CloudVideoAdapter(Bundle savedState, List<VideoFileInfo> fileList,
			ActionMode.Callback actionModeCallback, String url) {
		super(savedState);
		mVideoList = fileList;
		mActionModeCallback = actionModeCallback;
		// No bitmap format or disk cache is set, so the loader's defaults apply to both.
		mOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_list_image)
				.showImageOnFail(R.drawable.ic_list_image)
				.showImageOnLoading(R.drawable.ic_list_image)
				.cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY)
				.considerExifParams(true).build();

		mPrefixUrl = url;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		// A missing callback refuses the action mode.
		return mActionModeCallback != null ? mActionModeCallback
				.onCreateActionMode(mode, menu) : false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		return mActionModeCallback != null ? mActionModeCallback
				.onActionItemClicked(mode, item) : false;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		return mActionModeCallback != null ? mActionModeCallback
				.onPrepareActionMode(mode, menu) : false;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		super.onDestroyActionMode(mode);
		if (null != mActionModeCallback) {
			mActionModeCallback.onDestroyActionMode(mode);
		}
	}

	@Override
	public int getCount() {
		return mVideoList.size();
	}

	@Override
	public Object getItem(int position) {
		return mVideoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	protected View getViewImpl(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.cloud_video_grid_item, parent, false);
			holder = new ViewHolder();
			holder.thumbnail = (ImageView) convertView
					.findViewById(R.id.video_thumbnail);
			holder.title = (TextView) convertView
					.findViewById(R.id.video_title);
			holder.duration = (TextView) convertView
					.findViewById(R.id.video_duration);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final VideoFileInfo videoFileInfo = mVideoList.get(position);
		holder.title.setText(FileHelper.getFileOrDirectoryName(videoFileInfo.path));

		// 设置一下时区为零时区
		TimeZone tz = TimeZone.getTimeZone("ETC/GMT-8");
		// The 1000L factor forces long arithmetic, so an int duration can't overflow when scaled
		// to milliseconds.
		Date date = new Date(videoFileInfo.duration * 1000L);
		// A new SimpleDateFormat is created for every row; the format "HH : mm : ss" turns 3725
		// seconds into "01 : 02 : 05" when the offset is zero. Only this format takes the zone;
		// the app's default zone stays.
		SimpleDateFormat sdf = new SimpleDateFormat("HH : mm : ss",
				Locale.getDefault());
		// HH is an hour-of-day field, so a length of 24 hours or more wraps round, and the hour
		// shown also depends on the offset of the zone set here.
		sdf.setTimeZone(tz);
		String dateString = sdf.format(date);
		holder.duration.setText(dateString);

		try {
			// Loads prefix plus encoded thumbnail, with spaces as + and slashes as %2F; the
			// placeholder shows while loading and on failure.
			ImageLoader.getInstance().displayImage(
					mPrefixUrl
							+ URLEncoder.encode(videoFileInfo.thumbnail,
									"UTF-8"), holder.thumbnail, mOptions,
					new SimpleImageLoadingListener() {
						// These overrides only call the defaults, so the listener adds no
						// behaviour.
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							super.onLoadingStarted(imageUri, view);
						}

						@Override
						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {
							super.onLoadingFailed(imageUri, view, failReason);
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							super.onLoadingComplete(imageUri, view,
									loadedImage);
						}
					});
		} catch (UnsupportedEncodingException e) {
			// Only declared by encode; UTF-8 is always supported.
			e.printStackTrace();
		}
		return convertView;
	}
}
