package com.mivorio.dev513556.app473897;

import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The phone's audio hardware under Robolectric: every data source the app opens (an asset, a file
 * or a stream address) plays, three seconds long, prepared at once.
 */
public final class PhonePlayer {
	private PhonePlayer() {
	}

	public static void install() {
		// Duration 3000 ms, preparation delay 0, so prepare completes at once.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 0));
	}
}
