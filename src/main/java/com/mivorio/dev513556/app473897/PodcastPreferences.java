package com.mivorio.dev513556.app473897;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's podcast playback preferences, kept in the app's default shared preferences.
 */
public final class PodcastPreferences {
	/**
	 * The stored value is a type's name. Changing this key makes existing choices read as STREAM.
	 */
	static final String KEY_STREAM_TYPE = "podcast_stream_type";

	private PodcastPreferences() {
	}

	/**
	 * The stream type tracks are played as; STREAM until another is stored.
	 */
	public static StreamType getStreamType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(KEY_STREAM_TYPE, StreamType.STREAM.name());
		return StreamType.fromString(name);
	}
}
