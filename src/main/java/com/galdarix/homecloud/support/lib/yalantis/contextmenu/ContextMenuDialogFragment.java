/*
 * Builds a context-menu dialog from its fragment arguments. newInstance packs the row height and a
 * copy of the menu list into a Bundle. onCreateView reads them back and fills two parallel
 * LinearLayouts, icons in one and titles in the other, so index i of each belongs to the same
 * entry. onAttach takes the host as the click target. Each row's icon and title share one listener
 * that reports the row position and then dismisses.
 */
package com.galdarix.homecloud.support.lib.yalantis.contextmenu;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdarix.homecloud.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog listing the menu objects, one row each: the title on the left, the icon on the right,
 * every row actionBarSize high. A tap on a row tells the host activity, which must implement
 * ItemClickListener, and closes the dialog.
 */
public class ContextMenuDialogFragment extends DialogFragment {

	public interface ItemClickListener {
		void onItemClick(View clickedView, int position);
	}

	/**
	 * Both keys are written in newInstance and read in onCreateView; the two sides must use the
	 * same constants.
	 */
	private static final String ACTION_BAR_SIZE = "action_bar_size";

	private static final String MENU_OBJECTS = "menu_objects";

	private ItemClickListener mItemClickListener;

	public static ContextMenuDialogFragment newInstance(int actionBarSize,
			List<MenuObject> menuObjects) {
		ContextMenuDialogFragment fragment = new ContextMenuDialogFragment();
		Bundle args = new Bundle();
		args.putInt(ACTION_BAR_SIZE, actionBarSize);
		// The list is copied into an ArrayList because putParcelableArrayList needs one. Keeping
		// it in the arguments lets the menu be rebuilt when the fragment is recreated.
		args.putParcelableArrayList(MENU_OBJECTS, new ArrayList<MenuObject>(menuObjects));
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// A host that does not implement ItemClickListener fails here with a ClassCastException,
		// before any row is built.
		mItemClickListener = (ItemClickListener) context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Theme 0 keeps the default dialog theme; STYLE_NO_TITLE only drops the title bar.
		setStyle(STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_menu, container, false);
		LinearLayout wrapperButtons = (LinearLayout) root.findViewById(R.id.wrapper_buttons);
		LinearLayout wrapperText = (LinearLayout) root.findViewById(R.id.wrapper_text);
		// The size is used as the icon's width and height and as each title's height, so row i in
		// both columns stays level.
		int size = getArguments().getInt(ACTION_BAR_SIZE);
		List<MenuObject> menuObjects = getArguments().getParcelableArrayList(MENU_OBJECTS);
		for (int i = 0; i < menuObjects.size(); i++) {
			// The final copy gives each listener its own index: for the third entry, a tap reports
			// position 2.
			final int position = i;
			MenuObject menuObject = menuObjects.get(i);
			View.OnClickListener clickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mItemClickListener.onItemClick(v, position);
					dismiss();
				}
			};

			ImageView icon = new ImageView(getActivity());
			icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			// The resource is set first, so an entry with no image url shows just this icon.
			icon.setImageResource(menuObject.getResource());
			if (!TextUtils.isEmpty(menuObject.getImageUrl())) {
				// The icon stays while the image loads and when it fails
				DisplayImageOptions options = new DisplayImageOptions.Builder()
						.showImageOnLoading(menuObject.getResource())
						.showImageOnFail(menuObject.getResource()).cacheInMemory(true).build();
				ImageLoader.getInstance().displayImage(menuObject.getImageUrl(), icon, options);
			}
			icon.setOnClickListener(clickListener);
			wrapperButtons.addView(icon, new LinearLayout.LayoutParams(size, size));

			TextView title = new TextView(getActivity());
			title.setText(menuObject.getTitle());
			title.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			title.setOnClickListener(clickListener);
			wrapperText.addView(title, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, size));
		}
		return root;
	}
}
