/*
 * Runs playlist loading, expanding and saving as queued background jobs, one at a time on a worker
 * thread, and reports each outcome as a local broadcast. Callers start it with LOAD, EXPAND, SAVE
 * or CANCEL intents, and a load or expand stores its result in the static currentPlaylist, which a
 * later expand or save then reads. The current status is kept in a volatile field and also written
 * to private shared preferences, so the static helpers can read it through any ContextWrapper
 * without an instance. Cancellation arrives through onStartCommand on the main thread and reaches
 * the running job through the shared cancelled flag and the loader and expander fields.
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

public class Audioplayer_1594341823_b31fb7a054_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD = "com.mivorio.dev513556.app473897.Audioplayer_1594341823_b31fb7a054.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev513556.app473897.Audioplayer_1594341823_b31fb7a054.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev513556.app473897.Audioplayer_1594341823_b31fb7a054.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev513556.app473897.Audioplayer_1594341823_b31fb7a054.PlaylistManager.action.CANCEL";
    private static final String EXTRA_PREFIX = "com.mivorio.dev513556.app473897.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * Error, loaded, not-loaded and saved broadcasts are public so other classes can register for
     * them; the expanded broadcast name stays private.
     */
    private static final String BROADCAST_PREFIX = "com.mivorio.dev513556.app473897.Audioplayer_1594341823_b31fb7a054.PlaylistManager.broadcast";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    private static final String PREFS_NAME = "com.mivorio.dev513556.app473897.Audioplayer_1594341823_b31fb7a054.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * 24 × 60 × 60 × 1000 ms; the maximum age used when a load intent carries no age extra.
     */
    private static final long ONE_DAY_MILLISECS = 86400000L;

    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and read by the worker in onHandleIntent, hence
     * volatile; once set, it stays set for this instance.
     */
    private volatile boolean cancelled;
    /**
     * Held in fields rather than locals so that onStartCommand and onDestroy, on the main thread,
     * can cancel or stop the job the worker is running.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile Playlist.PlaylistStore playlistLoader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so a playlist survives the service instance, which the IntentService stops once its
     * queue is empty; it is replaced before each loaded or expanded broadcast is sent.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1594341823_b31fb7a054_PlaylistManager() {
        super("Audioplayer_1594341823_b31fb7a054_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // A missing key yields UNKNOWN, e.g. before any job has ever run.
        if (preferences != null && preferences.contains(STATUS_KEY))
            status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getActionPrefix() {
        // This is PREFS_NAME with a trailing dot: the common prefix of this service's actions, not
        // the name of the preferences file that holds STATUS_KEY.
        return "com.mivorio.dev513556.app473897.Audioplayer_1594341823_b31fb7a054.PlaylistManager" + '.';
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1594341823_b31fb7a054_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of
        // any age is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Skipped while saving so that a store that is writing the playlist is not marked as
        // stopped; a loader that is only pending or running a load is.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
            playlistLoader.cancelReason = Playlist.PlaylistStore.CancelReason.STOPPED;

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent != null) {
            final String action = intent.getAction();
            // Status moves LOADING, then to one set inside loadPlaylist, and may be overwritten by
            // CANCELLED_LOADING; the broadcast chosen below depends on cancellation first, then on
            // whether a playlist came back.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the default is one day; createLoadIntent always passes
                // 0 instead.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over any result, whether it came from the CANCEL flag or
                    // from the store or builder reporting themselves cancelled.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        final Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra(EXTRA_STATUS, status.name());
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(resultIntent);
                    } else {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before sending so a receiver calling getCurrentPlaylist sees the
                        // playlist whose id it was given.
                        currentPlaylist = playlist;
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so the rest of the expansion works on one playlist even
                // if the static field changes meanwhile.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = sourcePlaylist.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables saving; a null one does not, so with the save flag
                // set, savePlaylist then reports ERROR_SAVING.
                boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder keeps the source id and title, so the expanded playlist
                        // replaces the source under the same id.
                        playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistBuilder expander = playlistExpander;
                            // carry the source playlist's settings over to the expanded one
                            expander.author = sourcePlaylist.author;
                            expander.image = sourcePlaylist.image;
                            expander.album = sourcePlaylist.album;
                            expander.genre = sourcePlaylist.genre;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                }
                // Checked after building because onStartCommand can cancel the builder while
                // addTracks or build is running.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before currentPlaylist is replaced and the broadcast
                    // goes out.
                    AudioService.onPlaylistExpanded(playlist);

                    Intent resultIntent = new Intent();
                    resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(resultIntent);

                    // Saving happens only after the expanded broadcast, so status moves EXPANDED,
                    // SAVING, then SAVED or ERROR_SAVING.
                    if (save)
                        savePlaylist(playlist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; a null playlist or filename ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread, so cancellation takes effect while the worker is still
            // inside a job; the CANCEL intent is still passed on below and does nothing in
            // onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.cancelReason = Playlist.PlaylistStore.CancelReason.STOPPED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Carries the status set just before, so one error action covers loading, expanding and saving
     * failures; null filename or playlist id is left out of the extras.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns a playlist only when the read succeeded and was fresh enough; every other path
     * returns null with the status explaining why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field so a CANCEL or onDestroy can mark this store while it reads.
        playlistLoader = new Playlist.PlaylistStore();

        if (playlistLoader != null) {
            PlaylistStatus status;

            try {
                // Taken before the read, so the age is measured from when the load began.
                long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                // a cancelled read leaves the status unchanged; a failed one sets ERROR_LOADING
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long ageMillisecs = now - playlistLoader.timestamp;

                    // With now = 1000 and timestamp = 500 the age is 500; a maximum of 400 gives
                    // STALE, and a timestamp after now, giving a negative age, is stale too.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException ex) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException ex) {
                ex.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(status);
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy sees this store, and the SAVING status keeps
            // it from being marked stopped.
            playlistLoader = new Playlist.PlaylistStore(playlist);

            if (playlistLoader == null)
                return;

            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the error reporting below, which is reached when the inputs
                // are invalid or the write throws.
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void saveStatusValue(String fieldName, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // commit writes synchronously, so the status is on disk before the job continues
                // and readStatus sees it at once.
                editor.putString(fieldName, status.name());
                //noinspection deprecation
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        // The field feeds the broadcasts sent by this instance; the stored copy feeds readStatus
        // callers.
        this.status = status;
        saveStatusValue(STATUS_KEY, status);
    }
}
