package com.telbevik.gururandhawasongs;

/**
 * A callback to execute after the track info load finished.
 */
final class Audio305611$InfoLoadedListener implements TrackInfoCallback {
	final Audio305611 owner;							// the parent of this instance
    final AudioItem item;
	
    /**
     * Default constructor.
     * 
     * @param owner		Parent
     * @param item		Audio content
     */
	Audio305611$InfoLoadedListener(final Audio305611 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	/**
	 * Fills the track info of the parent and shows the info dialog.
	 */
	@Override
	public final void onInfoLoaded(final TrackInfo ti) {
		// Dialog 3 is dismissed before dialog 2 is shown, so the two never overlap.
		owner.removeDialog(3);
		owner.stopRefreshProgress();
		
		owner.trackInfoTitle = item.title;
		
		// A null result still opens the dialog, with blank artist, album and year rather than
		// stale values.
		if (ti != null) {
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			owner.trackInfoYear = ti.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";			
		}
		
		owner.trackInfoShoutcast = "";		// always empty string
		owner.trackInfoDescription = item.description;
		
		owner.refreshList();
		
		owner.showingTrackInfo = true;
		// resetTrackInfo runs after the fields are filled and after showingTrackInfo is set.
		owner.resetTrackInfo();
		
		owner.showDialog(2);
	}
}
