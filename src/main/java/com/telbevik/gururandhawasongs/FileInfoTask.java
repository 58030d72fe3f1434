/*
 * Reads a track's tags from a device path or an http(s) url on a background thread and passes
 * them, or null when the retriever throws, to the callback on the main thread.
 */
package com.telbevik.gururandhawasongs;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track on the device or at a url.
 */
public class FileInfoTask extends TrackInfoTask<String> {
	private final TrackInfoCallback callback;

	public FileInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (uris[0].startsWith("http://") || uris[0].startsWith("https://")) {
				// Web urls go through the overload that takes request headers, here an empty map;
				// any other string is passed as a path.
				retriever.setDataSource(uris[0], new HashMap<String, String>());
			} else {
				retriever.setDataSource(uris[0]);
			}
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// nothing left to free
			}
		}
	}

	@Override
	protected void onPostExecute(Object info) {
		callback.onInfoLoaded((TrackInfo) info);
	}
}
