package com.galdarix.homecloud.entity;

/**
 * An entry of the audio category list.
 */
public class AudioFileInfo extends CommonFileInfo {

	/**
	 * 歌手，可能为空
	 */
	public String artist;
}
