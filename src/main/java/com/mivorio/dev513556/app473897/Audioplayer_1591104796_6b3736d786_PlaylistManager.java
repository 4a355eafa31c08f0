/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are caught in onStartCommand on the main thread so they can reach work
 * already in progress. Each step records a PlaylistStatus both in a field and in private shared
 * preferences, which lets the static is...() checks read it from any context. Outcomes go out as
 * local broadcasts carrying the filename, playlist id or status name. The static currentPlaylist
 * is the hand-off point: a load or expand replaces it before broadcasting, and expand and save
 * both read it as their input.
 */
package com.mivorio.dev513556.app473897;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists.
 * All the work is done on a separate worker thread so the UI can always remain responsive.
 */
public class Audioplayer_1591104796_6b3736d786_PlaylistManager extends IntentService {
	/**
	 * The four request action strings share this prefix, and the broadcast actions extend it
	 * further with "broadcast.".
	 */
	private static final String ACTION_PREFIX =
			"com.mivorio.dev513556.app473897.Audioplayer_1591104796_6b3736d786.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String EXTRA_FILENAME =
			"com.mivorio.dev513556.app473897.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev513556.app473897.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev513556.app473897.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev513556.app473897.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev513556.app473897.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev513556.app473897.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev513556.app473897.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Name of the shared preferences file that holds the single STATUS key written by setStatus.
	 */
	private static final String PRIVATE_PREFS_PREFIX =
			"com.mivorio.dev513556.app473897.Audioplayer_1591104796_6b3736d786.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = 
			BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = 
			BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	/**
	 * Extras on result broadcasts: the playlist id on loaded, expanded and some error broadcasts,
	 * and PlaylistStatus.name() on error and not-loaded broadcasts.
	 */
	private static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev513556.app473897.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS =
			"com.mivorio.dev513556.app473897.PlaylistManager.extra.STATUS";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";

	/**
	 * Static, so it outlives each service instance; it is set by a successful load or expand, or
	 * by setCurrentPlaylist, and it is the input for expand and save.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread. Nothing resets cancelled, so later load and expand requests
	 * handled by the same instance also end as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistStore store;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcaster;

	public Audioplayer_1591104796_6b3736d786_PlaylistManager() {
		super("Audioplayer_1591104796_6b3736d786_PlaylistManager");
	}

	/**
	 * Builds a load request with a max age of 0, which loadPlaylist treats as accepting any age,
	 * so the stored playlist is used however old it is. Without this extra, onHandleIntent falls
	 * back to one day.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1591104796_6b3736d786_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, fileName);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status, so it works from any context without a reference to a running
	 * service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Loads filename through a new PlaylistStore kept in the field, so onStartCommand and
	 * onDestroy can cancel it. Returns the playlist only when the load neither failed nor was
	 * cancelled and passes the age check. Otherwise it returns null, with the status set to
	 * ERROR_LOADING, NOT_FOUND or STALE, or left at LOADING when cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		store = new Playlist.PlaylistStore();
		if (store != null) {
			try {
				// Taken before load, so the age is measured from the start of this request.
				long now = System.currentTimeMillis();
				
				store.load(this, filename);

				// A cancelled load leaves the status at LOADING and returns null; the caller sorts
				// out the cancelled case. A failed one sets ERROR_LOADING.
				if (store.isCancelled() || store.hasFailed()) {
					// The load was cancelled or failed
					if (store.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Age of the stored data relative to the start of this load; it is negative
					// when the stored timestamp lies in the future.
					long age = now - store.timestamp;

					// A max age of 0 or less accepts any age. Otherwise the age must lie in
					// 0..maxAgeMillis. With the one-day default of 86400000, data saved two days
					// earlier has an age of 172800000 and is STALE, and a negative age is also
					// STALE.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = store.createPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						// Notifies the audio service before onHandleIntent sets currentPlaylist
						// and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}

				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its parent IOException, so a missing file
				// gets its own NOT_FOUND status rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Writes playlist under filename through a new PlaylistStore held in the field, then sets
	 * SAVED and broadcasts. A null playlist, a null or empty filename or an IOException all end at
	 * ERROR_SAVING, with an error broadcast that carries the filename when it is not null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Kept in the field so that onDestroy, seeing status SAVING, leaves this store
			// running.
			store = new Playlist.PlaylistStore(playlist);

			if (store == null) {
				return;
			}
			try {
				store.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);

				// Returning here skips the error path below, which every other path reaches.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	/**
	 * The status name lets receivers tell which operation failed or was cancelled; filename and id
	 * are added only when not null.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}

	private void sendSavedBroadcast(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * Updates the field used in broadcasts and persists the same value for readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PRIVATE_PREFS_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null &&
				prefs.contains(PREF_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
			// name; saveStatus only writes name() values.
			status = PlaylistStatus.valueOf(
					prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PRIVATE_PREFS_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made right after setStatus
				// sees the new value.
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// onCreate runs before onHandleIntent, so the broadcaster is ready for every send below.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// The status becomes LOADING before validation, so an empty filename shows as
				// LOADING until the ERROR_LOADING below.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// A cancel can arrive at any time through onStartCommand. Any of these flags means
				// the result, even a non-null playlist, is discarded and reported as
				// CANCELLED_LOADING.
				if (cancelled || (store != null && store.isCancelled()) || 
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
				} else if (playlist == null) {
					// Broadcast that the playlist was not loaded
					Intent broadcast = new Intent();
					// A null playlist here means failed, missing or stale data, and the status
					// extra says which.
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
				} else {
					if (playlist != null) {
						// Broadcast that the playlist was loaded
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before sending, so receivers that call getCurrentPlaylist see the
						// loaded playlist.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on whatever playlist the last load, expand or setCurrentPlaylist
				// left; without one it fails at once.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				final String playlistId = playlist.id;
				Playlist expandedPlaylist = null;
				// All four resource ids must be supplied. A missing extra reads as 0, which
				// getStringArray cannot resolve, so it throws Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saving follows only when the flag is set and the filename is not empty;
				// savePlaylist rejects a null name itself.
				final boolean saveAfterExpanding = 
						!"".equals(fileName) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (!cancelled) {

					if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// The builder takes the source's id and title, and the lines below
							// copy author, image, album and genre, with the four resource arrays
							// passed to addTracks.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.author = playlist.author;
								expander.image = playlist.image;
								expander.album = playlist.album;
								expander.genre = playlist.genre;
								expandedPlaylist = expander
										.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlist.id);
					return;
				}
				// The builder may be cancelled from the main thread while build runs, and that
				// outcome takes precedence over a null result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				} else if (expandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				} else {
					setStatus(PlaylistStatus.EXPANDED);

					// Passes the expanded playlist, which currentPlaylist is set to afterwards.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						// Broadcast that the play list was expanded
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcast);
					}

					// The save runs within the same request, so its status (SAVING, then SAVED or
					// ERROR_SAVING) overwrites EXPANDED.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, fileName);
					}}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public void onDestroy() {
		// A store that is saving is left alone so the write can complete. A pending or running
		// load is marked STOPPED, and a running or pending expander is cancelled.
		if (status != PlaylistStatus.SAVING && 
				store != null && (store.isRunning() || store.isPending())) { 
			store.cancelReason = Playlist.PlaylistStore.CancelReason.STOPPED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (store != null) {
					store.cancelReason = Playlist.PlaylistStore.CancelReason.STOPPED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any work still running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
