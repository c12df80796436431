package com.galdarix.homecloud.support.lib.jsonrpc;

/**
 * Protocol options of a JSON-RPC client.
 */
public class JSONRPCParams {

	/**
	 * JSON-RPC 2.0: each request carries the "jsonrpc":"2.0" member.
	 */
	public enum Versions {
		/**
		 * The only constant; JSONRPCClient.create takes it without reading it.
		 */
		VERSION_2
	}
}
