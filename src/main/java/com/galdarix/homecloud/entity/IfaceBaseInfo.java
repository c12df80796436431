package com.galdarix.homecloud.entity;

import java.util.List;

/**
 * Network interface state; dnsaddr may list several servers.
 */
public class IfaceBaseInfo {

	/**
	 * 接口名
	 */
	public String ifname;

	/**
	 * 连接状态，true 已连接， false 未连接
	 */
	public boolean connected;
	
	/**
	 * static、dhcp、pppoe
	 */
	public String protocol;

	/**
	 * IP地址
	 */
	public String ipaddr;
	
	/**
	 * 网关地址
	 */
	public String gwaddr;
	
	/**
	 * DNS地址
	 */
	public List<String> dnsaddr;
}
