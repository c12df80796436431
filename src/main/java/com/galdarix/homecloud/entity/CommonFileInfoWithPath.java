/*
 * Pairs a path string with a list of CommonFileInfo records.
 */
package com.galdarix.homecloud.entity;

import java.util.List;

public class CommonFileInfoWithPath {
	
	public String path;
	
	public List<CommonFileInfo> fileInfoList;
}
