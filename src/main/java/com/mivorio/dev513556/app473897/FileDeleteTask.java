package com.mivorio.dev513556.app473897;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the outcome on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onFileDeleted(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// An empty path list counts as failure. A path whose file is already absent counts as
		// deleted.
		boolean deleted = paths.length > 0;
		for (String path : paths) {
			File file = new File(path);
			deleted &= file.delete() || !file.exists();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		// A null callback is allowed, and the result is then dropped.
		if (callback != null) {
			callback.onFileDeleted(deleted);
		}
	}
}
