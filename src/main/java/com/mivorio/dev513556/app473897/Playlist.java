package com.mivorio.dev513556.app473897;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with its play order, current track and modes. Its id, such as
 * "Audioplayer_1585825882_52d5da21d7/playlist_0", is also the asset folder its bundled tracks
 * live in.
 */
public class Playlist {
	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum LoadMode {
		AUTOMATIC
	}

	/**
	 * MANUAL is a Next tap; TRACK_ENDED is the player reaching the end of a track, the only case
	 * in which ONE_TRACK repeats the track.
	 */
	public enum AdvanceReason {
		MANUAL,
		TRACK_ENDED
	}

	/**
	 * Created on first use by ensureInitialized, and shared by every playlist's shuffle.
	 */
	private static Random random;

	public final String id;
	public String title;
	public String description;
	public String image;
	public String author;
	public String album;
	public String genre;
	public String link;
	public long lastModified;
	public final String folder;
	public String ownerClass;
	public LoadMode loadMode = LoadMode.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public boolean continuousPlay = true;
	/** Index of the current track in the list, -1 for none. */
	public int trackIndex = -1;
	/** Position in milliseconds within the current track. */
	public int trackPosition;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	/** The play order: list indexes in the order they play; sequential unless shuffled. */
	private int[] order;

	private Playlist(String id, List<AudioItem> items) {
		// A null id is kept as an empty string, so id.equals in isSamePlaylist never throws.
		this.id = id != null ? id : "";
		this.folder = this.id;
		this.items = items;
		// Order starts as the identity, so position i plays list index i. Its length is fixed to
		// the list size given here.
		order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
	}

	/**
	 * Sets up the random source the shuffles share; called before playlists are compared and
	 * reshuffled.
	 */
	static synchronized void ensureInitialized() {
		// The method is synchronized so that two threads never create separate Random instances.
		if (random == null) {
			random = new Random();
		}
	}

