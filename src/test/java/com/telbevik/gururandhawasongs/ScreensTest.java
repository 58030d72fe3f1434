/*
 * Launches each of three screens in its own fresh AndroidSystem and checks the action bar title
 * and the track row titles in order.
 */
package com.telbevik.gururandhawasongs;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Test
	public void audio305585StartsWithItsTracks() {
		// Each test builds its own AndroidSystem, so no playlist file or player state from another
		// test carries over.
		Audio305585 screen = new AndroidSystem().launch(Audio305585.class);
		assertEquals("Top Songs", screen.getSupportActionBar().getTitle().toString());
		assertEquals(Arrays.asList("Tone A", "Tone E", "Live radio"), AndroidSystem.rowTitles(screen));
	}

	@Test
	public void audio305611StartsWithItsTracks() {
		Audio305611 screen = new AndroidSystem().launch(Audio305611.class);
		assertEquals("New Songs", screen.getSupportActionBar().getTitle().toString());
		assertEquals(Arrays.asList("Tone C", "Tone G", "Live radio"), AndroidSystem.rowTitles(screen));
	}

	/** Its list holds a playlist file, so the list comes through its PlaylistManager. */
	@Test
	public void audio305948StartsWithItsExpandedTracks() {
		Audio305948 screen = new AndroidSystem().launch(Audio305948.class);
		assertEquals("All Songs", screen.getSupportActionBar().getTitle().toString());
		assertEquals(Arrays.asList("Tone D", "Tone F", "Tone B", "Live radio"), AndroidSystem.rowTitles(screen));
	}
}
