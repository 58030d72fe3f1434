/*
 * Runs on the IntentService worker thread: it marshals the map into a Parcel's bytes, writes them
 * to a ".tmp" file beside the target and renames that over the target, so the target is replaced
 * only after a full write. A failure switches the action to ERROR; the broadcast carries the file
 * name in both cases.
 */
package com.telbevik.gururandhawasongs;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map it is handed to the file named by FILENAME and broadcasts SAVED.
 */
public class AudioCacheSaver extends IntentService {
	private static final String BASE = "com.telbevik.gururandhawasongs.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(BASE + "extra.FILENAME");
		AudioCacheMap map = intent.getParcelableExtra(BASE + "extra.AUDIO_CACHE");
		Intent result = new Intent(BASE + "AudioCacheSaver.broadcast.SAVED");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(BASE + "extra.FILENAME", filename);
		File temp = new File(getFilesDir(), filename + ".tmp");
		try {
			Parcel parcel = Parcel.obtain();
			map.writeToParcel(parcel, 0);
			byte[] bytes = parcel.marshall();
			parcel.recycle();
			FileOutputStream out = new FileOutputStream(temp);
			try {
				out.write(bytes);
			} finally {
				out.close();
			}
			if (!temp.renameTo(new File(getFilesDir(), filename))) {
				throw new IOException(filename);
			}
		} catch (IOException | RuntimeException e) {
			result.setAction(BASE + "AudioCacheSaver.broadcast.ERROR");
		}
		// Deleting here removes the leftover partial bytes after a failure; after a successful
		// rename the temp file has already moved.
		temp.delete();
		sendBroadcast(result);
	}
}