	/**
	 * True when any track in the arrays is a stream or live stream, so the saved playlist is
	 * loaded and expanded by the screen's playlist manager instead of being built at once.
	 */
	static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(trackTypesResId);
		String[] files = res.getStringArray(trackFilesResId);
		// The loop stops at the shorter array, so a type with no file beside it is never checked.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (StreamType.fromString(types[i]) != StreamType.FILE) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex() {
		return trackIndex;
	}

	public boolean isCurrentIndex(int index) {
		// -1 is never current, even while trackIndex is -1.
		return index != -1 && index == trackIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(trackIndex);
	}

	/**
	 * An index outside the list is ignored.
	 */
	public void setCurrentIndex(int index) {
		if (isValidIndex(index)) {
			trackIndex = index;
			// Any change of track restarts at 0 ms, even when index is already the current one.
			trackPosition = 0;
		}
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The same playlist is the one built from the same id, whichever build or load made it.
	 */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && id.equals(other.id);
	}

	/**
	 * True only for this very object, which carries its own current track and shuffle order.
	 */
	public boolean isEqualTo(Object other) {
		return this == other;
	}

	/**
	 * Makes a new random play order. The current track moves to the front of it, so the rest of
	 * the list follows it.
	 */
	public void shuffle() {
		ensureInitialized();
		// Example: with 4 tracks and current 2, the others [0,1,3] shuffle to, say, [3,0,1], and 2
		// is put in front, giving the order [2,3,0,1].
		List<Integer> indexes = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			if (i != trackIndex) {
				indexes.add(i);
			}
		}
		Collections.shuffle(indexes, random);
		// With no current track every index was shuffled, so nothing is prepended and indexes
		// still has order.length entries.
		if (isValidIndex(trackIndex)) {
			indexes.add(0, trackIndex);
		}
		for (int i = 0; i < order.length; i++) {
			order[i] = indexes.get(i);
		}
	}

	private int orderPosition(int index) {
		// In SEQUENTIAL mode, positions equal list indexes; order is read only in SHUFFLE.
		int[] playOrder = shuffleMode == ShuffleMode.SHUFFLE ? order : null;
		for (int i = 0; i < items.size(); i++) {
			if ((playOrder != null ? playOrder[i] : i) == index) {
				return i;
			}
		}
		return -1;
	}

	private int atOrderPosition(int position) {
		return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
	}

	/**
	 * Moves to the next track in play order. ONE_TRACK repeats the current track when it ended;
	 * past the last track ALL_TRACKS starts over and OFF stays put and returns false (end of list).
	 */
	public boolean advance(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		// Only a track ending repeats under ONE_TRACK; a Next tap moves on as it would under OFF.
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(trackIndex)) {
			trackPosition = 0;
			return true;
		}
		int position = orderPosition(trackIndex);
		// With no current track, position is -1, so this picks position 0, the first track in play
		// order.
		if (position + 1 < items.size()) {
			setCurrentIndex(atOrderPosition(position + 1));
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			setCurrentIndex(atOrderPosition(0));
			return true;
		}
		// At the end under OFF or ONE_TRACK, trackIndex and trackPosition stay unchanged.
		return false;
	}

	/**
	 * Moves to the previous track in play order; before the first, ALL_TRACKS goes to the last and
	 * otherwise it stays put and returns false.
	 */
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		int position = orderPosition(trackIndex);
		if (position > 0) {
			setCurrentIndex(atOrderPosition(position - 1));
			return true;
		}
		// This is also reached with no current track (position -1), which then jumps to the last
		// track in play order.
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			setCurrentIndex(atOrderPosition(items.size() - 1));
			return true;
		}
		// No current track and no wrap: start at the first track in play order.
		if (position == -1) {
			setCurrentIndex(atOrderPosition(0));
			return true;
		}
		return false;
	}

	/**
	 * Builds a playlist: on a screen from its context and resource arrays, in a playlist manager
	 * from a loaded playlist's id and title plus the four string arrays (expanding it).
	 */
	public static class PlaylistBuilder {
		public String id;
		public String title;
		public String description;
		public String image;
		public String author;
		public String album;
		public String genre;
		public String link;
		public long lastModified;
		public String ownerClass;
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public boolean continuousPlay = true;
		public int trackIndex = -1;
		public int trackPosition;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * These are volatile so that a cancel() from another thread is seen by the addTracks loop,
		 * and the state getters see current values.
		 */
		private volatile boolean running;
		private volatile boolean cancelled;
		private volatile boolean built;

		public PlaylistBuilder(Context context) {
		}

		public PlaylistBuilder(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public PlaylistBuilder withTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
			Resources res = context.getResources();
			return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
					res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
		}

		/**
		 * One track per file; a missing title, description or type is empty (a file). Entries
		 * with an empty file name are skipped. Stops early once cancelled.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			running = true;
			try {
				// cancelled is checked before each entry; tracks added before the cancel stay in
				// the builder.
				for (int i = 0; i < files.length && !cancelled; i++) {
					// "  a.mp3 " becomes "a.mp3". A skipped blank entry still consumes its index,
					// so titles, descriptions and types stay aligned with files.
					String file = files[i] != null ? files[i].trim() : "";
					if (file.length() == 0) {
						continue;
					}
					items.add(new AudioItem(file, entry(titles, i), entry(descriptions, i),
							StreamType.fromString(entry(trackTypes, i))));
				}
			} finally {
				// This runs on an exception too, so running never stays true.
				running = false;
			}
			return this;
		}

		private static String entry(String[] values, int i) {
			return values != null && i < values.length && values[i] != null ? values[i] : "";
		}

		public Playlist build() {
			built = true;
			// The list is copied, so later addTracks calls do not change a playlist already built.
			Playlist playlist = new Playlist(id, new ArrayList<AudioItem>(items));
			playlist.title = title;
			playlist.description = description;
			playlist.image = image;
			playlist.author = author;
			playlist.album = album;
			playlist.genre = genre;
			playlist.link = link;
			playlist.lastModified = lastModified;
			playlist.ownerClass = ownerClass;
			playlist.loadMode = loadMode;
			playlist.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
			playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
			playlist.continuousPlay = continuousPlay;
			// A saved index outside the list falls back to the first track at 0 ms; an empty list
			// keeps -1.
			if (playlist.isValidIndex(trackIndex)) {
				playlist.trackIndex = trackIndex;
				playlist.trackPosition = trackPosition;
			} else if (playlist.size() > 0) {
				playlist.trackIndex = 0;
			}
			// This runs after trackIndex is set so the restored track leads the new order. The
			// order is never stored, so each build shuffles afresh.
			if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isPending() {
			return !running && !built && !cancelled;
		}

		public boolean isRunning() {
			return running;
		}
	}

	/**
	 * Reads and writes a playlist as JSON in the app's files; the file carries the time it was
	 * written, which the managers compare against a maximum age.
	 */
	public static class PlaylistStore {
		public enum CancelReason {
			NONE,
			STOPPED
		}

		private enum State {
			PENDING,
			RUNNING,
			DONE,
			FAILED
		}

		/**
		 * Set from another thread to stop load between buffer reads.
		 */
		public volatile CancelReason cancelReason = CancelReason.NONE;
		public long timestamp;
		private volatile State state = State.PENDING;
		private Playlist playlist;
		private JSONObject json;

		public PlaylistStore() {
		}

		public PlaylistStore(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return cancelReason != CancelReason.NONE;
		}

		/**
		 * True when the file was read but holds no playlist.
		 */
		public boolean hasFailed() {
			return state == State.FAILED;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		/**
		 * Throws FileNotFoundException when there is no such file. A file that is not a playlist
		 * leaves the store failed; a cancel while reading leaves it cancelled.
		 */
		public void load(Context context, String filename) throws IOException {
			state = State.RUNNING;
			InputStream in = null;
			try {
				in = context.openFileInput(filename);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int count;
				// Cancel is checked before each 4096-byte read, so a cancelled load stops within
				// one buffer.
				while (!isCancelled() && (count = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, count);
				}
				// A cancelled load ends as DONE with json left as it was, so createPlaylist keeps
				// returning what it did before.
				if (isCancelled()) {
					state = State.DONE;
					return;
				}
				json = new JSONObject(bytes.toString("UTF-8"));
				// A missing or non-numeric timestamp throws JSONException, so such a file counts
				// as not a playlist.
				timestamp = json.getLong("timestamp");
				state = State.DONE;
			} catch (JSONException e) {
				// With json null, createPlaylist falls back to the playlist given to the
				// constructor, if any.
				json = null;
				state = State.FAILED;
			} catch (IOException e) {
				state = State.FAILED;
				throw e;
			} finally {
				if (in != null) {
					in.close();
				}
			}
		}

		/**
		 * The playlist read by load, or null before a successful load.
		 */
		public Playlist createPlaylist(Context context) {
			// The no-argument store gives null here.
			if (json == null) {
				return playlist;
			}
			try {
				// Only id and tracks are required (getString and getJSONArray throw); every other
				// key has a default.
				PlaylistBuilder builder = new PlaylistBuilder(json.getString("id"), json.optString("title", null));
				builder.description = json.optString("description", null);
				builder.image = json.optString("image", null);
				builder.author = json.optString("author", null);
				builder.album = json.optString("album", null);
				builder.genre = json.optString("genre", null);
				builder.link = json.optString("link", null);
				builder.lastModified = json.optLong("lastModified");
				builder.ownerClass = json.optString("ownerClass", null);
				// An unknown mode name makes valueOf throw IllegalArgumentException, which is
				// handled below as a failed file.
				builder.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
				builder.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
				builder.continuousPlay = json.optBoolean("continuousPlay", true);
				builder.trackIndex = json.optInt("trackIndex", -1);
				builder.trackPosition = json.optInt("trackPosition");
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
							track.optString("description"), StreamType.fromString(track.optString("streamType")));
					item.artist = track.optString("artist", null);
					item.album = track.optString("album", null);
					item.year = track.optString("year", null);
					builder.items.add(item);
				}
				// build checks the saved trackIndex against the tracks read and reshuffles in
				// SHUFFLE mode.
				playlist = builder.build();
			} catch (JSONException | IllegalArgumentException e) {
				state = State.FAILED;
				playlist = null;
			}
			return playlist;
		}

		/**
		 * Writes the playlist given to the constructor, stamped with the current time.
		 */
		public void save(Context context, String filename) throws IOException {
			state = State.RUNNING;
			try {
				JSONObject out = new JSONObject();
				out.put("timestamp", System.currentTimeMillis());
				out.put("id", playlist.id);
				out.putOpt("title", playlist.title);
				out.putOpt("description", playlist.description);
				out.putOpt("image", playlist.image);
				out.putOpt("author", playlist.author);
				out.putOpt("album", playlist.album);
				out.putOpt("genre", playlist.genre);
				out.putOpt("link", playlist.link);
				out.put("lastModified", playlist.lastModified);
				out.putOpt("ownerClass", playlist.ownerClass);
				// Modes are saved by name so that valueOf in createPlaylist can read them back.
				out.put("shuffleMode", playlist.shuffleMode.name());
				out.put("repeatMode", playlist.repeatMode.name());
				out.put("continuousPlay", playlist.continuousPlay);
				out.put("trackIndex", playlist.trackIndex);
				out.put("trackPosition", playlist.trackPosition);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject track = new JSONObject();
					track.put("uri", item.uri);
					track.putOpt("title", item.title);
					track.putOpt("description", item.description);
					track.put("streamType", item.streamType.name());
					track.putOpt("artist", item.artist);
					track.putOpt("album", item.album);
					track.putOpt("year", item.year);
					tracks.put(track);
				}
				out.put("tracks", tracks);
				// The file is opened only after all the JSON is built, so a JSONException leaves
				// the old file untouched. MODE_PRIVATE replaces any earlier file of that name.
				OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					stream.write(out.toString().getBytes("UTF-8"));
				} finally {
					stream.close();
				}
				state = State.DONE;
			} catch (JSONException e) {
				state = State.FAILED;
				// Wrapped so callers handle a single exception type.
				throw new IOException(e);
			} catch (IOException e) {
				state = State.FAILED;
				throw e;
			}
		}
	}
}
