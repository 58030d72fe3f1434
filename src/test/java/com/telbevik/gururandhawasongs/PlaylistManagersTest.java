/*
 * Covers each screen's PlaylistManager service in two ways: by launching screens and reading which
 * manager actions AndroidSystem handled, and by handing actions by reflection to new manager
 * instances. checkManager walks one manager through LOAD with no file, EXPAND, LOAD with a fresh,
 * an old and a future modification time, LOAD of broken files, SAVE and CANCEL. After each step it
 * checks the last broadcast name and the STATUS kept in the manager's shared preferences.
 */
package com.telbevik.gururandhawasongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The screens' PlaylistManagers load, expand, save and cancel as their code says. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
	/**
	 * The extras carry no screen name, unlike the action names built in send.
	 */
	private static final String EXTRA = "com.telbevik.gururandhawasongs.PlaylistManager.extra.";
	private final AndroidSystem system = new AndroidSystem();

	@Test
	public void audio305948ExpandsAndSavesOnItsFirstStartAndLoadsTheFileAfter() {
		// With no saved file, the first launch must LOAD and then EXPAND, saving the result to
		// Audio305948_playlist.json.
		system.launch(Audio305948.class).finish();
		assertTrue(new File(system.app.getFilesDir(), "Audio305948_playlist.json").isFile());
		assertEquals(Arrays.asList("LOAD", "EXPAND"), managerActions());

		// Clearing handled leaves managerActions to see only the second launch.
		system.handled.clear();
		Audio305948 again = system.launch(Audio305948.class);
		assertTrue(managerActions().contains("LOAD"));
		assertFalse(managerActions().contains("EXPAND"));
		assertEquals(Arrays.asList("Tone D", "Tone F", "Tone B", "Live radio"), AndroidSystem.rowTitles(again));
	}

	@Test
	public void refreshExpandsAgainShowingItsProgress() {
		Audio305948 screen = system.launch(Audio305948.class);
		system.handled.clear();
		MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		screen.onOptionsItemSelected(refresh);
		// The refresh action view stays expanded while the EXPAND waits to be delivered and
		// collapses once run() has handled it.
		assertTrue(refresh.isActionViewExpanded());
		system.run();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(Arrays.asList("EXPAND"), managerActions());
	}

	@Test
	public void audio305585Manager() throws Exception {
		checkManager("Audio305585", R.array.Audio305585_track_files);
	}

	@Test
	public void audio305611Manager() throws Exception {
		checkManager("Audio305611", R.array.Audio305611_track_files);
	}

	@Test
	public void audio305948Manager() throws Exception {
		checkManager("Audio305948", R.array.Audio305948_track_files);
	}

	/**
	 * Returns the action suffixes, in handling order, of the handled intents sent to any class
	 * whose name ends in PlaylistManager.
	 */
	private List<String> managerActions() {
		List<String> actions = new ArrayList<String>();
		for (Intent intent : system.handled) {
			if (intent.getComponent().getClassName().endsWith("PlaylistManager")) {
				actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
		}
		return actions;
	}

	/** Runs each action on the screen's manager and checks the broadcast and the status it keeps. */
	private void checkManager(String screen, int filesRes) throws Exception {
		// The manager class is the screen name plus "_PlaylistManager", for example
		// Audio305585_PlaylistManager.
		Class<?> manager = Class.forName("com.telbevik.gururandhawasongs." + screen + "_PlaylistManager");
		String fileName = screen + "_playlist.json";
		File file = new File(system.app.getFilesDir(), fileName);

		// Nothing is saved yet, so LOAD with a one-day maximum age (86400000 ms) must report
		// NOT_FOUND.
		assertEquals("PLAYLIST_NOT_LOADED", send(manager, screen, "LOAD", fileName, 86400000L));
		assertEquals(PlaylistStatus.NOT_FOUND, status(screen));

		// The skeleton holds only its asset path; for Audio305585 that is
		// "Audio305585/playlist_788368_702461_305585", since substring(5) drops "Audio". It is
		// passed to the static setCurrentPlaylist, so the receiver is null.
		Playlist.PlaylistBuilder skeleton = new Playlist.PlaylistBuilder(system.app);
		skeleton.assetPath = screen + "/playlist_788368_702461_" + screen.substring(5);
		Method setPlaylist = manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
		setPlaylist.invoke(null, skeleton.build());
		assertEquals("PLAYLIST_SAVED", send(manager, screen, "EXPAND", fileName, filesRes));
		assertEquals(PlaylistStatus.SAVED, status(screen));
		assertTrue(file.isFile());

		// The file was just written and is under a day old, so it loads FRESH.
		assertEquals("PLAYLIST_LOADED", send(manager, screen, "LOAD", fileName, 86400000L));
		assertEquals(PlaylistStatus.FRESH, status(screen));

		// A file two days old is STALE, and so is one dated an hour in the future; with a maximum
		// age of 0 the same file loads.
		file.setLastModified(System.currentTimeMillis() - 2 * 86400000L);
		assertEquals("PLAYLIST_NOT_LOADED", send(manager, screen, "LOAD", fileName, 86400000L));
		assertEquals(PlaylistStatus.STALE, status(screen));
		file.setLastModified(System.currentTimeMillis() + 3600000L);
		assertEquals("PLAYLIST_NOT_LOADED", send(manager, screen, "LOAD", fileName, 86400000L));
		assertEquals(PlaylistStatus.STALE, status(screen));
		assertEquals("PLAYLIST_LOADED", send(manager, screen, "LOAD", fileName, 0L));
		// Both a truncated file and a file with no tracks must fail with ERROR_LOADING.
		for (String broken : new String[] {"{\"tracks\":", "{\"id\":\"no tracks\"}"}) {
			Files.write(file.toPath(), broken.getBytes("UTF-8"));
			assertEquals("PLAYLIST_NOT_LOADED", send(manager, screen, "LOAD", fileName, 0L));
			assertEquals(PlaylistStatus.ERROR_LOADING, status(screen));
		}

		assertEquals("PLAYLIST_SAVED", send(manager, screen, "SAVE", fileName, 0L));
		assertEquals(PlaylistStatus.SAVED, status(screen));

		// CANCEL must produce exactly one broadcast, ERROR with status CANCELLED_EXPANDING, in the
		// "name status " form that send builds.
		assertEquals("ERROR CANCELLED_EXPANDING ", send(manager, screen, "CANCEL", fileName, filesRes));
	}

	/**
	 * Hands the action to a new instance of the manager, as the system does; CANCEL is handed to
	 * it first and an EXPAND after it. Returns the name of the last broadcast, or with CANCEL the
	 * names and statuses of all broadcasts sent.
	 */
	@SuppressWarnings("unchecked")
	private String send(Class<?> manager, String screen, String action, String fileName, long number) throws Exception {
		String actions = "com.telbevik.gururandhawasongs." + screen + ".PlaylistManager.action.";
		// A single number fills every numeric extra: MAX_AGE_MILLISECS takes it as given,
		// FILES_RES_ID takes its int cast, and the titles, descriptions and types ids take the
		// next three ints. For example, 86400000L fits in an int unchanged.
		Intent intent = new Intent(actions + action).putExtra(EXTRA + "FILENAME", fileName)
				.putExtra(EXTRA + "MAX_AGE_MILLISECS", number)
				.putExtra(EXTRA + "FILES_RES_ID", (int) number)
				.putExtra(EXTRA + "TITLES_RES_ID", (int) number + 1)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", (int) number + 2)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", (int) number + 3)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		// The broadcast count is taken here so that CANCEL can report only the broadcasts sent
		// after it.
		int before = shadowOf(system.app).getBroadcastIntents().size();
		ServiceController<? extends Service> controller =
				Robolectric.buildService((Class<? extends Service>) manager, intent).create();
		// For CANCEL, a copy of the intent goes through onStartCommand first; the original is then
		// turned into an EXPAND for onHandleIntent, so the cancel reaches this instance before the
		// expansion is handled.
		if (action.equals("CANCEL")) {
			controller.get().onStartCommand(new Intent(intent), 0, 1);
			intent.setAction(actions + "EXPAND");
		}
		// onHandleIntent is looked up on the manager class itself, and setAccessible lets the call
		// through whatever its access.
		Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(controller.get(), intent);
		system.idle();
		List<Intent> all = shadowOf(system.app).getBroadcastIntents();
		StringBuilder names = new StringBuilder();
		// CANCEL reports every broadcast since the count was taken; any other action reports only
		// the last broadcast.
		for (Intent sent : all.subList(action.equals("CANCEL") ? before : all.size() - 1, all.size())) {
			names.append(sent.getAction().substring(sent.getAction().lastIndexOf('.') + 1));
			names.append(action.equals("CANCEL") ? " " + sent.getStringExtra(EXTRA + "STATUS") + " " : "");
		}
		return names.toString();
	}

	/**
	 * Reads STATUS from the preferences named after the screen's manager; a missing value becomes
	 * "UNKNOWN" before valueOf.
	 */
	private PlaylistStatus status(String screen) {
		return PlaylistStatus.valueOf(system.app.getSharedPreferences(
				"com.telbevik.gururandhawasongs." + screen + ".PlaylistManager", Context.MODE_PRIVATE)
				.getString("STATUS", "UNKNOWN"));
	}
}
