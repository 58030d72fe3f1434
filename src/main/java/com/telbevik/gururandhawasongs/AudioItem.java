/*
 * Holds one track's uri, display text, optional tags and source, and travels between components as
 * a Parcelable. Sameness is judged by source, uri and title alone, so tags and description play no
 * part. writeToParcel and CREATOR must keep the same order of seven strings, with the source
 * written by its enum name.
 */
package com.telbevik.gururandhawasongs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

	/** Where a track comes from; the names are the values of the *_track_types arrays. */
	public enum Source {
		ASSET, FILE, URL, STREAM, PLAYLIST;

		public boolean isLive() {
			return this == STREAM;
		}
	}

	private static final AudioItem NONE = new AudioItem("", "", "", Source.ASSET);

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public Source source;

	public AudioItem(String uri, String title, String description, Source source) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	public static AudioItem none() {
		return NONE;
	}

	public boolean isAsset() {
		return source == Source.ASSET;
	}

	/** A remote file that can be downloaded. */
	public boolean isCacheable() {
		return source == Source.URL;
	}

	/** Remote tracks are shared with their address. */
	public boolean showsUri() {
		return source == Source.URL || source == Source.STREAM;
	}

	public boolean isSameAs(AudioItem other) {
		// The null-aware equal lets a missing uri or title match only another missing one.
		return other != null && source == other.source && equal(uri, other.uri) && equal(title, other.title);
	}

	public static boolean isSameTrack(AudioItem a, AudioItem b) {
		// Two nulls or one object count as the same track; a null a against a non-null b does not.
		return a == b || (a != null && a.isSameAs(b));
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(source.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// The source starts as null here and is set from the last string, after the tags,
			// following the write order.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.source = Source.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
