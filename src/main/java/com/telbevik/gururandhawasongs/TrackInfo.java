package com.telbevik.gururandhawasongs;

/**
 * The tags read from a track.
 */
public class TrackInfo {
	/**
	 * Each field is null when the track lacks that tag.
	 */
	public String artist;
	public String album;
	public String year;
}
