package com.galdarix.homecloud.support.lib.jsonrpc;

/**
 * The server answered with an "error" member; the message is that member's JSON text, e.g.
 * {"code":2003,"message":"..."} or a bare 3.
 */
public class JSONRPCErrorException extends Exception {

	private static final long serialVersionUID = 1L;

	public JSONRPCErrorException(String error) {
		// Nothing is parsed here; the code and message stay inside the text.
		super(error);
	}
}
