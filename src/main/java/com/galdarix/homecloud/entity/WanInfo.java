/*
 * Holds a WAN protocol name plus a list of info strings that starts empty.
 */
package com.galdarix.homecloud.entity;

import java.util.ArrayList;
import java.util.List;

public class WanInfo {

	
	public String protocol;
	
	public List<String> info = new ArrayList<String>();
	 
}
