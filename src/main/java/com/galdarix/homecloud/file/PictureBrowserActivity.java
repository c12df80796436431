/*
 * Shows a swipeable full-screen pager over the image list passed in the intent extras, opening at
 * the given index. The list is read once in onCreate and is then used by the title updates, the
 * option menu and the page adapter, which all index it by pager position. Each page builds its
 * download URL from mUrlPrefix and the item's encoded path, then loads it through Universal Image
 * Loader and shows a spinner until loading ends. The menu acts on whichever page is current,
 * either showing an info dialog or requesting a download.
 */
package com.galdarix.homecloud.file;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.galdarix.homecloud.BaseActivity;
import com.galdarix.homecloud.R;
import com.galdarix.homecloud.entity.CommonFileInfo;
import com.galdarix.homecloud.file.helper.FileActionHelper;
import com.galdarix.homecloud.file.helper.FileHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import uk.co.senab.photoview.PhotoView;
import com.galdarix.homecloud.support.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * 云空间图片查看activity：翻看给定列表中的图片，可查看图片信息和下载
 * Needs the POSITION and List extras; pos must lie inside the list.
 */
public class PictureBrowserActivity extends BaseActivity {

	/**
	 * Set once in onCreate before the adapter is attached, so every page uses the same host and
	 * token.
	 */
	private String mUrlPrefix;

	private List<CommonFileInfo> mPhotoList;

	private ViewPager mPager;
	/**
	 * All pages share these options: images are cached in memory, scaled exactly to the view and
	 * rotated by EXIF, and the list icon is shown for empty or failed loads.
	 */
	private DisplayImageOptions mDisplayOption;

	@Override
    protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.pic_browser_activity);

		Bundle extras = getIntent().getExtras();
		int pos = extras.getInt("com.galdarix.homecloud.image.POSITION", 0);
		mPhotoList = extras.getParcelableArrayList("com.galdarix.homecloud.image.List");

		// The title starts from the opening item, and the page listener below keeps it in step as
		// the user swipes.
		setTitle(FileHelper.getFileOrDirectoryName(mPhotoList.get(pos).path));

		mDisplayOption = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_list_image)
				.showImageOnFail(R.drawable.ic_list_image)
				.cacheInMemory(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.considerExifParams(true)
				.build();

		// Image URLs are this prefix plus the encoded path.
		mUrlPrefix = mApp.getHost() + "/api/v1/download?token=" + mApp.getToken() + "&path=";

		mPager = (ViewPager) findViewById(R.id.browser_picture_pager);
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(final int position) {
				PictureBrowserActivity.this.setTitle(
						FileHelper.getFileOrDirectoryName(mPhotoList.get(position).path));
			}

			@Override
			public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {}

			@Override
			public void onPageScrollStateChanged(final int state) {}
		});

		mPager.setAdapter(new ImageAdapter());
		// ViewPager only moves to an item once an adapter with items is attached, so this call
		// must come after setAdapter.
		mPager.setCurrentItem(pos);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.pic_browser_options, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// The current page is read on each tap, so both actions apply to the picture on screen at
		// that moment.
		CommonFileInfo fileInfo = mPhotoList.get(mPager.getCurrentItem());
		switch (item.getItemId()) {
		case R.id.action_pic_info:
			// The four format arguments fill pic_info_details in this order: file name, formatted
			// size, modification time as yyyy-MM-dd HH:mm:ss, and full path.
			new AlertDialog.Builder(this)
					.setTitle(R.string.menu_pic_info_text)
					.setMessage(getString(R.string.pic_info_details,
							FileHelper.getFileOrDirectoryName(fileInfo.path),
							Utils.formatBytes(fileInfo.size),
							Utils.formatTime(fileInfo.mtime, "yyyy-MM-dd HH:mm:ss"),
							fileInfo.path))
					.setPositiveButton(R.string.ok, null)
					.show();
			return true;
		case R.id.action_download:
			// The toast appears at once and does not wait for any result of the download request.
			FileActionHelper.newInstance(mApp).downloadFile(fileInfo.path);
			showToast(R.string.add_to_download);
			return true;
		default:
			break;
		}
		// Items not handled above go to the superclass.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Each page is its inflated view. instantiateItem adds the view to the pager and returns it as
	 * the key, isViewFromObject matches a view against that key, and destroyItem casts the key
	 * back and removes it.
	 */
	private class ImageAdapter extends PagerAdapter {

		private LayoutInflater inflater = LayoutInflater.from(PictureBrowserActivity.this);

		@Override
		public int getCount() {
			// Read live from the shared list, so the page count follows its size.
			return mPhotoList.size();
		}

		@Override
		public Object instantiateItem(final ViewGroup view, final int position) {
			// attachToRoot is false because the view is added to the container explicitly below
			// with full-size layout params.
			View imageLayout = inflater.inflate(R.layout.pic_browser_pager_item, view, false);
			final PhotoView imgView = (PhotoView) imageLayout.findViewById(R.id.image);
			final ProgressBar progressBar = (ProgressBar) imageLayout.findViewById(R.id.loading);
			try {
				// For a path such as "/pics/a b.jpg" the URL ends in "&path=%2Fpics%2Fa+b.jpg",
				// because URLEncoder escapes slashes and turns spaces into plus signs.
				ImageLoader.getInstance().displayImage(
						mUrlPrefix +
						URLEncoder.encode(mPhotoList.get(position).path, "UTF-8"),
						imgView,
						mDisplayOption,
						new SimpleImageLoadingListener() {
							@Override
							public void onLoadingStarted(final String imageUri, final View view) {
								// The spinner stays visible from this point until one of the two
								// callbacks below hides it.
								progressBar.setVisibility(View.VISIBLE);
							}

							@Override
							public void onLoadingFailed(final String imageUri, final View view,
							                            final FailReason failReason) {
								// On failure the spinner is hidden and the fail icon from
								// mDisplayOption takes its place.
								progressBar.setVisibility(View.GONE);
							}

							@Override
							public void onLoadingComplete(final String imageUri, final View view,
							                              final Bitmap loadedImage) {
								progressBar.setVisibility(View.GONE);
							}
						});
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is a charset every Java platform must support, so this branch is not
				// reached in practice.
				e.printStackTrace();
			}

			view.addView(imageLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(final View view, final Object object) {
			// The key is the page view itself, so a view matches only its own page.
			return view.equals(object);
		}

		@Override
		public void destroyItem(final ViewGroup container, final int position, final Object object) {
			container.removeView((View) object);
		}

	}

}
