/*
 * Fetches the status page beside a stream's URL on a background thread, parses it with
 * ShoutcastStatus.parse and hands the outcome to a ResultCallback. doInBackground leaves the uri
 * and an error code in fields, and onPostExecute reads them to decide whether onError goes ahead
 * of onResult. The error stays 0 on success.
 */
package com.bratevio.LaguUpindanIpinTerbaru;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads a live stream's status from its Shoutcast server's status page "7.html". The callback
 * always gets onResult, with ShoutcastStatus.empty() when the status could not be read; onError
 * comes first then, with the stream's uri and one of the error codes below (no other failure
 * is told apart, so -2 is not used). Both come on the main thread, and not at all once the task
 * is cancelled.
 */
public class StreamInfoTask extends InfoTask<String, ShoutcastStatus> {
	/**
	 * The status page could not be fetched: a uri that is no URL, no connection, or an HTTP
	 * error.
	 */
	static final int ERROR_NO_PAGE= -1;
	/**
	 * The server's answer is not a 7.html page.
	 */
	static final int ERROR_NOT_STATUS_PAGE= -3;

	/**
	 * A 7.html page is a few hundred bytes; a server that answers with a stream instead is cut
	 * off here.
	 */
	private static final int MAX_PAGE= 8192;
	/**
	 * In milliseconds, applied to both connecting and reading, so a silent server fails after 15
	 * seconds at either stage.
	 */
	private static final int TIMEOUT= 15000;

	public interface ResultCallback {
		void onResult(ShoutcastStatus status);
		void onError(String uri, int error);
	}

	private final ResultCallback callback;
	private String uri;
	private int error;

	public StreamInfoTask(ResultCallback callback) {
		this.callback= callback;
	}

	@Override
	protected ShoutcastStatus doInBackground(String... uris) {
		// Only the first uri is used; it is kept so that onPostExecute can pass it to onError.
		uri= uris[0];
		ShoutcastStatus status;
		try {
			status= ShoutcastStatus.parse(fetchStatusPage(uri));
		} catch(IOException e) {
			error= ERROR_NO_PAGE;
			return ShoutcastStatus.empty();
		}
		if(status == null) {
			error= ERROR_NOT_STATUS_PAGE;
			return ShoutcastStatus.empty();
		}
		return status;
	}

	@Override
	protected void onPostExecute(ShoutcastStatus status) {
		if(error != 0)
			callback.onError(uri, error);
		callback.onResult(status);
	}

	/**
	 * The status page is at the server's root, and Shoutcast serves it only to a browser: other
	 * clients get the stream.
	 */
	private static String fetchStatusPage(String uri) throws IOException {
		// The absolute path replaces the stream URL's path, so a stream at /live on port 8000 is
		// asked for /7.html on the same host and port. A malformed uri throws
		// MalformedURLException, which is an IOException and so becomes ERROR_NO_PAGE.
		URLConnection connection= new URL(new URL(uri), "/7.html").openConnection();
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		try(InputStream in= connection.getInputStream()) {
			byte[] page= new byte[MAX_PAGE];
			int length= 0;
			int n;
			// Reads until the buffer is full or the stream ends, so at most MAX_PAGE bytes are
			// kept and the rest is never read.
			while(length < page.length && (n= in.read(page, length, page.length - length)) > 0)
				length+= n;
			return new String(page, 0, length, "UTF-8");
		}
	}
}
