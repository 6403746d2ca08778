/*
 * Runs file downloads one at a time on the IntentService worker thread and reports each stage by
 * broadcast: DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or CANCELLED. onStartCommand runs on
 * the main thread and handles cancel requests before the base class queues the intent.
 * onHandleIntent reads the request extras and calls downloadFile, which picks the target file,
 * holds a Wi-Fi lock and streams the body through HttpUtils with a ProgressListener. The two
 * threads share the volatile cancelled and fromUri fields, the synchronized cancelledUris set and
 * the progressListener field.
 */
package com.mivorio.dev689882.app761068;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FileDownloader extends IntentService {
	/**
	 * Passed to HttpUtils.downloadToFile; each onProgress call broadcasts a PROGRESS intent and
	 * hands back the cancelled flag.
	 */
	private final class ProgressListener implements HttpUtils.ProgressCallback {
		/**
		 * Set to true from onStartCommand or onDestroy; once true, no more PROGRESS broadcasts are
		 * sent for this download.
		 */
		boolean cancelled;
		private long totalBytes;
		private String sourceUri;

		ProgressListener(String source) {
			this.sourceUri = source;
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			if (!cancelled) {
				Intent progressIntent = new Intent();
				progressIntent.setAction("com.mivorio.dev689882.app761068.FileDownloader.broadcast.PROGRESS");
				progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
				progressIntent.putExtra("com.mivorio.dev689882.app761068.extra.FROM_URI", sourceUri);
				progressIntent.putExtra("com.mivorio.dev689882.app761068.extra.PROGRESS_BYTES", progressBytes);
				progressIntent.putExtra("com.mivorio.dev689882.app761068.extra.TOTAL_BYTES", totalBytes);
				FileDownloader.this.sendBroadcast(progressIntent);
			}
			return cancelled;
		}

		@Override
		public final void addTotalBytes(long bytes) {
			// Totals add up across calls. For example, addTotalBytes(1000) then addTotalBytes(500)
			// makes TOTAL_BYTES 1500; before any call it is 0.
			totalBytes += bytes;
		}
	}

	/**
	 * Download a file. This method should be called from a worker thread.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptedMimeTypes, Collection<String> unacceptableMimeTypes, boolean overwriteIfExists) {
		// Returns null without broadcasting anything; onHandleIntent checks for these nulls itself
		// before calling here.
		if(fromUri == null || toPath == null) {
			return null;
		}
		
		File downloadTo = new File(toPath);
		// A directory target gets a name guessed from the URI. For example, toPath "/sdcard/dl"
		// and a URI ending in "song.mp3" give "/sdcard/dl/song.mp3". The IllegalArgumentException
		// is not caught in this method.
		if (downloadTo.isDirectory()) {
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			downloadTo = new File(downloadTo, filename);
		}
		
		// An existing file counts as a success without any download, so the caller still sends
		// DOWNLOADED for it.
		if (!overwriteIfExists && downloadTo.exists()) {
			return downloadTo;
		}

		File result = null;
		
		// The Wi-Fi lock keeps Wi-Fi on during the transfer. It is not reference counted, so the
		// single release in the finally block frees it.
		WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Examplesoft-FileDownloader");
		try{
			if (wifiLock != null) {
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException ex) {
					ex.printStackTrace();
				}
			}
			
			String downloadPath = downloadTo.getAbsolutePath();
	
			// Broadcast a message to indicate that download is starting
			Intent i = new Intent();
			i.setAction("com.mivorio.dev689882.app761068.FileDownloader.broadcast.DOWNLOADING");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.mivorio.dev689882.app761068.extra.FROM_URI", fromUri);
			i.putExtra("com.mivorio.dev689882.app761068.extra.TO_PATH", downloadPath);
			this.sendBroadcast(i);
	
			// A new listener is made for each download and stored in the field, so a cancel from
			// the main thread reaches the transfer in progress.
			progressListener = new ProgressListener(fromUri);
			if (fromUri == null) {
				throw new IllegalArgumentException("spec cannot be null");
			}
			
			try {
				// The 30000 and 60000 values are timeouts in milliseconds. A null connection means
				// the URI is not HTTP, and it goes to the same IOException path as other failures.
				HttpURLConnection connection = HttpUtils.openConnection(fromUri, acceptedMimeTypes, null, 30000, 60000);
				if(connection != null) {
					// A rejected content type becomes an IOException, so it ends in an ERROR
					// broadcast and a null result.
					if(unacceptableMimeTypes != null && HttpUtils.matchesContentType(connection, unacceptableMimeTypes)) {
						throw new FileNotFoundException("Unacceptable content-type.");
					}
					
					HttpUtils.downloadToFile(connection, downloadTo, progressListener);
				} else throw new IOException("Not an HTTP URI.");
				result = downloadTo;
			} catch(IOException ex) {
				ex.printStackTrace();
				broadcastError(fromUri, ex.getMessage());
				result = null;
			}
		} finally {
			// The lock is released even when an unchecked exception escapes the try block.
			if(wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}

		return result;
	}

	private void broadcastCancelled(String fromUri) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev689882.app761068.FileDownloader.broadcast.CANCELLED");
		i.putExtra("com.mivorio.dev689882.app761068.extra.FROM_URI", fromUri);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(i);
	}

	private void broadcastError(String fromUri, String errorMsg) {
		// Broadcast
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev689882.app761068.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev689882.app761068.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev689882.app761068.extra.ERROR_MESSAGE", errorMsg);
		sendBroadcast(intent);
	}

	/**
	 * Written on the main thread by onStartCommand and onDestroy, and read by the worker.
	 */
	private volatile boolean cancelled;
	/**
	 * URI of the download in progress; onStartCommand compares cancel requests against it.
	 */
	private volatile String fromUri;
	/** URIs of queued downloads that were cancelled before their turn. */
	private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * The listener of the latest download; it stays set after that download ends.
	 */
	ProgressListener progressListener;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onDestroy() {
		// Stops a transfer still running when the service is destroyed.
		cancelled = true;
		if(progressListener != null) {
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Cancel requests were handled in onStartCommand and only pass through here.
		if ("com.mivorio.dev689882.app761068.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
		// Each download starts uncancelled, unless it was cancelled while queued.
		cancelled = cancelledUris.remove(intent.getStringExtra("com.mivorio.dev689882.app761068.extra.FROM_URI"));
		// fromUri is stored before the download starts, so a cancel that arrives meanwhile can
		// match it.
		fromUri = intent.getStringExtra("com.mivorio.dev689882.app761068.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.mivorio.dev689882.app761068.extra.TO_PATH");
		String acceptMimeTypes = intent.getStringExtra("com.mivorio.dev689882.app761068.extra.ACCEPT_HEADER");
		ArrayList<String> avoidMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev689882.app761068.extra.UNACCEPTABLE_MIME_TYPES");
		// With no OVERWRITE extra, an existing file is downloaded again.
		boolean overwriteIfExists = intent.getBooleanExtra("com.mivorio.dev689882.app761068.extra.OVERWRITE", true);
		// Missing parameters send ERROR and skip the download.
		if(fromUri == null || toPath == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters));
		} else {
			// An item cancelled while it was queued skips downloadFile but still gets a CANCELLED
			// broadcast.
			File downloadedFile = cancelled ? null : downloadFile(fromUri, toPath, acceptMimeTypes, avoidMimeTypes, overwriteIfExists);
			// The flag is checked again after the download, so a cancel during the transfer sends
			// CANCELLED whatever downloadFile returned.
			if(cancelled) {
				broadcastCancelled(fromUri);
			} else if(downloadedFile == null) {
				// error already broadcast
			} else {
				boolean autoplay = intent.getBooleanExtra("com.mivorio.dev689882.app761068.extra.AUTOPLAY", false);
				sendDownloaded(fromUri, downloadedFile.getAbsolutePath(), autoplay);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if(action != null && action.equals("com.mivorio.dev689882.app761068.FileDownloader.action.CANCEL")) {
				String uri = intent.getStringExtra("com.mivorio.dev689882.app761068.extra.FROM_URI");
				// A CANCEL without FROM_URI stops the current download; an empty URI stops none;
				// otherwise it must match the current download or a queued one. The worker
				// broadcasts CANCELLED once the download has stopped, and goes on with the queue.
				if(uri == null || (uri.length() > 0 && uri.equals(fromUri))) {
					cancelled = true;
					if(progressListener != null) {
						progressListener.cancelled = true;
					}
				} else if(uri.length() > 0) {
					cancelledUris.add(uri);
				}
			}
		}
		
		// Every intent, cancel ones included, is still handed to the base class, which queues it,
		// so that the service stops once its queue is done.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * AUTOPLAY is copied from the request and defaults to false.
	 */
	private void sendDownloaded(String fromUri, String toPath, boolean autoplay) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev689882.app761068.FileDownloader.broadcast.DOWNLOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev689882.app761068.extra.FROM_URI", fromUri);
		i.putExtra("com.mivorio.dev689882.app761068.extra.TO_PATH", toPath);
		i.putExtra("com.mivorio.dev689882.app761068.extra.AUTOPLAY", autoplay);
		sendBroadcast(i);
	}
}
