/*
 * Runnable that fills the activity's track-info fields from the item alone, with artist, album,
 * year and shoutcast set to empty strings, then refreshes the adapter and opens dialog 2.
 */
package com.telbevik.gururandhawasongs;

final class TrackInfoFallbackTask implements Runnable {
    final Audio305948 activity;
    final AudioItem item;

    TrackInfoFallbackTask(Audio305948 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.hideRefreshSpinner();
        // Unlike TrackInfoReadyCallback, resetTrackInfo runs here before the fields are filled.
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshAdapter();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
