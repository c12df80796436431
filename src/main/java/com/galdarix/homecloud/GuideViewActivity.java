/*
 * Shows a swipeable first-run guide of three full-screen images built in code, then an inflated
 * last page whose start button records that the guide was seen and opens the login screen. Every
 * page is created once into mViews, and the pager adapter hands out those same view objects, so
 * the page set lives in that list.
 */
package com.galdarix.homecloud;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.galdarix.homecloud.support.utils.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * 文件名：GuideViewActivity.java
 * <p/>
 * 功能描述：首次使用的引导页，最后一页的按钮进入登录页
 */
public class GuideViewActivity extends BaseActivity {

	/**
	 * 引导页
	 */
	private List<View> mViews = new ArrayList<View>();

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title feature has to be requested before setContentView, or the window raises an
		// error.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_view_activity);

		ViewPager pager = (ViewPager) findViewById(R.id.guide_view);

		// 前三页只有图片，最后一页带开始使用按钮
		int[] imgResIds = new int[] {
				R.drawable.guide_one,
				R.drawable.guide_two,
				R.drawable.guide_three };
		for (int i = 0; i < imgResIds.length; i++) {
			ImageView iv = new ImageView(this);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			iv.setImageResource(imgResIds[i]);
			mViews.add(iv);
		}
		// Inflating against the pager with attachToRoot false gives the page the pager's layout
		// params without adding it yet; instantiateItem adds it later.
		View lastView = getLayoutInflater().inflate(R.layout.guide_four_view, pager, false);
		lastView.findViewById(R.id.start).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 引导页只显示一次，WelcomeActivity 读取 first_time
				mSp.edit().putBoolean("first_time", false).commit();
				// 把 WelcomeActivity 给的路由器初始状态转交给登录页
				Intent intent = new Intent(GuideViewActivity.this, LoginActivity.class);
				intent.putExtra(Constants.IntentKey.IS_ROUTER_INITIAL, getIntent()
						.getBooleanExtra(Constants.IntentKey.IS_ROUTER_INITIAL, false));
				startActivity(intent);
				// Finishing takes the guide off the back stack, so Back from the login screen does
				// not come back here.
				finish();
			}
		});
		mViews.add(lastView);

		pager.setAdapter(new PagerAdapter() {

			@Override
			public int getCount() {
				return mViews.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Each page object is the view itself, so identity is the whole match.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View view = mViews.get(position);
				container.addView(view);
				return view;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
	}
}
