/*
 * A ListAdapter that also supplies header views and reports how many headers exist and how many
 * items each header groups.
 */
package com.galdarix.homecloud.support.lib.stickyheadergridview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface StickyGridHeadersBaseAdapter extends ListAdapter {

    public View getHeaderView(int position, View convertView, ViewGroup parent);
    public int getCountForHeader(int header);
    public int getNumHeaders();
}
