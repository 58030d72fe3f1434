package com.telbevik.gururandhawasongs;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads information about a track in the background and hands it over on the main thread.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

	/** The artist, album and year tags of the retriever's track, or null when it has none. */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		// null only when all three tags are missing; if any one is present, the others stay null
		// in the result.
		return info.artist == null && info.album == null && info.year == null ? null : info;
	}
}
