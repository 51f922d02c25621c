package com.lannevik.SENKOM2;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one download at a time, and broadcasts
 * com.lannevik.SENKOM2.FileDownloader.broadcast.DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR.
 * The data goes to TO_PATH + ".part" first, so TO_PATH only ever holds a complete file.
 */
public class FileDownloader extends IntentService {

	static final String ACTION_CANCEL = "com.lannevik.SENKOM2.FileDownloader.action.CANCEL";

	static final String BROADCAST = "com.lannevik.SENKOM2.FileDownloader.broadcast.";

	static final String EXTRA = "com.lannevik.SENKOM2.extra.";

	// URI of the download to stop, set on the main thread while the worker thread downloads.
	private volatile String cancelUri;

	public FileDownloader() {

		super("FileDownloader");

	}

	/**
	 * A CANCEL is seen here at once, not after the running download it is meant to stop.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
			cancelUri = intent.getStringExtra(EXTRA + "FROM_URI");
		}

		return super.onStartCommand(intent, flags, startId);

	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (null == intent || ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}

		cancelUri = null;

		final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
		final String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
		final boolean autoplay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
		final File target = new File(toPath);

		// Without OVERWRITE a file already at TO_PATH is kept and counts as downloaded.
		if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
			broadcastDownloaded(fromUri, toPath, autoplay);
			return;
		}

		final Intent downloading = broadcast("DOWNLOADING", fromUri);
		downloading.putExtra(EXTRA + "TO_PATH", toPath);
		sendBroadcast(downloading);

		final File part = new File(toPath + ".part");
		HttpURLConnection connection = null;

		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();

			final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (null != accept) {
				connection.setRequestProperty("Accept", accept);
			}

			final int code = connection.getResponseCode();
			if (HttpURLConnection.HTTP_OK != code) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}

			// A refused type such as text/html is an error page, not the track.
			final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			final String type = connection.getContentType();
			if (null != unacceptable && null != type && unacceptable.contains(type.split(";")[0].trim())) {
				throw new IOException("Unacceptable content type " + type);
			}

			final InputStream in = connection.getInputStream();
			final OutputStream out = new FileOutputStream(part);
			final byte[] buffer = new byte[8192];
			boolean cancelled = false;

			try {
				int count;
				while ((count = in.read(buffer)) != -1) {
					if (fromUri.equals(cancelUri)) {
						cancelled = true;
						break;
					}
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
				in.close();
			}

			if (cancelled) {
				part.delete();
				sendBroadcast(broadcast("CANCELLED", fromUri));
				return;
			}

			target.delete();
			if (!part.renameTo(target)) {
				throw new IOException("Could not rename " + part + " to " + target);
			}

			broadcastDownloaded(fromUri, toPath, autoplay);

		} catch (IOException e) {
			part.delete();
			final Intent error = broadcast("ERROR", fromUri);
			error.putExtra(EXTRA + "ERROR_MESSAGE", e.toString());
			sendBroadcast(error);
		} finally {
			if (null != connection) {
				connection.disconnect();
			}
		}

	}

	private Intent broadcast(String name, String fromUri) {

		final Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "FROM_URI", fromUri);
		return intent;

	}

	private void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {

		final Intent downloaded = broadcast("DOWNLOADED", fromUri);
		downloaded.putExtra(EXTRA + "TO_PATH", toPath);
		downloaded.putExtra(EXTRA + "AUTOPLAY", autoplay);
		sendBroadcast(downloaded);

	}

}
