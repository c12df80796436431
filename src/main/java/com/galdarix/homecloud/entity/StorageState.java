/*
 * One storage unit, with its name, type, and total and used amounts.
 */
package com.galdarix.homecloud.entity;

public class StorageState {

	public String name;
	public int type;
	public long total;
	public long used;

}
