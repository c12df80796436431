/*
 * Holds the user name and password for a PPPoE connection.
 */
package com.galdarix.homecloud.entity;

public class PppoeInfo {

	public String username;
	public String password;
}
