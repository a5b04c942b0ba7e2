package app.teldato.dvrcube;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.conn.ConnectTimeoutException;

public class HttpManager {

	static InputStream is = null;
	static String response = "";

	// constructor
	public HttpManager() {

	}

	/**
	 * Only GET does work. A POST, an unmatched method or an IOException returns an empty reply.
	 */
	public String makeHttpRequest(String url, String method, int timeout) {
		response = "";

		try {

			// == compares references; string literals match because they are interned.
			if (method == "POST") {

			} else if (method == "GET") {

				try {
					URL u = new URL(url);
					URLConnection urlc = u.openConnection();
					// Only the connect timeout is set, in milliseconds.
					urlc.setConnectTimeout(timeout);

					BufferedReader bfr = new BufferedReader(
							new InputStreamReader(urlc.getInputStream()));
					StringBuilder sb = new StringBuilder();
					String line = null;
					// The reader, and with it the connection's stream, is closed even when a read fails.
					try {
						while ((line = bfr.readLine()) != null) {
							sb.append(line + "\n");
						}
					} finally {
						bfr.close();
					}
					response = sb.toString();

				} catch (ConnectTimeoutException e) {
					// Handle a connect timeout ...
					return "timeout";
				} catch (SocketTimeoutException e) {
					// Handle a socket timeout ...
					return "timeout";
				}

			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return response;
	}
}
