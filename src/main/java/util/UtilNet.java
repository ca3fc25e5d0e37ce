/*
 * Posts a form-encoded body to a URL and returns the full reply body decoded as UTF-8.
 */
package util;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UtilNet {
	public static String httpPost(String url, String body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded");
		OutputStream out = conn.getOutputStream();
		out.write(body.getBytes("UTF-8"));
		out.close();
		// Reading the reply waits for the server; for an error status such as 404, getInputStream
		// throws instead.
		String str_out = new String(conn.getInputStream().readAllBytes(), "UTF-8");
		conn.disconnect();
		return str_out;
	}
}
