/*
 * Sends the library's requests: post writes a JSON body, get builds a query string, and both read
 * the whole reply as text through read. Any IOException becomes a BizException with code
 * http_error and the URL in its message. That includes an error status, which getInputStream
 * reports as an IOException.
 */
package com.welmenia.util;

import com.welmenia.BizException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * HTTPS calls through HttpsURLConnection with the JDK's default trust and name resolution; bodies
 * are UTF-8.
 */
public class HTTPS {

	/**
	 * POST a JSON body
	 * @param url
	 * @param body
	 * @return the reply body
	 * */
	public static String post(String url, String body) {
		try {
			HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			return read(conn);
		} catch (IOException e) {
			throw new BizException("http_error", "POST " + url + " ERROR:" + e);
		}
	}

	/**
	 * GET with the params URL-encoded in the query
	 * @param url
	 * @param params
	 * @return the reply body
	 * */
	public static String get(String url, Map<String, Object> params) {
		StringBuilder query = new StringBuilder(url);
		try {
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				query.append(query.length() == url.length() ? '?' : '&').append(URLEncoder.encode(entry.getKey(), "UTF-8"))
						.append('=').append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
			}
			return read((HttpsURLConnection) new URL(query.toString()).openConnection());
		} catch (IOException e) {
			throw new BizException("http_error", "GET " + url + " ERROR:" + e);
		}
	}

	/**
	 * Collects the reply in 4 KB chunks until end of stream and decodes it once, so a multibyte
	 * UTF-8 character split across two chunks stays whole.
	 */
	private static String read(HttpsURLConnection conn) throws IOException {
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return new String(bytes.toByteArray(), "UTF-8");
	}

}
