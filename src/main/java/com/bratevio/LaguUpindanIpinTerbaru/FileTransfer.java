package com.bratevio.LaguUpindanIpinTerbaru;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

// SKELETON: filled in by the cache work.
public final class FileTransfer {
	public interface ProgressCallback {
		int getBufferSize();
		boolean onProgress(long progressBytes);
		void setTotalBytes(long totalBytes);
	}

	static void download(String from, File to, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
		throw new IOException("not written yet");
	}
}
