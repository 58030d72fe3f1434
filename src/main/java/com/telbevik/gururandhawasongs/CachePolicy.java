package com.telbevik.gururandhawasongs;

import android.os.Environment;

/**
 * When the audio cache can be read and written.
 */
public class CachePolicy {

	/** Downloads go to external storage, so they need it mounted for writing. */
	public static boolean isCacheAvailable() {
		// MEDIA_MOUNTED means mounted with write access.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Cached files can be read while external storage is mounted, even read-only. */
	public static boolean isStorageReady() {
		return isCacheAvailable() || Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState());
	}

	public static boolean isDownloadAllowed() {
		// Downloads need the same writable storage as the cache.
		return isCacheAvailable();
	}
}
