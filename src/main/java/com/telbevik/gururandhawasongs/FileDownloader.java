/*
 * Streams an HTTP response into TO_PATH plus ".part" and renames it to TO_PATH once complete,
 * broadcasting DOWNLOADING and then DOWNLOADED, CANCELLED or ERROR, each carrying FROM_URI and
 * TO_PATH. Requests run one at a time on the IntentService worker, while a CANCEL action is taken
 * on the main thread in onStartCommand and skips the queue, so it can stop the download already
 * running.
 */
package com.telbevik.gururandhawasongs;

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
 * Downloads FROM_URI to TO_PATH through a temporary file and reports how it went by broadcast.
 */
public class FileDownloader extends IntentService {
	private static final String BASE = "com.telbevik.gururandhawasongs.";
	private static final String EXTRA_FROM_URI = BASE + "extra.FROM_URI";
	private static final String EXTRA_TO_PATH = BASE + "extra.TO_PATH";
	private static final String EXTRA_AUTOPLAY = BASE + "extra.AUTOPLAY";
	private static final String ACTION_CANCEL = BASE + "FileDownloader.action.CANCEL";

	/** The uri whose download was cancelled; read by the worker thread. */
	private volatile String cancelledUri;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel intents go no further than recording the uri that the running copy loop checks.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelledUri = intent.getStringExtra(EXTRA_FROM_URI);
			return START_NOT_STICKY;
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		File temp = new File(toPath + ".part");
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
			try {
				String accept = intent.getStringExtra(BASE + "extra.ACCEPT_HEADER");
				if (accept != null) {
					connection.setRequestProperty("Accept", accept);
				}
				// Any status other than 200 counts as a failure, so a 204 or 206 also ends in
				// ERROR.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
				}
				String type = connection.getContentType();
				ArrayList<String> refused = intent.getStringArrayListExtra(BASE + "extra.UNACCEPTABLE_MIME_TYPES");
				if (type != null && refused != null) {
					for (String mimeType : refused) {
						// Refused types match by prefix against the lowercased content type, so
						// "text/" refuses "text/html; charset=utf-8"; the listed values must
						// themselves be lowercase to match.
						if (type.toLowerCase().startsWith(mimeType)) {
							throw new IOException(type);
						}
					}
				}
				sendBroadcast(event("DOWNLOADING", fromUri, toPath));
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(temp);
				try {
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) != -1) {
						// The cancel check runs before each write, so a cancel takes effect at the
						// next 8192-byte read.
						if (fromUri.equals(cancelledUri)) {
							break;
						}
						out.write(buffer, 0, count);
					}
				} finally {
					out.close();
					in.close();
				}
			} finally {
				connection.disconnect();
			}
			// Only a cancel for this uri counts here, and clearing the flag lets the same uri be
			// downloaded again later.
			if (fromUri.equals(cancelledUri)) {
				cancelledUri = null;
				temp.delete();
				sendBroadcast(event("CANCELLED", fromUri, toPath));
			} else if (temp.renameTo(new File(toPath))) {
				Intent downloaded = event("DOWNLOADED", fromUri, toPath);
				// The autoplay flag is copied from the request, false when it is absent.
				downloaded.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
				sendBroadcast(downloaded);
			} else {
				throw new IOException(toPath);
			}
		} catch (IOException e) {
			// Any IOException, including a refused type or a failed rename, deletes the partial
			// file and sends ERROR with a message naming the uri and the exception's text.
			temp.delete();
			Intent error = event("ERROR", fromUri, toPath);
			error.putExtra(BASE + "extra.ERROR_MESSAGE", getString(R.string.unable_to_download, fromUri, e.getMessage()));
			sendBroadcast(error);
		}
	}

	private static Intent event(String name, String fromUri, String toPath) {
		Intent intent = new Intent(BASE + "FileDownloader.broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		return intent;
	}
}
