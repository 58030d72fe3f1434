package com.telbevik.gururandhawasongs;

/**
 * Receives the status and the result of loading the remote track info.
 */
final class Audio305611$SongLoadListener implements RemoteInfoTask.ProgressListener {
    final AudioItem item;
    final Audio305611 owner;
    
    /**
     * Default constructor.
     * @param owner		the activity to update
     * @param item		the audio item whose info is loaded
     */
    Audio305611$SongLoadListener(final Audio305611 owner, final AudioItem item) {
    	this.owner = owner;
    	this.item = item;
    }

    /**
     * Keeps the response for the statuses -3 and -1.
     */
	@Override
	public final void onStatus(final String html, final int status) {
		// Only statuses -3 and -1 record the response; all other statuses are ignored.
		switch (status) {
			case -3:
			case -1:
				owner.lastBadHtml = html;
				break;
			
			default:
				break;
		}
	}
	
	@Override
	public final void onResult(final AudioTrack at) {
		// Hands the loaded track to the owner together with the item it was requested for.
		owner.showTrackInfo(item, at);
	}
}
