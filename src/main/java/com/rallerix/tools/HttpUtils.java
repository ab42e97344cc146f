/*
 * Builds URL query strings and runs blocking GET and POST requests over HttpURLConnection,
 * returning the response body as text. The query builders URL-encode each value as UTF-8, and the
 * append helpers join the result onto a URL with "?" or "&". Both request methods call
 * addAuthHeader, read the body through readStream, return null when any step throws, and
 * disconnect whether or not the request succeeded.
 */
package com.rallerix.tools;

import android.util.Base64;
import android.util.Pair;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HttpUtils {

	/**
	 * add HTTP header to connection, if it points to the test api
	 */
	public static void addAuthHeader(URLConnection connection) {
		if (connection == null) {
			return;
		}

		final String url = connection.getURL().toString();
		// Only a URL that starts with this exact prefix gets the Basic Authorization header; any
		// other connection is left unchanged.
		if (url.startsWith("https://testm.example/")) {
			connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString("USERNAME:PASSWORD".getBytes(), Base64.NO_WRAP));
		}
	}

	/**
	 * Append query arguments to existing url.
	 */
	public static String appendQuery(String url, String query) {

		// Adds "?" only when the url has no query yet: ("a", "x=1") and ("a?", "x=1") both give
		// "a?x=1". An existing query gets "&": ("a?b=2", "x=1") gives "a?b=2&x=1".
		if (!url.contains("?"))
			url += "?";
		else if (!url.endsWith("?") && !url.endsWith("&"))
			url += "&";

		url += query;

		return url;
	}

	/**
	 * Append query arguments generated from map to existing url.
	 */
	public static String appendQueryMap(String url, HashMap<String, Object> args) {
		return appendQuery(url, buildQueryMap(args));
	}

	public static String appendQueryPairs(String url, List<Pair<String, Object>> args) {
		return appendQuery(url, buildQueryPairs(args));
	}

	/**
	 * Keys are written as they are and only values are encoded, in the map's iteration order, so
	 * {a="1 b", c=null} can give "a=1+b&c=", where the null value leaves a bare "c=".
	 */
	public static String buildQueryMap(Map<String, Object> args) {
		StringBuilder builder = new StringBuilder();
		boolean first = true;

		Iterator<String> it = args.keySet().iterator();
		while (it.hasNext()) {
			// The flag puts "&" before every entry except the first.
			if (!first) builder.append('&');
			first = false;

			String key = it.next();
			builder.append(key).append('=');

			try {
				if (args.get(key) != null)
					builder.append(URLEncoder.encode(args.get(key).toString(), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		return builder.toString();
	}

	/**
	 * Same format as buildQueryMap, but it keeps the list order and allows repeated keys:
	 * [(id,1),(id,2)] gives "id=1&id=2".
	 */
	public static String buildQueryPairs(List<Pair<String, Object>> args) {
		StringBuilder builder = new StringBuilder();
		boolean first = true;

		for (Pair<String, Object> pair : args) {
			if (!first) builder.append('&');
			first = false;

			builder.append(pair.first).append('=');
			try {
				if (pair.second != null)
					builder.append(URLEncoder.encode(pair.second.toString(), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		return builder.toString();
	}

	/**
	 * Network I/O runs on the calling thread. An error status makes getInputStream throw, so the
	 * caller gets null and not the error body.
	 */
	public static String httpGet(String url) {
		HttpURLConnection connection = null;
		String response = null;

		try {
			URL u = new URL(url);
			connection = (HttpURLConnection) u.openConnection();
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Accept-Charset", "UTF-8");
			connection.setRequestProperty("Connection", "close");
			HttpUtils.addAuthHeader(connection);

			connection.setUseCaches(false);
			connection.setDoInput(true);
			response = HttpUtils.readStream(connection.getInputStream());

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		return response;
	}

	public static String httpPost(String url, String request) {
		byte[] out;
		String response = null;
		HttpURLConnection connection = null;

		try {
			// The body is encoded first so that Content-Length and the fixed-length mode use its
			// byte count, not its character count ("ą" is one char but two UTF-8 bytes).
			out = request.getBytes("UTF-8");
			URL u = new URL(url);
			connection = (HttpURLConnection) u.openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Accept-Charset", "UTF-8");
			connection.setRequestProperty("Connection", "close");
			connection.setRequestProperty("Content-Length", Integer.toString(out.length));
			HttpUtils.addAuthHeader(connection);

			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);

			// Must be set before getOutputStream, and exactly out.length bytes must then be
			// written.
			connection.setFixedLengthStreamingMode(out.length);
			OutputStream os = new BufferedOutputStream(connection.getOutputStream());
			os.write(out);
			os.flush();
			os.close();
			// The request is complete only after the body stream is closed, so the response is
			// read after that.
			response = HttpUtils.readStream(connection.getInputStream());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		return response;
	}

	/**
	 * Each line gets "\n" back, so "\r\n" endings become "\n" and a last line without a newline
	 * gains one. The caller's stream is closed here.
	 */
	public static String readStream(InputStream is) throws IOException {
		BufferedReader rd = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		StringBuilder out = new StringBuilder();
		String line;

		while ((line = rd.readLine()) != null) {
			out.append(line).append("\n");
		}

		rd.close();

		return out.toString();

	}

}
