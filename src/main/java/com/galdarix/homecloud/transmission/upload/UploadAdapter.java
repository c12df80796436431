/*
 * Presents upload records as a two-level expandable list. Group titles come from one list of
 * strings, and each group's rows come from the list of TransItem lists at the same index; both
 * lists are held by reference from the caller, so refilling them and calling notifyDataSetChanged
 * shows new data. Each child row shows a name, a size or a progress bar, and then either a status
 * icon that pauses or resumes the upload through the UploadManager or, in action mode, a checkbox.
 * Checked rows are kept as Position objects, and setItemChecked, checkAll and uncheckAll change
 * that set and redraw the list.
 */
package com.galdarix.homecloud.transmission.upload;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdarix.homecloud.R;
import com.galdarix.homecloud.file.helper.FileHelper;
import com.galdarix.homecloud.support.utils.Utils;
import com.galdarix.homecloud.transmission.TransItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Adapter class for file transmission.
 * 
 */
public class UploadAdapter extends BaseExpandableListAdapter {
    private LayoutInflater mInflater;
    /**
     * Index i here is the title of the group whose rows are at index i of mTransChildList, so both
     * lists must be kept in step.
     */
    private List<String> mTransGroupList = new ArrayList<String>();
    private List<List<TransItem>> mTransChildList = new ArrayList<List<TransItem>>();
    /**
     * Holds the rows selected in action mode, keyed by group and child index.
     */
    private Set<Position> mCheckedItems = new HashSet<Position>();
    /**
     * Chooses the row layout: checkboxes when true, status icon and text when false.
     */
    private boolean mIsActionModeStart;
    private UploadManager mUploadManager;

    /**
     * Constructor.
     * 
     * @param context
     *            The context
     * @param uploadManager
     *            The upload manager used to pause and resume uploads
     * @param transGroupList
     *            The list of group to show
     * @param transChildList
     *            The list of child items to show
     */
    public UploadAdapter(Context context, UploadManager uploadManager, List<String> transGroupList, List<List<TransItem>> transChildList) {
        mInflater = LayoutInflater.from(context);
        mUploadManager = uploadManager;
        // Both lists are assigned, not copied, so whatever the caller later puts into them is what
        // the adapter displays.
        mTransGroupList = transGroupList;
        mTransChildList = transChildList;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mTransChildList.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are plain positions, which is why hasStableIds reports false.
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mTransChildList.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mTransGroupList.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return mTransGroupList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder viewHolder;
        // every group item has the same layout
        if (convertView == null) {
            viewHolder = new GroupViewHolder();
            convertView = mInflater.inflate(R.layout.transmission_list_group_item, parent, false);
            viewHolder.transStatusGroup = (TextView) convertView.findViewById(R.id.trans_group_title);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (GroupViewHolder) convertView.getTag();
        }
        // set the group text and its count
        viewHolder.transStatusGroup.setText(mTransGroupList.get(groupPosition) + " (" + this.getChildrenCount(groupPosition) + ")");
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder viewHolder;
        // every child item has the same layout
        if (convertView == null) {
            viewHolder = new ChildViewHolder();
            convertView = mInflater.inflate(R.layout.transmission_list_child_item, parent, false);
            viewHolder.transImg = (ImageView) convertView.findViewById(R.id.trans_item_icon);
            viewHolder.transTitle = (TextView) convertView.findViewById(R.id.trans_item_title);
            viewHolder.transSize = (TextView) convertView.findViewById(R.id.trans_item_size);
            viewHolder.transStatusDesc = (TextView) convertView.findViewById(R.id.trans_item_status_description);
            viewHolder.transProgress = (ProgressBar) convertView.findViewById(R.id.trans_item_progress);
            viewHolder.transStatusImg = (ImageView) convertView.findViewById(R.id.trans_item_status_icon);
            viewHolder.transCheck = (CheckBox) convertView.findViewById(android.R.id.checkbox);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ChildViewHolder) convertView.getTag();
        }

        // set child item text title, size and progress of one child
        // title
        final TransItem item = mTransChildList.get(groupPosition).get(childPosition);

