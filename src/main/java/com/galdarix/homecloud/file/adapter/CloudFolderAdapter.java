/*
 * Fills plain folder rows from a mixed list whose items are either BaseFileInfo entries, shown
 * with their path and formatted modification time, or bare strings, shown as a name with the time
 * line hidden. Rows are recycled through a ViewHolder kept in each view's tag.
 */
package com.galdarix.homecloud.file.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdarix.homecloud.R;
import com.galdarix.homecloud.entity.BaseFileInfo;
import com.galdarix.homecloud.support.utils.Utils;

import java.util.List;

public class CloudFolderAdapter extends BaseAdapter {

	class ViewHolder {
		public ImageView folderIcon;// 文件夹的图标

		public TextView folderName;// 文件夹的名称

		public TextView folderModifyTime;// 文件夹修改的时间
	}

	private Context mContext;

	/**
	 * Typed List<?> because items may be BaseFileInfo or String; an item of any other type leaves
	 * the row as its recycled view last showed it.
	 */
	private List<?> mFolderList;

	public CloudFolderAdapter(Context context, List<?> folderList) {
		mContext = context;
		mFolderList = folderList;
	}

	@Override
	public int getCount() {
		return mFolderList.size();
	}

	@Override
	public Object getItem(int position) {
		return mFolderList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			// 选取view
			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater.inflate(R.layout.cloud_folder_list_item,
					parent, false);
			holder = new ViewHolder();
			holder.folderIcon = (ImageView) convertView
					.findViewById(R.id.folder_item_icon);
			holder.folderName = (TextView) convertView
					.findViewById(R.id.folder_item_name);
			holder.folderModifyTime = (TextView) convertView
					.findViewById(R.id.folder_item_modify_time);
			convertView.setTag(holder);// 将view 对应的holder绑定
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Object object = mFolderList.get(position);

		if (object instanceof BaseFileInfo) {
			BaseFileInfo base = (BaseFileInfo) object;
			// 文件夹名称
			holder.folderName.setText(base.path);
			// 修改时间
			holder.folderModifyTime.setText(Utils.formatTime(base.mtime,
					"yyyy-MM-dd HH:mm:ss"));
			// Visibility is restored because a recycled row may come from a String item, which hid
			// the time.
			holder.folderModifyTime.setVisibility(View.VISIBLE);
		} else if (object instanceof String) {
			String name = (String) object;
			// 文件夹名称
			holder.folderName.setText(name);
			// 不显示修改时间
			holder.folderModifyTime.setVisibility(View.GONE);
		}
		return convertView;
	}
}
