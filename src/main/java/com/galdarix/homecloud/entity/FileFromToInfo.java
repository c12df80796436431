/*
 * Carries a current path, a from name and a to name, plus a dirtype that only the constructor
 * sets.
 */
package com.galdarix.homecloud.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class FileFromToInfo {

	public String currentPath;
	public String from;
	public String to;
	
	/**
	 * Excluded from Jackson serialization and deserialization, so it is never sent or read as
	 * JSON.
	 */
	@JsonIgnore
	public int dirtype;
	
	public FileFromToInfo(String currentPath, String from, String to, int dirtype) {
		this.currentPath = currentPath;
		this.from = from;
		this.to = to;
		this.dirtype = dirtype;
	}
	
	public String toString() {
		return "currentPath : "+currentPath+"from : "+from+"\nto : "+to+"\ndirtype : "+dirtype;
	}
}
