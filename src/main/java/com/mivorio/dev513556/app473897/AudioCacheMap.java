package com.mivorio.dev513556.app473897;

import android.content.Context;
import android.webkit.URLUtil;

import com.mivorio.dev513556.app473897.CacheItem.CacheState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache's entries, keyed by the track's URI. Entries are kept in least recently used
 * order; past the capacity the oldest entry is dropped and its downloaded file deleted. The index
 * is loaded from and saved to a file in the app's files; both poll a DownloadTask so they can be
 * cancelled. The methods are synchronized: the loader, saver and updater run on worker threads.
 */
public class AudioCacheMap {

	/** Told when an entry dropped for capacity had its file deleted, or failed to. */
	public interface DeleteListener {
		void onFileDeleted(String from, String path, boolean success);
	}

	/**
	 * A shared instance: anything added to it is seen by every user of EMPTY.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Written first in the index file. load rejects any other value with IOException, so a format
	 * change needs a new number.
	 */
	private static final int FILE_VERSION = 1;

	volatile DeleteListener deleteListener;
	volatile CacheStatusListener statusListener;

	private final int capacity;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap() {
		this(AudioCacheService.defaultCapacity(), null);
	}

	public AudioCacheMap(int capacity, DeleteListener deleteListener) {
		this.capacity = capacity;
		this.deleteListener = deleteListener;
		// Access order is on, so get moves an entry to the newest end and reads keep it from
		// eviction as much as writes do. containsKey does not move it.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// Runs after each put and removes at most one entry, so size never stays above
				// capacity.
				if (size() > AudioCacheMap.this.capacity) {
					deleteFile(eldest.getKey(), eldest.getValue());
					return true;
				}
				return false;
			}
		};
	}

	private void deleteFile(final String from, CacheItem item) {
		// Only a downloaded, kept entry with a file name has a file to delete.
		if (item.keep  &&  item.fileName.length() > 0) {
			// The path is fixed here because the entry is gone by the time the callback runs.
			final String path = new File(getCacheDirectory(), item.fileName).getAbsolutePath();
			new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
				@Override
				public void onFileDeleted(boolean success) {
					DeleteListener listener = deleteListener;
					if (listener != null) {
						listener.onFileDeleted(from, path, success);
					}
				}
			}).execute(path);
		}
	}

	/** The entry for the key, created in state NONE when missing. */
	private CacheItem entry(String key) {
		CacheItem item = items.get(key);
		// Creating an entry can evict the oldest one and delete its file.
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private void notifyStatus(String key, CacheState state) {
		CacheStatusListener listener = statusListener;
		if (listener != null) {
			listener.onCacheStatusChanged(key, state);
		}
	}

	public synchronized boolean contains(String key) {
		return key != null  &&  items.containsKey(key);
	}

	/** A copy of the entry, so later changes do not show through it; an empty item when missing. */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// The map's own item never leaves the lock, so callers cannot change it unsynchronized.
		return item != null ? item.copy() : CacheItem.empty();
	}

	public synchronized CacheState getStatus(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.state : CacheState.NONE;
	}

	/** Listeners hear of a change of state, including the state of a new entry. */
	public void setStatus(String key, CacheState state) {
		boolean changed;
		synchronized (this) {
			// A new entry is reported even when its state matches the default.
			boolean isNew = !items.containsKey(key);
			CacheItem item = entry(key);
			changed = isNew  ||  item.state != state;
			item.state = state;
		}
		// Listeners run outside the lock, so a listener that calls back into the map or blocks
		// does not hold it.
		if (changed) {
			notifyStatus(key, state);
		}
	}

	/** Marks the entry's file as downloaded and kept, or not; listeners hear of a change. */
	public void setCached(String key, boolean keep) {
		CacheState state;
		synchronized (this) {
			CacheItem item = entry(key);
			// No change means no notification. The state reported is the entry's current one.
			if (item.keep == keep) {
				return;
			}
			item.keep = keep;
			state = item.state;
		}
		notifyStatus(key, state);
	}

	public synchronized boolean isDownloaded(String key) {
		CacheItem item = items.get(key);
		return item != null  &&  item.keep;
	}

	public synchronized void setProgress(String key, int count) {
		entry(key).progress = count;
	}

	public void setProgressStatus(String key, int count, CacheState state) {
		setProgress(key, count);
		setStatus(key, state);
	}

	public synchronized void setFileName(String key, String filename) {
		// null is stored as "", which getFilePath and deleteFile treat as having no file.
		entry(key).fileName = filename != null ? filename : "";
	}

	/** Records a downloaded file by its path; the cache keeps only its name in the cache folder. */
	public synchronized void setPath(String key, String path) {
		// Example: "/x/cache/ab12_song.mp3" is stored as "ab12_song.mp3". getFilePath joins the
		// name with the cache folder again.
		entry(key).fileName = new File(path).getName();
	}

	/** The entry's file name, or an empty string. */
	public synchronized String getCacheFileName(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.fileName : "";
	}

	/**
	 * The path of the entry's file in the cache folder. A name that is no key is taken as a file
	 * name in the cache folder. Empty when the entry has no file yet.
	 */
	public synchronized String getFilePath(String key) {
		if (key == null) {
			return "";
		}
		CacheItem item = items.get(key);
		// Example: an unknown key "x.mp3" gives "<cache folder>/x.mp3", while a known key with an
		// empty name gives "".
		String name = item != null ? item.fileName : key;
		if (name.length() == 0) {
			return "";
		}
		return new File(getCacheDirectory(), name).getAbsolutePath();
	}

	public String getCacheDirectory() {
		return CacheSettings.getCacheDirectory();
	}

	/** A file name for the URI's download: the name the URL gives, after a hash of the whole URI. */
	public String createFileName(String from) {
		return Integer.toHexString(from.hashCode()) + "_" + URLUtil.guessFileName(from, null, null);
	}

	/**
	 * Folds another map's entries into this one. An entry is taken from the other map when this
	 * map has none for its key, or when only the other one's file is downloaded.
	 */
	public void merge(AudioCacheMap other) {
		// The other map's snapshot is taken under its own lock before this lock is taken, so the
		// two locks are never held together. Two maps merging into each other therefore cannot
		// deadlock.
		List<Map.Entry<String, CacheItem>> entries = other.snapshot();
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : entries) {
				CacheItem mine = items.get(entry.getKey());
				if (mine == null  ||  (!mine.keep  &&  entry.getValue().keep)) {
					// The item put here is a copy, so the maps share no CacheItem. These puts can
					// evict entries past capacity and delete their files.
					items.put(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	/**
	 * Entries and items are copied, so save and merge work on a stable list without holding the
	 * lock.
	 */
	private synchronized List<Map.Entry<String, CacheItem>> snapshot() {
		List<Map.Entry<String, CacheItem>> entries = new ArrayList<Map.Entry<String, CacheItem>>(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			entries.add(new java.util.AbstractMap.SimpleEntry<String, CacheItem>(entry.getKey(), entry.getValue().copy()));
		}
		return entries;
	}

	/**
	 * Adds the entries of the index file in the app's files. Throws FileNotFoundException when the
	 * file is missing. When the task is cancelled, nothing is added.
	 */
	public void load(Context context, String filename, DownloadTask task) throws IOException {
		// Entries are read into a separate map, so the file is read without the lock and a
		// cancelled or failing read adds nothing.
		LinkedHashMap<String, CacheItem> loaded = new LinkedHashMap<String, CacheItem>();
		DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
		try {
			int version = in.readInt();
			if (version != FILE_VERSION) {
				throw new IOException("Unknown cache file version " + version);
			}
			// Each entry holds key, file name, keep, progress and state name, in that order. The
			// order must match save.
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				if (task != null  &&  task.isCancelled()) {
					return;
				}
				String key = in.readUTF();
				CacheItem item = new CacheItem();
				item.fileName = in.readUTF();
				item.keep = in.readBoolean();
				item.progress = in.readInt();
				try {
					// The state is stored by name, so renaming a CacheState constant makes older
					// files fail to load.
					item.state = CacheState.valueOf(in.readUTF());
				} catch (IllegalArgumentException e) {
					throw new IOException("Unknown cache state", e);
				}
				loaded.put(key, item);
			}
		} finally {
			in.close();
		}
		synchronized (this) {
			// putAll goes through removeEldestEntry, so past capacity the oldest entries are
			// dropped and their files deleted. Loaded entries replace existing ones with the same
			// key.
			items.putAll(loaded);
		}
	}

	/**
	 * Writes the entries to the index file in the app's files, through a temporary file that
	 * replaces it only when complete. When the task is cancelled, the old file stays.
	 */
	public void save(Context context, String filename, DownloadTask task) throws IOException {
		List<Map.Entry<String, CacheItem>> entries = snapshot();
		String tempName = filename + ".tmp";
		File temp = context.getFileStreamPath(tempName);
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(tempName, Context.MODE_PRIVATE)));
		boolean complete = false;
		try {
			out.writeInt(FILE_VERSION);
			// The count is written before the loop. A cancel mid-loop leaves a short temporary
			// file, which is deleted and never renamed.
			out.writeInt(entries.size());
			for (Map.Entry<String, CacheItem> entry : entries) {
				if (task != null  &&  task.isCancelled()) {
					return;
				}
				CacheItem item = entry.getValue();
				// writeUTF throws UTFDataFormatException, an IOException, for a string over 65535
				// encoded bytes.
				out.writeUTF(entry.getKey());
				out.writeUTF(item.fileName);
				out.writeBoolean(item.keep);
				out.writeInt(item.progress);
				out.writeUTF(item.state.name());
			}
			complete = true;
		} finally {
			out.close();
			if (!complete) {
				temp.delete();
			}
		}
		// The rename replaces the old index only after a complete write. On failure the temporary
		// file is deleted and the old index stays.
		if (!temp.renameTo(context.getFileStreamPath(filename))) {
			temp.delete();
			throw new IOException("Unable to replace " + filename);
		}
	}
}
