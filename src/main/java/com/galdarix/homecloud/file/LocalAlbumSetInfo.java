/*
 * Holds one album's name, thumbnail, image count and bucket id.
 */
package com.galdarix.homecloud.file;

import android.graphics.Bitmap;

public class LocalAlbumSetInfo {

	public String albumName;
	public Bitmap albumThumbnail;
	public int albumCount;
	public int albumBucketId;

}
