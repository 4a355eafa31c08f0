/*
 * Runs load, expand and save requests for playlists one at a time on the IntentService worker
 * thread, while a cancel request is acted on at once in onStartCommand by setting flags the worker
 * checks. Each step records a PlaylistStatus both in a volatile field and in private shared
 * preferences, so other components can read it through readStatus and the is... helpers. Results
 * go out as local broadcasts. A successful load or expand also replaces the static shared
 * playlist, which expand reads as its source and save writes to disk. The store and expander
 * fields hold the current operation's helper so that cancel and onDestroy can reach it.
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
 * An {@link android.app.IntentService} subclass for loading, saving and expanding (building) playlists.
 */
public class Audioplayer_1591028937_bd5afc1205_PlaylistManager extends IntentService {

    // Extras
    private static final String EXTRA_PREFIX = "com.mivorio.dev513556.app473897.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";

    // Actions
    private static final String ACTION_PREFIX = "com.mivorio.dev513556.app473897.Audioplayer_1591028937_bd5afc1205.PlaylistManager.";
    private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
    private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";

    // Broadcasts
    private static final String BROADCAST_PREFIX = ACTION_PREFIX+"broadcast.";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX+"ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED";

    // Storage for status
    private static final String STORAGE_FILENAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1);
    private static final String KEY_STATUS = "STATUS";

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcast;
    /**
     * Static, so it outlives any one service instance. Successful loads and expands set it, as
     * does setSharedPlaylist, and expand and save read it.
     */
    private static Playlist sharedPlaylist;

    /**
     * Creates an intent that asks this service to load a playlist of any age.
     *
     * @param context the context to use for the intent
     * @param filename the filename of the playlist to load
     * @return the load intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591028937_bd5afc1205_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 tells loadPlaylist to accept a playlist of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads saved playlist data using the Playlist storing and loading methods.
     *
     * @param filename the filename of the file to load the playlist from
     * @param maxAge the maximum age of the playlist to load (in milliseconds.) Leave at zero to load any age
     * @return the loaded playlist
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        // Kept in the field before loading so onStartCommand and onDestroy can set its
        // cancelReason while the read is running.
        store = new Playlist.PlaylistStore();
        if(store != null) {
            try {
                // The time is taken before reading, so the age is measured from when the request
                // started.
                final long now = System.currentTimeMillis();
                store.load(this, filename);
                // A cancelled read leaves the status at LOADING and returns null; a failed one sets
                // ERROR_LOADING.
                if(!store.isCancelled() && !store.hasFailed()) {
                    long age = (now - store.timestamp);
                    // Example: with maxAge 86400000 and a file written 2 hours earlier, the age is
                    // 7200000, which is in range, so the playlist is FRESH. A timestamp later than
                    // now gives a negative age and is STALE unless maxAge is zero or less.
                    if((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
                        playlist = store.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here; the shared playlist is set only later, in
                        // broadcastPlaylistLoaded.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if(store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves a playlist to disk.
     *
     * @param playlist the playlist to save
     * @param filename the filename to save the playlist data to
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // Starts true so every path that does not finish a save, including a null playlist or a
        // null or empty filename, ends in ERROR_SAVING and an error broadcast.
        boolean failed = true;
        if((playlist != null) && (filename != null) && !"".equals(filename)) {
            // saving
            setStatus(PlaylistStatus.SAVING);
            // A new store wraps the playlist and replaces the field. While the status is SAVING,
            // onDestroy leaves this store uncancelled.
            store = new Playlist.PlaylistStore(playlist);
            if(store != null) {
                try {
                    store.save(this, filename);
                    failed = false;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if(failed) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(final PlaylistStatus status) {
        // Every change is also written to preferences, so readStatus in other components sees it
        // and not only this instance.
        this.status = status;
        storeStatus(KEY_STATUS, status);
    }

    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Stores the status in shared preferences using the specified key and value.
     *
     * @param key the key under which to store the status
     * @param value the status value to store
     */
    private void storeStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences sp = getSharedPreferences(STORAGE_FILENAME, Context.MODE_PRIVATE);
        if(sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if(editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the status is stored before the next step runs.
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell cancellation from failure by this status name. The filename and playlist
        // id are added only when they are known.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename); 
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcast.sendBroadcast(intent);
    }

    public Audioplayer_1591028937_bd5afc1205_PlaylistManager() {
        super("Audioplayer_1591028937_bd5afc1205_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra the maximum age defaults to one day; createLoadIntent passes
                // 0 instead.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if(filename != null && !"".equals(filename)) {
                    final Playlist loaded = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load returns. The service flag, the
                    // store's state, or an expander left from an earlier expand request all turn
                    // the result into CANCELLED_LOADING, even if a playlist was loaded.
                    if(!(cancelled || ((store != null) && store.isCancelled()) || ((expander != null) && expander.isCancelled()))) {
                        if(loaded != null) {
                            // succeeded
                            broadcastPlaylistLoaded(loaded, filename);
                        } else {
                            // failed 
                            final Intent failedIntent = new Intent();
                            failedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            failedIntent.putExtra(EXTRA_STATUS, status.name());
                            failedIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcast.sendBroadcast(failedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename is reported as ERROR_LOADING without reading
                    // storage.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // With no shared playlist set, expansion fails with ERROR_EXPANDING and an error
                // broadcast carrying neither filename nor id.
                final Playlist old = Audioplayer_1591028937_bd5afc1205_PlaylistManager.sharedPlaylist;
                // validate there is a playlist to use
                if(old != null) {
                    final String oldId = old.id;
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving happens only if the extra asks for it and the filename is not empty.
                    // A null filename passes this test and savePlaylist then reports it as
                    // ERROR_SAVING.
                    final boolean save = ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
                    Playlist playlist = null;
                    // A cancel that arrived before this point stops the expansion before any
                    // resources are read.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, old.id);
                        return;
                    } else if(old != null) {
                        final Resources resources = getResources();
                        if(resources != null) {
                            // The builder keeps the old playlist's id and title and copies its
                            // repeat, continuous-play, shuffle and position settings, so only the
                            // tracks come from the four resource arrays.
                            expander = new Playlist.PlaylistBuilder(old.id, old.title);
                            if(expander != null) {
                                final String[] files = resources.getStringArray(filesId);
                                final String[] titles = resources.getStringArray(titlesId);
                                final String[] descriptions = resources.getStringArray(descriptionsId);
                                final String[] trackTypes = resources.getStringArray(trackTypesId);
                                expander.repeatMode = old.repeatMode;
                                expander.continuousPlay = old.continuousPlay;
                                expander.shuffleMode = old.shuffleMode;
                                expander.trackPosition = old.trackPosition;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after build, so a cancel during addTracks or build discards any
                    // playlist that was produced and reports CANCELLED_EXPANDING.
                    if((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldId);
                    } else {
                        if(playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist, which is also
                            // broadcast and becomes the shared playlist.
                            AudioService.onPlaylistExpanded(playlist);
                            broadcastPlaylistExpanded(playlist);
                            // The save runs after the expanded broadcast, so receivers get
                            // EXPANDED first and then SAVED or an error.
                            if(save) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, oldId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is currently shared; if there is none, savePlaylist
                // reports ERROR_SAVING.
                final Playlist shared = Audioplayer_1591028937_bd5afc1205_PlaylistManager.sharedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(shared, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // nothing required, the onStartCommand implementation handles cancellation immediately
            }
        }
    }

    private void broadcastPlaylistLoaded(final Playlist loaded, final String filename) {
        if(loaded != null) {
            final Intent succeededIntent = new Intent(); 
            succeededIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            succeededIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist becomes the shared one before the broadcast is sent, so a receiver
            // calling getSharedPlaylist already sees it.
            sharedPlaylist = loaded;
            succeededIntent.putExtra(EXTRA_FILENAME, filename);
            succeededIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
            localBroadcast.sendBroadcast(succeededIntent);
        }
    }

    private void broadcastPlaylistExpanded(final Playlist expanded) {
        if(expanded != null) {
            final Intent succeededIntent = new Intent(); 
            succeededIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            succeededIntent.addCategory(Intent.CATEGORY_DEFAULT);
            sharedPlaylist = expanded;
            succeededIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
            localBroadcast.sendBroadcast(succeededIntent);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while an
        // earlier request is still working on the worker thread.
        if(intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is never reset on this instance, so later load and expand requests
                // handled by it also report cancellation.
                cancelled = true;
                if(store != null) {
                    store.cancelReason = Playlist.PlaylistStore.CancelReason.STOPPED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                stopSelf();
            } 
        }
        // The cancel intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    static PlaylistStatus readStatus(final ContextWrapper context) {
        // Returns UNKNOWN when no status has been stored yet. valueOf throws
        // IllegalArgumentException if the stored text is not a constant name.
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = context.getSharedPreferences(STORAGE_FILENAME, Context.MODE_PRIVATE);
        if(sp != null) {
            if(sp.contains(KEY_STATUS)) {
                value = PlaylistStatus.valueOf(sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return value;
    }

    static void setSharedPlaylist(Playlist shared) {
        Audioplayer_1591028937_bd5afc1205_PlaylistManager.sharedPlaylist = shared;
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // These helpers read the stored status rather than the field, so they work from any
        // context whether or not the service is running.
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getSharedPlaylist() {
        return Audioplayer_1591028937_bd5afc1205_PlaylistManager.sharedPlaylist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast helper uses it from onHandleIntent, which only runs
        // after onCreate.
        localBroadcast = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cut off. A pending or running load gets a STOPPED cancel
        // reason, and an active expansion is cancelled.
        if(
            (status != PlaylistStatus.SAVING) &&
            (store != null) &&
            (store.isPending() || store.isRunning())
        ) {
            store.cancelReason = Playlist.PlaylistStore.CancelReason.STOPPED;
        }
        if((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
}
