package com.mivorio.dev513556.app473897;

/**
 * Told when the state of a cache entry changes.
 */
public interface CacheStatusListener {
	/**
	 * state is the new state of the entry named by from.
	 */
	void onCacheStatusChanged(String from, CacheItem.CacheState state);
}
