/*
 * Sends a GET to the server address followed by "?" and the query, reads the whole body as UTF-8
 * and wraps it in a Result. A reply other than 200, or any IOException, yields RES_ERROR with null
 * data. The connection is disconnected in the finally block on every path once it is opened.
 */
package com.selnolor.rgitracker.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the registry's status page; blocking, so it is called off the main thread. The address
 * is the system property rgitracker.server.
 */
public class ServerRequest {

	public Result fetch(String query) {
		// Read on each call, so a property set later, as the tests do, applies to the next fetch.
		// The query is appended as given, for example "o=12&b=12001&y=2026&a=1234".
		String address = System.getProperty("rgitracker.server", "http://localhost:8080/");
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(address + "?" + query).openConnection();
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return new Result(Result.ResultStatus.RES_ERROR, null);
				}
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
				}
				return new Result(Result.ResultStatus.RES_OK, out.toString("UTF-8"));
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return new Result(Result.ResultStatus.RES_ERROR, null);
		}
	}
}
