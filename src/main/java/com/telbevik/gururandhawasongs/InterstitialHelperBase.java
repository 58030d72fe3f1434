/*
 * Base for interstitial ad helpers. Subclasses supply loading and showing, plus an AdState value
 * that decides when a caller's pending action runs: before showing, after showing, on dismissal,
 * or on dismissal or failure. Each of these points also calls AdController.refresh. Separately, a
 * process-wide broadcast receiver listens for audio service state changes. On a pause it stores
 * the current item, but only while awaitingItem is set.
 */
package com.telbevik.gururandhawasongs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

	private static AudioServiceReceiver audioReceiver;
	private Runnable pendingAction;
	boolean enabled = true;
	static boolean shown;
	static AudioItem currentItem;
	static boolean awaitingItem;
	static Context appContext;

	/**
	 * Holds at most one receiver; repeated calls do nothing while one is registered.
	 */
	static void registerReceiver(Context context) {
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.telbevik.gururandhawasongs.broadcast.STATE_CHANGED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			context.registerReceiver(audioReceiver, filter);
		}
	}

	static void unregisterReceiver(Context context) {
		if (audioReceiver != null) {
			// The exception is logged and the field is still cleared, so a later register call can
			// register again.
			try {context.unregisterReceiver(audioReceiver);}
			catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			audioReceiver = null;
		}
	}

	private void runPendingAction() {
		if (pendingAction != null) {
			pendingAction.run();
			// Cleared after running, so a later callback in the same cycle, such as onDismissed,
			// cannot run it a second time.
			pendingAction = null;
		}
	}

	public static class AudioServiceReceiver extends BroadcastReceiver {

		@Override public void onReceive(Context context, Intent intent) {
			if (intent != null && "com.telbevik.gururandhawasongs.broadcast.STATE_CHANGED".equals(intent.getAction())) {
				final String stateName = intent.getStringExtra("com.telbevik.gururandhawasongs.extra.STATE");
				// valueOf throws if the extra is missing or names no known state.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Paused:
						// Remember the item that was playing when the audio got paused
						if (awaitingItem) {
							currentItem = intent.getParcelableExtra("com.telbevik.gururandhawasongs.extra.CURRENT_ITEM");
							awaitingItem = false;
						}
						break;
				}
			}
		}
	}

	protected abstract int getState();
	protected abstract boolean canShow(Activity activity);
	protected abstract boolean isLoaded();
	protected abstract boolean doShow(Activity activity);
	protected abstract void load();
	protected void onHidden() {}

	public final boolean show(final Activity activity, final Runnable action) {
		pendingAction = action;
		// getState() decides at which point the pending action is run
		if (getState() == AdState.BEFORE_SHOW) {
			runPendingAction();
			AdController.refresh();
		}
		boolean result = doShow(activity);
		// A failed show runs the action at once, whatever the state. With BEFORE_SHOW it has
		// already run and been cleared, so only refresh repeats.
		if (!result || getState() == AdState.AFTER_SHOW) {
			runPendingAction();
			AdController.refresh();
		}
		return result;
	}

	protected final void onDismissed() {
		if (getState() == AdState.ON_DISMISS || getState() == AdState.ON_DISMISS_OR_FAIL) runPendingAction();
		AdController.refresh();
	}

	protected final void onFailed() {
		// With any other state the action stays pending after a failure, until the next show
		// replaces it.
		if (getState() == AdState.ON_DISMISS_OR_FAIL) runPendingAction();
		AdController.refresh();
	}
}
