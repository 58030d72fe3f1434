package com.telbevik.gururandhawasongs;

final class TrackInfoReadyCallback implements TrackInfoCallback {
    final Audio305948 activity;
    final AudioItem item;

    TrackInfoReadyCallback(Audio305948 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown, so the two dialogs are never up together.
        activity.removeDialog(3);
        activity.hideRefreshSpinner();
        activity.trackInfoTitle = item.title;
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            // Empty strings replace a missing result so values from an earlier track are not
            // shown.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // This is always cleared, whether or not track info was found.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshAdapter();
        activity.showingTrackInfo = true;
        activity.resetTrackInfo();
        activity.showDialog(2);
    }
}
