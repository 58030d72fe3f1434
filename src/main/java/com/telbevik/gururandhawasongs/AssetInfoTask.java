/*
 * Reads a track's tags from an asset file descriptor on a background thread and hands the result,
 * or null when the retriever throws, to the callback on the main thread.
 */
package com.telbevik.gururandhawasongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track in the app's assets.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
	private final TrackInfoCallback callback;

	public AssetInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(AssetFileDescriptor... files) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The start offset and length keep the retriever to this track's bytes inside the
			// asset descriptor.
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			// The retriever is released and the descriptor closed whether or not the tags could be
			// read.
			try {
				retriever.release();
				files[0].close();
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
