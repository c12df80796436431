/*
 * Binds a list of album tags to list rows, each showing an icon and the tag name. getView inflates
 * a row or reuses a recycled one, picks the icon from the tag id, and for ids without a fixed
 * drawable loads the tag's thumbnail through the shared image loader from a URL built on the
 * prefix given at construction. The list is held by reference, so after the caller changes it and
 * notifies the adapter, the rows show the new contents.
 */
package com.galdarix.homecloud.photo.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdarix.homecloud.R;
import com.galdarix.homecloud.entity.AlbumTag;
import com.galdarix.homecloud.support.utils.Constants.PhotoTagIds;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class PhotoAlbumAdapter extends BaseAdapter {
	private List<AlbumTag> mTagList;
	/**
	 * Used only for thumbnail loads: the unknown-tag drawable shows while loading, on failure and
	 * for an empty URI, and decoded bitmaps are cached in memory as RGB_565, two bytes per pixel.
	 */
	private DisplayImageOptions mOptions;
	private Context mContext;
	private String mPrefixUrl;

	public PhotoAlbumAdapter(Context context, List<AlbumTag> tagList,
			String prefixUrl) {
		mContext = context;
		mTagList = tagList;
		mOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_tag_unknown)
				.showImageOnFail(R.drawable.ic_tag_unknown)
				.showImageOnLoading(R.drawable.ic_tag_unknown)
				.cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY)
				.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		mPrefixUrl = prefixUrl;
	}

	@Override
	public int getCount() {
		return mTagList.size();
	}

	@Override
	public Object getItem(int position) {
		return mTagList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the row position, not the tag id, so ids shift when the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh = null;

		// A row is inflated only when no recycled view is offered; the ViewHolder stored as the
		// view's tag saves the findViewById lookups on reuse.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.photo_album_item, parent, false);

			vh = new ViewHolder();
			vh.albumIcon = (ImageView) convertView.findViewById(R.id.album_icon);
			vh.albumName = (TextView) convertView.findViewById(R.id.album_name);
			vh.dragHandler = (ImageView)convertView.findViewById(R.id.drag_handle);

			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		AlbumTag tag = mTagList.get(position);

		// Named ids and the literal ids 10 to 14 each get a fixed drawable; any other id falls
		// through to the thumbnail path.
		switch (tag.tagid) {
		case PhotoTagIds.TAG_PEOPLE_UNCLASSIFIED:
			vh.albumIcon.setImageResource(R.drawable.ic_tag_unnamed);
			break;
		case PhotoTagIds.TAG_PEOPLE:
			vh.albumIcon.setImageResource(R.drawable.ic_tag_people);
			break;
		case PhotoTagIds.TAG_DEFAULT:
			vh.albumIcon.setImageResource(R.drawable.ic_tag_default);
			break;
		case PhotoTagIds.TAG_FAVORITE:
			vh.albumIcon.setImageResource(R.drawable.ic_tag_favorite);
			break;
		case 10:
			vh.albumIcon.setImageResource(R.drawable.ic_tag_photo_sticker);
			break;
		case 11:
			vh.albumIcon.setImageResource(R.drawable.ic_tag_mountain);
			break;
		case 12:
			vh.albumIcon.setImageResource(R.drawable.ic_tag_water);
			break;
		case 13:
			vh.albumIcon.setImageResource(R.drawable.ic_tag_night);
			break;
		case 14:
			vh.albumIcon.setImageResource(R.drawable.ic_tag_food);
			break;
		default:
			String address = mTagList.get(position).thumbnail;
			if (TextUtils.isEmpty(address)) {
				vh.albumIcon.setImageResource(R.drawable.ic_tag_unknown);
			} else {
				try {
					// The URL is the prefix, the URL-encoded thumbnail path and "&root=1":
					// "/pics/a b.jpg" becomes prefix + "%2Fpics%2Fa+b.jpg&root=1". While loading,
					// the placeholder replaces any image left in a recycled row.
					ImageLoader.getInstance().displayImage(
							mPrefixUrl + URLEncoder.encode(address, "UTF-8") + "&root=1",
							vh.albumIcon, mOptions,
							new SimpleImageLoadingListener() {
								@Override
								public void onLoadingStarted(String imageUri,
										View view) {

								}

								@Override
								public void onLoadingFailed(String imageUri,
										View view, FailReason failReason) {

								}

								@Override
								public void onLoadingComplete(String imageUri,
										View view, Bitmap loadedImage) {

								}
							});
				} catch (UnsupportedEncodingException e) {
					// Every Java platform must support UTF-8, so this is not expected to run; if
					// it did, the icon would stay as the recycled row had it.
					e.printStackTrace();
				}
			}
			break;
		}

		vh.albumName.setText(tag.tagname);

		return convertView;
	}

	class ViewHolder {
		public TextView albumName;
		public ImageView albumIcon;
		public ImageView dragHandler;
	}
}
