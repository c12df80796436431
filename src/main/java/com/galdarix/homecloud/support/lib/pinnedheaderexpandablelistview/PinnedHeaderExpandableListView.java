package com.galdarix.homecloud.support.lib.pinnedheaderexpandablelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

/**
 * The transfer lists' ExpandableListView; the app uses only ExpandableListView API on it.
 */
public class PinnedHeaderExpandableListView extends ExpandableListView {

	/**
	 * The two-argument constructor is the one the layout inflater calls for a view declared in
	 * XML.
	 */
	public PinnedHeaderExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
