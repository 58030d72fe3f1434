/*
 * Posts a tick to the main looper that runs the task and reposts itself every 500 ms while running
 * is set; start() does nothing when already running, and stop() clears the flag and removes any
 * queued tick.
 */
package com.telbevik.gururandhawasongs;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its task every half second on the main thread from start() until stop().
 */
public class BlinkTimer {
	private static final long INTERVAL_MILLIS = 500L;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private boolean running;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (running) {
				task.run();
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		}
	};

	public BlinkTimer(Runnable task) {
		this.task = task;
	}

	public void start() {
		if (!running) {
			running = true;
			handler.post(tick);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
