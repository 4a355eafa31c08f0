package com.mivorio.dev513556.app473897;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track that is not live: a file path or an http(s) address.
 */
public class StreamMetadataTask extends TrackInfoTask<String> {
	public StreamMetadataTask(StreamInfoListener listener) {
		super(listener);
	}

	@Override
	protected StreamInfo doInBackground(String... params) {
		// A null address throws here and, like any RuntimeException below, gives a null (failed)
		// result.
		String uri = params[0];
		try {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			// Network addresses take the overload with a header map; anything else is read as a
			// local path.
			if (uri.startsWith("http://") || uri.startsWith("https://")) {
				retriever.setDataSource(uri, new HashMap<String, String>());
			} else {
				retriever.setDataSource(uri);
			}
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		}
	}
}
