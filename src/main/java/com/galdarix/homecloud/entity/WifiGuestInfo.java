/*
 * Guest Wi-Fi settings: enabled flag, key, encryption, SSID and an integer timeout.
 */
package com.galdarix.homecloud.entity;

public class WifiGuestInfo {

	public boolean enabled;
	public String key;
	public String encryption;
	public String ssid;
	public int timeout;
	
}
