/*
 * Error object from an RPC reply, with a numeric code and a message.
 */
package com.galdarix.homecloud.entity;

public class RPCError {

	/**
	 * 错误码
	 */
	public int code;

	/**
	 * 错误描述信息
	 */
	public String message;
}
