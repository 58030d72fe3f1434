/*
 * Listener for a RemoteInfoTask that passes each result track, with the stored item, to the
 * activity's showTrackInfo.
 */
package com.telbevik.gururandhawasongs;

final class TrackInfoProgressListener implements RemoteInfoTask.ProgressListener {
    final Audio305948 activity;
    final AudioItem item;

    TrackInfoProgressListener(Audio305948 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(AudioTrack track) {
        activity.showTrackInfo(item, track);
    }

    @Override
    public final void onStatus(String uri, int status) {
        // Only statuses -3 and -1 store the uri in lastBadHtml, replacing any earlier value; every
        // other status is ignored.
        switch (status) {
            case -3:
            case -1:
                activity.lastBadHtml = uri;
                break;
            default:
                break;
        }
    }
}
