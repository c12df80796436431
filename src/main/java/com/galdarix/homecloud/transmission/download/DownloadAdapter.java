/*
 * Feeds an expandable list of download rows from a list of group titles and a parallel list of
 * child lists, where child list i belongs to group i. Each row shows the file name and icon taken
 * from its local path, then either a byte count with a progress bar or a finish time, and then
 * either a status icon or, while action mode is on, a checkbox. The status icon pauses, resumes or
 * restarts the download through the DownloadManager. Checked rows are kept as Position objects
 * that record each row's download id when they are created.
 */
package com.galdarix.homecloud.transmission.download;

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

public class DownloadAdapter extends BaseExpandableListAdapter {

	private List<String> mTransGroupList = new ArrayList<String>();
	private List<List<TransItem>> mTransChildList = new ArrayList<List<TransItem>>();
	private LayoutInflater mInflater;
	private boolean mIsActionModeStart;
	/**
	 * Position equality compares only group and child indexes, so a fresh Position built for a
	 * toggle or lookup matches the stored one.
	 */
	private Set<Position> mCheckedItems = new HashSet<Position>();
	private DownloadManager mDownloadManager;

	public DownloadAdapter(Context context, DownloadManager downloadManager,
			List<String> transGroupList, List<List<TransItem>> transChildList) {
		mInflater = LayoutInflater.from(context);
		mDownloadManager = downloadManager;
		// The caller's list objects are kept, not copied, so when the caller refills them and
		// calls notifyDataSetChanged, the rows show the new data.
		mTransGroupList = transGroupList;
		mTransChildList = transChildList;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mTransChildList.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are just positions; the group id below follows the same rule.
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
	public boolean hasStableIds() {
		// Ids are positions, and positions shift whenever the lists are refilled, so the ids are
		// not stable.
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		final GroupViewHolder viewHolder;
		// Views are inflated and looked up only for a new row; a recycled row brings its holder
		// back through its tag.
		if (convertView == null) {
			viewHolder = new GroupViewHolder();
			convertView = mInflater.inflate(
					R.layout.transmission_list_group_item, parent, false);
			viewHolder.transStatusGroup = (TextView) convertView
					.findViewById(R.id.trans_group_title);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (GroupViewHolder) convertView.getTag();
		}

		// The heading carries its child count, for example a title of "Downloading" with three
		// children shows "Downloading (3)".
		viewHolder.transStatusGroup.setText(mTransGroupList.get(groupPosition)
				+ " (" + getChildrenCount(groupPosition) + ")");

		return convertView;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		final ChildViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ChildViewHolder();
			convertView = mInflater.inflate(
					R.layout.transmission_list_child_item, parent, false);
			viewHolder.transImg = (ImageView) convertView
					.findViewById(R.id.trans_item_icon);
			viewHolder.transTitle = (TextView) convertView
					.findViewById(R.id.trans_item_title);
			viewHolder.transSize = (TextView) convertView
					.findViewById(R.id.trans_item_size);
			viewHolder.transStatusDesc = (TextView) convertView
					.findViewById(R.id.trans_item_status_description);
			viewHolder.transProgress = (ProgressBar) convertView
					.findViewById(R.id.trans_item_progress);
			viewHolder.transStatusImg = (ImageView) convertView
					.findViewById(R.id.trans_item_status_icon);
			viewHolder.transCheck = (CheckBox) convertView
					.findViewById(android.R.id.checkbox);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ChildViewHolder) convertView.getTag();
		}

		final TransItem item = mTransChildList.get(groupPosition).get(
				childPosition);

		String localUri = item.path;

		// A null or empty path gets the unknown icon and title.
		if (TextUtils.isEmpty(localUri)) {
			viewHolder.transImg.setImageResource(R.drawable.ic_list_unknown);
			viewHolder.transTitle.setText(R.string.unknown);
		} else {
			localUri = Uri.decode(localUri);
			// The title is the text after the last slash, for example "/sdcard/a%20b.txt" decodes
			// to "/sdcard/a b.txt" and gives "a b.txt"; with no slash, lastIndexOf gives -1, so
			// the whole string is used.
			String title = localUri.substring(localUri.lastIndexOf("/") + 1,
					localUri.length());
			int resId = FileHelper.getFileIcon(FileHelper
					.getExtFromFilename(localUri));
			viewHolder.transImg.setImageResource(resId);
			viewHolder.transTitle.setText(title);
		}

		// show progress
		long currentBytes = item.currentBytes;
		long totalBytes = item.totalBytes;

		if (item.status == DownloadManager.STATUS_SUCCESSFUL) {
			viewHolder.transProgress.setVisibility(View.INVISIBLE);
			// The timestamp is divided by 1000 before it is formatted.
			viewHolder.transSize.setText(Utils.formatBytes(totalBytes) + " "
					+ Utils.formatTime(item.lastMod / 1000, "yyyy-MM-dd HH:mm:ss"));
		} else {
			viewHolder.transProgress.setVisibility(View.VISIBLE);
			viewHolder.transSize.setText(Utils.formatBytes(currentBytes) + "/"
					+ Utils.formatBytes(totalBytes));

			// The zero check keeps the division below from dividing by zero when the size is not
			// yet known.
			if (totalBytes == 0) {
				viewHolder.transProgress.setProgress(0);
			} else {
				// The percentage is computed in long arithmetic, for example 512 of 2048 bytes
				// gives 100 * 512 / 2048 = 25.
				viewHolder.transProgress.setProgress(Long.valueOf(
						100 * currentBytes / totalBytes).intValue());
			}
		}

