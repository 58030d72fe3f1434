package com.telbevik.gururandhawasongs;

final class TrackInfoReadyCallback implements TrackInfoCallback {
    final Audio305948 activity;
    final AudioItem item;

    TrackInfoReadyCallback(Audio305948 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown, so the two dialogs are never up together.
        activity.removeDialog(3);
        activity.clearTrackInfoState();
        activity.trackTitle = item.title;
        if (trackinfo != null) {
            activity.trackArtist = trackinfo.artist;
            activity.trackAlbum = trackinfo.album;
            activity.trackYear = trackinfo.year;
        } else {
            // Empty strings replace a missing result so values from an earlier track are not
            // shown.
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        // This is always cleared, whether or not track info was found.
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.bindTrackInfoDetails();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
