package com.galdarix.homecloud.entity;

/**
 * One station from WIFI.getAssocList or WIFI.getBlackList.
 */
public class DeviceInfo {

	public String mac;

	/**
	 * 设备名称
	 */
	public String host;

	public String ip_addr;

	/**
	 * "2G" or "5G"
	 */
	public String band;

	/**
	 * Seconds since the station connected.
	 */
	public String connected_time;

	/**
	 * Rates in Mb/s.
	 */
	public long rxrate;

	/**
	 * Also in Mb/s; the comment above covers both rates.
	 */
	public long txrate;
}
