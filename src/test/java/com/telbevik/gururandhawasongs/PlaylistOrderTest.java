/*
 * Checks Playlist's navigation rules on playlists of asset tracks built in memory. Under each
 * repeat mode it checks what advance and previous return at the ends of the list and where the
 * current index lands. It also checks that shuffle visits every track once, starting with the
 * current one.
 */
package com.telbevik.gururandhawasongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The rules next, previous and a finished track follow. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistOrderTest {

	/**
	 * Each track uses the same string, such as "track0.ogg", as its file, title and description,
	 * and every type is ASSET; size 3 gives track0.ogg to track2.ogg.
	 */
	private static Playlist playlist(int size, Playlist.RepeatMode repeatMode) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("folder", "Tracks");
		String[] files = new String[size];
		String[] types = new String[size];
		for (int i = 0; i < size; i++) {
			files[i] = "track" + i + ".ogg";
			types[i] = "ASSET";
		}
		builder.repeatMode = repeatMode;
		return builder.addTracks(files, files, files, types).build();
	}

	@Test
	public void repeatModesAtTheEndsOfTheList() {
		Playlist off = playlist(3, Playlist.RepeatMode.OFF);
		off.setCurrentIndex(2);
		// With OFF, a finished last track does not advance, and previous at index 0 fails and
		// leaves the index at 0.
		assertFalse(off.advance(Playlist.AdvanceReason.END_OF_TRACK));
		off.setCurrentIndex(0);
		assertFalse(off.previous());
		assertEquals(0, off.getCurrentIndex());

		Playlist one = playlist(3, Playlist.RepeatMode.ONE_TRACK);
		one.setCurrentIndex(1);
		// With ONE_TRACK, a finished track stays on index 1, but a manual advance still moves on
		// to 2.
		assertTrue(one.advance(Playlist.AdvanceReason.END_OF_TRACK));
		assertEquals(1, one.getCurrentIndex());
		assertTrue(one.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, one.getCurrentIndex());

		Playlist all = playlist(3, Playlist.RepeatMode.ALL_TRACKS);
		all.setCurrentIndex(2);
		// With ALL_TRACKS, the end wraps from 2 to 0 and previous wraps back from 0 to 2.
		assertTrue(all.advance(Playlist.AdvanceReason.END_OF_TRACK));
		assertEquals(0, all.getCurrentIndex());
		assertTrue(all.previous());
		assertEquals(2, all.getCurrentIndex());
	}

	@Test
	public void shufflePlaysEveryTrackOnceStartingWithTheCurrentOne() {
		Playlist shuffled = playlist(8, Playlist.RepeatMode.OFF);
		shuffled.setCurrentIndex(5);
		shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// Shuffling after index 5 is set must keep 5 first. Manual advances under OFF then stop
		// after 8 entries, all of them distinct.
		shuffled.shuffle();
		List<Integer> played = new ArrayList<Integer>();
		played.add(shuffled.getCurrentIndex());
		while (shuffled.advance(Playlist.AdvanceReason.MANUAL)) {
			played.add(shuffled.getCurrentIndex());
		}
		Set<Integer> distinct = new HashSet<Integer>(played);
		assertEquals(8, played.size());
		assertEquals(8, distinct.size());
		assertEquals(Integer.valueOf(5), played.get(0));
	}
}
