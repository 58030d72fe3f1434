package com.telbevik.gururandhawasongs;

/**
 * A callback to execute after the track info load finished. In this case, the call back
 * only uses the audio item's own title and description.
 *
 */
final class Audio305611$DefaultInfoRunnable implements Runnable {
	final Audio305611 owner;							// the parent of this instance
    final AudioItem item;
	
    /**
     * Default constructor of DefaultInfoRunnable
     * 
     * @param owner		the parent
     * @param item		the audio item to display its information
     */
	Audio305611$DefaultInfoRunnable(final Audio305611 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	/**
	 * Fills the track info of the parent and shows the info dialog.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopRefreshProgress();
		
		// Unlike the loaded-info path, resetTrackInfo runs before the fields are set here.
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";		// always empty string
		owner.trackInfoDescription = item.description;
		
		owner.refreshList();
		
		owner.showingTrackInfo = true;
		// Always shows dialog 2 using only the item's own title and description.
		owner.showDialog(2);
	}
}
