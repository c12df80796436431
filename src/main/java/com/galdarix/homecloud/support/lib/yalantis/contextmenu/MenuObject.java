package com.galdarix.homecloud.support.lib.yalantis.contextmenu;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One context menu entry: an icon, an optional title and an optional image url shown in place of
 * the icon once loaded.
 */
public class MenuObject implements Parcelable {

	private int mResource;

	private String mTitle;

	private String mImageUrl;

	/**
	 * This is an entry with only an icon. Title and image url are null, which writeString and
	 * readString carry through.
	 */
	public MenuObject(int resource) {
		this(resource, null, null);
	}

	public MenuObject(int resource, String title, String imageUrl) {
		mResource = resource;
		mTitle = title;
		mImageUrl = imageUrl;
	}

	public int getResource() {
		return mResource;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getImageUrl() {
		return mImageUrl;
	}

	public static final Creator<MenuObject> CREATOR = new Creator<MenuObject>() {

		@Override
		public MenuObject createFromParcel(Parcel source) {
			// Same order as writeToParcel
			return new MenuObject(source.readInt(), source.readString(), source.readString());
		}

		@Override
		public MenuObject[] newArray(int size) {
			return new MenuObject[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// CREATOR reads the fields in this same order, so a new field must go at the same place in
		// both.
		dest.writeInt(mResource);
		dest.writeString(mTitle);
		dest.writeString(mImageUrl);
	}
}
