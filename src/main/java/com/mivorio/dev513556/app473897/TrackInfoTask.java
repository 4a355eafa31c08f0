package com.mivorio.dev513556.app473897;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track info lookups a screen starts from its progress dialog and cancels with it. The
 * result goes to the listener on the main thread unless the task was cancelled.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, StreamInfo> {
	protected final StreamInfoListener listener;

	protected TrackInfoTask(StreamInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(StreamInfo info) {
		// AsyncTask does not call this after cancel(), so a cancelled lookup never reaches the
		// listener. A null result is passed on as a failure.
		listener.onLoaded(info);
	}

	/**
	 * Reads title, artist, album and year from a retriever whose data source is set, then releases
	 * it. A file without any of them gives StreamInfo.empty().
	 */
	static StreamInfo readTags(MediaMetadataRetriever retriever) {
		try {
			String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			if (year == null) {
				// Vorbis comments carry the year as DATE.
				year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
			}
			// Only when all four are missing. A single tag present gives a StreamInfo with the
			// other fields null.
			if (title == null && artist == null && album == null && year == null) {
				return StreamInfo.empty();
			}
			return new StreamInfo(title, artist, album, year);
		} finally {
			try {
				// Runs even when extraction throws. The IOException that release() declares is
				// dropped, so tags already read are still returned.
				retriever.release();
			} catch (IOException ignored) {
			}
		}
	}
}
