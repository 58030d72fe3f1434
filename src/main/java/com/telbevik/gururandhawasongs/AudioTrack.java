package com.telbevik.gururandhawasongs;

/**
 * The status of a live stream as its server reports it.
 */
public class AudioTrack {
	private static final AudioTrack EMPTY = new AudioTrack("");

	/**
	 * The counts stay 0 until set; EMPTY never sets them.
	 */
	public int online;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	private final String songTitle;

	/**
	 * Package-private; the title cannot change after construction.
	 */
	AudioTrack(String songTitle) {
		this.songTitle = songTitle;
	}

	/** Stands for "no status"; compared by identity. */
	public static AudioTrack empty() {
		return EMPTY;
	}

	/** The title of the song playing now. */
	public String getInfoText() {
		return songTitle;
	}
}
