package com.mivorio.dev513556.app473897;

/**
 * What a track info lookup found: for a live stream the server's status (Shoutcast 7.html), for a
 * file its tags. The shared empty instance, compared by identity, stands for nothing known.
 */
public class StreamInfo {
	/**
	 * Its fields are public: a write to them shows in every empty() result.
	 */
	private static final StreamInfo EMPTY = new StreamInfo("", "", "", "");

	/** Nonzero while the server has a source on air. */
	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	/** In kbit/s. */
	public int bitrate;
	private String nowPlaying = "";

	public String title;
	public String artist;
	public String album;
	public String year;

	/**
	 * Status constructor: title, artist, album and year stay null.
	 */
	StreamInfo(int status, int currentListeners, int uniqueListeners, int peakListeners, int maxListeners,
			int bitrate, String nowPlaying) {
		this.status = status;
		this.currentListeners = currentListeners;
		this.uniqueListeners = uniqueListeners;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
		this.nowPlaying = nowPlaying;
	}

	/**
	 * Tags constructor: any of the four may be null when the file lacks that tag. The counts and
	 * bitrate stay 0, and nowPlaying stays "".
	 */
	StreamInfo(String title, String artist, String album, String year) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	public static StreamInfo empty() {
		return EMPTY;
	}

	/**
	 * The title the stream is playing now; empty when the server names none.
	 */
	public String getNowPlaying() {
		return nowPlaying;
	}
}
