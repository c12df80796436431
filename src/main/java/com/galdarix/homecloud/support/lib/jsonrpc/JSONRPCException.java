package com.galdarix.homecloud.support.lib.jsonrpc;

/**
 * The call could not be made or its reply could not be read (no connection, HTTP failure, a body
 * that is not a JSON-RPC reply).
 */
public class JSONRPCException extends Exception {

	private static final long serialVersionUID = 1L;

	public JSONRPCException(String message, Throwable cause) {
		// The cause keeps the IOException or JSONException that failed.
		super(message, cause);
	}
}
