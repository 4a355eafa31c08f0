package com.mivorio.dev513556.app473897;

import android.os.Environment;

import java.io.File;

/**
 * Where the audio cache keeps its files, and when it may work.
 */
public final class CacheSettings {

	/** Folder of the downloaded tracks on the shared (external) storage. */
	private static final String CACHE_FOLDER = "MivorioAudioCache";

	/** Queued downloads are restarted by the screens' cache sweep; nothing in the app turns it off. */
	private static final boolean AUTO_DOWNLOAD = true;

	/**
	 * Holds only static settings and is never instantiated.
	 */
	private CacheSettings() {
	}

	/** True while the shared storage that holds the cache folder is mounted for writing. */
	public static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isAutoDownload() {
		return AUTO_DOWNLOAD;
	}

	/**
	 * The folder sits at the root of shared storage. Check isStorageAvailable() before writing
	 * there.
	 */
	static String getCacheDirectory() {
		return new File(Environment.getExternalStorageDirectory(), CACHE_FOLDER).getAbsolutePath();
	}
}
