/*
 * Robolectric tests that launch the app's Audio screens through a shared AndroidSystem and act as
 * the user would, by choosing context or options menu items. They then check the result in the
 * platform state: the default ringtone, notification or alarm sound, a toast, or the SEND intent
 * the screen started. In each context item the group id picks the action and the item id picks the
 * row, and system.run() follows each choice so the work it started can finish before the asserts.
 * Storage is reported as mounted before every test. Storage and write-settings permissions are
 * granted or refused per test through Robolectric shadows.
 */
package com.telbevik.gururandhawasongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Setting a track as a system sound, and sharing. */
@RunWith(RobolectricTestRunner.class)
public class SoundAndShareTest {
	/**
	 * Context-menu group ids that select the action for a row; TrackInfoTest uses group 6 for
	 * track info.
	 */
	private static final int RINGTONE = 1;
	private static final int NOTIFICATION = 2;
	private static final int ALARM = 3;
	private static final int SHARE = 4;
	/**
	 * JUnit makes a new test instance per test method, so each test gets a fresh AndroidSystem.
	 */
	private final AndroidSystem system = new AndroidSystem();

	@Before
	public void mountStorage() {
		// Runs before each test, so every screen sees external storage as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private void grant(String... permissions) {
		shadowOf(system.app).grantPermissions(permissions);
	}

	/**
	 * The item id doubles as the row position. For example, choose(screen, ALARM, 2) asks for row
	 * 2 to become the alarm sound.
	 */
	private void choose(Activity screen, int group, int position) {
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
		system.run();
	}

	private void allowWritingSettings(boolean allowed) {
		// MODE_ERRORED makes the app op report write-settings as not allowed for this uid and
		// package, which drives the screen to send the user to the system settings page.
		shadowOf((AppOpsManager) system.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
				AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), system.app.getPackageName(),
				allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/** Checks the default sound of the type is the track, in the folder and with the flag of its type. */
	private void assertDefaultSound(int type, String flag, String folder, String track) {
		// Resolves the URI the platform holds as the default for the type, then reads the media
		// store row behind it.
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(system.app, type);
		try (Cursor entry = system.app.getContentResolver().query(sound, null, null, null, null)) {
			// False here would mean the URI points at no row.
			assertTrue(entry.moveToFirst());
			// The type's flag column, such as IS_RINGTONE, must be 1 on that row.
			assertEquals(1, entry.getInt(entry.getColumnIndex(flag)));
			// DATA holds the absolute path of the copied file, which must exist on disk.
			File file = new File(entry.getString(entry.getColumnIndex(MediaStore.MediaColumns.DATA)));
			assertTrue(file.isFile());
			assertEquals(folder, file.getParentFile().getName());
			// A prefix check, so a name such as tone_e with any extension or suffix passes.
			assertTrue(file.getName().startsWith(track));
		}
	}

	private String sharedText(Activity screen) {
		// getNextStartedActivity removes the intent it returns, so each call sees the next share
		// in order.
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void ringtoneIsSetOnceTheSettingsAndStorageAreAllowed() {
		// Write-settings starts refused, so the ringtone choice must first go through the
		// confirmation dialog and the settings screen.
		allowWritingSettings(false);
		Audio305585 screen = system.launch(Audio305585.class);
		choose(screen, RINGTONE, 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		system.idle();
		// Pressing the positive button must open the system write-settings screen.
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
		allowWritingSettings(true);
		// Simulates returning from settings with request code 50 once the op is allowed; the
		// screen then moves on to ask for storage.
		screen.onActivityResult(50, Activity.RESULT_OK, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The denial or grant is delivered with request code RINGTONE (1), the same value as the
		// menu group.
		screen.onRequestPermissionsResult(RINGTONE, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[]{PackageManager.PERMISSION_GRANTED});
		system.run();
		// Row 1 of Audio305585 is expected to be the tone_e file, stored in a Ringtones folder.
		assertDefaultSound(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.Media.IS_RINGTONE, "Ringtones", "tone_e");
	}

	@Test
	public void notificationSoundIsSet() {
		grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// With storage already granted, no permission round-trip is needed, and row 0 goes
		// straight to the notification sound.
		choose(system.launch(Audio305611.class), NOTIFICATION, 0);
		assertDefaultSound(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.Media.IS_NOTIFICATION, "Notifications", "tone_c");
	}

	@Test
	public void alarmSoundIsSetFromAnExpandedTrack() {
		grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		choose(system.launch(Audio305948.class), ALARM, 2);
		assertDefaultSound(RingtoneManager.TYPE_ALARM, MediaStore.Audio.Media.IS_ALARM, "Alarms", "tone_b");
	}

	@Test
	public void aRefusedStoragePermissionChangesNothing() {
		Audio305611 screen = system.launch(Audio305611.class);
		choose(screen, RINGTONE, 0);
		// Storage was never granted, and the refusal is delivered here, so no default ringtone may
		// be written.
		screen.onRequestPermissionsResult(RINGTONE, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[]{PackageManager.PERMISSION_DENIED});
		system.run();
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(system.app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void aLiveStreamCannotBeASound() {
		grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Row 3 of Audio305948 is a live stream, so the screen only shows a toast and leaves the
		// alarm default unset.
		choose(system.launch(Audio305948.class), ALARM, 3);
		assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(system.app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void sharingATrackNamesItsArtistAlbumYearAndAddress() throws IOException {
		// A saved playlist in the files dir gives the screen these two tracks instead of its
		// built-in ones.
		try (FileOutputStream out = new FileOutputStream(system.app.getFilesDir() + "/Audio305948_playlist.json")) {
			out.write(("{\"id\":\"Audio305948/playlist_788368_702461_305948\",\"shuffleMode\":\"SEQUENTIAL\","
					+ "\"repeatMode\":\"OFF\",\"tracks\":[{\"uri\":\"http://localhost:8765/song.ogg\",\"title\":\"Song\","
					+ "\"artist\":\"Artist\",\"album\":\"Album\",\"year\":\"2024\",\"source\":\"URL\"},"
					+ "{\"uri\":\"a.ogg\",\"title\":\"Plain\",\"source\":\"ASSET\"}]}").getBytes("UTF-8"));
		}
		Audio305948 screen = system.launch(Audio305948.class);
		choose(screen, SHARE, 0);
		// A tagged URL track is shared as its title, then artist, album and year in parentheses,
		// then its URI.
		assertEquals("Listening to Song (Artist, Album, 2024) http://localhost:8765/song.ogg", sharedText(screen));
		choose(screen, SHARE, 1);
		// The asset track has no tags, and its URI is not included, so only its title follows the
		// prefix.
		assertEquals("Listening to Plain", sharedText(screen));
	}

	@Test
	public void sharingFromTheMenuNamesWhatIsPlaying() {
		Audio305585 screen = system.launch(Audio305585.class);
		// Nothing has been played yet, so the share names the app title.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		assertEquals("Listening to Guru Randhawa Songs", sharedText(screen));

		AndroidSystem.rowTitles(screen);
		((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
		// After tapping row 1, the share text follows the track now selected.
		system.run();
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		assertEquals("Listening to Tone E", sharedText(screen));
	}
}
