package com.galdarix.homecloud.support.lib.jsonrpc;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON-RPC client. Every call is callX("", "", method, params...): the two leading strings are
 * part of the callers' form and do not change the request. The params go out as one positional
 * array; a single org.json JSONArray argument (or an Object[]) is that array itself.
 */
public abstract class JSONRPCClient {

	private int mId;

	/**
	 * The version is part of the callers' form: VERSION_2 is the only one.
	 */
	public static JSONRPCClient create(String uri, JSONRPCParams.Versions version) {
		return new JSONRPCHttpClient(uri);
	}

	/**
	 * Sends one request object and returns the reply object.
	 */
	protected abstract JSONObject doJSONRequest(JSONObject request) throws JSONRPCException;

	/**
	 * Sends the call and reads its result as a String, Boolean or Integer, by type.
	 */
	private Object call(Class<?> type, String method, Object[] params) throws JSONRPCException,
			JSONRPCErrorException {
		JSONObject response;
		try {
			JSONArray jsonParams;
			if (params.length == 1 && params[0] instanceof JSONArray) {
				jsonParams = (JSONArray) params[0];
			} else {
				jsonParams = new JSONArray();
				for (int i = 0; i < params.length; i++) {
					jsonParams.put(params[i]);
				}
			}
			JSONObject request = new JSONObject();
			request.put("jsonrpc", "2.0");
			request.put("method", method);
			request.put("params", jsonParams);
			request.put("id", ++mId);
			response = doJSONRequest(request);
		} catch (JSONException e) {
			throw new JSONRPCException("Invalid JSON request", e);
		}
		Object error = response.opt("error");
		if (error != null && error != JSONObject.NULL) {
			throw new JSONRPCErrorException(error.toString());
		}
		try {
			if (type == Boolean.class) {
				return response.getBoolean("result");
			}
			if (type == Integer.class) {
				return response.getInt("result");
			}
			return response.getString("result");
		} catch (JSONException e) {
			throw new JSONRPCException("Cannot read the result", e);
		}
	}

	/**
	 * The result as text: a string as it is, any other value as its JSON text ("{}", "[]", "true").
	 */
	public String callString(String a, String b, String method, Object... params)
			throws JSONRPCException, JSONRPCErrorException {
		return (String) call(String.class, method, params);
	}

	/**
	 * The result as a boolean; true/false or the strings "true"/"false".
	 */
	public boolean callBoolean(String a, String b, String method, Object... params)
			throws JSONRPCException, JSONRPCErrorException {
		return (Boolean) call(Boolean.class, method, params);
	}

	/**
	 * The result as an int; a number or a numeric string.
	 */
	public int callInt(String a, String b, String method, Object... params)
			throws JSONRPCException, JSONRPCErrorException {
		return (Integer) call(Integer.class, method, params);
	}
}
