package com.telbevik.gururandhawasongs;

/**
 * What the audio cache knows of one remote track.
 */
public class CacheItem {

	public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	/**
	 * Shared by every unknown track; writing to it would change them all.
	 */
	private static final CacheItem EMPTY = new CacheItem();

	public boolean downloaded;
	/**
	 * A new item starts NONE, not downloaded, at progress 0.
	 */
	public CacheState state = CacheState.NONE;
	public String path = "";
	public int progress;

	/** Stands for a track the cache does not hold. */
	public static CacheItem empty() {
		return EMPTY;
	}
}
