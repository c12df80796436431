/*
 * Pages full screen through a list of photos passed in by intent, loading each one from the
 * server's download URL. The user can remove the current photo from its tag or move it to another
 * album. Both actions run a PhotoIndexAsyncTask that reports back through mHandler. On success the
 * handler drops the photo at the pager's current index and refreshes the pager, and it closes the
 * screen once no photos are left. mPhotoList is shared by the adapter, the page listener and the
 * handler, all of which index it by pager position.
 */
package com.galdarix.homecloud.photo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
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
import com.galdarix.homecloud.file.helper.FileHelper;
import com.galdarix.homecloud.photo.helper.PhotoIndexAction;
import com.galdarix.homecloud.photo.helper.PhotoIndexAsyncTask;
import com.galdarix.homecloud.photo.helper.PhotoIndexHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import uk.co.senab.photoview.PhotoView;
import com.galdarix.homecloud.support.utils.Constants.PhotoTagIds;
import com.galdarix.homecloud.support.utils.MyHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * 图片查看activity
 */
public class PhotoBrowserActivity extends BaseActivity {

	private int mTagId;

	private String mUrlPrefix;

	private List<CommonFileInfo> mPhotoList;

	private ViewPager mPager;
	private ImageAdapter mAdapter;
	private DisplayImageOptions mDisplayOption;

