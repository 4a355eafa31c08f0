package com.mivorio.dev513556.app473897;

/**
 * The state a playlist manager last reached; stored by name in its shared preferences and sent in
 * its broadcasts.
 */
public enum PlaylistStatus {
	/**
	 * Stored by name: renaming a constant stops it matching values already stored.
	 */
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