        final String localUri = item.path;
        // A null or empty path falls back to the unknown icon and label.
        if (TextUtils.isEmpty(localUri)) {
            // no local path, set default icon and display name
            viewHolder.transImg.setImageResource(R.drawable.ic_list_unknown);
            viewHolder.transTitle.setText(R.string.unknown);
        } else {
            String decodedUri = Uri.decode(localUri);
            // The name is the text after the last slash of the decoded path, so
            // "/sdcard/a%20b.txt" shows as "a b.txt"; a path with no slash is shown whole, because
            // lastIndexOf returns -1.
            String name = decodedUri.substring(decodedUri.lastIndexOf("/") + 1, decodedUri.length());
            int icon = FileHelper.getFileIcon(FileHelper.getExtFromFilename(decodedUri));
            viewHolder.transImg.setImageResource(icon);
            
            viewHolder.transTitle.setText(name);
        }
        // size
        long currentSize = item.currentBytes;
        long totalSize = item.totalBytes;
        // Finished uploads show the total size and a time built from lastMod divided by 1000;
        // every other status shows "current/total" and a progress bar.
        if (item.status == Uploads.STATUS_SUCCESS) {
            viewHolder.transProgress.setVisibility(View.INVISIBLE);
            viewHolder.transSize.setText(Utils.formatBytes(totalSize) + " " + Utils.formatTime(item.lastMod / 1000, "yyyy-MM-dd HH:mm:ss"));
        } else {
            viewHolder.transProgress.setVisibility(View.VISIBLE);
            //转换成string再set
            viewHolder.transSize.setText(Utils.formatBytes(currentSize) + "/" + Utils.formatBytes(totalSize));

            // progress
            if (totalSize == 0) {
                viewHolder.transProgress.setProgress(0);
            } else {
                // The product is computed as a long, so large files do not overflow; 512 of 2048
                // bytes gives 100*512/2048 = 25.
                viewHolder.transProgress.setProgress(new Long(100 * currentSize / totalSize).intValue());
            }
        }

