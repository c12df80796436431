/*
 * Holds current receive and transmit rates as two integers.
 */
package com.galdarix.homecloud.entity;

public class TrafficInfo {

	public int currxrate;
	public int curtxrate;

}
