package com.galdarix.homecloud.support.lib.ptr;

import in.srain.cube.views.ptr.PtrFrameLayout;

/**
 * Receives a callback for each stage of a refresh: reset, prepare, begin and complete. Position
 * changes are reported repeatedly while the content is pulled.
 */
public interface PtrUIHandler {
	/**
	 * When the content view has reached top and refresh has been completed, view will be
	 * reset.
	 * 
	 * @param frame
	 */
	public	void onUIReset(PtrFrameLayout frame);

	/**
	 * prepare for loading
	 * 
	 * @param frame
	 */
	public	void onUIRefreshPrepare(PtrFrameLayout frame);

	/**
	 * perform refreshing UI
	 */
	public	void onUIRefreshBegin(PtrFrameLayout frame);

	/**
	 * perform UI after refresh
	 */
	public	void onUIRefreshComplete(PtrFrameLayout frame);

	/**
	 * When the content view has been pulled down by the user, this method will be
	 * called continually.
	 */
	public	void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, int currentPos,
	                                       int lastPos, float plusY, float lastCurStatus);
}
