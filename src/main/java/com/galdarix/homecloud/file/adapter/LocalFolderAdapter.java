/*
 * Lists folder paths, each row showing its last path component next to a radio button, and keeps
 * at most one row selected. The selection lives in a map from row position to a checked flag. A
 * click clears every flag, records the clicked row, notifies the optional listener and redraws.
 * getCheckedItem then turns the selected position back into a path.
 */
package com.galdarix.homecloud.file.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galdarix.homecloud.R;

import java.util.HashMap;
import java.util.List;

public class LocalFolderAdapter extends BaseAdapter {
    /**
     * Positions stored in mCheckedItem index into this list, so replacing or reordering it leaves
     * the selection on whatever path now sits at that position.
     */
    private List<String> mFolderList;
    private Context mContext;
    // 每个选项是否选中的映射表
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, Boolean> mCheckedItem = new HashMap<Integer, Boolean>();
    // 事件监听接口
    private OnItemCheckListener mListener;

    public LocalFolderAdapter(Context context, List<String> folderList) {
        this.mContext = context;
        this.mFolderList = folderList;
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.local_folder_list_item, parent, false);
            holder = new ViewHolder();
            holder.folderIcon = (ImageView) convertView.findViewById(R.id.folder_item_icon);
            holder.folderName = (TextView) convertView.findViewById(R.id.folder_item_name);
            holder.folderSelector = (RadioButton) convertView.findViewById(R.id.folder_item_selector);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        String folderPath = mFolderList.get(position);
        // Takes the text after the last slash: "/sdcard/DCIM" gives "DCIM", a path ending in "/"
        // gives an empty name, and a path with no slash is shown whole.
        String folderName = folderPath.substring(folderPath.lastIndexOf("/") + 1, folderPath.length());
        holder.folderName.setText(TextUtils.isEmpty(folderName) ? "" : folderName);
        // 初始化RadioButton选中或者未选中
        Boolean checkedItem = mCheckedItem.get(position);
        // A position that was never clicked has no map entry, and its null value counts as
        // unchecked.
        if (checkedItem != null && checkedItem) {
            holder.folderSelector.setChecked(true);
        } else {
            holder.folderSelector.setChecked(false);
        }
        // The final copy lets the click listener read this row's button; the listener is replaced
        // on every bind, so a recycled view always reports its current position.
        final ViewHolder cloneHolder = holder;
        // 监听加入当item被选择时
        holder.folderSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 清空其他单选状态
                clearCheckedItem();
                // A click has already checked the RadioButton, and a click cannot uncheck it, so
                // this records true for the clicked position after every other entry was set to
                // false.
                mCheckedItem.put(position, cloneHolder.folderSelector.isChecked());
                // 如果传入监听器，告诉外部点击事件了
                if (null != mListener) {
                    // The listener runs after the map is updated, so calling getCheckedItem inside
                    // it already returns the new folder.
                    mListener.onItemChecked();
                }
                notifyDataSetChanged();
            }
        });
        return convertView;
    }

    /**
     * 
     * @title clearCheckedItem
     * @return void
     * @description 清除所有选项，以防多个选中
     */
    public void clearCheckedItem() {
        // Only positions clicked before have entries; they are set to false rather than removed,
        // and the redraw refreshes the visible buttons.
        for (Integer key : mCheckedItem.keySet()) {
            mCheckedItem.put(key, false);
        }
        notifyDataSetChanged();
    }

    /**
     * 
     * @title getCheckedItem
     * @return String
     * @description 获得选中的ITEM
     */
    public String getCheckedItem() {
        // Returns the path of the first true entry in HashMap iteration order, or null when
        // nothing is selected or the map is empty.
        for (Integer key : mCheckedItem.keySet()) {
            boolean check = mCheckedItem.get(key);
            if (check) {
                return mFolderList.get(key);
            }
        }
        return null;
    }

    public void setOnItemCheckListener(OnItemCheckListener listener) {
        this.mListener = listener;
    }

    /**
     * @title OnItemCheckListener.java
     * @package com.galdarix.homecloud.file.adapter
     * @description 自定义接口，监听选择事件
     */
    public interface OnItemCheckListener {
        void onItemChecked();
    }

    class ViewHolder {
        // 缩略图
        public ImageView folderIcon;
        // 文件夹名称
        public TextView folderName;
        // 可选择性按钮
        public RadioButton folderSelector;
    }
}
