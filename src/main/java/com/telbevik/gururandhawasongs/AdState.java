package com.telbevik.gururandhawasongs;

/**
 * When an interstitial runs the action it was shown for.
 */
public class AdState {
	/**
	 * Plain int constants numbered 0 to 3, compared by value.
	 */
	public static final int BEFORE_SHOW = 0;
	public static final int AFTER_SHOW = 1;
	public static final int ON_DISMISS = 2;
	public static final int ON_DISMISS_OR_FAIL = 3;
}
