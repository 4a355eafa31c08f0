/*
 * Points a MediaMetadataRetriever at one bundled asset and returns what readTags builds from its
 * tags. A RuntimeException from the retriever gives null, and the descriptor is closed in every
 * case.
 */
package com.mivorio.dev513556.app473897;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset, opened by the screen with AssetManager.openFd.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {
	public AssetMetadataTask(StreamInfoListener listener) {
		super(listener);
	}

	@Override
	protected StreamInfo doInBackground(AssetFileDescriptor... params) {
		AssetFileDescriptor afd = params[0];
		try {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			// The offset and length limit reading to this asset's own bytes within the file the
			// descriptor opens.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				afd.close();
			} catch (IOException ignored) {
			}
		}
	}
}
