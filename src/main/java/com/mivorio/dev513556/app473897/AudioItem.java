/*
 * A parcelable track whose uri string decides how it is played. An http or https address is
 * remote, and a path with no leading slash and no scheme is an asset. Two items count as the same
 * when their uri and title match.
 */
package com.mivorio.dev513556.app473897;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is a file name relative to the playlist's asset folder, an
 * absolute file path, or a remote http(s) address.
 */
public class AudioItem implements Parcelable {
	/**
	 * Every call to empty() returns this one shared object.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", StreamType.FILE);

	public String uri;
	public String title;
	public String description;
	public StreamType streamType;
	public String artist;
	public String album;
	public String year;

	public AudioItem(String uri, String title, String description, StreamType streamType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.streamType = streamType;
	}

	protected AudioItem(Parcel in) {
		uri = in.readString();
		title = in.readString();
		description = in.readString();
		// The stream type travels as its enum name, so the read order must match writeToParcel,
		// and valueOf throws on an unknown name.
		streamType = StreamType.valueOf(in.readString());
		artist = in.readString();
		album = in.readString();
		year = in.readString();
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == null ? b == null : a.isSameAs(b);
	}

	public boolean isSameAs(AudioItem other) {
		// This item's uri and title must be non-null, or the equals calls throw.
		return other != null && uri.equals(other.uri) && title.equals(other.title);
	}

	public boolean hasUri() {
		return uri != null && uri.length() > 0;
	}

	public boolean isRemote() {
		return hasUri() && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	public boolean isAsset() {
		return hasUri() && !uri.startsWith("/") && !uri.contains("://");
	}

	/**
	 * Only remote addresses are downloadable; assets and absolute paths play from where they are.
	 */
	public boolean isDownloadable() {
		return isRemote();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(streamType.name());
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
