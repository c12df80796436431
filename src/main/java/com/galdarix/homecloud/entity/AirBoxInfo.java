/*
 * Holds air readings: temperature, humidity, and PM2.5 and VOC values with their statuses.
 */
package com.galdarix.homecloud.entity;

public class AirBoxInfo {

	public int temperature;
	public int humidity;
	public int PM25value;
	public int PM25status;
	public int VOCValue;
	public int VOCStatus;

}
