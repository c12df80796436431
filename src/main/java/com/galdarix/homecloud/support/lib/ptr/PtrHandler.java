package com.galdarix.homecloud.support.lib.ptr;

import in.srain.cube.views.ptr.PtrFrameLayout;

import android.view.View;

/**
 * Decides whether a pull may start a refresh, then performs the work once refreshing begins.
 */
public interface PtrHandler {
     /**
         * Check should go to refresh
         *
         * @param frame
         * @param content
         * @param header
         * @return
         */
        public boolean checkCanDoRefresh(final PtrFrameLayout frame, final View content, final View header);

        /**
         * Need to do refreshing
         *
         * @param frame
         */
        public void onRefreshBegin(final PtrFrameLayout frame);
}
