/*
 * Reports a device id and whether the device has been initialized.
 */
package com.galdarix.homecloud.entity;

public class InitialStatus {

	public String deviceid;
	public boolean isinitial;
}
