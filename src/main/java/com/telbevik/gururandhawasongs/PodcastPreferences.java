package com.telbevik.gururandhawasongs;

import android.content.Context;

/**
 * The player settings the screens read when they start.
 */
public class PodcastPreferences {

	public static PlayerType getPlayerType(Context context) {
		String name = context.getSharedPreferences("com.telbevik.gururandhawasongs.PodcastPreferences", Context.MODE_PRIVATE)
				.getString("PLAYER_TYPE", PlayerType.STREAM.name());
		// STREAM when nothing is stored; a stored name that is no PlayerType makes valueOf throw
		// IllegalArgumentException.
		return PlayerType.valueOf(name);
	}
}
