package com.telbevik.gururandhawasongs;

/**
 * Told of every change of a cached track's state.
 */
public interface AudioCacheListener {
	/**
	 * Sent by AudioCacheMap.setStatus; progress-only updates are not reported.
	 */
	void onStatusChanged(String filename, CacheItem.CacheState state);
}
