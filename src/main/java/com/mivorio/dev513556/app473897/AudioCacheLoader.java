package com.mivorio.dev513556.app473897;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache index file from the app's files into a new AudioCacheMap, registers the map with
 * AudioCacheService under the file's name and reports LOADED, FILE_NOT_FOUND, ERROR or CANCELLED.
 * Each broadcast carries the request's extras (the file name and the merge-and-delete flag).
 */
public class AudioCacheLoader extends IntentService {

	private LocalBroadcastManager broadcastManager;
	/**
	 * volatile: onDestroy reads it on the main thread while onHandleIntent sets it on the worker
	 * thread.
	 */
	private volatile DownloadTask loadTask;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running load stops at its next check and reports CANCELLED
		DownloadTask task = loadTask;
		if (task != null) {
			task.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		// A request with no file name reports ERROR with its extras and loads nothing.
		if (filename == null  ||  filename.length() == 0) {
			broadcast(BROADCAST_ERROR, intent);
			return;
		}
		AudioCacheMap cache = new AudioCacheMap();
		DownloadTask task = new CancelSignal();
		loadTask = task;
		try {
			// load returns normally when cancelled, having added nothing, so cancellation is
			// checked after it.
			cache.load(this, filename, task);
			if (task.isCancelled()) {
				broadcast(BROADCAST_CANCELLED, intent);
			} else {
				// Only a fully read map is registered. After a cancel or an error, registerCache
				// is never called.
				AudioCacheService.registerCache(filename, cache);
				broadcast(BROADCAST_LOADED, intent);
			}
		} catch (FileNotFoundException e) {
			broadcast(BROADCAST_FILE_NOT_FOUND, intent);
		} catch (IOException e) {
			e.printStackTrace();
			broadcast(BROADCAST_ERROR, intent);
		} finally {
			loadTask = null;
		}
	}

	private void broadcast(String action, Intent request) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The extras are copied so receivers can tell which file the report is about.
		if (request.getExtras() != null) {
			intent.putExtras(request.getExtras());
		}
		broadcastManager.sendBroadcast(intent);
	}

	static final String BROADCAST_LOADED = "com.mivorio.dev513556.app473897.AudioCacheLoader.broadcast.LOADED";
	static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev513556.app473897.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	static final String BROADCAST_ERROR = "com.mivorio.dev513556.app473897.AudioCacheLoader.broadcast.ERROR";
	static final String BROADCAST_CANCELLED = "com.mivorio.dev513556.app473897.AudioCacheLoader.broadcast.CANCELLED";
}
