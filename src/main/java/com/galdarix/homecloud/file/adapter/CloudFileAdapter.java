/*
 * Binds a list of CommonFileInfo entries to multi-choice list rows, each showing an icon, a name
 * derived from the path and a formatted modification time. Rows whose dirtype is above 1 are fixed
 * category folders: they get a built-in folder icon, are dimmed while the action mode runs and can
 * never be checked. With no thumbnail, other rows take their icon from FileHelper. A row that has
 * a thumbnail path loads it from the server prefix plus the URL-encoded path through the shared
 * ImageLoader. Action-mode events are forwarded to the callback given at construction.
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

public class CloudFileAdapter extends MultiChoiceBaseAdapter {

	/**
	 * Caches the row's child views in its tag, so findViewById runs once per inflated row rather
	 * than on every bind.
	 */
	public class ViewHolder {
		public ImageView fileIcon;// 文件的图标

		public TextView fileName;// 文件的名称

		public TextView fileModifyTime;// 文件修改的时间

		public CheckBox fileCheckBox;// 文件某一项的选择框
	}

	/**
	 * Stored by reference, not copied, so positions index straight into the caller's list and its
	 * changes show once the adapter is notified.
	 */
	private List<CommonFileInfo> mFileList;

	/**
	 * Built once and shared by every row: the placeholder icon for empty, loading and failed
	 * images, memory caching, exact scaling, EXIF rotation, and RGB_565 bitmaps, which take 2
	 * bytes per pixel instead of 4 and have no alpha.
	 */
	private DisplayImageOptions mOptions;

	private FileHelper mFileHelper;

	private ActionMode.Callback mActionModeCallback;

	/**
	 * Base URL that each URL-encoded thumbnail path is appended to.
	 */
	private String mPrefixUrl;

	public CloudFileAdapter(Bundle savedState, List<CommonFileInfo> fileList,
			FileHelper fileHelper, ActionMode.Callback actionModeCallback, String url) {
		super(savedState);
		mFileList = fileList;
		mFileHelper = fileHelper;
		mActionModeCallback = actionModeCallback;
		mOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_list_image)
				.showImageOnFail(R.drawable.ic_list_image)
				.showImageOnLoading(R.drawable.ic_list_image)
				.cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY)
				.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
				.build();

		mPrefixUrl = url;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		// With no callback the mode is refused, because returning false from onCreateActionMode
		// aborts it.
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
		// The base class handles the end of the mode before the callback hears of it.
		super.onDestroyActionMode(mode);
		if (null != mActionModeCallback) {
			mActionModeCallback.onDestroyActionMode(mode);
		}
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
		// Ids are plain positions, so they change when the list is reordered or edited.
		return position;
	}

	/**
	 * 获取所有文件目录item的view （使用多选 adapter支持checkbox的多选和单选）
	 */
	@Override
	protected View getViewImpl(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		// A recycled row already carries its ViewHolder in its tag; only a new row is inflated and
		// looked up.
		if (convertView == null) {
			// 选取view
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.cloud_file_list_item, parent, false);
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

		CommonFileInfo fileInfo = mFileList.get(position);

		final int dirtype = fileInfo.dirtype;

		// Category rows reset both text colour and icon on every bind, so a recycled row always
		// matches the current selection mode.
		if (dirtype > 1) {
			if (isActionModeStart()) {
				// A top byte of 0x7f is roughly half opacity, which greys these rows while they
				// can't be selected; the normal colours use 0xff, fully opaque.
				holder.fileName.setTextColor(0x7f666666);
				holder.fileModifyTime.setTextColor(0x7f999999);
				switch (dirtype) {
				case 2:// 其他

					holder.fileIcon
							.setImageResource(R.drawable.ic_list_folder_other_disable);

					break;

				case 3:// 文档

					holder.fileIcon
							.setImageResource(R.drawable.ic_list_folder_doc_disable);

					break;

				case 4:// 音乐

					holder.fileIcon
							.setImageResource(R.drawable.ic_list_folder_audio_disable);

					break;

				case 5:// 视频

					holder.fileIcon
							.setImageResource(R.drawable.ic_list_folder_video_disable);

					break;

				case 6:// 图片

					holder.fileIcon
							.setImageResource(R.drawable.ic_list_folder_picture_disable);

					break;
				default:
					break;
				}
			} else {
				holder.fileName.setTextColor(0xff666666);
				holder.fileModifyTime.setTextColor(0xff999999);
				switch (dirtype) {
				case 2:// 其他

					holder.fileIcon
							.setImageResource(R.drawable.ic_list_folder_other);

					break;

				case 3:// 文档

					holder.fileIcon
							.setImageResource(R.drawable.ic_list_folder_doc);

					break;

				case 4:// 音乐

					holder.fileIcon
							.setImageResource(R.drawable.ic_list_folder_audio);

					break;

				case 5:// 视频

					holder.fileIcon
							.setImageResource(R.drawable.ic_list_folder_video);

					break;

				case 6:// 图片

					holder.fileIcon
							.setImageResource(R.drawable.ic_list_folder_picture);

					break;
				default:
					break;
				}
			}
		} else {
			// Ordinary rows reset their colours too, since a recycled view may come from a dimmed
			// category row.
			holder.fileName.setTextColor(0xff666666);
			holder.fileModifyTime.setTextColor(0xff999999);
		}

		// Category rows without a thumbnail keep the icon set above; when a thumbnail exists, it
		// replaces the icon for any row.
		if (TextUtils.isEmpty(fileInfo.thumbnail)) {
			if (dirtype < 2) {
				mFileHelper.setIcon(fileInfo, holder.fileIcon);
			}
		} else {
			try {
				// With prefix P and thumbnail "a b/c.jpg" the URL is P + "a+b%2Fc.jpg", since
				// URLEncoder turns spaces into + and slashes into %2F.
				ImageLoader.getInstance().displayImage(
						mPrefixUrl
								+ URLEncoder.encode(fileInfo.thumbnail, "UTF-8"),
						holder.fileIcon, mOptions,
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
				// encode only declares this checked exception; every Java platform must support
				// UTF-8.
				e.printStackTrace();
			}
		}

		holder.fileName.setText(FileHelper.getFileOrDirectoryName(fileInfo.path));
		holder.fileModifyTime.setText(Utils.formatTime(fileInfo.mtime,
				"yyyy-MM-dd HH:mm:ss"));

		return convertView;
	}

	// 分类目录（dirtype > 1）不可勾选，其他项按默认处理
	@Override
	public boolean isItemCheckable(int position) {

		CommonFileInfo fileInfo = mFileList.get(position);
		final int dirtype = fileInfo.dirtype;
		if (dirtype > 1) {
			return false;
		} else {
			return super.isItemCheckable(position);
		}
	}
}
