/*
 * Parcelable Wi-Fi settings: hidden flag, SSID, encryption type and key. writeToParcel and CREATOR
 * must use the same order: hidden as an int first, then ssid, encryption and key as strings.
 */
package com.galdarix.homecloud.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class WifiConfigInfo implements Parcelable {

	/** * 是否隐藏SSID */
	public boolean hidden;

	/** * SSID */
	public String ssid;

	/** * 加密类型 */
	public String encryption;

	/** * 密码 */
	public String key;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The boolean is stored as an int in the Parcel: 1 for true, 0 for false.
		dest.writeInt(hidden ? 1 : 0);
		dest.writeString(ssid);
		dest.writeString(encryption);
		dest.writeString(key);
	}

	public static final Parcelable.Creator<WifiConfigInfo> CREATOR = new Parcelable.Creator<WifiConfigInfo>() {

		@Override
		public WifiConfigInfo createFromParcel(Parcel source) {
			WifiConfigInfo info = new WifiConfigInfo();
			// Any value other than 1 reads back as false.
			info.hidden = source.readInt() == 1;
			info.ssid = source.readString();
			info.encryption = source.readString();
			info.key = source.readString();
			return info;
		}

		@Override
		public WifiConfigInfo[] newArray(int size) {
			return new WifiConfigInfo[size];
		}
	};

	@Override
	public String toString() {
		return "[ssid : " + ssid + " hiddenSsid : " + hidden + " encryption : "+ encryption + " key : " + key + "]";
	}

}
