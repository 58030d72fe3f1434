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
        // Shows the same dialog as the track-info callback with only the item's own title and
        // description.
        activity.removeDialog(3);
        activity.clearTrackInfoState();
        activity.prepareTrackInfoDialog();
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.bindTrackInfoDetails();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
