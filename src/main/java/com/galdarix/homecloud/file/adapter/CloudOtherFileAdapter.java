/*
 * Binds files of one media type, fixed at construction, to multi-choice rows with an icon, a name
 * and a detail line. For type 1 every entry must be an AudioFileInfo, and the detail line holds
 * the artist and the play length. For other types it holds the modification time and the formatted
 * size. Type 4 loads each row's thumbnail from the server prefix plus the URL-encoded path, while
 * other types take their icon from FileHelper. Action-mode events are forwarded to the callback
 * passed in.
 */
package com.galdarix.homecloud.file.adapter;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.galdarix.homecloud.entity.AudioFileInfo;
import com.galdarix.homecloud.entity.CommonFileInfo;
import com.galdarix.homecloud.file.helper.FileHelper;
import com.galdarix.homecloud.support.lib.multichoiceadapter.MultiChoiceBaseAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.galdarix.homecloud.support.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class CloudOtherFileAdapter extends MultiChoiceBaseAdapter {
	public class ViewHolder {
		public ImageView fileIcon;// 文件的图标

		public TextView fileName;// 文件的名称

		public TextView fileModifyTime;// 文件修改的时间

		public CheckBox fileCheckBox;// 文件某一项的选择框
	}

	private List<CommonFileInfo> mFileList;

	private DisplayImageOptions mOptions;

	/**
	 * Chooses the branch in getViewImpl: 1 binds audio, 4 binds images, and any other value binds
	 * a generic file.
	 */
	private int mFileType;

	private FileHelper mFileHelper;

	private ActionMode.Callback mActionModeCallback;

	private String mPrefixUrl;

	public CloudOtherFileAdapter(Bundle savedState,
			ActionMode.Callback actionModeCallback, int fileType, FileHelper fileHelper,
			List<CommonFileInfo> fileList, String url) {
		super(savedState);
		mFileType = fileType;
		mFileHelper = fileHelper;
		mFileList = fileList;
		mActionModeCallback = actionModeCallback;
		// Same placeholders and scaling as the other file adapter, but loaded images are also
		// cached on disk.
		mOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_list_image)
				.showImageOnFail(R.drawable.ic_list_image)
				.showImageOnLoading(R.drawable.ic_list_image)
				.cacheInMemory(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.build();

		mPrefixUrl = url;
	}

	@Override
	public int getCount() {
		return mFileList.size();
	}

	@Override
	public Object getItem(int position) {
		return mFileList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		// No callback means the action mode is refused.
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
		// Base-class teardown runs before the callback is told.
		super.onDestroyActionMode(mode);
		if (null != mActionModeCallback) {
			mActionModeCallback.onDestroyActionMode(mode);
		}
	}

	@Override
	protected View getViewImpl(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			LayoutInflater layoutInflater = LayoutInflater.from(getContext());
			convertView = layoutInflater.inflate(R.layout.cloud_file_list_item,
					parent, false);
			// 选取view
			holder = new ViewHolder();
			holder.fileIcon = (ImageView) convertView
					.findViewById(R.id.file_item_icon);
			holder.fileName = (TextView) convertView
					.findViewById(R.id.file_item_name);
			holder.fileModifyTime = (TextView) convertView
					.findViewById(R.id.file_item_modify_time);
			holder.fileCheckBox = (CheckBox) convertView
					.findViewById(android.R.id.checkbox);
			convertView.setTag(holder);// 将view 对应的holder绑定
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// 1: 音频
		if (mFileType == 1) {
			// The cast throws ClassCastException if type 1 is set but the list holds plain
			// CommonFileInfo entries.
			final AudioFileInfo audioFileInfo = (AudioFileInfo) mFileList
					.get(position);
			mFileHelper.setIcon(audioFileInfo, holder.fileIcon);
			String name = FileHelper
					.getFileOrDirectoryName(audioFileInfo.path);
			// An empty name falls back to the unknown string resource.
			holder.fileName
					.setText(TextUtils.isEmpty(name) ? getContext().getString(
							R.string.unknown) : name);
			String artist = audioFileInfo.artist;
			// The detail line is the artist, or the unknown-artist string when empty, then two
			// spaces, then the duration in the mm : ss pattern, which has no hour field.
			holder.fileModifyTime
					.setText(new StringBuilder(
							TextUtils.isEmpty(artist) ? getContext()
									.getString(R.string.unknown_artist)
									: artist)
							.append("  ")
							.append(Utils.formatTime(audioFileInfo.duration,"mm : ss"))
							.toString());
		} else {
			final CommonFileInfo commonFileInfo = mFileList.get(position);
			// 4: 图片
			if (mFileType == 4) {
				try {
					// Each type-4 row loads from prefix plus encoded thumbnail; the placeholder
					// shows while loading and on failure.
					ImageLoader.getInstance().displayImage(
							mPrefixUrl
									+ URLEncoder.encode(commonFileInfo.thumbnail,
											"UTF-8"), holder.fileIcon, mOptions,
							new SimpleImageLoadingListener() {
								@Override
								public void onLoadingStarted(String imageUri,
										View view) {

								}

								@Override
								public void onLoadingFailed(String imageUri,
										View view, FailReason failReason) {

								}

								@Override
								public void onLoadingComplete(String imageUri,
										View view, Bitmap loadedImage) {
								}
							});
				} catch (UnsupportedEncodingException e) {
					// Only declared by encode; UTF-8 is always available.
					e.printStackTrace();
				}
			} else {
				mFileHelper.setIcon(commonFileInfo, holder.fileIcon);
			}
			holder.fileName.setText(FileHelper.getFileOrDirectoryName(commonFileInfo.path));
			// The detail line is the time in yyyy-MM-dd HH:mm:ss, one space, then the size as
			// Utils.formatBytes renders it.
			holder.fileModifyTime.setText(new StringBuilder(Utils.formatTime(
					commonFileInfo.mtime, "yyyy-MM-dd HH:mm:ss")).append(" ")
					.append(Utils.formatBytes(commonFileInfo.size)).toString());
		}
		return convertView;
	}
}