	@Override
    protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.photo_browser_activity);

		Bundle extras = getIntent().getExtras();
		// Without a POSITION extra the pager starts at the first photo.
		int pos = extras.getInt("com.galdarix.homecloud.image.POSITION", 0);
		mPhotoList = extras.getParcelableArrayList("com.galdarix.homecloud.image.List");
		// The tag id arrives as a string extra and is parsed to an int here.
		mTagId = Integer.valueOf(extras.getString("com.galdarix.homecloud.photoindex.TAG_ID"));

		// The title is the file name from the photo's path, and onPageSelected sets it again on
		// every page change.
		setTitle(FileHelper.getFileOrDirectoryName(mPhotoList.get(pos).path));

		mDisplayOption = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_list_image)
				.showImageOnFail(R.drawable.ic_list_image)
				.cacheInMemory(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.considerExifParams(true)
				.build();

		mPager = (ViewPager) findViewById(R.id.photo_browser_pager);
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(final int position) {
				PhotoBrowserActivity.this.setTitle(
						FileHelper.getFileOrDirectoryName(mPhotoList.get(position).path));
			}

			@Override
			public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {}

			@Override
			public void onPageScrollStateChanged(final int state) {}
		});

		mAdapter = new ImageAdapter();
		mPager.setAdapter(mAdapter);
		mPager.setCurrentItem(pos);
		// The prefix ends with path=, so instantiateItem only appends the URL-encoded path. A path
		// such as /a b.jpg is appended as %2Fa+b.jpg.
		mUrlPrefix = mApp.getHost() + "/api/v1/download?token=" + mApp.getToken() + "&path=";
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.photo_browser_options, menu);
		// Favorites hide the move action, and the unclassified-people and default tags hide
		// delete; every other tag shows both.
		if (mTagId == PhotoTagIds.TAG_FAVORITE) {
			menu.findItem(R.id.action_move).setVisible(false);
		} else if (mTagId == PhotoTagIds.TAG_PEOPLE_UNCLASSIFIED || mTagId == PhotoTagIds.TAG_DEFAULT) {
			menu.findItem(R.id.action_delete).setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_delete:
			List<String> md5List = new ArrayList<String>();
			md5List.add(mPhotoList.get(mPager.getCurrentItem()).md5);
			// Only the photo on screen is sent, identified by its md5. A non-positive current tag
			// id is replaced by the unclassified-people tag as the source.
			new PhotoIndexAsyncTask(this, mHandler, PhotoIndexAction.PHOTO_INDEX_DELETE_FROM_TAG,
			                        new PhotoIndexHelper(mApp), true)
					.execute(md5List, mTagId > 0 ? mTagId : PhotoTagIds.TAG_PEOPLE_UNCLASSIFIED,
							PhotoTagIds.TAG_PEOPLE_UNCLASSIFIED);
			break;
		case R.id.action_move:
			Intent intent = new Intent();
			intent.setClass(this, AllAlbumActivity.class);
			// Request code 0 is the value onActivityResult checks for.
			startActivityForResult(intent, 0);
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Only a positive target that differs from the current tag starts a move; a missing extra
		// reads as -1 and is ignored.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			int targetTagId = data.getIntExtra("com.galdarix.homecloud.photoindex.TAG_ID", -1);
			if (targetTagId > 0 && targetTagId != mTagId) {
				int pos = mPager.getCurrentItem();
				List<String> md5List = new ArrayList<String>();
				md5List.add(mPhotoList.get(pos).md5);
				new PhotoIndexAsyncTask(this, mHandler, PhotoIndexAction.PHOTO_INDEX_MOVE_TO_TAG,
				                        new PhotoIndexHelper(mApp), true)
						.execute(md5List, mTagId > 0 ? mTagId : PhotoTagIds.TAG_PEOPLE_UNCLASSIFIED, targetTagId);
			}
		}
	}

	private MyHandler mHandler = new MyHandler(this) {
		@Override
		public void handleMessage(final Message msg) {

			int messageId = -1;
			// msg.obj holds the task's outcome and msg.what the action that ran. Anything but a
			// Boolean true counts as failure and leaves the list untouched.
			if (msg.obj instanceof Boolean && (Boolean) msg.obj) {
				final int pos = mPager.getCurrentItem();
				mPhotoList.remove(pos);
				// Removing the last photo closes the browser instead of refreshing an empty pager.
				if (mPhotoList.size() == 0) {
					PhotoBrowserActivity.this.finish();
					return;
				}

				// This works because getItemPosition returns POSITION_NONE, which makes the pager
				// rebuild every page. The current index may stay the same with no page selected, so
				// the title is set to the photo now shown.
				mAdapter.notifyDataSetChanged();
				setTitle(FileHelper.getFileOrDirectoryName(mPhotoList.get(mPager.getCurrentItem()).path));

				if (msg.what == PhotoIndexAction.PHOTO_INDEX_MOVE_TO_TAG) {
					messageId = R.string.move_photo_success;
				} else if (msg.what == PhotoIndexAction.PHOTO_INDEX_DELETE_FROM_TAG) {
					messageId = R.string.delete_from_tag_success;
				}
			} else {
				if (msg.what == PhotoIndexAction.PHOTO_INDEX_MOVE_TO_TAG) {
					messageId = R.string.move_photo_fail;
				} else if (msg.what == PhotoIndexAction.PHOTO_INDEX_DELETE_FROM_TAG) {
					messageId = R.string.delete_from_tag_fail;
				}
			}

			// A what value that is neither move nor delete shows no toast, but on success the
			// photo has already been removed.
			if (messageId != -1) {
				showToast(messageId);
			}
		}
	};

	private class ImageAdapter extends PagerAdapter {

		private LayoutInflater inflater = LayoutInflater.from(PhotoBrowserActivity.this);

		@Override
		public int getCount() {
			// Read live from mPhotoList, so the count follows removals once notifyDataSetChanged
			// is called.
			return mPhotoList.size();
		}

		@Override
		public Object instantiateItem(final ViewGroup view, final int position) {
			View imageLayout = inflater.inflate(R.layout.pic_browser_pager_item, view, false);
			assert imageLayout != null;
			final PhotoView imgView = (PhotoView) imageLayout.findViewById(R.id.image);
			final ProgressBar progressBar = (ProgressBar) imageLayout.findViewById(R.id.loading);
			try {
				// The progress bar shows from the start of a load until it completes or fails. If
				// encoding throws, the error is only printed and the page is added with no image
				// requested.
				ImageLoader.getInstance().displayImage(
						mUrlPrefix +
						URLEncoder.encode(mPhotoList.get(position).path, "UTF-8"),
						imgView,
						mDisplayOption,
						new SimpleImageLoadingListener() {
							@Override
							public void onLoadingStarted(final String imageUri, final View view) {
								progressBar.setVisibility(View.VISIBLE);
							}

							@Override
							public void onLoadingFailed(final String imageUri, final View view,
							                            final FailReason failReason) {
								progressBar.setVisibility(View.GONE);
							}

							@Override
							public void onLoadingComplete(final String imageUri, final View view,
							                              final Bitmap loadedImage) {
								progressBar.setVisibility(View.GONE);
							}
						});
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			view.addView(imageLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(final View view, final Object object) {
			// instantiateItem returns the page view itself as the key, so each page matches only
			// its own view.
			return view.equals(object);
		}

		@Override
		public void destroyItem(final ViewGroup container, final int position, final Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getItemPosition(final Object object) {
			// Every page is reported as gone on a refresh, so pages are rebuilt from the current
			// mPhotoList rather than kept at old positions.
			return PagerAdapter.POSITION_NONE;
		}

	}

}
