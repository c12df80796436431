/*
 * Gives subclasses a bottom toolbar that can be filled with a view and slid in, or slid out and
 * hidden. Both methods look up the toolbar id in the current layout, so a layout containing it
 * must already be set.
 */
package com.galdarix.homecloud;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * 文件名：WithToolbarActivity.java
 * <p/>
 * 功能描述：带下方工具栏的activity类，提供显示或隐藏下方工具栏的方法
 */
public class WithToolbarActivity extends BaseActivity {

	/**
	 * 显示工具栏
	 *
	 * @param view 显示的view
	 */
	public void showToolbar(View view) {
		// 先将view加入到工具栏的布局中，再显示本布局
		ViewGroup toolbar = (ViewGroup) findViewById(R.id.toolbar);
		if (toolbar == null) {
			throw new IllegalArgumentException(
					"Not found id : toolbar in layout xml");
		}
		// Clears earlier content so the toolbar holds only the given view, which fills it in both
		// directions.
		toolbar.removeAllViews();
		toolbar.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		Animation anim = AnimationUtils.loadAnimation(WithToolbarActivity.this,
				R.anim.slide_in_from_bottom);
		toolbar.setAnimation(anim);
		toolbar.setVisibility(View.VISIBLE);
	}

	/**
	 * 隐藏工具栏
	 */
	public void hideToolbar() {
		// 隐藏下方工具栏
		View toolbar = findViewById(R.id.toolbar);
		Animation anim = AnimationUtils.loadAnimation(WithToolbarActivity.this,
				R.anim.slide_out_to_bottom);
		toolbar.setAnimation(anim);
		// GONE rather than INVISIBLE, so the hidden toolbar gives up its space in the layout.
		toolbar.setVisibility(View.GONE);
	}
}
