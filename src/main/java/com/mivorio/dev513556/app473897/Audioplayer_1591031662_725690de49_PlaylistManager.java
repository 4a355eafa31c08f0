/*
 * Runs playlist load, expand and save requests one at a time on a background worker, reporting
 * each outcome through local broadcasts and through a status persisted in private shared
 * preferences. A load reads a stored playlist and accepts it only when it is young enough. It then
 * hands it to AudioService and makes it the static current playlist. An expand rebuilds that
 * current playlist with tracks from string-array resources and can then save it, and a save writes
 * the current playlist to a named file. Cancel requests act at once in onStartCommand and set
 * flags that the worker checks between steps, while the static status helpers let other components
 * poll progress through the same preference key.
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

public class Audioplayer_1591031662_725690de49_PlaylistManager extends IntentService {

    /**
     * Name of the preferences file holding the last status; this value plus a dot also prefixes
     * every ACTION_ constant below, which getActionPrefix relies on.
     */
    private static final String PREFS_FILE = "com.mivorio.dev513556.app473897.Audioplayer_1591031662_725690de49.PlaylistManager";

    public static final String ACTION_LOAD = "com.mivorio.dev513556.app473897.Audioplayer_1591031662_725690de49.PlaylistManager.action.LOAD";

    public static final String EXTRA_FILENAME = "com.mivorio.dev513556.app473897.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev513556.app473897.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Zero or a negative value turns off the age check in loadPlaylist, so any stored playlist is
     * accepted however old.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev513556.app473897.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Sent on error and not-loaded broadcasts so receivers can tell causes apart, for example
     * STALE from NOT_FOUND.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev513556.app473897.PlaylistManager.extra.STATUS";

    public static final String ACTION_EXPAND = "com.mivorio.dev513556.app473897.Audioplayer_1591031662_725690de49.PlaylistManager.action.EXPAND";
    /**
     * Resource ids of four string arrays that are read together and passed as one call to
     * addTracks when expanding.
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev513556.app473897.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev513556.app473897.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev513556.app473897.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev513556.app473897.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String ACTION_SAVE = "com.mivorio.dev513556.app473897.Audioplayer_1591031662_725690de49.PlaylistManager.action.SAVE";

    /**
     * Honoured only when EXTRA_FILENAME is not the empty string; the expanded playlist is then
     * saved under that name.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev513556.app473897.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String ACTION_CANCEL = "com.mivorio.dev513556.app473897.Audioplayer_1591031662_725690de49.PlaylistManager.action.CANCEL";

    public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev513556.app473897.Audioplayer_1591031662_725690de49.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev513556.app473897.Audioplayer_1591031662_725690de49.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev513556.app473897.Audioplayer_1591031662_725690de49.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev513556.app473897.Audioplayer_1591031662_725690de49.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = "com.mivorio.dev513556.app473897.Audioplayer_1591031662_725690de49.PlaylistManager.broadcast.ERROR";

    /**
     * The volatile fields are written on one thread and read on another: onStartCommand and
     * onDestroy run on the main thread, onHandleIntent on the worker, so each side sees the
     * other's latest value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by ACTION_CANCEL and not cleared afterwards in this instance, so any later load or
     * expand handled by the same instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * The store and builder of the task now running, kept so cancel and destroy can reach them
     * from the main thread; each new load or save replaces the store.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Static so it outlives each service instance: load and expand set it, expand uses it as its
     * base, save writes it out, and other classes reach it through getCurrentPlaylist and
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1591031662_725690de49_PlaylistManager() {
        super("Audioplayer_1591031662_725690de49_PlaylistManager");
    }

    /**
     * Keeps the in-memory status used by broadcasts and persists it under the STATUS key, where
     * readStatus can see it from any Context.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * The broadcast always carries the current status, so setStatus must run before this; filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit blocks until the value is written; every caller reaches this through setStatus on the
     * worker thread, so the wait does not hold up the main thread.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    // Cancel running tasks, except a save in progress
    @Override
    public void onDestroy() {
        // While status is SAVING the store is left alone; otherwise a pending or running store
        // gets STOPPED as its cancel reason.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.isPending() || playlistStore.isRunning()) {
                    playlistStore.cancelReason = Playlist.PlaylistStore.CancelReason.STOPPED;
                }
            }
        }
        // The expander is cancelled whatever the status, and onHandleIntent then sees isCancelled
        // and reports CANCELLED_EXPANDING.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // reaches the running store and builder while the worker is still busy with an earlier
            // intent; the queued cancel intent is later ignored in onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.cancelReason = Playlist.PlaylistStore.CancelReason.STOPPED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service, which in turn runs onDestroy and its own cancellation
                // pass.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591031662_725690de49_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the age check, so a load started through this intent accepts the stored
        // playlist at any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when it loaded, was not cancelled and passed the age check;
     * otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with status left at
     * LOADING after a cancel without failure.
     */
    private Playlist loadPlaylist(String filename, long requestedMaxAgeMS) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null) {
            try {
                // The time is taken before the read, so the age is measured from when the request
                // started rather than after a slow load.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!(playlistStore.isCancelled() || playlistStore.hasFailed())) {
                    long ageMS = now - playlistStore.timestamp;
                    // Example with a limit of 1,000 ms: age 500 gives FRESH, age 1,500 gives
                    // STALE, and a negative age (timestamp ahead of the clock) also gives STALE.
                    if (requestedMaxAgeMS <= 0L || (ageMS >= 0L && ageMS <= requestedMaxAgeMS)) {
                        playlist = playlistStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent sends the loaded
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException each end in ERROR_SAVING and an
     * error broadcast; on success SAVED is stored before the saved broadcast, so a receiver
     * calling readStatus sees the final status.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean complete = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set before the store exists, so onDestroy leaves this write alone from the
            // start.
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistStore(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    complete = true;
                    broadcastSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!complete) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // Common prefix of this service's intent actions
    public static String getActionPrefix() {
        return PREFS_FILE + ".";
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 86,400,000 ms default applies only when the extra is absent;
                // createLoadIntent always sets 0.
                long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMS);
                    // Cancellation is checked before the result, so even a playlist that did load
                    // is not made current when any of the three cancel signals is set.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on a successful, uncancelled load.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // Reached for STALE, NOT_FOUND and ERROR_LOADING outcomes; the status
                        // extra tells which one.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the static current playlist, so a load or setCurrentPlaylist
                // must come first; without one the request ends as ERROR_EXPANDING with no ids in
                // the broadcast.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    Playlist playlist = null;
                    String playlistID = oldPlaylist.id;
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveAsFilename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = !"".equals(saveAsFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked once before building; a cancel arriving during the build is seen
                    // through expander.isCancelled afterwards.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else {
                        if (oldPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResID);
                                    String[] titles = res.getStringArray(titlesResID);
                                    String[] descriptions = res.getStringArray(descriptionsResID);
                                    String[] trackTypes = res.getStringArray(trackTypesResID);
                                    // Only the id, title, track index, repeat and shuffle modes
                                    // and track position are taken from the old playlist; the
                                    // tracks passed in come from the four resource arrays.
                                    expander.trackIndex = oldPlaylist.trackIndex;
                                    expander.repeatMode = oldPlaylist.repeatMode;
                                    expander.shuffleMode = oldPlaylist.shuffleMode;
                                    expander.trackPosition = oldPlaylist.trackPosition;
                                    playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (playlist != null) {
                        // On success the order is status, AudioService, then currentPlaylist and
                        // the broadcast, then the optional save, whose own SAVED or ERROR_SAVING
                        // status replaces EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, saveAsFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and turns a null current playlist or a missing
                // filename into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
     * the stored string names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * These read the persisted status, so they report the last setStatus from any service instance
     * rather than checking that a task is actually running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
