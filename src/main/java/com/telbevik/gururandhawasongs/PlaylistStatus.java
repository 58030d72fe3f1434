package com.telbevik.gururandhawasongs;

/**
 * State of a PlaylistManager, kept in its shared preferences by name.
 */
public enum PlaylistStatus {
	/**
	 * Saved by name, so renaming a constant loses a state that was already stored.
	 */
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
