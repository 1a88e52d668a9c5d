/*
 * Holds a track's fixed identity (uri, title, description and source) plus artist, album and year
 * fields that can be set later. It travels between components as a Parcelable. Tracks are compared
 * by source and uri only.
 */
package com.bratevio.LaguUpindanIpinTerbaru;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. An asset's uri is a path relative to the playlist's folder; a remote
 * file's or a live stream's uri is its URL.
 */
public class AudioItem implements Parcelable {
	/**
	 * The track types of the resource arrays and of the saved playlist file.
	 */
	public enum Source {
		/**
		 * The strings are what fromType compares; the parcel uses the constant names instead.
		 */
		ASSET("asset"), REMOTE("remote"), STREAM("stream");

		final String type;

		Source(String type) {
			this.type= type;
		}

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/**
		 * An unknown type counts as a remote file.
		 */
		static Source fromType(String type) {
			for(Source source : values())
				if(source.type.equals(type))
					return source;
			// Also covers a null type, since the comparison is made on the constant's own string.
			return REMOTE;
		}
	}

	/**
	 * Every call to empty() returns this single instance.
	 */
	private static final AudioItem EMPTY= new AudioItem("", "", "", Source.REMOTE);

	public final String uri;
	public final String title;
	public final String description;
	public final Source source;
	public String artist;
	public String album;
	public String year;

	public AudioItem(String uri, String title, String description, Source source) {
		this.uri= uri;
		this.title= title;
		this.description= description;
		this.source= source;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return source == Source.ASSET;
	}

	/**
	 * Only a remote file can be cached; assets and live streams cannot.
	 */
	public boolean isCacheable() {
		return source == Source.REMOTE;
	}

	/**
	 * Remote files and streams have URLs to share; an asset's uri is a relative path.
	 */
	public boolean isShareable() {
		return source != Source.ASSET;
	}

	/**
	 * Two items match when they play the same uri from the same kind of source.
	 */
	public boolean matches(AudioItem other) {
		// Title and description do not count. The same URL as REMOTE and as STREAM does not match.
		return other != null && source == other.source && uri.equals(other.uri);
	}

	public static boolean same(AudioItem a, AudioItem b) {
		// Two nulls are the same. A null and a non-null item are not, in either order, because
		// matches() rejects a null argument.
		return a == b || (a != null && a.matches(b));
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
		// name() is paired with valueOf() when reading, which throws if a constant's name is not
		// found.
		out.writeString(source.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR= new Parcelable.Creator<AudioItem>() {
		public AudioItem createFromParcel(Parcel in) {
			// Arguments are evaluated left to right, so the reads follow writeToParcel's order:
			// uri, title, description, source, then artist, album and year.
			AudioItem item= new AudioItem(in.readString(), in.readString(), in.readString(), Source.valueOf(in.readString()));
			item.artist= in.readString();
			item.album= in.readString();
			item.year= in.readString();
			return item;
		}

		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
