/*
 * Runs on the IntentService worker thread: it turns the saved bytes back into a Parcel, rebuilds
 * an AudioCacheMap through its CREATOR and broadcasts it under the LOADED action together with the
 * file name. A read or parse failure sends the ERROR action instead, with the file name but no
 * map.
 */
package com.telbevik.gururandhawasongs;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the cache map file named by FILENAME and broadcasts it with LOADED; a file not saved yet
 * loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {
	private static final String BASE = "com.telbevik.gururandhawasongs.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(BASE + "extra.FILENAME");
		Intent result = new Intent();
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(BASE + "extra.FILENAME", filename);
		try {
			File file = new File(getFilesDir(), filename);
			AudioCacheMap map = new AudioCacheMap();
			if (file.exists()) {
				FileInputStream in = new FileInputStream(file);
				byte[] bytes;
				try {
					// The whole file goes into one array, and a short read is treated as an error.
					bytes = new byte[(int) file.length()];
					if (in.read(bytes) != bytes.length) {
						throw new IOException(filename);
					}
				} finally {
					in.close();
				}
				Parcel parcel = Parcel.obtain();
				parcel.unmarshall(bytes, 0, bytes.length);
				// The position is rewound after unmarshall so the creator starts at the entry
				// count.
				parcel.setDataPosition(0);
				map = AudioCacheMap.CREATOR.createFromParcel(parcel);
				parcel.recycle();
			}
			result.setAction(BASE + "AudioCacheLoader.broadcast.LOADED");
			result.putExtra(BASE + "extra.AUDIO_CACHE", map);
		} catch (IOException | RuntimeException e) {
			result.setAction(BASE + "AudioCacheLoader.broadcast.ERROR");
		}
		sendBroadcast(result);
	}
}
