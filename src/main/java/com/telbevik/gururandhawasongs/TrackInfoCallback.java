package com.telbevik.gururandhawasongs;

/**
 * Receives the tags of a track, or null when it has none.
 */
public interface TrackInfoCallback {
	/**
	 * info is null when the track has none of the tags.
	 */
	void onInfoLoaded(TrackInfo info);
}
