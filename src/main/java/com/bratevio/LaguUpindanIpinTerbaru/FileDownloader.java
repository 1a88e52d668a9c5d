/*
 * Downloads a link to a local file on the IntentService worker thread and reports each stage as a
 * local broadcast (downloading, progress, downloaded, error, cancelled) that carries the request's
 * own extras. onHandleIntent reads the request, downloadFile resolves the destination, holds a
 * Wi-Fi lock and runs FileTransfer.download with a ProgressReporter, and the outcome is broadcast
 * afterwards. Cancel requests arrive through onStartCommand on the main thread and are matched
 * against the volatile sourceUri and timestamp of the running download. A match sets the cancelled
 * flags that the reporter hands back to the transfer. broadcastManager is set in onCreate, which
 * must run before any broadcast.
 */
package com.bratevio.LaguUpindanIpinTerbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	public FileDownloader() { super( "FileDownloader" ); }

	/** Take a file link and download it into path. Return null if not successful. **/
	private File downloadFile(String from, String to, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
		if( from == null || to == null ) return null;

		File toFile = new File(to);

		// A destination folder gets a file named after the source link.
		if( toFile.isDirectory() ) {
			// With no Content-Disposition or MIME type given, the name is derived from the URL
			// alone.
			String filename = URLUtil.guessFileName(from, null, null);
			if(filename == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}

			toFile = new File(toFile, filename);
		}

		// An existing file is returned untouched with no DOWNLOADING broadcast, and onHandleIntent
		// then reports it as DOWNLOADED.
		if( ! overwrite && toFile.exists() ) return toFile;

		// Keeps the Wi-Fi radio awake for the transfer; the finally block releases it on every
		// exit path.
		WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
		try {
			if( wifiLock != null ) {
				// Not reference counted, so the one release in finally clears the lock however it
				// was acquired.
				wifiLock.setReferenceCounted(false);
				// A failed acquire is only logged, and the download proceeds without the lock.
				try { wifiLock.acquire(); }
				catch( UnsupportedOperationException e ) { e.printStackTrace(); }
			}

			try {
				// Broadcast start of download.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_DOWNLOADING);
				broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
				// Copying the request's extras lets receivers match each broadcast to the request
				// they sent.
				if( intent != null )
					broadcastIntent.putExtras(intent.getExtras());
				broadcastIntent.putExtra(EXTRA_FROM_URI, from);
				broadcastIntent.putExtra(EXTRA_TO_PATH, toFile.getAbsolutePath());
				broadcastManager.sendBroadcast(broadcastIntent);

				// Kept in a field so onStartCommand and onDestroy can flag this transfer as
				// cancelled.
				progressListener = new ProgressReporter(from, new Intent(intent));
				FileTransfer.download(from, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
			} catch( IOException e ) {
				e.printStackTrace();

				// The error broadcast carries the exception message; returning null means
				// onHandleIntent sends no DOWNLOADED broadcast.
				broadcastError(from, e.getMessage(), intent);

				return null;
			}

			return toFile;
		} finally {
			if( wifiLock != null && wifiLock.isHeld() )
				wifiLock.release();
		}
	}

	/**
	 * @param from The input uri.
	 */
	private void broadcastCancelled(String from, Intent intent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_CANCELLED);
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		if( intent != null )
			broadcastIntent.putExtras(intent.getExtras());
		broadcastIntent.putExtra(EXTRA_FROM_URI, from);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * @param from The input uri.
	 * @param message Description of the error.
	 */
	private void broadcastError(String from, String message, Intent intent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		if( intent != null )
			broadcastIntent.putExtras(intent.getExtras());
		broadcastIntent.putExtra(EXTRA_FROM_URI, from);
		broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	ProgressReporter progressListener;
	/**
	 * Written on the main thread by onStartCommand and onDestroy, read on the worker thread, hence
	 * volatile.
	 */
	private volatile boolean cancelled;
	LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Both flags are set so an in-flight transfer stops at its next progress callback.
		cancelled = true;
		if( progressListener != null )
			progressListener.cancelled = true;

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// onStartCommand has acted on a CANCEL already; queued behind a download, it is not one.
		if( ACTION_CANCEL.equals(intent.getAction()) ) return;
		// Stored in volatile fields so onStartCommand can tell which download is running.
		sourceUri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(FileDownloader.EXTRA_TIMESTAMP, 0);
		String to = intent.getStringExtra(FileDownloader.EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(FileDownloader.EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Without the extra, an existing destination file is replaced.
		boolean overwrite = intent.getBooleanExtra(FileDownloader.EXTRA_OVERWRITE, true);

		if( sourceUri == null || to == null ) {
			broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		File destination = downloadFile(sourceUri, to, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		// A cancel takes precedence, so CANCELLED is sent even if a file was returned.
		if( cancelled )
			broadcastCancelled(sourceUri, intent);
		else if( destination != null ) {
			// Broadcast successful download.
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_DOWNLOADED);
			broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
			if( intent != null )
				broadcastIntent.putExtras(intent.getExtras());
			broadcastIntent.putExtra(EXTRA_FROM_URI, sourceUri);
			broadcastIntent.putExtra(EXTRA_TO_PATH, destination.getAbsolutePath());
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	private volatile String sourceUri;
	private volatile long timestamp;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if( intent != null ) {
			String action = intent.getAction();
			if( action != null && action.equals(FileDownloader.ACTION_CANCEL)) {
				String uri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
				long intentTimestamp = intent.getLongExtra(FileDownloader.EXTRA_TIMESTAMP, 0);
				// With a running download stamped 1000, a cancel stamped 900 is stale and ignored,
				// while one stamped 1000, 1200 or 0 qualifies; if the running download has no
				// stamp (0), any cancel qualifies.
				boolean freshIntent = intentTimestamp == 0 || timestamp == 0 || intentTimestamp >= timestamp;
				// A cancel with no URI stops whatever is running, and an empty URI never matches;
				// otherwise the URI must equal the current source and the cancel must be fresh.
				if( uri == null || (uri.length() > 0 && uri.equals(sourceUri) && freshIntent) ) {
					cancelled = true;
					if( progressListener != null )
						progressListener.cancelled = true;
					broadcastCancelled(sourceUri, intent);
					stopSelf();
				}
			}
		}

		// Every intent, cancels included, is still queued for onHandleIntent, which skips the
		// cancels.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Callback that FileTransfer consults for its buffer size, reports progress to and asks
	 * whether to stop.
	 */
	private final class ProgressReporter implements FileTransfer.ProgressCallback {
		ProgressReporter(String from, Intent intent) {
			this.fromUri = from;
			this.extras = intent;
		}

		private String fromUri;
		private Intent extras;
		private long totalBytes;
		volatile boolean cancelled;

		/**
		 * With a 100 MiB total, 5% is 5 MiB and wins; with 10 MiB, 5% is 512 KiB, so 2097152 bytes
		 * is used; before setTotalBytes the total is 0 and the result is 2 MiB.
		 */
		@Override
		public final int getBufferSize() {
			// At least 2 MiB, otherwise 5% of the total size.
			return Math.max((int) (0.05 * this.totalBytes), 2097152);
		}

		/**
		 * @return true if should cancel
		 */
		@Override
		public final boolean onProgress(long progressBytes) {
			// Progress broadcasts stop once cancelled, and the returned flag tells the transfer to
			// abort.
			if( ! cancelled ) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PROGRESS);
				broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
				if( extras != null )
					broadcastIntent.putExtras(extras.getExtras());
				broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
				broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
				broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}

	/**
	 * Action and extra names are prefixed with the package so they don't clash with other apps'
	 * keys.
	 */
	private static final String PACKAGE = "com.bratevio.LaguUpindanIpinTerbaru.";
	public static final String ACTION_CANCEL = PACKAGE + "FileDownloader.action.CANCEL";
	public static final String EXTRA_FROM_URI = PACKAGE + "extra.FROM_URI";
	public static final String EXTRA_TIMESTAMP = PACKAGE + "extra.TIMESTAMP";
	public static final String EXTRA_TO_PATH = PACKAGE + "extra.TO_PATH";
	public static final String EXTRA_ERROR_MESSAGE = PACKAGE + "extra.ERROR_MESSAGE";
	public static final String EXTRA_PROGRESS_BYTES = PACKAGE + "extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = PACKAGE + "extra.TOTAL_BYTES";
	public static final String EXTRA_ACCEPT_HEADER = PACKAGE + "extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PACKAGE + "extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_OVERWRITE = PACKAGE + "extra.OVERWRITE";
	public static final String BROADCAST_DOWNLOADED = PACKAGE + "FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_CANCELLED = PACKAGE + "FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = PACKAGE + "FileDownloader.broadcast.ERROR";
	public static final String BROADCAST_PROGRESS = PACKAGE + "FileDownloader.broadcast.PROGRESS";
	/**
	 * Private, so outside code cannot name the DOWNLOADING action.
	 */
	private static final String BROADCAST_DOWNLOADING = PACKAGE + "FileDownloader.broadcast.DOWNLOADING";
}
