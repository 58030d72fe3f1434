package com.telbevik.gururandhawasongs;

import android.widget.Toast;

/**
 * A callback to execute when loading the track info failed.
 *
 */
final class Audio305611$InfoFailedRunnable implements Runnable {
	final Audio305611 owner;							// the parent of this instance
	
    /**
     * Default constructor of InfoFailedRunnable
     * 
     * @param owner		the parent
     */
	Audio305611$InfoFailedRunnable(final Audio305611 owner) {
		this.owner = owner;
	}
	
	/**
	 * Closes the progress dialog and tells the user that the info is unavailable.
	 */
	@Override
	public final void run() {
		// Only closes the progress dialog; no track info fields are changed.
		owner.removeDialog(3);
		
		// The owner activity serves as the Toast context.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
