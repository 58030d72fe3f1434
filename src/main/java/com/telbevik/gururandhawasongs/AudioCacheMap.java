/*
 * Keeps one CacheItem per track uri in insertion order, creating items lazily on the first write,
 * while reads fall back to the shared empty item so that a lookup adds nothing. State changes are
 * passed to the single registered listener. writeToParcel and CREATOR must stay in step: a count,
 * then for each entry the key, downloaded flag, state name, path and progress.
 */
package com.telbevik.gururandhawasongs;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The audio cache in memory, an entry per uri; parcelled to the saver and back from the loader.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

	/** Stands for no cache; never written to. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private AudioCacheListener listener;

	public AudioCacheMap() {
	}

	/**
	 * Only the setters and the creator call this, so containsItem turns true once any of them has
	 * run for the uri.
	 */
	private CacheItem item(String fileName) {
		CacheItem item = items.get(fileName);
		if (item == null) {
			item = new CacheItem();
			items.put(fileName, item);
		}
		return item;
	}

	@Override
	public CacheItem getItem(String fileName) {
		CacheItem item = items.get(fileName);
		// An unknown uri gets the shared CacheItem.empty(), which reads as not downloaded with
		// state NONE, without adding an entry.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getCachePath() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.telbevik.gururandhawasongs/cache/audio").getPath();
	}

	@Override
	public void setListener(AudioCacheListener listener) {
		this.listener = listener;
	}

	@Override
	public void setProgress(String fileName, int progress) {
		// Progress alone does not notify the listener; only setStatus does.
		item(fileName).progress = progress;
	}

	@Override
	public void setStatusWithProgress(String fileName, int progress, CacheItem.CacheState state) {
		setProgress(fileName, progress);
		setStatus(fileName, state);
	}

	@Override
	public void setStatus(String fileName, CacheItem.CacheState state) {
		item(fileName).state = state;
		if (listener != null) {
			listener.onStatusChanged(fileName, state);
		}
	}

	@Override
	public void setPath(String fileName, String filePath) {
		item(fileName).path = filePath;
	}

	@Override
	public void setDownloaded(String fileName, boolean downloaded) {
		item(fileName).downloaded = downloaded;
	}

	@Override
	public boolean containsItem(String fileName) {
		return items.containsKey(fileName);
	}

	@Override
	public boolean isCached(String fileName) {
		return getItem(fileName).downloaded;
	}

	@Override
	public CacheItem.CacheState getStatus(String fileName) {
		return getItem(fileName).state;
	}

	@Override
	public String getFilePath(String fileName) {
		return getItem(fileName).path;
	}

	@Override
	public String getTempPath(String fileName) {
		// The partial download sits next to the final file, with ".part" appended to its path.
		return getFilePath(fileName) + ".part";
	}

	/** A file name in the cache folder made from the uri's hash, keeping its extension. */
	@Override
	public String generatePath(String fileName) {
		String name = fileName.substring(fileName.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		String extension = dot >= 0 ? name.substring(dot).replaceAll("[^A-Za-z0-9.]", "") : "";
		return new File(getCachePath(), String.format(Locale.US, "%08x", fileName.hashCode()) + extension).getPath();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			out.writeString(entry.getKey());
			out.writeInt(entry.getValue().downloaded ? 1 : 0);
			out.writeString(entry.getValue().state.name());
			out.writeString(entry.getValue().path);
			out.writeInt(entry.getValue().progress);
		}
	}

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			// The count written first bounds the loop, so exactly that many entries are read back.
			for (int count = in.readInt(); count > 0; count--) {
				CacheItem item = map.item(in.readString());
				item.downloaded = in.readInt() == 1;
				// valueOf throws for a state name the enum no longer has, which makes the loader
				// broadcast ERROR.
				item.state = CacheItem.CacheState.valueOf(in.readString());
				item.path = in.readString();
				item.progress = in.readInt();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
