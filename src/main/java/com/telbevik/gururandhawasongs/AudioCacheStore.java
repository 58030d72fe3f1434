/*
 * Lists the operations on the audio cache, keyed by track uri: per-item state and download
 * progress, whether and where the file is stored, a listener for state changes, and the paths for
 * cached files, partial downloads and newly generated names.
 */
package com.telbevik.gururandhawasongs;

/**
 * The cached tracks, by uri, and where their files are.
 */
public interface AudioCacheStore {
	CacheItem getItem(String fileName);

	String getCachePath();

	void setListener(AudioCacheListener listener);

	void setProgress(String fileName, int progress);

	void setStatusWithProgress(String fileName, int progress, CacheItem.CacheState state);

	void setStatus(String fileName, CacheItem.CacheState state);

	void setPath(String fileName, String filePath);

	void setDownloaded(String fileName, boolean downloaded);

	boolean containsItem(String fileName);

	boolean isCached(String fileName);

	CacheItem.CacheState getStatus(String fileName);

	String getFilePath(String fileName);

	String getTempPath(String fileName);

	String generatePath(String fileName);
}
