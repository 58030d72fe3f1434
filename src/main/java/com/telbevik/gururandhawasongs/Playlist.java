/*
 * Keeps a list of tracks with a current index, and works out which track previous() and advance()
 * move to under the shuffle and repeat modes. PlaylistBuilder collects tracks from string arrays
 * and can expand .m3u and .pls entries, read from the assets or over HTTP, into their tracks;
 * build() then copies what it gathered into a new Playlist. cancel() only sets a volatile flag,
 * which add() and expand() check between entries. PlaylistFile stores a playlist as JSON in the
 * app's files folder: open() must succeed before read() returns anything, and write() goes through
 * a temporary file. readText() is the one stream reader that expansion and file reading both use.
 */
package com.telbevik.gururandhawasongs;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TreeMap;

/**
 * The tracks of one screen, the current track and the order they are played in.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ExpandMode { AUTOMATIC }

	/** MANUAL is a next or previous asked for; END_OF_TRACK is a track that played to its end. */
	public enum AdvanceReason { MANUAL, END_OF_TRACK }

	private static final String TAG = "Playlist";
	/**
	 * One generator is shared by every playlist, and only shuffle() uses it.
	 */
	private static final Random random = new Random();

	public String id;
	public String title;
	public String author;
	public String url;
	public String description;
	public String updated;
	public String folder;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * PlaylistAdapter reads this to pick the icon of the current row.
	 */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	/**
	 * The constructor keeps the given list itself. build() and read() each hand over a list that
	 * nothing else holds.
	 */
	private final List<AudioItem> items;
	/**
	 * -1 means no track is current. setCurrentIndex() turns any out-of-range index into -1.
	 */
	private int currentIndex = -1;
	/**
	 * Null until the first shuffle. It is not cleared when the mode goes back to SEQUENTIAL, so a
	 * later SHUFFLE reuses it if the size has not changed.
	 */
	private int[] shuffleOrder;

	Playlist(List<AudioItem> items) {
		this.items = items;
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// For example, with 3 tracks setCurrentIndex(5) leaves no current track rather than
		// keeping the old one.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		// Without the -1 check, isCurrentIndex(-1) would be true whenever no track is current.
		return currentIndex != -1 && index == currentIndex;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Compares references, not equals(), so an equal but separate AudioItem gives -1.
			if (items.get(i) == item) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// Returns the first match. A null uri argument never matches, because equals(null) is
			// false.
			if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The track indexes in the order they play. */
	private int[] playOrder() {
		// In shuffle mode the stored array itself is returned, so callers must not change it.
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			// Draws an order on first use and again whenever the track count no longer fits the
			// stored order.
			if (shuffleOrder == null || shuffleOrder.length != items.size()) {
				shuffle();
			}
			return shuffleOrder;
		}
		// In sequential mode a fresh identity order 0..n-1 is built on every call.
		int[] order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		return order;
	}

	/**
	 * Gives -1 when the index is absent, which includes currentIndex -1.
	 */
	private static int positionOf(int[] order, int index) {
		for (int i = 0; i < order.length; i++) {
			if (order[i] == index) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the track before the current one; before the first it wraps only when all tracks
	 * repeat. Returns false when it did not move.
	 */
	public boolean previous() {
		int[] order = playOrder();
		if (order.length == 0) {
			return false;
		}
		// Example: with order [2,0,1] and current 0, position is 1, so current becomes 2.
		int position = positionOf(order, currentIndex);
		if (position > 0) {
			currentIndex = order[position - 1];
		} else if (position == -1) {
			currentIndex = order[0];
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			// Reached only at position 0, where it wraps to the last track of the order.
			currentIndex = order[order.length - 1];
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Moves to the next track: a track that ended plays again when one track repeats, and after
	 * the last track the list starts over only when all tracks repeat. Returns false when playing
	 * has to stop.
	 */
	public boolean advance(AdvanceReason reason) {
		int[] order = playOrder();
		if (order.length == 0) {
			return false;
		}
		// A repeated track replays only when it ended by itself; a MANUAL advance still moves on.
		if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
			return true;
		}
		// When no track is current, position is -1, so position + 1 picks order[0].
		int position = positionOf(order, currentIndex);
		// Example: with 3 tracks and position 2, 3 < 3 fails, so the list either wraps or stops.
		if (position + 1 < order.length) {
			currentIndex = order[position + 1];
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = order[0];
		} else {
			// currentIndex stays as it was when playing has to stop.
			return false;
		}
		return true;
	}

	/** Draws a new play order holding every track once, starting with the current track. */
	public void shuffle() {
		int[] order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		// Fisher–Yates shuffle: each slot, from the end, swaps with a random slot at or before it.
		for (int i = order.length - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int swap = order[i];
			order[i] = order[j];
			order[j] = swap;
		}
		// Example: for order [1,2,0] with current 0, position is 2 and the order becomes [0,2,1].
		// With no current track, position is -1 and the order stays as drawn.
		int position = positionOf(order, currentIndex);
		if (position > 0) {
			order[position] = order[0];
			order[0] = currentIndex;
		}
		shuffleOrder = order;
	}

	/** The same playlist: the same id and the same tracks in the same order. */
	public boolean matches(Playlist other) {
		// Ids are compared null-safely, so two null ids count as equal. A size difference fails at
		// once.
		if (other == null || (id == null ? other.id != null : !id.equals(other.id)) || size() != other.size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			String uri = items.get(i).uri;
			// Only uris are compared; titles, descriptions and sources may differ.
			if (uri == null ? other.items.get(i).uri != null : !uri.equals(other.items.get(i).uri)) {
				return false;
			}
		}
		return true;
	}

	public boolean isSame(Object other) {
		// Reference identity, unlike the content comparison of matches().
		return this == other;
	}

	static boolean needsExpanding(String type, String file) {
		// Lower-cased with Locale.US, so "LIST.M3U" counts too. The type must equal the exact name
		// PLAYLIST.
		String name = file.toLowerCase(Locale.US);
		return AudioItem.Source.PLAYLIST.name().equals(type) || name.endsWith(".m3u") || name.endsWith(".m3u8")
				|| name.endsWith(".pls");
	}

	public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
		String[] types = context.getResources().getStringArray(typesArrayRes);
		String[] files = context.getResources().getStringArray(filesArrayRes);
		for (int i = 0; i < files.length; i++) {
			// A file with no matching type entry is judged by its extension alone.
			if (needsExpanding(i < types.length ? types[i] : "", files[i])) {
				return true;
			}
		}
		return false;
	}

	public static void logState() {
		Log.d(TAG, "handing a loaded playlist to the player");
	}

	/**
	 * Reads the whole stream into memory, decodes it as UTF-8, and closes it even when reading
	 * fails; the caller gives up the stream.
	 */
	static String readText(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * Builds a playlist from the resource arrays, expanding .m3u and .pls entries into their
	 * tracks. Expansion runs on the caller's thread and can be cancelled from another one.
	 */
	public static class PlaylistBuilder {
		/** Expansion reads asset playlist files through the application's assets. */
		private static Context appContext;

		/**
		 * Defaults to the id. It prefixes asset reads in expand() and becomes the playlist's
		 * folder, and its id when there is none.
		 */
		public String assetPath;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String activityClassName;
		public String author;
		public String url;
		public String description;
		public String updated;

		private final String id;
		private final String title;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * True until add() or build() runs.
		 */
		private volatile boolean pending = true;
		/**
		 * True only while add() is looping.
		 */
		private volatile boolean running;
		/**
		 * Volatile so that a cancel() from another thread is seen by the loops of add() and
		 * expand().
		 */
		private volatile boolean cancelled;
		/**
		 * Set and read on the thread that runs add() and build().
		 */
		private boolean failed;

		public PlaylistBuilder(Context context) {
			this(null, null);
			// The field is static, so every builder shares it. Expanding a local asset reads
			// through it, so a builder made with this constructor must exist before that happens.
			// This constructor leaves the id and title null.
			appContext = context.getApplicationContext();
		}

		/** The id of a playlist is the asset folder it was built from. */
		public PlaylistBuilder(String id, String title) {
			this.id = id;
			this.title = title;
			this.assetPath = id;
		}

		public PlaylistBuilder fromResources(Context context, int files, int titles, int descriptions, int types) {
			Resources resources = context.getResources();
			// Expansion is off here, so playlist-file entries are added as single tracks.
			add(resources.getStringArray(files), resources.getStringArray(titles),
					resources.getStringArray(descriptions), resources.getStringArray(types), false);
			return this;
		}

		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			add(files, titles, descriptions, types, true);
			return this;
		}

		private void add(String[] files, String[] titles, String[] descriptions, String[] types, boolean expand) {
			// Clears pending.
			pending = false;
			running = true;
			try {
				// Stops early once cancelled. Tracks added so far stay, but build() then returns
				// null.
				for (int i = 0; i < files.length && !cancelled; i++) {
					// A missing type counts as ASSET. An unknown type name makes valueOf throw
					// IllegalArgumentException.
					String type = i < types.length ? types[i] : AudioItem.Source.ASSET.name();
					String trackDescription = i < descriptions.length ? descriptions[i] : "";
					if (expand && needsExpanding(type, files[i])) {
						try {
							expand(files[i], trackDescription);
						} catch (IOException e) {
							Log.w(TAG, "Unable to expand " + files[i], e);
							// The loop goes on with the remaining entries, but build() will return
							// null.
							failed = true;
						}
					} else {
						// A missing title falls back to the file string.
						items.add(new AudioItem(files[i], i < titles.length ? titles[i] : files[i], trackDescription,
								AudioItem.Source.valueOf(type)));
					}
				}
			} finally {
				// Cleared in finally, so it is reset even when valueOf throws.
				running = false;
			}
		}

		private static boolean isRemote(String location) {
			String lower = location.toLowerCase(Locale.US);
			// Only http and https count as remote, in any letter case.
			return lower.startsWith("http://") || lower.startsWith("https://");
		}

		private void expand(String file, String trackDescription) throws IOException {
			boolean remote = isRemote(file);
			String text;
			if (remote) {
				HttpURLConnection connection = (HttpURLConnection) new URL(file).openConnection();
				try {
					text = readText(connection.getInputStream());
				} finally {
					connection.disconnect();
				}
			} else {
				// A local playlist file is read from the assets, under assetPath when it is set.
				text = readText(appContext.getAssets().open(assetPath != null ? assetPath + "/" + file : file));
			}
			// Example: for "lists/a.m3u" the prefix is "lists/", so a relative entry "song.mp3"
			// becomes the asset "lists/song.mp3".
			String folderOfFile = file.lastIndexOf('/') >= 0 ? file.substring(0, file.lastIndexOf('/') + 1) : "";
			// .pls files are parsed by key; every other file is parsed as m3u.
			List<Entry> entries = file.toLowerCase(Locale.US).endsWith(".pls") ? parsePls(text) : parseM3u(text);
			for (Entry entry : entries) {
				if (cancelled) {
					return;
				}
				String location = entry.location;
				AudioItem.Source source;
				if (location.startsWith("file://") || location.startsWith("/")) {
					location = location.startsWith("file://") ? location.substring(7) : location;
					source = AudioItem.Source.FILE;
				} else if (remote || isRemote(location)) {
					location = remote ? new URL(new URL(file), location).toString() : location;
					// A length of -1 marks a live stream.
					source = entry.length == -1 ? AudioItem.Source.STREAM : AudioItem.Source.URL;
				} else {
					location = folderOfFile + location;
					source = AudioItem.Source.ASSET;
				}
				// Without a title, the part of the location after its last slash is used.
				String trackTitle = entry.title != null && entry.title.length() > 0 ? entry.title
						: location.substring(location.lastIndexOf('/') + 1);
				items.add(new AudioItem(location, trackTitle, trackDescription, source));
			}
		}

		/** One entry of a playlist file; a length of -1 marks a live stream. */
		static final class Entry {
			final String location;
			final String title;
			/**
			 * 0 when the playlist file gave no length or an unparsable one.
			 */
			final int length;

			Entry(String location, String title, int length) {
				this.location = location;
				this.title = title;
				this.length = length;
			}
		}

		static List<Entry> parseM3u(String text) {
			List<Entry> entries = new ArrayList<Entry>();
			String title = null;
			int length = 0;
			// Splits on LF or CRLF line ends.
			for (String line : text.split("\r?\n")) {
				line = line.trim();
				if (line.startsWith("#EXTINF:")) {
					// Example: "#EXTINF:-1,Radio" gives length -1 and title "Radio".
					String info = line.substring(8);
					int comma = info.indexOf(',');
					length = parseLength(comma >= 0 ? info.substring(0, comma) : info);
					title = comma >= 0 ? info.substring(comma + 1).trim() : null;
				} else if (line.length() > 0 && !line.startsWith("#")) {
					entries.add(new Entry(line, title, length));
					title = null;
					length = 0;
				}
			}
			return entries;
		}

		static List<Entry> parsePls(String text) {
			// Keyed by number, so entries come out in numeric order whatever the line order;
			// File10 follows File2.
			TreeMap<Integer, String[]> byNumber = new TreeMap<Integer, String[]>();
			for (String line : text.split("\r?\n")) {
				line = line.trim();
				int equals = line.indexOf('=');
				// Skips lines with no '=', lines starting with '=', and section headers such as
				// "[playlist]".
				if (equals <= 0 || line.startsWith(";") || line.startsWith("#")) {
					continue;
				}
				String key = line.substring(0, equals).trim().toLowerCase(Locale.US);
				String value = line.substring(equals + 1).trim();
				// Matches by prefix: "file1" gives field 0 and number "1". Keys such as "version"
				// give -1 and are ignored.
				int field = key.startsWith("file") ? 0 : key.startsWith("title") ? 1 : key.startsWith("length") ? 2 : -1;
				String number = field == -1 ? "" : key.substring(field == 0 ? 4 : field == 1 ? 5 : 6);
				// The suffix must be digits, so a key like "filex" is dropped.
				if (field != -1 && number.matches("\\d+")) {
					String[] values = byNumber.get(Integer.valueOf(number));
					if (values == null) {
						values = new String[3];
						byNumber.put(Integer.valueOf(number), values);
					}
					// A repeated key overwrites the earlier value.
					values[field] = value;
				}
			}
			List<Entry> entries = new ArrayList<Entry>();
			for (String[] values : byNumber.values()) {
				// Numbers without a File value are skipped.
				if (values[0] != null && values[0].length() > 0) {
					entries.add(new Entry(values[0], values[1], values[2] != null ? parseLength(values[2]) : 0));
				}
			}
			return entries;
		}

		private static int parseLength(String value) {
			try {
				// Anything non-numeric gives 0.
				return Integer.parseInt(value.trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		/** The playlist, or null when expanding was cancelled or a playlist file could not be read. */
		public Playlist build() {
			pending = false;
			if (cancelled || failed) {
				return null;
			}
			// Copies the items, so later adds to the builder do not reach the playlist.
			Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
			// A builder made with a null id takes its id from assetPath.
			playlist.id = id != null ? id : assetPath;
			playlist.title = title;
			playlist.folder = assetPath;
			playlist.author = author;
			playlist.url = url;
			playlist.description = description;
			playlist.updated = updated;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			return playlist;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isPending() {
			return pending;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/**
		 * Only sets the flag. A running add() or expand() stops at its next check, and build()
		 * then returns null.
		 */
		public void cancel() {
			cancelled = true;
		}
	}

	/**
	 * A playlist saved as JSON in the app's files folder.
	 */
	public static class PlaylistFile {

		public enum PlaylistFileAction { CANCEL }

		/**
		 * Set from another thread to stop a read or write between tracks.
		 */
		public volatile PlaylistFileAction action;
		public long lastModified;
		private Playlist playlist;
		/**
		 * Null until open() parses a file; read() returns null while it is null.
		 */
		private JSONObject json;
		/**
		 * Set on a parse failure and never cleared.
		 */
		private boolean error;
		private volatile boolean reading;
		private volatile boolean writing;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the saved file; lastModified then tells its age. */
		public void open(Context context, String name) throws IOException {
			File file = new File(context.getFilesDir(), name);
			// A missing file throws before the reading flag is set.
			if (!file.isFile()) {
				throw new FileNotFoundException(file.getPath());
			}
			reading = true;
			try {
				lastModified = file.lastModified();
				// readText closes the stream. A JSONException leaves json null.
				json = new JSONObject(readText(new FileInputStream(file)));
			} catch (JSONException e) {
				error = true;
			} finally {
				reading = false;
			}
		}

		public Playlist read(Context context) {
			// open() must run first; a cancel before reading also gives null.
			if (json == null || isCancelled()) {
				return null;
			}
			reading = true;
			try {
				JSONArray tracks = json.getJSONArray("tracks");
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < tracks.length(); i++) {
					if (isCancelled()) {
						return null;
					}
					JSONObject track = tracks.getJSONObject(i);
					// Text fields fall back to null. "source" is required: a missing one throws
					// JSONException and an unknown one IllegalArgumentException, and both are
					// caught below.
					AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
							track.optString("description", null), AudioItem.Source.valueOf(track.getString("source")));
					item.artist = track.optString("artist", null);
					item.album = track.optString("album", null);
					item.year = track.optString("year", null);
					items.add(item);
				}
				Playlist loaded = new Playlist(items);
				loaded.id = json.optString("id", null);
				loaded.title = json.optString("title", null);
				loaded.author = json.optString("author", null);
				loaded.url = json.optString("url", null);
				loaded.description = json.optString("description", null);
				loaded.updated = json.optString("updated", null);
				loaded.folder = json.optString("folder", null);
				// Both modes are required, just like each track's source.
				loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				return loaded;
			} catch (JSONException | IllegalArgumentException e) {
				error = true;
				return null;
			} finally {
				reading = false;
			}
		}

		/** Writes through a temporary file, so a cancelled or failed write keeps the old file. */
		public void write(Context context, String name) throws IOException {
			writing = true;
			File file = new File(context.getFilesDir(), name);
			File temp = new File(context.getFilesDir(), name + ".tmp");
			try {
				JSONObject out = new JSONObject();
				// org.json drops a key whose value is null, so null fields are left out and come
				// back as null through optString.
				out.put("id", playlist.id).put("title", playlist.title).put("author", playlist.author)
						.put("url", playlist.url).put("description", playlist.description)
						.put("updated", playlist.updated).put("folder", playlist.folder)
						.put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name());
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					if (isCancelled()) {
						// Throwing here sends control to the finally, which deletes the temporary
						// file.
						throw new IOException("Writing " + name + " was cancelled");
					}
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("artist", item.artist)
							.put("album", item.album).put("year", item.year).put("source", item.source.name()));
				}
				out.put("tracks", tracks);
				FileOutputStream stream = new FileOutputStream(temp);
				try {
					// UTF-8 matches the decoding in readText.
					stream.write(out.toString().getBytes("UTF-8"));
				} finally {
					stream.close();
				}
				// The old file is replaced only at this rename. After a successful rename the
				// delete in finally finds no temporary file.
				if (isCancelled() || !temp.renameTo(file)) {
					throw new IOException("Unable to write " + name);
				}
			} catch (JSONException e) {
				// Wrapped so callers handle only IOException.
				throw new IOException(e);
			} finally {
				temp.delete();
				writing = false;
			}
		}

		public boolean isCancelled() {
			return action == PlaylistFileAction.CANCEL;
		}

		public boolean hasError() {
			return error;
		}

		public boolean isReading() {
			return reading;
		}

		public boolean isWriting() {
			return writing;
		}
	}
}
