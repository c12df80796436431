package com.galdarix.homecloud.support.lib.jsonrpc;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * JSON-RPC client. Every call is callX("", "", method, params...): the two leading strings are
 * part of the callers' form and do not change the request. The params go out as one positional
 * array; a single org.json JSONArray argument (or an Object[]) is that array itself.
 */
public class JSONRPCClient {

	private String mUri;

	/**
	 * Request ids start at 1 and go up by one per call on this client.
	 */
	private int mId;

	private JSONRPCClient(String uri) {
		mUri = uri;
	}

	/**
	 * The version is part of the callers' form: VERSION_2 is the only one.
	 */
	public static JSONRPCClient create(String uri, JSONRPCParams.Versions version) {
		// No connection is opened here; each call opens and closes its own.
		return new JSONRPCClient(uri);
	}

	/**
	 * Posts one request object to the uri and reads the whole body as the reply; the HTTP status
	 * is not looked at, an error status body is read the same way.
	 */
	private JSONObject doJSONRequest(JSONObject request) throws JSONRPCException {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(mUri).openConnection();
			// An unreachable router must not hang the caller's thread
			conn.setConnectTimeout(15000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = conn.getOutputStream();
			// The body is encoded as UTF-8, matching the charset in the Content-Type header.
			out.write(request.toString().getBytes("UTF-8"));
			out.close();

			// HttpURLConnection throws from getInputStream for status 400 and above, so the error
			// stream is read there instead.
			InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn
					.getInputStream();
			// getErrorStream returns null when the error status has no body.
			if (in == null) {
				throw new IOException("HTTP " + conn.getResponseCode() + " without a body");
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				body.write(buffer, 0, n);
			}
			in.close();
			// Decoding after the whole body is read keeps a multibyte character intact when it is
			// split across two reads.
			return new JSONObject(body.toString("UTF-8"));
		} catch (IOException e) {
			throw new JSONRPCException("IO error", e);
		} catch (JSONException e) {
			throw new JSONRPCException("Invalid JSON response", e);
		} finally {
			if (conn != null) {
				// Runs on every path, including errors.
				conn.disconnect();
			}
		}
	}

	/**
	 * Sends the call and reads its result as a String, Boolean or Integer, by type.
	 */
	private Object call(Class<?> type, String method, Object[] params) throws JSONRPCException,
			JSONRPCErrorException {
		JSONObject response;
		try {
			JSONArray jsonParams;
			// callX(..., arr) sends arr itself, not [arr]. Because of varargs, an Object[]
			// argument is params itself, so its elements are sent.
			if (params.length == 1 && params[0] instanceof JSONArray) {
				jsonParams = (JSONArray) params[0];
			} else {
				jsonParams = new JSONArray();
				for (int i = 0; i < params.length; i++) {
					// Example: callString("", "", "m", 1, "a") sends "params":[1,"a"].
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
		// opt gives JSONObject.NULL for "error":null, which counts as no error.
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
	public String callString(String unused1, String unused2, String method, Object... params)
			throws JSONRPCException, JSONRPCErrorException {
		return (String) call(String.class, method, params);
	}

	/**
	 * The result as a boolean; true/false or the strings "true"/"false".
	 */
	public boolean callBoolean(String unused1, String unused2, String method, Object... params)
			throws JSONRPCException, JSONRPCErrorException {
		return (Boolean) call(Boolean.class, method, params);
	}

	/**
	 * The result as an int; a number or a numeric string.
	 */
	public int callInt(String unused1, String unused2, String method, Object... params)
			throws JSONRPCException, JSONRPCErrorException {
		return (Integer) call(Integer.class, method, params);
	}
}
