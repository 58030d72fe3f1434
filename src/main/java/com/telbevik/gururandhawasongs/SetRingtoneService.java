/*
 * Runs on the IntentService worker thread. It reads a track from the assets, a file path or a URL,
 * registers it in the media store as a ringtone, notification or alarm sound, copies the bytes
 * into the public folder for that type, and makes it the system default for that type. On Android
 * Q and later the media store creates the file and hands back a stream; earlier versions write the
 * file directly and record its path. A broadcast is sent at the end in every case, with the action
 * changed to an error and a message when any step fails.
 */
package com.telbevik.gururandhawasongs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, adds it to the media
 * store and makes it the default sound of that type.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * The prefix of every extra and broadcast action name this service uses.
	 */
	private static final String BASE = "com.telbevik.gururandhawasongs.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(BASE + "AUDIO_ITEM");
		String folder = intent.getStringExtra(BASE + "AUDIO_FOLDER");
		// With no type given, a ringtone is set.
		int type = intent.getIntExtra(BASE + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// Sent whatever happens; a failure only changes its action and adds a message.
		Intent result = new Intent(BASE + "RINGTONE_SET");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		try {
			// Any type other than notification or alarm goes to the Ringtones folder.
			String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
			// The file name is the last path segment of the uri.
			String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			String mimeType = URLConnection.guessContentTypeFromName(name);
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			// Asset paths get the folder prefix only when the folder is non-empty. FILE sources
			// open a local path; all other sources open as a URL.
			InputStream in = item.isAsset()
					? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
					: item.source == AudioItem.Source.FILE ? new FileInputStream(item.uri) : new URL(item.uri).openStream();
			Uri sound;
			OutputStream out;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// The media store places the file in the public folder and hands out a stream to it.
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				// insert() can return null, and then there is nothing to write into.
				out = sound != null ? getContentResolver().openOutputStream(sound) : null;
			} else {
				File publicFolder = Environment.getExternalStoragePublicDirectory(directory);
				// Creates the public folder if it is missing.
				publicFolder.mkdirs();
				File file = new File(publicFolder, name);
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
				out = new FileOutputStream(file);
			}
			if (out == null) {
				// Closed here because the try that closes it below is never reached.
				in.close();
				throw new IOException(name);
			}
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
				in.close();
			}
			// Runs only after the copy has finished without an exception.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
		} catch (IOException | RuntimeException e) {
			Log.w("SetRingtoneService", "Unable to set " + item.uri, e);
			result.setAction(BASE + "ERROR");
			result.putExtra(BASE + "ERROR_MESSAGE", getString(R.string.unable_to_set_sound, item.title));
		}
		sendBroadcast(result);
	}
}
