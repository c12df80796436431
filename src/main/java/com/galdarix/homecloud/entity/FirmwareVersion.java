/*
 * Update check result: update flag, current and new version, and change description.
 */
package com.galdarix.homecloud.entity;

public class FirmwareVersion {

	/**
	 * 是否有更新版本
	 */
	public boolean update;
	/**
	 * 当前软件版本
	 */
	public String curversion;
	/**
	 * 更新版本号
	 */
	public String version;

	/**
	 * 更新版本内容描述
	 */
	public String description;

}
