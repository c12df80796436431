/*
 * Backs a sticky-header grid over a caller-owned list of image records. Cells show each image's
 * thumbnail, loaded from the prefix plus the encoded thumbnail path, and headers show the day of
 * each block. The grid starts a new header wherever getHeaderId differs between neighbouring
 * positions, so the list order decides the grouping.
 */
package com.galdarix.homecloud.photo.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdarix.homecloud.R;
import com.galdarix.homecloud.entity.ImageFileInfo;
import com.galdarix.homecloud.support.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * Timeline grid: images in list order, each under a sticky header for its day. The header ids come
 * from PhotoTimelineFragment, which gives all images of one day the same id and sorts them
 * together.
 */
public class PhotoTimelineAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {
	private Context mContext;
	private List<ImageFileInfo> mImageList;
	private String mPrefixUrl;
	/**
	 * The placeholder, error and empty images are all the list icon; RGB_565 keeps cached
	 * thumbnails at 2 bytes per pixel.
	 */
	private DisplayImageOptions mOptions;

	public PhotoTimelineAdapter(Context context, List<ImageFileInfo> imageList,
			String prefixUrl) {
		mContext = context;
		mImageList = imageList;
		mPrefixUrl = prefixUrl;
		mOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_list_image)
				.showImageOnFail(R.drawable.ic_list_image)
				.showImageOnLoading(R.drawable.ic_list_image)
				.cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY)
				.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}

	@Override
	public int getCount() {
		return mImageList.size();
	}

	@Override
	public Object getItem(int position) {
		return mImageList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is the id, so entries are not tracked across reloads.
		return position;
	}

	@Override
	public long getHeaderId(int position) {
		// For example, two images with headerId 5 followed by one with headerId 6 give one header
		// over the first two and a second header over the third.
		return mImageList.get(position).headerId;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		// Header views are recycled like cells, so the text is set again on every call.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.photo_timeline_grid_header, parent, false);
		}
		TextView header = (TextView) convertView.findViewById(R.id.photo_timeline_item_header);
		// Same pattern the fragment groups by, so the header names the day of its block.
		header.setText(Utils.formatTime(mImageList.get(position).mtime, "yyyy-MM-dd"));
		return convertView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.photo_timeline_grid_item, parent, false);
		}
		ImageView image = (ImageView) convertView.findViewById(R.id.photo_timeline_grid_item);
		// Each call starts a load for the cell's ImageView from the thumbnail field, not the full
		// image, and memory caching makes scrolling back to a cell cheap.
		try {
			ImageLoader.getInstance().displayImage(
					mPrefixUrl + URLEncoder.encode(mImageList.get(position).thumbnail, "UTF-8"),
					image, mOptions);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return convertView;
	}
}
