package com.galdarix.homecloud.photo;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * LinearLayoutManager for the wrap_content keyword rows. The support RecyclerView measures its
 * children itself (auto-measure), so no onMeasure override is needed.
 */
public class MyLinearLayoutManager extends LinearLayoutManager {

	/**
	 * Uses the LinearLayoutManager defaults: vertical and not reversed.
	 */
	public MyLinearLayoutManager(Context context) {
		super(context);
	}
}
