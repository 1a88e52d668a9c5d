/*
 * Opens an HTTP connection, checks the status and the content type, then copies the body in
 * buffer-sized chunks to the .part file and reports progress after each chunk. Only a finished
 * copy is renamed to the target. The callback sets the buffer size and can stop the copy, and the
 * connection is closed on every path.
 */
package com.bratevio.LaguUpindanIpinTerbaru;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL into a file over HTTP. The body is written to a ".part" file that takes the
 * file's name only when complete, so a stopped or failed download leaves nothing that looks
 * downloaded.
 */
public final class FileTransfer {
	public interface ProgressCallback {
		int getBufferSize();
		boolean onProgress(long progressBytes);
		void setTotalBytes(long totalBytes);
	}

	private FileTransfer() {
	}

	/**
	 * The callback gets the total size (-1 when unknown), then the bytes done after each full
	 * buffer and after the last part; an answer of true stops the download. An answer that is not
	 * 2xx, or of an unacceptable type such as an HTML page in place of audio, throws.
	 */
	static void download(String from, File to, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
		URLConnection opened= new URL(from).openConnection();
		// Other schemes give a URLConnection that is not HTTP, and they are refused.
		if(!(opened instanceof HttpURLConnection))
			throw new IOException("Not an http URL: " + from);
		HttpURLConnection connection= (HttpURLConnection) opened;
		try {
			if(acceptHeader != null)
				connection.setRequestProperty("Accept", acceptHeader);
			int code= connection.getResponseCode();
			if(code < 200 || code > 299)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + from);
			// "text/html; charset=utf-8" is of type "text/html".
			String type= connection.getContentType();
			// A missing content type becomes the empty string, which is refused only if the set
			// contains it.
			String mimeType= type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
			if(unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType))
				throw new IOException("Unacceptable content type " + mimeType + ": " + from);
			callback.setTotalBytes(connection.getContentLength());
			File part= new File(to.getPath() + ".part");
			boolean stopped= false;
			try(InputStream in= connection.getInputStream(); OutputStream out= new FileOutputStream(part)) {
				// Progress is reported per full buffer: with a buffer of 8192 and a 20000-byte
				// body, the callback sees 8192, 16384, then 20000.
				byte[] buffer= new byte[callback.getBufferSize()];
				long done= 0;
				int filled;
				while(!stopped && (filled= fill(in, buffer)) > 0) {
					out.write(buffer, 0, filled);
					done+= filled;
					stopped= callback.onProgress(done);
				}
			} catch(IOException e) {
				// A failed read or write removes the partial file before the error is passed up.
				part.delete();
				throw e;
			}
			// A stop is not an error: the partial file is deleted and the method returns with the
			// target untouched.
			if(stopped)
				part.delete();
			else if(!part.renameTo(to))
				throw new IOException("Unable to rename " + part + " to " + to.getName());
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Reads until the buffer is full or the stream ends; returns the bytes read.
	 */
	private static int fill(InputStream in, byte[] buffer) throws IOException {
		int filled= 0;
		int n;
		while(filled < buffer.length && (n= in.read(buffer, filled, buffer.length - filled)) > 0)
			filled+= n;
		return filled;
	}
}
