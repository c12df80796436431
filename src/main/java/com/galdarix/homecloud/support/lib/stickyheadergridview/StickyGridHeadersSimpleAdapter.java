/*
 * A ListAdapter that maps each item position to a header id and builds the header view for that
 * position.
 */
package com.galdarix.homecloud.support.lib.stickyheadergridview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface StickyGridHeadersSimpleAdapter extends ListAdapter {

    long getHeaderId(int position);

    View getHeaderView(int position, View convertView, ViewGroup parent);

}