        // icon mode check or stop/continue
        viewHolder.transCheck.setVisibility(mIsActionModeStart ? View.VISIBLE : View.GONE);
        viewHolder.transStatusImg.setVisibility(mIsActionModeStart ? View.GONE : View.VISIBLE);
        viewHolder.transStatusDesc.setVisibility(mIsActionModeStart ? View.GONE : View.VISIBLE);
        if (mIsActionModeStart) {
            // check mark
            if (mCheckedItems.contains(new Position(groupPosition, childPosition))) {
                viewHolder.transCheck.setChecked(true);
            } else {
                viewHolder.transCheck.setChecked(false);
            }
        } else {
            // Only these statuses set the status icon and text; any other status clears them, so a
            // recycled view does not keep what it showed before.
            switch (item.status) {
                case Uploads.STATUS_UNKNOWN_ERROR:
                    viewHolder.transStatusImg.setImageResource(R.drawable.ic_trans_refresh);
                    viewHolder.transStatusDesc.setText(R.string.trans_fail);
                    break;
                case Uploads.STATUS_RUNNING:
                    viewHolder.transStatusImg.setImageResource(R.drawable.ic_trans_pause);
                    viewHolder.transStatusDesc.setText(Utils.formatBytes(item.speed)+"/s");
                    break;
                case Uploads.STATUS_PENDING:
                    viewHolder.transStatusImg.setImageResource(R.drawable.ic_trans_pending);
                    viewHolder.transStatusDesc.setText(R.string.trans_waiting);
                    break;
                // Status 193 shows the continue icon and text, and tapping the icon resumes the
                // upload, the same as after an error.
                case 193:
                    viewHolder.transStatusImg.setImageResource(R.drawable.ic_trans_continue);
                    viewHolder.transStatusDesc.setText(R.string.trans_pause);
                    break;
                // These views are made visible again by the visibility settings above on the next
                // bind, so a recycled view does not stay hidden.
                case Uploads.STATUS_SUCCESS:
                    viewHolder.transStatusImg.setVisibility(View.INVISIBLE);
                    viewHolder.transStatusDesc.setVisibility(View.INVISIBLE);
                    viewHolder.transProgress.setVisibility(View.INVISIBLE);
                    break;
                default:
                    viewHolder.transStatusImg.setImageDrawable(null);
                    viewHolder.transStatusDesc.setText("");
                    break;
            }
        }
        // A new listener is set on each bind so it captures the item this view now shows, not one
        // it showed earlier.
        viewHolder.transStatusImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Taps are ignored in action mode. Errors and status 193 resume, running uploads
                // pause, and every other status does nothing.
                if (!mIsActionModeStart)
                //point the status of the current item
                    switch (item.status) {
                        case Uploads.STATUS_UNKNOWN_ERROR:
                        case 193:
                            mUploadManager.resumeUpload(item.id);
                            break;
                        case Uploads.STATUS_RUNNING:
                            mUploadManager.pauseUpload(item.id);
                            break;
                        default:
                            break;
                    }
            }
        });
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Must be true for child clicks to reach the fragment's OnChildClickListener.
        return true;
    }

    /**
     * Caches the group title view in the view's tag so a recycled view skips findViewById.
     */
    class GroupViewHolder {
        TextView transStatusGroup;
    }

    /**
     * Caches every view of a child row in the view's tag, filled once when the layout is inflated.
     */
    class ChildViewHolder {
        ImageView transImg;
        TextView transTitle;
        TextView transSize;
        TextView transStatusDesc;
        ProgressBar transProgress;
        ImageView transStatusImg;
        CheckBox transCheck;
    }

    /**
     * Helper class contains the position of one child item.
     * 
     */
    class Position {
        public long groupPosition;
        public long childPosition;

        /**
         * This is the id of the item at this position when the Position was built; deleting uses
         * it, not the indices.
         */
        public long id;

        /**
         * Constructor of {@link Position}.
         * 
         * @param groupPosition
         *            The group position
         * @param childPosition
         *            The child position
         */
        public Position(long groupPosition, long childPosition) {
            this.groupPosition = groupPosition;
            this.childPosition = childPosition;
            // The indices must be valid for the current lists, or the lookup throws
            // IndexOutOfBoundsException.
            this.id = mTransChildList.get(new Long(groupPosition).intValue()).get(new Long(childPosition).intValue()).id;
        }

        @Override
        public int hashCode() {
            // Every Position returns the same hash, which keeps hashing consistent with equals;
            // set lookups then rest on equals alone.
            return 0;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (null == o) {
                return false;
            }
            if (!(o instanceof Position)) {
                return false;
            }
            Position position = (Position) o;
            // Only the two indices are compared; id takes no part in equality.
            return (position.groupPosition == this.groupPosition) && (position.childPosition == this.childPosition);
        }

    }

    /**
     * Set the child item checked or not. (For ActionMode.select items in ListView)
     * 
     * @param groupPosition
     *            The position of group
     * @param childPosition
     *            The position of child
     */
    public void setItemChecked(long groupPosition, long childPosition) {
        // Toggles the row: a checked row is removed from the set, an unchecked one is added.
        boolean checked = isChecked(groupPosition, childPosition);
        if (checked) {
            mCheckedItems.remove(new Position(groupPosition, childPosition));
        } else {
            mCheckedItems.add(new Position(groupPosition, childPosition));
        }
        // Redraws so the checkbox and any switch into action-mode layout show at once.
        notifyDataSetChanged();
    }

    /**
     * Checked or not?
     * 
     * @param groupPosition
     *            The position of group
     * @param childPosition
     *            The position of child
     * @return <code>true</code> if the item is checked
     */
    private boolean isChecked(long groupPosition, long childPosition) {
        return mCheckedItems.contains(new Position(groupPosition, childPosition));
    }

    /**
     * Get the checked items.
     * 
     * @return The checked items' positions
     */
    public Set<Position> getCheckedItems() {
        // Returns the live set, not a copy, so later check changes show through it.
        return mCheckedItems;
    }

    /**
     * Get all item's count.
     * 
     * @return The count of all children, not including group item
     */
    public int getAllChildrenCount() {
        // Sums every child list, so a list with no group title still counts.
        int count = 0;
        for (int i = 0; i < mTransChildList.size(); i++) {
            count += mTransChildList.get(i).size();
        }
        return count;
    }

    /**
     * Get the checked ones' count.
     * 
     * @return The count of the checked items
     */
    public int getCheckedItemCount() {
        return mCheckedItems.size();
    }

    /**
     * Uncheck all the items.
     */
    public void uncheckAll() {
        // Empties the set by removing its own contents.
        mCheckedItems.removeAll(mCheckedItems);
        notifyDataSetChanged();
    }

    /**
     * Check all the items.
     */
    public void checkAll() {
        // Clears first so the result is exactly one Position per row. With two groups of 3 and 4
        // rows, 7 positions are added; only child lists that have a group title are visited.
        mCheckedItems.removeAll(mCheckedItems);
        for (int i = 0; i < mTransGroupList.size(); i++) {
            List<TransItem> childItems = mTransChildList.get(i);
            for (int j = 0; j < childItems.size(); j++) {
                mCheckedItems.add(new Position(i, j));
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Set the item mode.
     * 
     * @param actionMode
     *            The item mode or not
     */
    public void setActionMode(boolean actionMode) {
        // Does not redraw by itself; the next notifyDataSetChanged applies the new layout.
        this.mIsActionModeStart = actionMode;
    }
}
