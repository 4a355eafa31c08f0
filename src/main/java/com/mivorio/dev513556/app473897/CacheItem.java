package com.mivorio.dev513556.app473897;

/**
 * One entry of the audio cache: the state of a track's URI, its file in the cache folder, whether
 * that file is downloaded and kept, and the playback position.
 */
public class CacheItem {

	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public CacheState state = CacheState.NONE;
	/** True when the file is downloaded and kept in the cache folder. */
	public boolean keep;
	/** Name of the file in the cache folder, empty until a download is started. */
	public String fileName = "";
	public int progress;

	/**
	 * A new entry has state NONE, keep false, an empty fileName and progress 0.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}

	/**
	 * A separate entry with the same four fields, so later changes to the copy do not reach the
	 * original.
	 */
	final CacheItem copy() {
		CacheItem item = new CacheItem();
		item.state = state;
		item.keep = keep;
		item.fileName = fileName;
		item.progress = progress;
		return item;
	}
}
