package com.galdarix.homecloud.support.lib.jsonrpc;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts each request to the uri and reads the whole body as the reply; the HTTP status is not
 * looked at, an error status body is read the same way.
 */
class JSONRPCHttpClient extends JSONRPCClient {

	private String mUri;

	JSONRPCHttpClient(String uri) {
		mUri = uri;
	}

	@Override
	protected JSONObject doJSONRequest(JSONObject request) throws JSONRPCException {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(mUri).openConnection();
			// An unreachable router must not hang the caller's thread
			conn.setConnectTimeout(15000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = conn.getOutputStream();
			out.write(request.toString().getBytes("UTF-8"));
			out.close();

			InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn
					.getInputStream();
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
			return new JSONObject(body.toString("UTF-8"));
		} catch (IOException e) {
			throw new JSONRPCException("IO error", e);
		} catch (JSONException e) {
			throw new JSONRPCException("Invalid JSON response", e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
