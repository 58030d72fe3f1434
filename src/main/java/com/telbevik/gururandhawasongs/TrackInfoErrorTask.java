/*
 * Runnable that closes dialog 3 on the given activity and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.telbevik.gururandhawasongs;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio305948 activity;

    TrackInfoErrorTask(Audio305948 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