		// process checkbox
		viewHolder.transCheck
				.setVisibility(mIsActionModeStart ? View.VISIBLE : View.GONE);
		// These visibilities are set on every bind. This also undoes the INVISIBLE set by the
		// successful case when a recycled row shows another item.
		viewHolder.transStatusImg
				.setVisibility(mIsActionModeStart ? View.GONE : View.VISIBLE);
		viewHolder.transStatusDesc
				.setVisibility(mIsActionModeStart ? View.GONE : View.VISIBLE);

		// In action mode only the checkbox shows, and its state comes from the checked set.
		if (mIsActionModeStart) {
			if (mCheckedItems.contains(new Position(groupPosition, childPosition))) {
				viewHolder.transCheck.setChecked(true);
			} else {
				viewHolder.transCheck.setChecked(false);
			}

		} else {
			switch (item.status) {
			case DownloadManager.STATUS_PENDING:
				viewHolder.transStatusImg
						.setImageResource(R.drawable.ic_trans_pending);
				viewHolder.transStatusDesc.setText(R.string.trans_waiting);
				break;

			case DownloadManager.STATUS_RUNNING:
				viewHolder.transStatusImg
						.setImageResource(R.drawable.ic_trans_pause);
				viewHolder.transStatusDesc.setText(Utils
						.formatBytes(item.speed) + "/s");
				break;

			case DownloadManager.STATUS_PAUSED:
				viewHolder.transStatusImg
						.setImageResource(R.drawable.ic_trans_continue);
				viewHolder.transStatusDesc.setText(R.string.trans_pause);
				break;

			case DownloadManager.STATUS_FAILED:
				viewHolder.transStatusImg
						.setImageResource(R.drawable.ic_trans_refresh);
				viewHolder.transStatusDesc.setText(R.string.trans_fail);
				break;

			case DownloadManager.STATUS_SUCCESSFUL:
				// do not show status when download successful
				viewHolder.transStatusImg.setVisibility(View.INVISIBLE);
				viewHolder.transStatusDesc.setVisibility(View.INVISIBLE);
				viewHolder.transProgress.setVisibility(View.INVISIBLE);
				break;
			}
		}

		// The listener is replaced on every bind, so a recycled row acts on its current item. The
		// action-mode flag is read at click time, not bind time. Pending and successful items do
		// nothing on click.
		viewHolder.transStatusImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!mIsActionModeStart) {
					switch (item.status) {
					case DownloadManager.STATUS_RUNNING:
						mDownloadManager.pauseDownload(item.id);
						break;

					case DownloadManager.STATUS_PAUSED:
						mDownloadManager.resumeDownload(item.id);
						break;

					case DownloadManager.STATUS_FAILED:
						mDownloadManager.restartDownload(item.id);
						break;
					}
				}
			}
		});
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Returning true keeps child rows enabled, so the list delivers their clicks to the
		// fragment's child-click listener.
		return true;
	}

	class GroupViewHolder {
		TextView transStatusGroup;
	}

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
	 * The total across all groups lets the caller tell whether every row is checked.
	 */
	public int getAllChildrenCount() {
		int count = 0;
		for (int i = 0; i < mTransChildList.size(); i++) {
			count += mTransChildList.get(i).size();
		}

		return count;
	}

	/**
	 * Each call toggles the row, adding it if absent and removing it if present; the refresh
	 * redraws the checkboxes.
	 */
	public void setItemChecked(long groupPosition, long childPosition) {
		if (isChecked(groupPosition, childPosition)) {
			mCheckedItems.remove(new Position(groupPosition, childPosition));
		} else {
			mCheckedItems.add(new Position(groupPosition, childPosition));
		}

		this.notifyDataSetChanged();
	}

	private boolean isChecked(long groupPosition, long childPosition) {
		return mCheckedItems.contains(new Position(groupPosition, childPosition));
	}

	/**
	 * The set itself is returned, so later check changes show through it.
	 */
	public Set<Position> getCheckedItems() {
		return mCheckedItems;
	}

	public int getCheckedItemCount() {
		return mCheckedItems.size();
	}

	public void uncheckAll() {
		// This empties the set.
		mCheckedItems.removeAll(mCheckedItems);
		this.notifyDataSetChanged();
	}

	public void checkAll() {
		// The set is rebuilt from scratch with one Position per child, for example groups of 2 and
		// 3 children give 5 entries.
		mCheckedItems.removeAll(mCheckedItems);

		for (int i = 0; i < mTransGroupList.size(); i++) {
			List<TransItem> childs = mTransChildList.get(i);
			for (int j = 0; j < childs.size(); j++) {
				mCheckedItems.add(new Position(i, j));
			}
		}
		this.notifyDataSetChanged();
	}

	public void setActionMode(boolean isActionModeStart) {
		// Only the flag is stored; rows switch layout the next time they are bound.
		mIsActionModeStart = isActionModeStart;
	}
	
	/**
	 * Identifies a row by group and child index and also captures that row's download id.
	 */
	class Position {
		public long groupPosition;
		public long childPosition;
		public long id;

		public Position(long groupPosition, long childPosition) {
			this.groupPosition = groupPosition;
			this.childPosition = childPosition;

			// The id is read from the current child lists, so a Position must be built while its
			// indexes are valid; an index out of range throws.
			this.id = mTransChildList.get(Long.valueOf(groupPosition).intValue())
					.get(Long.valueOf(childPosition).intValue()).id;
		}

		@Override
		public int hashCode() {
			// Every Position hashes alike, so set operations fall through to equals. Equal objects
			// still share a hash, which keeps the set consistent.
			return 0;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			} else if (obj == null) {
				return false;
			} else if (!(obj instanceof Position)) {
				return false;
			} else {
				Position position = (Position) obj;
				// The id is left out of the comparison, so only the indexes decide equality.
				return (position.groupPosition == groupPosition)
						&& (position.childPosition == childPosition);
			}
		}
	}

}
