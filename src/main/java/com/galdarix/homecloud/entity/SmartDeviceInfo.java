/*
 * Parcelable record of a smart device: id, name, vender, MAC address and type, all stored as
 * strings. writeToParcel writes the five strings in field order, and CREATOR reads them back in
 * that same order, so the two must stay in step.
 */
package com.galdarix.homecloud.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class SmartDeviceInfo implements Parcelable {

	public String id;
	public String name;
	public String vender;
	public String mac;
	public String type;

	/**
	 * Zero, because the parcel holds no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(vender);
		dest.writeString(mac);
		dest.writeString(type);
	}

	public static final Parcelable.Creator<SmartDeviceInfo> CREATOR = new Parcelable.Creator<SmartDeviceInfo>() {

		@Override
		public SmartDeviceInfo createFromParcel(Parcel in) {
			SmartDeviceInfo info = new SmartDeviceInfo();
			info.id = in.readString();
			info.name = in.readString();
			info.vender = in.readString();
			info.mac = in.readString();
			info.type = in.readString();
			return info;
		}

		@Override
		public SmartDeviceInfo[] newArray(int size) {
			return new SmartDeviceInfo[size];
		}
	};

}
