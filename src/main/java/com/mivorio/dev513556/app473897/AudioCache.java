package com.mivorio.dev513556.app473897;

import android.app.PendingIntent;

/**
 * The audio cache as its clients use it: downloads, deletes, entry states and the cache files.
 * AudioCacheService implements it.
 */
public interface AudioCache {
	boolean downloadSimple(String from);

	boolean download(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	boolean deleteFromCache(String from);

	void setProgress(String key, int count);

	void setProgressStatus(String key, int count, CacheItem.CacheState state);

	void setStatus(String key, CacheItem.CacheState state);

	void setKeep(String key, boolean keep);

	/**
	 * In AudioCacheMap the same call takes either an entry's key or a bare file name in the cache
	 * folder.
	 */
	String getFilePath(String filename);

	String getCacheFileName(String key);

	String getCacheDirectory();

	CacheItem getCacheItem(String key);

	boolean isInCache(String key);

	boolean isDownloaded(String key);

	void setCurrentCache(String filename);

	void mergeAndDelete(String filename);
}
