/*
 * Lists local video, audio or document files as rows of an icon plus a file name, with
 * multi-select handled by the MultiChoiceBaseAdapter base class. One adapter instance serves a
 * single file type, fixed at construction, and getViewImpl picks each row's icon from that type.
 * For documents, the icon also depends on each file's extension. ActionMode events are passed to
 * the externally supplied callback when there is one.
 */
package com.galdarix.homecloud.file.adapter;

import android.os.Bundle;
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
import com.galdarix.homecloud.file.helper.FileAction;
import com.galdarix.homecloud.file.helper.FileHelper;
import com.galdarix.homecloud.support.lib.multichoiceadapter.MultiChoiceBaseAdapter;

import java.util.List;

/*
 * @title LocalFileAdapter.java
 * @package com.galdarix.homecloud.file.adapter
 * @description 本地视频、音频、文档列表<br>
 * 依赖{@link MultiChoiceBaseAdapter}进行多选操作
 */
public class LocalFileAdapter extends MultiChoiceBaseAdapter {
    private ActionMode.Callback mActionModeCallback; // 外部Activity／fragment传入的callback
    private List<String> mFileList; // 文件列表
    /**
     * Must be VIDEO, AUDIO or DOC; any other value makes drawing a row throw, and a null value
     * fails in the switch.
     */
    private FileAction.FileType mFileType; // 文件类型

    /*
     * 构造方法
     * @param savedInstanceState 用于保存actionMode选中的列表项
     */
    public LocalFileAdapter(Bundle savedInstanceState, List<String> fileList, ActionMode.Callback callback, FileAction.FileType type) {
        super(savedInstanceState);
        // 初始化文件列表
        this.mFileList = fileList;
        // 初始化文件类型
        this.mFileType = type;
        // 初始化外部传入的callback
        this.mActionModeCallback = callback;
    }
    /***************** ActionMode相关回调 **********************/
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Returning false when there is no callback aborts entering action mode, so multi-select
        // needs a callback.
        return mActionModeCallback != null ? mActionModeCallback.onCreateActionMode(mode, menu) : false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return mActionModeCallback != null ? mActionModeCallback.onActionItemClicked(mode, item) : false;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return mActionModeCallback != null ? mActionModeCallback.onPrepareActionMode(mode, menu) : false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Base-class teardown runs first, then the external callback is told.
        super.onDestroyActionMode(mode);
        if (mActionModeCallback != null) {
            mActionModeCallback.onDestroyActionMode(mode);
        }
    }

    /*********************** 基本配置 *********************/

    @Override
    public int getCount() {
        // Counts the caller's list directly, so any change to it needs notifyDataSetChanged.
        return mFileList.size();
    }

    @Override
    public Object getItem(int position) {
        return mFileList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position is the ID, so IDs shift when files are inserted or removed.
        return position;
    }

    @Override
    protected View getViewImpl(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.local_file_list_item, parent, false);
            holder = new ViewHolder();
            holder.fileIcon = (ImageView) convertView.findViewById(R.id.file_item_icon);
            holder.fileName = (TextView) convertView.findViewById(R.id.file_item_name);
            // The checkbox is found by the framework id android.R.id.checkbox, not by an app id.
            holder.fileCheckBox = (CheckBox) convertView.findViewById(android.R.id.checkbox);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String file = mFileList.get(position);
        
        // Video and audio rows each get one fixed icon, while document rows look up an icon from
        // the extension taken from the file name, so different document kinds show different
        // icons.
        switch (mFileType) {
        case VIDEO:
            holder.fileIcon.setImageResource(R.drawable.ic_list_video);
            break;
        case AUDIO:
            holder.fileIcon.setImageResource(R.drawable.ic_list_audiofile);
            break;
        case DOC:
            holder.fileIcon.setImageResource(FileHelper.getFileIcon(FileHelper.getExtFromFilename(file)));
            break;
        default:
            throw new IllegalStateException("Unknown file type.");
        }
        
        // Only the file or directory name that FileHelper extracts from the path is shown, not the
        // full path.
        holder.fileName.setText(FileHelper.getFileOrDirectoryName(file));
        
        return convertView;
    }

    public class ViewHolder {
        // 文件图标
        public ImageView fileIcon;
        public TextView fileName;
        public CheckBox fileCheckBox;
    }
}
