package com.galdarix.homecloud.support.lib.jsonrpc;

/**
 * Protocol options of a JSON-RPC client.
 */
public class JSONRPCParams {

	/**
	 * VERSION_2 adds the "jsonrpc":"2.0" member to each request.
	 */
	public enum Versions {
		VERSION_1, VERSION_2
	}
}
