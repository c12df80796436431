/*
 * Holds a list of Log entries plus a boolean more flag.
 */
package com.galdarix.homecloud.entity;

import java.util.List;

public class ServerLog {
	public List<Log> logs;
	public boolean more;
}
