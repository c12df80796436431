/*
 * Adds a dirtype to the base file record and makes it Parcelable so it can travel through a
 * Parcel. writeToParcel writes fid, size, mtime, ctime, md5, path and thumbnail in that order.
 * CREATOR reads them back in the same order into a new instance.
 */
package com.galdarix.homecloud.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class CommonFileInfo extends BaseFileInfo implements Parcelable {

	public int dirtype;

	@Override
	public String toString() {
		return "fid : "+fid+" size : "+size+" mtime : "+mtime+" ctime : "+ctime+" path : "+path+" thumbnail : "+thumbnail+" dirtype : "+dirtype;
	}

	public final static Creator<CommonFileInfo> CREATOR = new Creator<CommonFileInfo>() {

		@Override
		public CommonFileInfo createFromParcel(Parcel source) {
			CommonFileInfo item = new CommonFileInfo();
			
			// These reads must follow writeToParcel's exact order and types, because a Parcel
			// stores no field names.
			item.fid = source.readLong();
			item.size = source.readLong();
			item.mtime = source.readLong();
			item.ctime = source.readLong();
			item.md5 = source.readString();
			item.path = source.readString();
			item.thumbnail = source.readString();
			return item;
		}

		@Override
		public CommonFileInfo[] newArray(int size) {
			return new CommonFileInfo[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(fid);
		dest.writeLong(size);
		dest.writeLong(mtime);
		dest.writeLong(ctime);
		dest.writeString(md5);
		dest.writeString(path);
		dest.writeString(thumbnail);
	}
}
