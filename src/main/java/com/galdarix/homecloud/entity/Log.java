/*
 * One log file entry: host, type, file name, path, size and report time.
 */
package com.galdarix.homecloud.entity;

public class Log {
	public String host;
	public int type;
	public String filename;
	public String filepath;
	public long filesize;
	public long reporttime;
}
