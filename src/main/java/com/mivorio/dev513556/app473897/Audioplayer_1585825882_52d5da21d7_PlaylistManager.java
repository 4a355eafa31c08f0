/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome as a local broadcast. onHandleIntent picks a branch by intent action. Load reads a file
 * through a PlaylistStore and checks how old it is. Expand builds a new playlist from the
 * currently loaded one plus four resource string arrays, and can then save it. Save writes the
 * loaded playlist. The current playlist sits in a static field that load and expand replace, and
 * every status change is written to both a field and shared preferences so other components can
 * poll it. Cancel requests are acted on in onStartCommand.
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

public class Audioplayer_1585825882_52d5da21d7_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and by the static accessors. A successful load or expand replaces
	 * it, expand uses it as its base, and save writes it out.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Volatile because the worker thread writes it while onDestroy on the main thread reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the store for the most recent load or save, so cancel and onDestroy can mark it
	 * stopped while it runs.
	 */
	private volatile Playlist.PlaylistStore fileLoader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a cancel request and never cleared, so it stays set for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager localBroadcastManager;

	public Audioplayer_1585825882_52d5da21d7_PlaylistManager() {
		super("Audioplayer_1585825882_52d5da21d7_PlaylistManager");
	}
	
	/**
	 * The zero max age overrides the one-day default that onHandleIntent applies when the extra is
	 * absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1585825882_52d5da21d7_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero means that the age check is always passed.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Takes the time before loading and compares it with the store's timestamp. Returns null when
	 * the file is stale, the load failed or was cancelled, or an exception was caught. A cancelled
	 * load that has not failed leaves the status at LOADING for the caller's cancellation check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		fileLoader = new Playlist.PlaylistStore();
		if (fileLoader != null) {
			try {
				long timeNow = System.currentTimeMillis();
				fileLoader.load(this, filename);
				if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
					long age = timeNow - fileLoader.timestamp;
					// Example: with a max age of 86400000 and a timestamp two hours old, age is
					// 7200000, which is in range, so the result is FRESH. A timestamp later than
					// now gives a negative age, which counts as stale unless max age is zero or
					// less.
					if ((maxAgeMillis <= 0)	|| ((age >= 0) && (age <= maxAgeMillis))) {
						playlist = fileLoader.createPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService hears of the playlist before onHandleIntent stores it in
						// the static field and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (fileLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the persisted status, so any component can check progress without binding. A stored
	 * string that is not a constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_TAG, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PLAYLIST_MANAGER_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * Used as the preferences file name and as the prefix for action and broadcast names.
	 */
	static final String PREFERENCES_TAG = "com.mivorio.dev513556.app473897.Audioplayer_1585825882_52d5da21d7.PlaylistManager";

	public static String getActionPrefix() {
		return PREFERENCES_TAG + ".";
	}
	/**
	 * PREFERENCES_TAG is a compile-time constant, so getActionPrefix sees its value even during
	 * static initialisation.
	 */
	static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	/**
	 * This prefix differs from the action prefix, so senders must use these constants rather than
	 * building names.
	 */
	static final String EXTRA_PREFIX = "com.mivorio.dev513556.app473897.PlaylistManager.extra.";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS"; /* long */
	static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME"; /* String */
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID"; /* int */
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID"; /* int */
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID"; /* int */
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID"; /* int */
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING"; /* boolean */
	static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS"; /* String */
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID"; /* String */

	static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX+"ERROR";
	
	static final String PLAYLIST_MANAGER_STATUS = "STATUS";
	
	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audioplayer_1585825882_52d5da21d7_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * These helpers report the last persisted status, which stays in place until the next
	 * setStatus call.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus stat = readStatus(context);
		return (stat == PlaylistStatus.LOADING) || (stat == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus stat = readStatus(context);
		return (stat == PlaylistStatus.SAVING) || (stat == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Only the expander is cancelled directly. The load store is just marked STOPPED, and only
	 * when no save is running.
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to run to completion.
		if (status != PlaylistStatus.SAVING) {
			if (fileLoader != null) {
				if (fileLoader.isPending() || fileLoader.isRunning()) {
					fileLoader.cancelReason = Playlist.PlaylistStore.CancelReason.STOPPED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = null;
				// When the extra is missing, the maximum age defaults to one day in milliseconds.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename != null) && (!filename.equals(""))) {
					playlist = loadPlaylist(filename, maxAge);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return; // no playlist, nowhere to go
				}
				// Cancellation is checked after the load returns and wins over any result.
				if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
					// The load was cancelled while it was running.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent bi = new Intent();
						bi.setAction(BROADCAST_PLAYLIST_LOADED);
						bi.addCategory(Intent.CATEGORY_DEFAULT);
						setLoadedPlaylist(playlist);
						bi.putExtra(EXTRA_FILENAME, filename);
						bi.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(bi);
					}
				}
				else {
					// The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
					// apart.
					Intent bi = new Intent();
					bi.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					bi.addCategory(Intent.CATEGORY_DEFAULT);
					bi.putExtra(EXTRA_STATUS, status.name());
					bi.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(bi);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expanding requires a playlist already loaded. Without one, the status becomes
				// ERROR_EXPANDING and the error broadcast carries neither filename nor id.
				Playlist basePlaylist = getLoadedPlaylist();
				String basePlaylistId = null;
				if (basePlaylist != null) {
					basePlaylistId = basePlaylist.id;
					// All four ids must name string arrays. The zero defaults are passed to
					// getStringArray unchanged.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, so with the flag set savePlaylist ends in
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					// Expand the loaded playlist into a new playlist built from the resource arrays.
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else {
						if (basePlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								// The builder keeps the base playlist's id and title.
								expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
								if (expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									// Copy some of the values up from the loaded playlist to the new builder
									expander.description = basePlaylist.description;
									expander.image = basePlaylist.image;
									expander.author = basePlaylist.author;
									expander.link = basePlaylist.link;
									expandedPlaylist = expander
											.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// A cancel that arrives while tracks are being added is detected here, after
					// build has returned.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
						return;
					}
					// On success, AudioService is notified first, then the static playlist is
					// replaced and broadcast, and only then is the new playlist optionally saved.
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent bi = new Intent();
							bi.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bi.addCategory(Intent.CATEGORY_DEFAULT);
							setLoadedPlaylist(expandedPlaylist);
							bi.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(bi);
						}
						
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Pick up the filename from the intent
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Choose the playlist to save
				Playlist saveable = getLoadedPlaylist();
				// Do the save
				savePlaylist(saveable, filename);
				
			} else if	(ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}
	
	/**
	 * Success returns early. Any guard failure or IOException falls through to ERROR_SAVING and an
	 * error broadcast. Replacing fileLoader makes onDestroy skip this store while the status is
	 * SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			fileLoader = new Playlist.PlaylistStore(playlist);
			if (fileLoader != null) {
				try {
					fileLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Broadcast back the filename.
					broadcastPlaylistSaved(filename);
					return;
					
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);

	}
	
	/**
	 * The field serves this instance, and the preference serves readStatus callers elsewhere.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storePreference(PLAYLIST_MANAGER_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent bi = new Intent();
		bi.setAction(BROADCAST_PLAYLIST_SAVED);
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(bi);
	}
	
	private void storePreference(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_TAG, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus that follows sees the new status.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String id) {
		// The filename or id can be null if unknown; each is only added when given.
		Intent bi = new Intent();
		bi.setAction(BROADCAST_ERROR);
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, so receivers learn which step failed.
		bi.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			bi.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			bi.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		localBroadcastManager.sendBroadcast(bi);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// A cancel request stops a running load or expand, then stops the service.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileLoader != null) {
					fileLoader.cancelReason = Playlist.PlaylistStore.CancelReason.STOPPED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is queued as well, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
