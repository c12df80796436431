package com.galdarix.homecloud.support.lib.multichoiceadapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Checkable;

import com.galdarix.homecloud.R;

import java.util.HashSet;
import java.util.Set;

/**
 * Adapter with modal multi-choice: a long press starts the action mode (this adapter is its
 * callback), a click in action mode toggles the item, leaving the mode clears the checks.
 * Outside action mode a click goes to the listener set with setOnItemClickListener. Checked
 * items are kept by item id; a row's android.R.id.checkbox shows its state.
 */
public abstract class MultiChoiceBaseAdapter extends BaseAdapter implements ActionMode.Callback {

	/**
	 * Items are held by id. If getItemId returns positions, checks stay with positions when the
	 * data changes.
	 */
	private Set<Long> mCheckedItems = new HashSet<Long>();

	/**
	 * Set by setAdapterView, and needed first by getContext and so by setItemChecked.
	 */
	private AdapterView<? super BaseAdapter> mAdapterView;

	private AdapterView.OnItemClickListener mOnItemClickListener;

	private ActionMode mActionMode;

	/**
	 * @param savedInstanceState not read: nothing saves the checked items
	 */
	public MultiChoiceBaseAdapter(Bundle savedInstanceState) {
	}

	public void setAdapterView(AdapterView<? super BaseAdapter> adapterView) {
		mAdapterView = adapterView;
		// These listeners replace any already set on the view. Outside clicks go through
		// mOnItemClickListener.
		adapterView.setAdapter(this);
		adapterView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mActionMode != null) {
					if (isItemCheckable(position)) {
						setItemChecked(id, !isChecked(id));
						// Unchecking the last item ends the action mode.
						if (mCheckedItems.isEmpty()) {
							finishActionMode();
						}
					}
				} else if (mOnItemClickListener != null) {
					mOnItemClickListener.onItemClick(parent, view, position, id);
				}
			}
		});
		adapterView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// False leaves the long press unconsumed, both in action mode and for items that
				// cannot be checked.
				if (mActionMode != null || !isItemCheckable(position)) {
					return false;
				}
				// Checking starts the action mode.
				setItemChecked(id, true);
				return true;
			}
		});
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	public Context getContext() {
		return mAdapterView.getContext();
	}

	public Set<Long> getCheckedItems() {
		// This is a copy, so changing it does not change the checks.
		return new HashSet<Long>(mCheckedItems);
	}

	public int getCheckedItemCount() {
		return mCheckedItems.size();
	}

	public boolean isChecked(long id) {
		return mCheckedItems.contains(id);
	}

	/**
	 * Checking an item starts the action mode when it is not started yet.
	 */
	public void setItemChecked(long id, boolean checked) {
		if (checked) {
			mCheckedItems.add(id);
		} else {
			mCheckedItems.remove(id);
		}
		if (checked && mActionMode == null) {
			// The context must be an Activity, or this cast fails.
			mActionMode = ((Activity) getContext()).startActionMode(this);
		}
		// Runs after mActionMode is set, so the first check already shows a count of 1 in the
		// title.
		onCheckedItemsChanged();
	}

	public void checkAll() {
		for (int i = 0; i < getCount(); i++) {
			if (isItemCheckable(i)) {
				// This does not start the action mode.
				mCheckedItems.add(getItemId(i));
			}
		}
		onCheckedItemsChanged();
	}

	public void uncheckAll() {
		mCheckedItems.clear();
		onCheckedItemsChanged();
	}

	public void finishActionMode() {
		if (mActionMode != null) {
			// finish() leads to onDestroyActionMode, which clears mActionMode and the checks.
			mActionMode.finish();
		}
	}

	public boolean isActionModeStart() {
		return mActionMode != null;
	}

	public boolean isItemCheckable(int position) {
		return true;
	}

	/**
	 * Redraws the rows and shows the count in the action mode title.
	 */
	private void onCheckedItemsChanged() {
		if (mActionMode != null) {
			int count = mCheckedItems.size();
			// The count is both the plural quantity and the format argument, e.g. 3 picks the
			// plural form for 3 and shows 3.
			mActionMode.setTitle(getContext().getResources().getQuantityString(
					R.plurals.selected_items, count, count));
			mActionMode.invalidate();
		}
		notifyDataSetChanged();
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// The other callback methods are left to subclasses.
		mActionMode = null;
		mCheckedItems.clear();
		notifyDataSetChanged();
	}

	protected abstract View getViewImpl(int position, View convertView, ViewGroup parent);

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View view = getViewImpl(position, convertView, parent);
		View checkBox = view.findViewById(android.R.id.checkbox);
		// A row without a Checkable android.R.id.checkbox is returned as it was drawn.
		if (checkBox instanceof Checkable) {
			// The row takes the clicks, the checkbox only shows the state
			checkBox.setClickable(false);
			checkBox.setFocusable(false);
			((Checkable) checkBox).setChecked(isChecked(getItemId(position)));
		}
		return view;
	}
}
