/*
 * Callback that closes dialog 3 and hides the spinner, copies the item's title and description and
 * the info's artist, album and year into the activity, then opens dialog 2.
 */
package com.telbevik.gururandhawasongs;

final class TrackInfoReadyCallback implements TrackInfoCallback {
    final Audio305948 activity;
    final AudioItem item;

    TrackInfoReadyCallback(Audio305948 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo info) {
        activity.removeDialog(3);
        activity.hideRefreshSpinner();
        activity.trackInfoTitle = item.title;
        // A null info still leads to dialog 2, with artist, album and year as empty strings.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshAdapter();
        activity.showingTrackInfo = true;
        // resetTrackInfo runs after the fields are filled here, not before them as in
        // TrackInfoFallbackTask.
        activity.resetTrackInfo();
        activity.showDialog(2);
    }
}
