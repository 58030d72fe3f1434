package com.telbevik.gururandhawasongs;

/**
 * A callback to execute after the track info load finished. In this case, the call back
 * only uses the audio item's own title and description.
 *
 */
final class Audio305585$DefaultInfoRunnable implements Runnable {
	final Audio305585 owner;							// the parent of this instance
    final AudioItem item;
	
    /**
     * Default constructor of DefaultInfoRunnable
     * 
     * @param owner		the parent
     * @param item		the audio item to display its information
     */
	Audio305585$DefaultInfoRunnable(final Audio305585 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	/**
	 * Fills the track info of the parent and shows the info dialog.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.hideRefreshAction();
		
		// Unlike the loaded-info path, resetTrackInfo runs before the fields are set here.
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";		// always empty string
		owner.trackInfoDescription = item.description;
		
		owner.refreshAdapter();
		
		owner.showingTrackInfo = true;
		// Always shows dialog 2 using only the item's own title and description.
		owner.showDialog(2);
	}
}
