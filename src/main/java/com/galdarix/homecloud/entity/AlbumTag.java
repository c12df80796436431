/*
 * Holds one album tag: its numeric id, name and thumbnail.
 */
package com.galdarix.homecloud.entity;

public class AlbumTag {

	public int tagid;
	public String tagname;
	public String thumbnail;

}
