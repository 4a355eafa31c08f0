/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast whose action starts with ACTION_PREFIX. A loaded
 * or expanded playlist is kept in the static currentPlaylist, and expand and save requests read
 * it, so a playlist must be loaded or set before either is sent. Each step records a
 * PlaylistStatus both in the status field and in private SharedPreferences, where the static
 * readStatus helpers let other components query it. Cancel requests are handled in onStartCommand
 * on the main thread, which flags the running store or builder at once instead of waiting in the
 * queue.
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

public class Audioplayer_1591030454_ad1546f471_PlaylistManager extends IntentService {
	/**
	 * Written on the worker thread and read in onDestroy and when building error broadcasts, so it
	 * is volatile to stay visible across threads.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Set by a cancel request and never reset, so every later load or expand request this instance
	 * handles reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the store of the most recent load or save, so onDestroy and a cancel request can reach
	 * the work still in progress.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives a single service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private static final String ACTION_PREFIX = "com.mivorio.dev513556.app473897.Audioplayer_1591030454_ad1546f471.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev513556.app473897.PlaylistManager.";
	private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_LOAD_FINISHED_PLAYLIST_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_LOAD_FAILED_PLAYLIST_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_SAVED_PLAYLIST_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_EXPAND_FINISHED_PLAYLIST_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_CANCEL_PLAYLIST = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String PREFERENCES_NAME = "com.mivorio.dev513556.app473897.Audioplayer_1591030454_ad1546f471.PlaylistManager";
	private static final String PERSISTENCE_KEY_STATUS = "STATUS";
	
	public Audioplayer_1591030454_ad1546f471_PlaylistManager() {
		super(Audioplayer_1591030454_ad1546f471_PlaylistManager.class.getSimpleName());
		// UNKNOWN is only held in memory here; the persisted status keeps its old value until the
		// first request calls setStatus.
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcaster exists only after onCreate, which every send in this class relies on.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a running or pending load gets STOPPED as
		// its cancel reason and a running or pending expansion is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending()))
			loader.cancelReason = Playlist.PlaylistStore.CancelReason.STOPPED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * Creates an intent to trigger the loading of a playlist.
	 * 
	 * @param context
	 *            the context
	 * @param filename
	 *            the local file to load the playlist from
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
				Audioplayer_1591030454_ad1546f471_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the stored playlist however old it is; intents
		// without this extra fall back to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			final String filename;
			final Intent broadcast;
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// 1000*60*60*24 = 86,400,000 ms, one day, used only when the extra is missing.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L*60L*60L*24L);
				final Playlist playlist;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAge);
					// The cancel flag can be raised on the main thread while loadPlaylist runs, so
					// it is checked only after loading returns, and a cancelled load broadcasts an
					// error instead of a result.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								broadcast = new Intent();
								broadcast.setAction(ACTION_LOAD_FINISHED_PLAYLIST_BROADCAST);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced before the broadcast goes out,
								// so a receiver calling getCurrentPlaylist sees the new one.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcast);
							}
						} else {
							// Carries the status loadPlaylist left behind, such as NOT_FOUND,
							// STALE or ERROR_LOADING, so receivers can tell why nothing was
							// loaded.
							broadcast = new Intent(); 
							broadcast.setAction(ACTION_LOAD_FAILED_PLAYLIST_BROADCAST);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcast);
						}
					}
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local so the whole expansion works on one playlist even if the
				// static field is replaced meanwhile.
				final Playlist existingPlaylist = currentPlaylist;
				Playlist playlist = null;
				if (existingPlaylist != null) {
					final String playlistId = existingPlaylist.id;
					// The four ids name string-array resources and default to 0 when absent.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// Saving follows only when the filename extra is not empty and the save flag
					// is true; the filename is captured here for savePlaylist.
					final boolean saveAfterExpanding = !"".equals(filename = intent.getStringExtra(EXTRA_FILENAME))
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, existingPlaylist.id);
						return;
					} else if (existingPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The builder starts from the existing playlist's id and title, and
							// its description, image, author and lastModified are copied over,
							// while the tracks come from the four resource arrays.
							expander = new Playlist.PlaylistBuilder(existingPlaylist.id, existingPlaylist.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = existingPlaylist.description;
								expander.image = existingPlaylist.image;
								expander.author = existingPlaylist.author;
								expander.lastModified = existingPlaylist.lastModified;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					} 
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The service is told about the expanded playlist, which also becomes
						// currentPlaylist below.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							broadcast = new Intent();
							broadcast.setAction(ACTION_EXPAND_FINISHED_PLAYLIST_BROADCAST);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
						// savePlaylist sets its own status, so after a save the persisted status
						// becomes SAVED or ERROR_SAVING instead of EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// Saves whatever playlist is current; with none set, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, which lets a cancel reach a load or
		// expansion that is blocking the worker thread.
		if (intent != null && ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.cancelReason = Playlist.PlaylistStore.CancelReason.STOPPED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service runs onDestroy, which also flags the load and expansion.
			stopSelf();
		}
		// The cancel intent is still queued, but its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The status is persisted as its enum name, which readStatus turns back into a constant.
		saveStatus(PERSISTENCE_KEY_STATUS, status);
	}
	
	private void saveStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences preferences = this.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call from another component right
				// after sees the new value.
				editor.commit();
			}
		}
	}
	
	private void sendSavedBroadcast(String filename) {
		Intent broadcast = new Intent(); 
		broadcast.setAction(ACTION_SAVED_PLAYLIST_BROADCAST);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcast);
	}
	
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent broadcast = new Intent(); 
		broadcast.setAction(ACTION_ERROR_BROADCAST);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Every error broadcast carries the current status, which is what tells an expansion error
		// apart from a load or save error.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcast);
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or an empty or null filename fails at once without touching any file.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The save store goes into the same loader field as loads so a cancel can reach it,
			// but onDestroy leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistStore(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendErrorBroadcast(filename, null);
				}
			}
		}
	}
	
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null; 
		loader = new Playlist.PlaylistStore();
		if (loader != null) {
			try {
				final long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				// A load that is cancelled without failing leaves the status at LOADING;
				// onHandleIntent then sees the cancellation and sets CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					// Loading was cancelled or failed
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Age is measured from the start of this load; for example, a timestamp 10
					// hours earlier gives 36,000,000 ms, within the one-day default, so the
					// playlist counts as fresh, while a timestamp later than startTime gives a
					// negative age and counts as stale unless maxAge is 0 or less.
					final long ageInMillisecs = startTime - loader.timestamp; 
					if (maxAge <= 0 || (ageInMillisecs >= 0 && ageInMillisecs <= maxAge)) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about a fresh playlist here, before onHandleIntent
						// stores it and sends the broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own NOT_FOUND status instead of ERROR_LOADING, so
				// callers can tell an absent playlist from a broken one.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		// With no saved status the result stays UNKNOWN.
		if (preferences != null && preferences.contains(PERSISTENCE_KEY_STATUS))
			status = PlaylistStatus.valueOf(preferences.getString(PERSISTENCE_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// These checks read the persisted status, not the field, so they work from any component
		// and never need a running service instance.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
