/*
 * Static IP settings: address, netmask, gateway and a list of DNS servers.
 */
package com.galdarix.homecloud.entity;

import java.util.List;

public class StaticIpInfo {

	public String ip;
	public String mask;
	public String gw;
	public List<String> dns;

}
