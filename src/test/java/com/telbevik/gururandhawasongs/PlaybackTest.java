/*
 * Plays tracks on the app's screens through AndroidSystem, where every track except the
 * placeholder live stream lasts 2000 ms. Each tap or click goes through a helper that afterwards
 * delivers any started services and runs the main thread. play() moves the main looper's clock
 * forward, so track ends and screen timers fire. Each test then checks AudioService's state and
 * what the screen shows.
 */
package com.telbevik.gururandhawasongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	private final AndroidSystem system = new AndroidSystem();

	/**
	 * rowTitles is called only to measure and lay out the window so the recycler has child rows to
	 * click; its result is discarded.
	 */
	private void tapTrack(AndromoActivity screen, int position) {
		AndroidSystem.rowTitles(screen);
		((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position).performClick();
		system.run();
	}

	private void click(AndromoActivity screen, int id) {
		screen.findViewById(id).performClick();
		system.run();
	}

	/**
	 * idleFor advances the main looper's clock by millis and runs everything that falls due in
	 * that span; run() then handles any intents this started.
	 */
	private void play(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		system.run();
	}

	@Test
	public void tappingATrackPlaysIt() {
		Audio305585 screen = system.launch(Audio305585.class);
		// Row 1 of Audio305585 is "Tone E", and the 2000 ms track length shows as "0:02".
		tapTrack(screen, 1);
		assertEquals(AudioService.PlaybackState.Playing, system.audioService.getPlaybackState());
		assertEquals("Tone E", AndroidSystem.text(screen, R.id.track_title));
		assertEquals("0:02", AndroidSystem.text(screen, R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		ImageView rowState = (ImageView) ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1)
				.findViewById(R.id.state_icon);
		assertEquals(R.drawable.ic_play, shadowOf(rowState.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void pauseBlinksTheTimeAndPlayResumes() {
		Audio305611 screen = system.launch(Audio305611.class);
		tapTrack(screen, 0);
		// Playback runs 1000 ms before the pause. The current-time view's visibility is noted, and
		// 500 ms later it must have flipped.
		play(1000);
		click(screen, R.id.pause);
		View time = screen.findViewById(R.id.time_current);
		int shown = time.getVisibility();
		play(500);
		assertTrue(time.getVisibility() != shown);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

		click(screen, R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, system.audioService.getPlaybackState());
		// Resuming must keep the 1000 ms already played.
		assertTrue(system.audioService.getPosition() >= 1000);
	}

	@Test
	public void nextAndPreviousFollowTheListAndItsRepeatMode() {
		Audio305948 screen = system.launch(Audio305948.class);
		// Audio305948 lists Tone D, Tone F, Tone B and Live radio, so next from row 0 gives Tone F
		// and prev goes back to Tone D.
		tapTrack(screen, 0);
		click(screen, R.id.next);
		assertEquals("Tone F", AndroidSystem.text(screen, R.id.track_title));
		click(screen, R.id.prev);
		assertEquals("Tone D", AndroidSystem.text(screen, R.id.track_title));

		// After one repeat click, 2100 ms runs past Tone D's 2000 ms end and Tone D must be
		// current again. After two more clicks, the finished Tone D must be followed by Tone F.
		click(screen, R.id.indicator_repeat);
		play(2100);
		assertEquals("Tone D", system.audioService.getCurrentItem().title);
		click(screen, R.id.indicator_repeat);
		click(screen, R.id.indicator_repeat);
		play(2100);
		assertEquals("Tone F", system.audioService.getCurrentItem().title);
	}

	@Test
	public void withShuffleOnATappedRowPlaysEveryTrackOnce() {
		// The live stream plays here too, so that it does not cut a round short.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		Audio305585 screen = system.launch(Audio305585.class);
		click(screen, R.id.indicator_shuffle);
		List<String> tracks = AndroidSystem.rowTitles(screen);
		for (int row = 0; row < tracks.size(); row++) {
			tapTrack(screen, row);
			List<String> played = new ArrayList<String>();
			// Records the current title every 2100 ms until playback stops. Entries are capped at
			// tracks.size() + 1, so a round that never stops still ends the loop and fails the
			// comparison.
			while (!system.audioService.isStopped() && played.size() <= tracks.size()) {
				played.add(system.audioService.getCurrentItem().title);
				play(2100);
			}
			// The tapped row must play first, and once sorted the played titles must equal the
			// sorted list, so each track plays exactly once.
			assertEquals(tracks.get(row), played.get(0));
			Collections.sort(played);
			assertEquals(tracks.stream().sorted().collect(Collectors.toList()), played);
		}
	}

	@Test
	public void stopResetsTheSeekBar() {
		Audio305585 screen = system.launch(Audio305585.class);
		tapTrack(screen, 0);
		play(1000);
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		system.run();
		assertTrue(system.audioService.isStopped());
		assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
		assertEquals("0:00", AndroidSystem.text(screen, R.id.time_current));
	}

	@Test
	public void aTrackThatCannotBePlayedShowsTheError() {
		Audio305611 screen = system.launch(Audio305611.class);
		// Row 2 of Audio305611 is Live radio, for which AndroidSystem's media info provider gives
		// nothing.
		tapTrack(screen, 2);
		assertTrue(system.audioService.isStopped());
		assertEquals("Unable to play Live radio", AndroidSystem.text(screen, R.id.track_title));
	}

	@Test
	public void shuffleAndRepeatStaySetWhenTheScreenStartsAgain() {
		// The modes are set on one screen and read after a different screen launches, through the
		// same audioService.
		Audio305585 first = system.launch(Audio305585.class);
		click(first, R.id.indicator_shuffle);
		click(first, R.id.indicator_repeat);
		first.finish();

		system.launch(Audio305948.class);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, system.audioService.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, system.audioService.getRepeatMode());
	}
}
