/*
 * Shows search results, one CommonFileInfo per row, with the file name, the formatted modification
 * time and either a thumbnail or a type icon. A row whose info has a thumbnail loads it
 * asynchronously through ImageLoader, using the prefix plus the URL-encoded thumbnail path. A row
 * without one gets an icon set by the FileHelper passed in. The checkbox in the row layout is
 * hidden, so results cannot be selected here.
 */
package com.galdarix.homecloud.file.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdarix.homecloud.R;
import com.galdarix.homecloud.entity.CommonFileInfo;
import com.galdarix.homecloud.file.helper.FileHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.galdarix.homecloud.support.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/*
 * @title SearchResultAdapter.java
 * @package com.galdarix.homecloud.file.adapter
 * @description 搜索结果数据适配器<br>
 * 利用ImageLoader异步加载文件缩略图，无缩略图时按文件类型显示图标
 */
public class SearchResultAdapter extends BaseAdapter {

    private Context mContext;
    private FileHelper mFileHelper;

    private List<CommonFileInfo> mFileList;
    private DisplayImageOptions mOptions;
    private String mPrefixUrl;

    public SearchResultAdapter(Context context, FileHelper fileHelper, List<CommonFileInfo> fileList, String photoPrefix) {
        this.mContext = context;
        this.mFileList = fileList;
        this.mFileHelper = fileHelper;
        // The same placeholder is shown for an empty URI, while loading and on failure; loaded
        // images are cached in memory and scaled to the target view size.
        mOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_list_image)
                .showImageOnFail(R.drawable.ic_list_image)
                .showImageOnLoading(R.drawable.ic_list_image)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .considerExifParams(true).build();
        this.mPrefixUrl = photoPrefix;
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
        // The position serves as the ID, so IDs shift whenever the result list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.cloud_file_list_item, parent, false);
            holder = new ViewHolder();
            holder.fileIcon = (ImageView) convertView.findViewById(R.id.file_item_icon);
            holder.fileName = (TextView) convertView.findViewById(R.id.file_item_name);
            holder.fileModifyTime = (TextView) convertView.findViewById(R.id.file_item_modify_time);
            holder.fileCheckBox = (CheckBox) convertView.findViewById(android.R.id.checkbox);
            // Hidden only at inflation; every recycled row was first inflated here, so its
            // checkbox stays hidden.
            holder.fileCheckBox.setVisibility(View.GONE);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final CommonFileInfo fileInfo = mFileList.get(position);
        // A null or an empty thumbnail both take the icon branch.
        if (TextUtils.isEmpty(fileInfo.thumbnail)) {
            mFileHelper.setIcon(fileInfo, holder.fileIcon);
        } else {
            try {
                // For a thumbnail "/thumbs/a b.jpg" the URL is the prefix + "%2Fthumbs%2Fa+b.jpg",
                // because slashes and spaces are encoded too.
                String file = fileInfo.thumbnail;
                // 前缀+编码后的缩略图地址
                String url = mPrefixUrl + URLEncoder.encode(file, "UTF-8");
                ImageLoader.getInstance().displayImage(url, holder.fileIcon, mOptions, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    }
                });
            } catch (UnsupportedEncodingException e) {
                // Every Java platform must support UTF-8, so this is not expected; if it ran, the
                // row would keep whatever icon it last showed.
                e.printStackTrace();
            }
        }

        // The name comes from the result's path, not its thumbnail, so it shows the matched file's
        // own name.
        holder.fileName.setText(FileHelper.getFileOrDirectoryName(fileInfo.path));
        // The mtime value is formatted by Utils.formatTime with a pattern precise to the second.
        holder.fileModifyTime.setText(Utils.formatTime(fileInfo.mtime, "yyyy-MM-dd HH:mm:ss"));

        return convertView;
    }

    public class ViewHolder {
        // 缩略图
        public ImageView fileIcon;
        public TextView fileName;
        public TextView fileModifyTime;
        public CheckBox fileCheckBox;
    }
}
