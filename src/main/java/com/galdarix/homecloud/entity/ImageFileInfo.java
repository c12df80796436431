/*
 * Image file record: a CommonFileInfo plus one long field, headerId.
 */
package com.galdarix.homecloud.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

public class ImageFileInfo extends CommonFileInfo {
	/**
	 * headerId，时间标签
	 */
	@JsonIgnoreProperties
	public long headerId;
}
