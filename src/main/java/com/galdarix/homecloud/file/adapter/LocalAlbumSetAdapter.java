/*
 * Lists local album sets as rows, one per LocalAlbumSetInfo, each showing the set's bitmap and a
 * caption built from its name and item count. It keeps the caller's list by reference, so callers
 * must call notifyDataSetChanged after changing it.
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
import com.galdarix.homecloud.file.LocalAlbumSetInfo;

import java.util.List;

/**
 * 
 * @fileName LocalAlbumSetAdapter.java
 * @package com.galdarix.homecloud.file.adapter
 * @description 本地相册集合列表数据适配器
 */
public class LocalAlbumSetAdapter extends BaseAdapter {

    // 上下文
    private Context context;
    // 相册集合列表
    private List<LocalAlbumSetInfo> albumSetInfoList;

    public LocalAlbumSetAdapter(Context context,List<LocalAlbumSetInfo> albumSetInfoList) {
        this.context = context;
        this.albumSetInfoList = albumSetInfoList;
    }

    @Override
    public int getCount() {
        return albumSetInfoList.size();
    }

    @Override
    public Object getItem(int position) {
        return albumSetInfoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            // Children are inflated and looked up only when no recycled view is offered; otherwise
            // the holder kept in the tag is reused.
            convertView = LayoutInflater.from(context).inflate(R.layout.local_album_set_item, parent, false);
            holder = new ViewHolder();
            holder.albumSetThumbnail = (ImageView) convertView.findViewById(R.id.album_item_thumbnail);
            holder.albumSetName = (TextView) convertView.findViewById(R.id.album_item_title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        LocalAlbumSetInfo albumSetInfo = albumSetInfoList.get(position);
        // The bitmap is already held in the info object, so nothing is loaded or decoded here.
        holder.albumSetThumbnail.setImageBitmap(albumSetInfo.albumThumbnail);
        // The album_set_name string resource is formatted with the name as its first argument and
        // the count as its second.
        holder.albumSetName.setText(context.getString(R.string.album_set_name, albumSetInfo.albumName,albumSetInfo.albumCount));
        return convertView;
    }

    public class ViewHolder {
        // 缩略图
        public ImageView albumSetThumbnail;
        // 集合名称+文件个数
        public TextView albumSetName;
    }
}
