package com.galdarix.homecloud.entity;

/**
 * Fields every remote file entry carries; times are seconds since the epoch, size is in bytes.
 */
public class BaseFileInfo {

	/**
	 * 服务器端文件id
	 */
	public long fid;

	/**
	 * 文件大小
	 */
	public long size;

	/**
	 * 修改时间
	 */
	public long mtime;

	/**
	 * 创建时间
	 */
	public long ctime;

	public String md5;

	/**
	 * Full remote path, e.g. "/My Pictures/a.jpg".
	 */
	public String path;

	/**
	 * Remote path of the thumbnail, fetched through the download URL.
	 */
	public String thumbnail;

	// The three below come from the JSON only: CommonFileInfo does not parcel them.

	public String mimetype;

	/**
	 * video..., audio, doc, image or other
	 */
	public String category;

	/**
	 * Play time in seconds.
	 */
	public long duration;
}
