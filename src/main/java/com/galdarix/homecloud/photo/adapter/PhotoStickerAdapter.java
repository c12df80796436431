/*
 * Fills a grid with face sticker images from a caller-owned list of paths, one ImageView cell per
 * path. Each cell builds its request from the caller's prefix and the URL-encoded path, then loads
 * it through Universal Image Loader. The unknown-tag icon serves as the placeholder, error and
 * empty image.
 */
package com.galdarix.homecloud.photo.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.galdarix.homecloud.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * Grid of unrecognised face stickers. Sticker paths are device paths, so each is loaded as
 * prefix + encoded path + "&root=1", like the face tag thumbnails.
 */
public class PhotoStickerAdapter extends BaseAdapter {
	private Context mContext;
	private List<String> mStickerPathList;
	private String mPrefixUrl;
	/**
	 * RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888, which halves the memory of
	 * each cached sticker.
	 */
	private DisplayImageOptions mOptions;

	public PhotoStickerAdapter(Context context, List<String> stickerPathList,
			String prefixUrl) {
		mContext = context;
		mStickerPathList = stickerPathList;
		mPrefixUrl = prefixUrl;
		mOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_tag_unknown)
				.showImageOnFail(R.drawable.ic_tag_unknown)
				.showImageOnLoading(R.drawable.ic_tag_unknown)
				.cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY)
				.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}

	@Override
	public int getCount() {
		return mStickerPathList.size();
	}

	@Override
	public Object getItem(int position) {
		return mStickerPathList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids do not follow an item when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The row is the timeline's thumbnail cell: a single ImageView.
		if (convertView == null) {
			// A recycled cell is reused when one is given; passing the same ImageView to
			// displayImage again replaces its earlier request.
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.photo_timeline_grid_item, parent, false);
		}
		ImageView image = (ImageView) convertView.findViewById(R.id.photo_timeline_grid_item);
		try {
			// For "/a/b.jpg" the URL is the prefix followed by "%2Fa%2Fb.jpg&root=1".
			ImageLoader.getInstance().displayImage(
					mPrefixUrl + URLEncoder.encode(mStickerPathList.get(position), "UTF-8")
							+ "&root=1", image, mOptions);
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a required Java charset, so this catch is not reached in practice.
			e.printStackTrace();
		}
		return convertView;
	}
}
